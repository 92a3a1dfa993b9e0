/*
 * Stores and reads the media library, playlists, vaults, browsing and stream history, and the
 * download queue in one SQLite database, through a shared instance that getInstance creates and
 * opens before it is returned. Lists of ids, URLs and paths live in single text columns:
 * joinContentIds joins them with "####" and splitContentIds splits them back. Playlist and vault
 * membership is therefore edited by reading that string, changing the list and writing it back
 * along with a matching contentcount. Deleting content removes its hid from every playlist and
 * vault list before it deletes the row and its files through FileStorage. Most history and
 * bookmark queries are limited to the vault string returned by getUrlFilter, and each download is
 * one downloadinggroup row plus downloadingitem rows linked to it by groupHid.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import model.Bookmark;
import model.DownloadItem;
import model.DownloadTask;
import model.MediaItem;
import model.Playlist;
import model.Vault;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.TimeFormatter;

public class MediaDatabase {
    /**
     * Projection used by getContentBySubfilePath; it lists the content-table columns that method
     * maps onto a MediaItem.
     */
    private static final String[] contentColumns = {"id", "hid", "createdate", "duration", "filesize",
            "subfilepaths", "playbacktime", "isnew", "playlists", "subcontentcount", "thumbpath", "title",
            "videoheight", "videowidth", "weburl", "vault", "isfolder", "parentfolder", "containfilepaths", "mediauri"};
    /**
     * Shared by every caller of getInstance. The Context given on the first call is kept, and
     * contexts passed in later calls are ignored.
     */
    private static MediaDatabase instance;
    private final Context context;
    /**
     * Null until openDatabase runs. Every query method dereferences it directly, so callers must
     * get this object through getInstance, or call openDatabase themselves, before any query.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public MediaDatabase(Context context) {
        this.context = context;
    }

    /**
     * Rewrites every stored field of the row with this hid except createdate. contentcount comes
     * from the Playlist object as it is and is not recounted from the id list.
     */
    private void updatePlaylist(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("hid", playlist.getHid());
        values.put("orderno", Integer.valueOf(playlist.getOrderNo()));
        values.put("editdisable", Integer.valueOf(playlist.getEditDisable()));
        values.put("name", playlist.getName());
        values.put("contenthids", joinContentIds(playlist.getContentHids()));
        values.put("contentcount", Integer.valueOf(playlist.getContentCount()));
        values.put("vault", playlist.getVault());
        this.database.update("playlist", values, "hid = ?", new String[]{playlist.getHid()});
    }

    /**
     * Takes contentHid out of every playlist's id list in two passes. LIKE with "%hid%" picks
     * candidate rows by substring, then the split-and-compare keeps only exact, case-insensitive
     * matches. Example: for hid "ab", a row holding "xab####ab" is selected, "xab" is kept, and
     * the row is rewritten as "xab" with contentcount 1.
     */
    private void removeContentFromPlaylists(String contentHid) {
        ArrayList<String> contentIdsList = new ArrayList();
        ArrayList<Integer> playlistIds = new ArrayList();
        ArrayList<String> remainingIds = new ArrayList();
        String selectSql = "SELECT id, contenthids FROM playlist WHERE contenthids LIKE ?";
        Cursor cursor = this.database.rawQuery(selectSql, new String[]{"%" + contentHid + "%"});
        int i;
        // Ids and list strings are copied into memory and the cursor is closed before any update
        // runs, so rows are never changed while they are being iterated.
        if (cursor.moveToFirst()) {
            i = cursor.getColumnIndex("id");
            int contentIdsIdx = cursor.getColumnIndex("contenthids");
            do {
                contentIdsList.add(cursor.getString(contentIdsIdx));
                playlistIds.add(Integer.valueOf(cursor.getInt(i)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (i = 0; i < contentIdsList.size(); i++) {
            remainingIds.clear();
            String contentIds = contentIdsList.get(i);
            if (!TextUtils.isEmpty(contentIds)) {
                String[] ids = contentIds.split("####");
                if (ids.length > 0) {
                    for (String id : ids)
                        if (!contentHid.equalsIgnoreCase(id))
                            remainingIds.add(id);
                    // Row ids and list strings were collected in the same order, so index i pairs
                    // each list with its own playlist row.
                    String playlistId = String.valueOf(playlistIds.get(i));
                    String joinedIds = joinContentIds(remainingIds);
                    ContentValues values = new ContentValues();
                    values.put("contenthids", joinedIds);
                    // The count is taken from the filtered list so that contentcount stays equal
                    // to the number of ids in contenthids.
                    values.put("contentcount", Integer.valueOf(remainingIds.size()));
                    this.database.update("playlist", values, "id = ?", new String[]{playlistId});
                }
            }
        }
    }

    /**
     * Loads every download item of one group, in table order, mapping each column onto a
     * DownloadItem. An unknown group gives an empty list.
     */
    private ArrayList<DownloadItem> getDownloadItems(String groupHid) {
        ArrayList<DownloadItem> itemList = new ArrayList();
        String selectSql = "SELECT * FROM downloadingitem WHERE groupHid=?";
        Cursor cursor = this.database.rawQuery(selectSql, new String[]{groupHid});
        if (cursor.moveToFirst()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int groupIdx = cursor.getColumnIndex("groupHid");
            int sizeIdx = cursor.getColumnIndex("contentSize");
            int titleIdx = cursor.getColumnIndex("title");
            int extIdx = cursor.getColumnIndex("extension");
            int urlIdx = cursor.getColumnIndex("fileURL");
            int thumbIdx = cursor.getColumnIndex("thumbURL");
            int destPathIdx = cursor.getColumnIndex("destFilePath");
            int destThumbIdx = cursor.getColumnIndex("destThumbPath");
            int tmpPathIdx = cursor.getColumnIndex("tmpDownloadPath");
            int durationIdx = cursor.getColumnIndex("duration");
            int progressIdx = cursor.getColumnIndex("downloadProgress");
            int seqIdx = cursor.getColumnIndex("sequence");
            int statusIdx = cursor.getColumnIndex("status");
            int typeIdx = cursor.getColumnIndex("contentType");
            int subSeqIdx = cursor.getColumnIndex("subSequentInfo");
            do {
                DownloadItem item = new DownloadItem();
                item.setHid(cursor.getString(hidIdx));
                item.setGroupHid(cursor.getString(groupIdx));
                item.setContentSize(cursor.getLong(sizeIdx));
                item.setTitle(cursor.getString(titleIdx));
                item.setExtension(cursor.getString(extIdx));
                item.setFileUrl(cursor.getString(urlIdx));
                item.setThumbUrl(cursor.getString(thumbIdx));
                item.setDestFilePath(cursor.getString(destPathIdx));
                item.setDestThumbPath(cursor.getString(destThumbIdx));
                item.setTmpDownloadPath(cursor.getString(tmpPathIdx));
                item.setDuration(cursor.getInt(durationIdx));
                item.setDownloadProgress(cursor.getFloat(progressIdx));
                item.setSequence(cursor.getInt(seqIdx));
                item.setStatus(cursor.getInt(statusIdx));
                item.setContentType(cursor.getString(typeIdx));
                // subSequentInfo is stored joined with "####", so it is split back into a list
                // here. Null or empty gives an empty list.
                item.setSubSequentInfo(splitContentIds(cursor.getString(subSeqIdx)));
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return itemList;
    }

    /**
     * Does for the vault table what removeContentFromPlaylists does for playlists: a LIKE
     * substring match finds candidate rows, and an exact, case-insensitive comparison decides
     * which ids are dropped.
     */
    private void removeContentFromVaults(String contentHid) {
        ArrayList<String> contentIdsList = new ArrayList();
        ArrayList<Integer> vaultIds = new ArrayList();
        ArrayList<String> updatedHids = new ArrayList();
        String selectSql = "SELECT id, contenthids FROM vault WHERE contenthids LIKE ?";
        Cursor cursor = this.database.rawQuery(selectSql, new String[]{"%" + contentHid + "%"});
        int i;
        if (cursor.moveToFirst()) {
            i = cursor.getColumnIndex("id");
            int contentIdx = cursor.getColumnIndex("contenthids");
            do {
                contentIdsList.add(cursor.getString(contentIdx));
                vaultIds.add(Integer.valueOf(cursor.getInt(i)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (i = 0; i < contentIdsList.size(); i++) {
            updatedHids.clear();
            String vaultHids = contentIdsList.get(i);
            if (!TextUtils.isEmpty(vaultHids)) {
                String[] hids = vaultHids.split("####");
                if (hids.length > 0) {
                    for (String hid : hids)
                        if (!contentHid.equalsIgnoreCase(hid))
                            updatedHids.add(hid);

                    // vaultIds and contentIdsList were filled from the same cursor rows, so index
                    // i refers to the same vault row in both.
                    String vaultId = String.valueOf(vaultIds.get(i));
                    String contentIds = joinContentIds(updatedHids);
                    ContentValues values = new ContentValues();
                    values.put("contenthids", contentIds);
                    values.put("contentcount", Integer.valueOf(updatedHids.size()));
                    this.database.update("vault", values, "id = ?", new String[]{vaultId});
                }
            }
        }
    }

    // Content ids are stored as a single string separated by "####".
    private ArrayList<String> splitContentIds(String joinedIds) {
        // Null or empty input gives an empty, modifiable list and never null, so callers can
        // append to the result. Example: "a####b" gives [a, b].
        ArrayList<String> ids = new ArrayList();
        if (TextUtils.isEmpty(joinedIds))
            return ids;
        Collections.addAll(ids, joinedIds.split("####"));
        return ids;
    }

    /**
     * Lazily creates the single shared instance. openDatabase runs on every call but returns early
     * once the helper and database exist, so repeated calls reuse one connection.
     */
    public static MediaDatabase getInstance(Context context) {
        if (instance == null)
            instance = new MediaDatabase(context);
        instance.openDatabase();
        return instance;
    }

    /**
     * Total number of playlist rows, read from the first column of the COUNT query. Used by
     * savePlaylist to pick orderno.
     */
    private int countPlaylists() {
        int count = 0;
        String sql = "SELECT COUNT(*) AS IDCOUNT FROM playlist";
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Inverse of splitContentIds. Null or empty input gives "". Otherwise every id except the last
     * is followed by the separator. Example: [a, b, c] gives "a####b####c", and [a] gives "a".
     */
    private String joinContentIds(ArrayList<String> ids) {
        if ((ids == null) || (ids.size() <= 0))
            return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.size() - 1; i++) {
            builder.append(ids.get(i));
            builder.append("####");
        }
        builder.append(ids.get(-1 + ids.size()));
        return builder.toString();
    }

    /**
     * Inserts the group row. Priority is the number of existing groups minus one, never below
     * zero. Examples: 3 existing groups give priority 2, while 0 or 1 existing group gives
     * priority 0. The items are written separately by insertDownloadItem.
     */
    private void insertDownloadGroup(DownloadTask task) {
        int priority = 0;
        String sql = "SELECT COUNT(id) AS CNT FROM downloadinggroup";
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            priority = cursor.getInt(cursor.getColumnIndex("CNT"));
            if (priority > 0)
                priority--;
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("hid", task.getHid());
        values.put("priority", Integer.valueOf(priority));
        values.put("webURL", task.getWebUrl());
        values.put("contentSize", Long.valueOf(task.getContentSize()));
        values.put("contentType", task.getContentType());
        values.put("title", task.getTitle());
        values.put("createDate", TimeFormatter.getCurrentDate(13));
        values.put("thumbnailPath", task.getThumbnailPath());
        values.put("downloadStatus", Integer.valueOf(task.getDownloadStatus()));
        values.put("downloadProgress", Float.valueOf(task.getDownloadProgress()));
        // Headers are stored as one string from NetworkHelper.serializeHeaders, and
        // getAllDownloadGroups turns them back with deserializeHeaders.
        values.put("headers", NetworkHelper.serializeHeaders(task.getHeaders()));
        values.put("vault", task.getVault());
        // The content URLs share the "####" joining used for id lists, which is why
        // isDownloadingUrl can search them with LIKE.
        values.put("contentURLs", joinContentIds(task.getContentUrls()));
        this.database.insert("downloadinggroup", null, values);
    }

    /**
     * Inserts one item row and links it to its group through groupHid. saveDownloadGroup calls
     * this only after it has filled in missing hids.
     */
    private void insertDownloadItem(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("hid", item.getHid());
        values.put("groupHid", item.getGroupHid());
        values.put("sequence", Integer.valueOf(item.getSequence()));
        values.put("status", Integer.valueOf(item.getStatus()));
        values.put("title", item.getTitle());
        values.put("extension", item.getExtension());
        values.put("fileURL", item.getFileUrl());
        values.put("thumbURL", item.getThumbUrl());
        values.put("destFilePath", item.getDestFilePath());
        values.put("destThumbPath", item.getDestThumbPath());
        values.put("tmpDownloadPath", item.getTmpDownloadPath());
        values.put("subSequentInfo", joinContentIds(item.getSubSequentInfo()));
        values.put("downloadProgress", Float.valueOf(item.getDownloadProgress()));
        values.put("contentSize", Long.valueOf(item.getContentSize()));
        values.put("contentType", item.getContentType());
        values.put("duration", Float.valueOf(item.getDuration()));
        this.database.insert("downloadingitem", null, values);
    }

    /**
     * Refreshes only fileURL, contentSize and duration of the item row with the item's hid. An
     * exception is printed and not rethrown.
     */
    private void updateDownloadItem(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("fileURL", item.getFileUrl());
        values.put("contentSize", Long.valueOf(item.getContentSize()));
        values.put("duration", Float.valueOf(item.getDuration()));
        try {
            this.database.update("downloadingitem", values, "hid = ?", new String[]{item.getHid()});
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Applies updateDownloadItem to each item in list order. An empty list writes nothing.
     */
    private void updateDownloadItems(ArrayList<DownloadItem> items) {
        if (items.size() <= 0)
            return;
        for (int i = 0; i < items.size(); i++)
            updateDownloadItem(items.get(i));
    }

    /**
     * Removes every playlist row that belongs to the named vault. Content rows and vault rows are
     * not touched.
     */
    public void deletePlaylistsByVault(String vaultName) {
        this.database.delete("playlist", "vault = ?", new String[]{vaultName});
    }

    /**
     * Reassigns every download group from oldName to newName, for example when a vault is renamed.
     */
    public void moveDownloadGroupsToVault(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("vault", newName);
        this.database.update("downloadinggroup", values, "vault = ?", new String[]{oldName});
    }

    /**
     * Builds one placeholder per hid and binds the hids to them. Example: three hids give "DELETE
     * FROM playlist WHERE hid IN (?, ?, ?)". Null or empty input returns before any SQL runs.
     */
    public void deletePlaylists(ArrayList<String> hids) {
        if ((hids == null) || (hids.size() <= 0))
            return;
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM playlist WHERE hid IN (");
        for (int i = 0; i < hids.size() - 1; i++) {
            builder.append("?, ");
        }
        builder.append("?)");
        this.database.execSQL(builder.toString(), hids.toArray());
    }

    /**
     * An empty hid returns early, so no update is issued with an empty key.
     */
    public void updateContentDuration(String hid, long duration) {
        if (TextUtils.isEmpty(hid))
            return;
        ContentValues values = new ContentValues();
        values.put("duration", Long.valueOf(duration));
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Deletes only type 1 stream rows with this exact URL, the kind that recordStreamVisit writes.
     */
    public void deleteStreamUrl(String url) {
        this.database.delete("streamurl", "url=? AND type=?", new String[]{url, String.valueOf(1)});
    }

    /**
     * An empty hid is ignored. Otherwise the filesize of that content row is replaced.
     */
    public void updateContentFileSize(String hid, float fileSize) {
        if (TextUtils.isEmpty(hid))
            return;
        ContentValues values = new ContentValues();
        values.put("filesize", Float.valueOf(fileSize));
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Deletes type 1 history rows whose visitDate is at or after the boundary string from
     * TimeFormatter.getCurrentDate(9). The comparison is on text, so the stored dates and the
     * boundary must share a sortable format.
     */
    public void clearRecentHistory() {
        this.database.delete("history", "type=? AND visitDate >= ?", new String[]{String.valueOf(1), TimeFormatter.getCurrentDate(9)});
    }

    /**
     * Saves the playback position for one content row. An empty hid writes nothing.
     */
    public void updatePlaybackTime(String hid, long playbackTime) {
        if (TextUtils.isEmpty(hid))
            return;
        ContentValues values = new ContentValues();
        values.put("playbacktime", Long.valueOf(playbackTime));
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Same deletion as clearRecentHistory, but the lower bound comes from
     * TimeFormatter.getOffsetDate(-1).
     */
    public void clearDailyHistory() {
        this.database.delete("history", "type=? AND visitDate >= ?", new String[]{String.valueOf(1), TimeFormatter.getOffsetDate(-1)});
    }

    /**
     * Deletes only the vault row. The contents and playlists that point at the vault are changed
     * by separate calls.
     */
    public void deleteVault(String hid) {
        this.database.delete("vault", "hid = ?", new String[]{hid});
    }

    /**
     * Changes only the name column of the matching playlist row.
     */
    public void renamePlaylist(String hid, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        this.database.update("playlist", values, "hid = ?", new String[]{hid});
    }

    /**
     * Returns up to five type 1 history rows whose title or URL contains keyword, limited to the
     * current vault filter and newest first.
     */
    public List<Bookmark> searchRecentHistory(String keyword) {
        String[] columns = { "hid", "url", "title" };
        String[] conditions = new String[10];
        conditions[0] = "(title LIKE ";
        conditions[1] = ("%" + keyword + "%");
        conditions[2] = " OR ";
        conditions[3] = "url LIKE ";
        conditions[4] = ("%" + keyword + "%");
        conditions[5] = ") AND ";
        conditions[6] = "(type=1) AND ";
        conditions[7] = "(vault LIKE ";
        conditions[8] = VideoVaultApplication.getInstance().getUrlFilter();
        conditions[9] = ")";
        // The flagged pieces are escaped and quoted, so the WHERE reads (title LIKE '%kw%' OR url
        // LIKE '%kw%') AND (type=1) AND (vault LIKE 'filter'). Results are distinct and sorted by
        // visitDate ascending, which is why they are read backwards.
        Cursor cursor = queryTableWithOrder("history", columns, conditions, new boolean[] { false, true, false, false, true, false, false, false, true, false }, null, true, "visitDate ASC");
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        int i = 0;
        // Newest five entries, read from the end of the result
        if (cursor.moveToLast()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int urlIdx = cursor.getColumnIndex("url");
            int titleIdx = cursor.getColumnIndex("title");
            do {
                Bookmark bookmark = new Bookmark();
                bookmark.setHid(cursor.getString(hidIdx));
                bookmark.setUrl(cursor.getString(urlIdx));
                bookmark.setTitle(cursor.getString(titleIdx));
                bookmarks.add(bookmark);
                i++;
            } while ((cursor.moveToPrevious()) && (i < 5));
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Moves every playlist of the old vault name to the new one.
     */
    public void moveVaultPlaylists(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("vault", newName);
        database.update("playlist", values, "vault = ?", new String[]{oldName});
    }

    /**
     * Lists the content rows of one folder, either inside the named vault or, when vaultName is
     * empty, in rows whose vault is ''. Optionally the title must contain the given text. Folders
     * come first, then the order chosen by sortType.
     */
    public ArrayList<MediaItem> queryContents(String title, int sortType, String vaultName, String parentFolder) {
        ArrayList<MediaItem> items = new ArrayList();
        String sortOrder = "isfolder DESC, ";

        // sortType 0 to 7 picks the second sort key: create date, localized title, plain title,
        // file size or duration, each ascending or descending.
        switch (sortType) {
            case 0:
                sortOrder += "createdate ASC";
                break;
            case 1:
                sortOrder += "createdate DESC";
                break;
            case 2:
                sortOrder += "title COLLATE LOCALIZED ASC";
                break;
            case 3:
                sortOrder += "title ASC";
                break;
            case 4:
                sortOrder += "filesize ASC";
                break;
            case 5:
                sortOrder += "filesize DESC";
                break;
            case 6:
                sortOrder += "duration ASC";
                break;
            case 7:
                sortOrder += "duration DESC";
                break;
        }

        // With no folder given, the list is of the download directory from FileStorage.
        if (TextUtils.isEmpty(parentFolder)) {
            parentFolder = FileStorage.getInstance(this.context).getDownloadDir();
        }

        try {
            Cursor contentCursor;

            // One of four queries is chosen by whether vaultName and title are empty. Example: an
            // empty vaultName with title "cat" matches vault = '' AND title LIKE '%cat%' in
            // parentFolder.
            if (!TextUtils.isEmpty(vaultName)) {
                if (!TextUtils.isEmpty(title)) {
                    contentCursor = this.database.rawQuery(
                            "SELECT * FROM content WHERE title LIKE ? AND vault = ? AND parentfolder = ? ORDER BY "
                                    + sortOrder, new String[]{"%" + title + "%", vaultName, parentFolder});
                } else {
                    contentCursor = this.database.rawQuery(
                            "SELECT * FROM content WHERE vault = ? AND parentfolder = ? ORDER BY " + sortOrder,
                            new String[]{vaultName, parentFolder});
                }
            } else if (!TextUtils.isEmpty(title)) {
                contentCursor = this.database.rawQuery(
                        "SELECT * FROM content WHERE title LIKE ? AND vault = '' AND parentfolder = ? ORDER BY "
                                + sortOrder, new String[]{"%" + title + "%", parentFolder});
            } else {
                contentCursor = this.database.rawQuery(
                        "SELECT * FROM content WHERE vault = '' AND parentfolder = ? ORDER BY " + sortOrder,
                        new String[]{parentFolder});
            }

            if (contentCursor.moveToFirst()) {
                int idIdx = contentCursor.getColumnIndex("hid");
                int sizeIdx = contentCursor.getColumnIndex("filesize");
                int durationIdx = contentCursor.getColumnIndex("duration");
                int titleIdx = contentCursor.getColumnIndex("title");
                int widthIdx = contentCursor.getColumnIndex("videowidth");
                int heightIdx = contentCursor.getColumnIndex("videoheight");
                int uriIdx = contentCursor.getColumnIndex("mediauri");
                int subFilesIdx = contentCursor.getColumnIndex("subfilepaths");
                int dateIdx = contentCursor.getColumnIndex("createdate");
                int thumbIdx = contentCursor.getColumnIndex("thumbpath");
                int playTimeIdx = contentCursor.getColumnIndex("playbacktime");
                int isNewIdx = contentCursor.getColumnIndex("isnew");
                int webUrlIdx = contentCursor.getColumnIndex("weburl");
                int vaultIdx = contentCursor.getColumnIndex("vault");
                int isFolderIdx = contentCursor.getColumnIndex("isfolder");
                int parentFolderIdx = contentCursor.getColumnIndex("parentfolder");

                do {
                    MediaItem item = new MediaItem();
                    item.setHid(contentCursor.getString(idIdx));
                    // filesize is read as an int here, even though updateContentFileSize writes it
                    // as a float.
                    item.setFileSize(contentCursor.getInt(sizeIdx));
                    item.setDuration(contentCursor.getInt(durationIdx));
                    item.setTitle(contentCursor.getString(titleIdx));
                    ArrayList<Integer> dimensions = new ArrayList<>();
                    dimensions.add(Integer.valueOf(contentCursor.getInt(widthIdx)));
                    dimensions.add(Integer.valueOf(contentCursor.getInt(heightIdx)));
                    item.setVideoSize(dimensions);
                    item.setMediaUri(contentCursor.getString(uriIdx));
                    item.setSubFilePaths(splitContentIds(contentCursor.getString(subFilesIdx)));
                    item.setCreateDate(contentCursor.getString(dateIdx));
                    item.setThumbPath(contentCursor.getString(thumbIdx));
                    item.setPlaybackTime(contentCursor.getFloat(playTimeIdx));
                    item.setIsNew(contentCursor.getInt(isNewIdx));
                    item.setWebUrl(contentCursor.getString(webUrlIdx));
                    item.setVault(contentCursor.getString(vaultIdx));
                    item.setIsFolder(contentCursor.getInt(isFolderIdx));
                    item.setParentFolder(contentCursor.getString(parentFolderIdx));
                    items.add(item);
                } while (contentCursor.moveToNext());
            }
            contentCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Changes only the vault's name column. Content, playlists and history under the old name are
     * moved by moveVaultPaths, moveVaultPlaylists and moveHistoryToVault.
     */
    public void renameVault(String hid, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        this.database.update("vault", values, "hid = ?", new String[]{hid});
    }

    /**
     * Loads every download group in table order, each with its items attached.
     */
    public ArrayList<DownloadTask> getAllDownloadGroups() {
        ArrayList<DownloadTask> tasks = new ArrayList();
        String sql = "SELECT * FROM downloadinggroup";
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int sizeIdx = cursor.getColumnIndex("contentSize");
            int typeIdx = cursor.getColumnIndex("contentType");
            int dateIdx = cursor.getColumnIndex("createDate");
            int titleIdx = cursor.getColumnIndex("title");
            int urlsIdx = cursor.getColumnIndex("contentURLs");
            int statusIdx = cursor.getColumnIndex("downloadStatus");
            int progressIdx = cursor.getColumnIndex("downloadProgress");
            int webUrlIdx = cursor.getColumnIndex("webURL");
            int priorityIdx = cursor.getColumnIndex("priority");
            int vaultIdx = cursor.getColumnIndex("vault");
            int headersIdx = cursor.getColumnIndex("headers");
            do {
                DownloadTask task = new DownloadTask();
                task.setHid(cursor.getString(hidIdx));
                task.setContentSize(cursor.getLong(sizeIdx));
                task.setContentType(cursor.getString(typeIdx));
                task.setCreateDate(cursor.getString(dateIdx));
                task.setTitle(cursor.getString(titleIdx));
                task.setContentUrls(splitContentIds(cursor.getString(urlsIdx)));
                task.setDownloadStatus(cursor.getInt(statusIdx));
                task.setDownloadProgress(cursor.getFloat(progressIdx));
                task.setWebUrl(cursor.getString(webUrlIdx));
                task.setPriority(cursor.getInt(priorityIdx));
                task.setVault(cursor.getString(vaultIdx));
                // Runs a second query for the group's items while the group cursor is still open.
                task.setItems(getDownloadItems(task.getHid()));
                task.setHeaders(NetworkHelper.deserializeHeaders(cursor.getString(headersIdx)));
                tasks.add(task);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tasks;
    }

    /**
     * Lists the playlists of one vault, optionally those whose name contains the given text.
     */
    public ArrayList<Playlist> getPlaylists(String name, String vaultName) {
        ArrayList<Playlist> playlists = new ArrayList();
        String[] columns = {"hid", "orderno", "editdisable", "name", "createdate", "contentcount", "contenthids", "vault"};
        Cursor cursor;
        if (!TextUtils.isEmpty(name)) {
            // With escapeFlags, the name pattern and vault are quoted, giving the WHERE name LIKE
            // '%name%' AND vault='vaultName'.
            String[] conditions = {"name LIKE ", "%" + name + "%", " AND ", "vault=", vaultName};
            boolean[] escapeFlags = {false, true, false, false, true};
            cursor = queryTableWithEscape("playlist", columns, conditions, escapeFlags, null, false);
        } else {
            String[] conditions = {"vault=", vaultName};
            boolean[] escapeFlags = {false, true};
            cursor = queryTableWithEscape("playlist", columns, conditions, escapeFlags, null, false);
        }
        if (cursor.moveToFirst()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int orderIdx = cursor.getColumnIndex("orderno");
            int disableIdx = cursor.getColumnIndex("editdisable");
            int nameIdx = cursor.getColumnIndex("name");
            int dateIdx = cursor.getColumnIndex("createdate");
            int countIdx = cursor.getColumnIndex("contentcount");
            int idsIdx = cursor.getColumnIndex("contenthids");
            int vaultIdx = cursor.getColumnIndex("vault");
            do {
                Playlist playlist = new Playlist(
                    cursor.getString(hidIdx),
                    cursor.getInt(orderIdx),
                    cursor.getInt(disableIdx),
                    cursor.getString(nameIdx),
                    cursor.getString(dateIdx),
                    cursor.getInt(countIdx),
                    splitContentIds(cursor.getString(idsIdx)),
                    cursor.getString(vaultIdx),
                    0
                );
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return playlists;
    }

    /**
     * Returns every vault name joined by three tabs, for example "A\t\t\tB", or null when the
     * vault table has no rows.
     */
    public String getVaultNames() {
        String sql = "SELECT name FROM vault";
        Cursor cursor = this.database.rawQuery(sql, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (cursor.moveToFirst()) {
            int nameIdx = cursor.getColumnIndex("name");
            do {
                builder.append(cursor.getString(nameIdx));
                builder.append("\t\t\t");
            } while (cursor.moveToNext());
        }
        cursor.close();
        String names = builder.toString();
        // Drops the separator that follows the last name.
        if (names.endsWith("\t\t\t"))
            builder = new StringBuilder(names.substring(0, names.lastIndexOf("\t\t\t")));
        return builder.toString();
    }

    /**
     * Serializes the type 0 history rows of the current vault filter as
     * {"bookmark":[{hid,url,title,visitDate}]}. With no rows the result is "{}", and
     * importBookmarks accepts the same shape.
     */
    public String exportBookmarks() {
        JSONObject result = new JSONObject();
        String[] columns = { "hid", "url", "title", "visitDate" };
        String[] whereArgs = { "0", VideoVaultApplication.getInstance().getUrlFilter() };
        Cursor cursor = queryTable("history", columns, "type=? AND vault=?", whereArgs, false);
        if (cursor.moveToFirst()) {
            JSONArray bookmarkArray = new JSONArray();
            try {
                int hidIdx = cursor.getColumnIndex("hid");
                int urlIdx = cursor.getColumnIndex("url");
                int titleIdx = cursor.getColumnIndex("title");
                int dateIdx = cursor.getColumnIndex("visitDate");
                do {
                    JSONObject bookmark = new JSONObject();
                    bookmark.put("hid", cursor.getString(hidIdx));
                    bookmark.put("url", cursor.getString(urlIdx));
                    bookmark.put("title", cursor.getString(titleIdx));
                    bookmark.put("visitDate", cursor.getString(dateIdx));
                    bookmarkArray.put(bookmark);
                } while (cursor.moveToNext());
                result.put("bookmark", bookmarkArray);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
        cursor.close();
        return result.toString();
    }

    /**
     * Returns the type 0 history rows of the current vault filter, the rows that
     * recordBookmarkVisit and importBookmarks write. When sortByTitle is true they are sorted with
     * NameComparator, otherwise they stay in table order.
     */
    public List<Bookmark> getAllHistory(boolean sortByTitle)
    {
        List<Bookmark> bookmarks = new ArrayList<>();
        String[] columns = new String[] { "hid", "url", "title" };
        Cursor cursor = null;
        try {
            String[] whereArgs = new String[] { "0", VideoVaultApplication.getInstance().getUrlFilter() };
            cursor = queryTable("history", columns, "type=? AND vault=?", whereArgs, false);
            if (cursor.moveToFirst()) {
                int hidIdx = cursor.getColumnIndex("hid");
                int urlIdx = cursor.getColumnIndex("url");
                int titleIdx = cursor.getColumnIndex("title");
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setHid(cursor.getString(hidIdx));
                    bookmark.setUrl(cursor.getString(urlIdx));
                    bookmark.setTitle(cursor.getString(titleIdx));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
            // The early return still runs the finally block, so the cursor is closed on this path
            // as well.
            if (sortByTitle)
            {
                Collections.sort(bookmarks, new NameComparator());
                return bookmarks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * Resolves a playlist's stored hid list into MediaItems, in list order, with one content query
     * per hid. Hids with no content row, or whose title does not contain the filter text, are
     * skipped.
     */
    public ArrayList<MediaItem> getPlaylistContents(String playlistHid, String title) {
        ArrayList<MediaItem> contents = new ArrayList();
        if (TextUtils.isEmpty(playlistHid))
            return contents;

        String playlistSql = "SELECT DISTINCT contenthids FROM playlist WHERE hid=?";
        Cursor playlistCursor = this.database.rawQuery(playlistSql, new String[]{playlistHid});

        String contentIds = "";
        if (playlistCursor.moveToFirst()) {
            contentIds = playlistCursor.getString(playlistCursor.getColumnIndex("contenthids"));
        }
        playlistCursor.close();

        if (TextUtils.isEmpty(contentIds))
            return contents;

        // A hid listed twice is looked up twice and appears twice in the result.
        String[] hidArray = contentIds.split("####");

        for (String hid : hidArray) {
            Cursor contentCursor;

            if (!TextUtils.isEmpty(title)) {
                contentCursor = this.database.rawQuery(
                        "SELECT * FROM content WHERE title LIKE ? AND hid = ?",
                        new String[]{"%" + title + "%", hid});
            } else {
                contentCursor = this.database.rawQuery(
                        "SELECT * FROM content WHERE hid = ?", new String[]{hid});
            }

            if (contentCursor.moveToFirst()) {
                int sizeIdx = contentCursor.getColumnIndex("filesize");
                int durationIdx = contentCursor.getColumnIndex("duration");
                int titleIdx = contentCursor.getColumnIndex("title");
                int widthIdx = contentCursor.getColumnIndex("videowidth");
                int heightIdx = contentCursor.getColumnIndex("videoheight");
                int subFilesIdx = contentCursor.getColumnIndex("subfilepaths");
                int dateIdx = contentCursor.getColumnIndex("createdate");
                int thumbIdx = contentCursor.getColumnIndex("thumbpath");
                int playTimeIdx = contentCursor.getColumnIndex("playbacktime");
                int isNewIdx = contentCursor.getColumnIndex("isnew");
                int webUrlIdx = contentCursor.getColumnIndex("weburl");
                int vaultIdx = contentCursor.getColumnIndex("vault");
                int isFolderIdx = contentCursor.getColumnIndex("isfolder");
                int parentFolderIdx = contentCursor.getColumnIndex("parentfolder");
                int uriIdx = contentCursor.getColumnIndex("mediauri");

                MediaItem item = new MediaItem();
                item.setHid(hid);
                // Each returned entry also gets a new id from generateId, separate from the
                // content hid.
                item.setEntryId(generateId());
                item.setFileSize(contentCursor.getInt(sizeIdx));
                item.setDuration(contentCursor.getInt(durationIdx));
                item.setTitle(contentCursor.getString(titleIdx));

                ArrayList<Integer> dimensions = new ArrayList<>();
                dimensions.add(Integer.valueOf(contentCursor.getInt(widthIdx)));
                dimensions.add(Integer.valueOf(contentCursor.getInt(heightIdx)));
                item.setVideoSize(dimensions);

                item.setSubFilePaths(splitContentIds(contentCursor.getString(subFilesIdx)));
                item.setCreateDate(contentCursor.getString(dateIdx));
                item.setThumbPath(contentCursor.getString(thumbIdx));
                item.setPlaybackTime(contentCursor.getFloat(playTimeIdx));
                item.setIsNew(contentCursor.getInt(isNewIdx));
                item.setWebUrl(contentCursor.getString(webUrlIdx));
                item.setVault(contentCursor.getString(vaultIdx));
                item.setIsFolder(contentCursor.getInt(isFolderIdx));
                item.setParentFolder(contentCursor.getString(parentFolderIdx));
                item.setMediaUri(contentCursor.getString(uriIdx));
                contents.add(item);
            }
            contentCursor.close();
        }
        return contents;
    }

    /**
     * Finds the content row whose subfilepaths equals path exactly and maps the first match. An
     * empty path, or no match, gives null.
     */
    public MediaItem getContentBySubfilePath(String path) {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        MediaItem item = null;
        Cursor cursor = queryTable("content", contentColumns, "subfilepaths=?", new String[] { path }, false);
        if ((cursor != null) && (cursor.moveToFirst())) {
            int hidIdx = cursor.getColumnIndex("hid");
            int sizeIdx = cursor.getColumnIndex("filesize");
            int durationIdx = cursor.getColumnIndex("duration");
            int titleIdx = cursor.getColumnIndex("title");
            int widthIdx = cursor.getColumnIndex("videowidth");
            int heightIdx = cursor.getColumnIndex("videoheight");
            int uriIdx = cursor.getColumnIndex("mediauri");
            int subFilesIdx = cursor.getColumnIndex("subfilepaths");
            int dateIdx = cursor.getColumnIndex("createdate");
            int thumbIdx = cursor.getColumnIndex("thumbpath");
            int playTimeIdx = cursor.getColumnIndex("playbacktime");
            int isNewIdx = cursor.getColumnIndex("isnew");
            int webUrlIdx = cursor.getColumnIndex("weburl");
            int vaultIdx = cursor.getColumnIndex("vault");
            int isFolderIdx = cursor.getColumnIndex("isfolder");
            int parentFolderIdx = cursor.getColumnIndex("parentfolder");
            item = new MediaItem();
            item.setHid(cursor.getString(hidIdx));
            item.setFileSize(cursor.getInt(sizeIdx));
            item.setDuration(cursor.getInt(durationIdx));
            item.setTitle(cursor.getString(titleIdx));
            ArrayList<Integer> dimensions = new ArrayList<>();
            dimensions.add(Integer.valueOf(cursor.getInt(widthIdx)));
            dimensions.add(Integer.valueOf(cursor.getInt(heightIdx)));
            item.setVideoSize(dimensions);
            item.setMediaUri(cursor.getString(uriIdx));
            item.setSubFilePaths(splitContentIds(cursor.getString(subFilesIdx)));
            item.setCreateDate(cursor.getString(dateIdx));
            item.setThumbPath(cursor.getString(thumbIdx));
            item.setPlaybackTime(cursor.getFloat(playTimeIdx));
            item.setIsNew(cursor.getInt(isNewIdx));
            item.setWebUrl(cursor.getString(webUrlIdx));
            item.setVault(cursor.getString(vaultIdx));
            item.setIsFolder(cursor.getInt(isFolderIdx));
            item.setParentFolder(cursor.getString(parentFolderIdx));
        }
        if (cursor != null)
            cursor.close();
        return item;
    }

    /**
     * Returns each day that has type 1 history for the current vault filter, as a "%Y-%m-%d"
     * string, newest first. Several visits on one day give one entry.
     */
    public List<String> getHistoryDates()
    {
        List<String> dates = new ArrayList<>();
        String sql = "SELECT strftime('%Y-%m-%d', visitDate) FROM history WHERE type=1 AND vault=? GROUP BY strftime('%Y-%m-%d', visitDate) ORDER BY strftime('%Y-%m-%d', visitDate) DESC";
        Cursor cursor = this.database.rawQuery(sql, new String[] { VideoVaultApplication.getInstance().getUrlFilter() });
        if (cursor.moveToFirst())
            do
            {
                dates.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        cursor.close();

        return dates;
    }

    /**
     * Returns the type 1 history rows whose visitDate starts with date, newest first. The day
     * strings from getHistoryDates are the natural argument.
     */
    public List<Bookmark> getHistoryByDate(String date)
    {
        List<Bookmark> bookmarks = new ArrayList<>();
        String sql = "SELECT * FROM history WHERE type=1 AND vault=? AND visitDate like ? ORDER BY visitDate DESC";
        Cursor cursor = this.database.rawQuery(sql,
                new String[] { VideoVaultApplication.getInstance().getUrlFilter(), date + "%" });
        if (cursor.moveToFirst()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int urlIdx = cursor.getColumnIndex("url");
            int titleIdx = cursor.getColumnIndex("title");
            do
            {
                Bookmark bookmark = new Bookmark();
                bookmark.setHid(cursor.getString(hidIdx));
                bookmark.setUrl(cursor.getString(urlIdx));
                bookmark.setTitle(cursor.getString(titleIdx));
                bookmarks.add(bookmark);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * Returns the most recent type 1 history row of the current vault filter, or null when there
     * is none.
     */
    public Bookmark getLatestHistory()
    {
        String[] columns = new String[] { "hid", "url", "title" };
        String[] whereArgs = new String[] { "1", VideoVaultApplication.getInstance().getUrlFilter() };
        String sortOrder = "visitDate DESC";
        Cursor cursor = queryTableSorted("history", columns, "type=? AND vault=?", whereArgs, false, sortOrder);
        if (cursor == null)
            return null;
        Bookmark bookmark;
        if (cursor.moveToFirst()) {
            int hidIdx = cursor.getColumnIndex("hid");
            int urlIdx = cursor.getColumnIndex("url");
            int titleIdx = cursor.getColumnIndex("title");
            bookmark = new Bookmark();
            bookmark.setHid(cursor.getString(hidIdx));
            bookmark.setUrl(cursor.getString(urlIdx));
            bookmark.setTitle(cursor.getString(titleIdx));
        } else {
            bookmark = null;
        }
        cursor.close();

        return bookmark;
    }

    /**
     * Returns the stored playback time as an int, or 0 when no content row has this hid.
     */
    public int getPlaybackTime(String hid)
    {
        int playbackTime = 0;
        String[] columns = new String[]{"playbacktime"};
        String[] whereArgs = new String[]{hid};
        Cursor cursor = queryTable("content", columns, "hid=?", whereArgs, false);

        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                int playTimeIdx = cursor.getColumnIndex("playbacktime");
                playbackTime = cursor.getInt(playTimeIdx);
                cursor.close();
                return playbackTime;
            }
        }
        cursor.close();

        return playbackTime;
    }

    /**
     * Loads one playlist by hid, or null for an empty hid or a missing row.
     */
    public Playlist getPlaylist(String hid)
    {
        if (TextUtils.isEmpty(hid)) {
            return null;
        }
        String sql = "SELECT * FROM playlist WHERE hid=?";
        Cursor cursor = this.database.rawQuery(sql, new String[]{hid});

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
           return null;
        }
        int hidIdx = cursor.getColumnIndex("hid");
        int orderIdx = cursor.getColumnIndex("orderno");
        int disableIdx = cursor.getColumnIndex("editdisable");
        int nameIdx = cursor.getColumnIndex("name");
        int dateIdx = cursor.getColumnIndex("createdate");
        int idsIdx = cursor.getColumnIndex("contenthids");
        int vaultIdx = cursor.getColumnIndex("vault");

        Playlist playlist = new Playlist();
        playlist.setHid(cursor.getString(hidIdx));
        playlist.setOrderNo(cursor.getInt(orderIdx));
        playlist.setEditDisable(cursor.getInt(disableIdx));
        playlist.setName(cursor.getString(nameIdx));
        playlist.setCreateDate(cursor.getString(dateIdx));
        playlist.setVault(cursor.getString(vaultIdx));

        ArrayList<String> contentIds = splitContentIds(cursor.getString(idsIdx));
        playlist.setContentHids(contentIds);
        // The count is derived from the split id list, not read from the contentcount column.
        playlist.setContentCount(contentIds.size());
        cursor.close();

        return playlist;
    }

    /**
     * Lists the type 1 rows of the streamurl table, newest visit first, across all vaults.
     */
    public List<Bookmark> getStreamHistory() {
        ArrayList<Bookmark> bookmarks = new ArrayList();

        String sql = "SELECT * FROM streamurl WHERE type=1 ORDER BY visitDate DESC";
        Cursor cursor = this.database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("hid");
            int urlIdx = cursor.getColumnIndex("url");
            int titleIdx = cursor.getColumnIndex("title");

            do {
                Bookmark bookmark = new Bookmark();
                bookmark.setHid(cursor.getString(idIdx));
                bookmark.setUrl(cursor.getString(urlIdx));
                bookmark.setTitle(cursor.getString(titleIdx));
                bookmarks.add(bookmark);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return bookmarks;
    }

    /**
     * Upserts a type 0 history row for url under the current vault filter. An existing row gets a
     * new visitDate and visitCount + 1; otherwise a new row is inserted with a generated hid.
     * Returns the number of updated rows, the new row id, or -1 if an exception occurred.
     */
    public int recordBookmarkVisit(String url, String title) {
        int result = -1;
        int visitCount = 0;
        int exists = 0;
        int id = -1;
        String visitDate = null;
        String hid = null;

        try {
            String[] columns = new String[] { "id", "visitCount" };
            String[] whereArgs = new String[] { "0", url, VideoVaultApplication.getInstance().getUrlFilter() };
            Cursor cursor = queryTable("history", columns, "type=? AND url=? AND vault=?", whereArgs, true);

            // Only the first matching row is read, so with duplicate rows just that one is
            // updated.
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                id = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                exists = 1;
            }

            cursor.close();
            visitDate = TimeFormatter.getCurrentDate(13);
            ContentValues values = new ContentValues();
            values.put("visitDate", visitDate);

            if (exists != 0) {
                values.put("visitCount", Integer.valueOf(visitCount + 1));
                String[] idArgs = new String[] { String.valueOf(id) };
                result = this.database.update("history", values, "id=?", idArgs);
            } else {
                hid = generateId();
                values.put("hid", hid);
                values.put("type", Integer.valueOf(0));
                values.put("url", url);
                values.put("title", title);
                values.put("vault", VideoVaultApplication.getInstance().getUrlFilter());
                // SQLiteDatabase.insert returns -1 when the insert fails, and that value passes
                // through the int cast unchanged.
                result = (int)this.database.insert("history", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Appends "_<index>" until no download group or content in the folder has the title.
    public String makeUniqueTitle(int index, String downloadDir, String title) {
        // Example: title "clip" with index 0. If "clip" is taken, the recursion tries "clip_1"; if
        // that is also taken it returns "clip_2". Download groups are checked by title alone,
        // content by title within downloadDir.
        String baseTitle = index > 0 ? title + "_" + index : title;
        String[] columns = {"id"};
        String[] conditions = {"title=", baseTitle};
        boolean[] escapeFlags = {false, true};

        Cursor downloadCursor = queryTableWithOrder("downloadinggroup", columns, conditions, escapeFlags, null, false, null);
        int downloadCount = 0;

        if (downloadCursor.moveToFirst()) {
            downloadCount = downloadCursor.getCount();
        }
        downloadCursor.close();

        Cursor contentCursor = queryTable("content", columns,
            "title=? AND parentfolder=?", new String[]{baseTitle, downloadDir}, true);
        int contentCount = 0;

        if (contentCursor.moveToFirst()) {
            contentCount = contentCursor.getCount();
        }
        contentCursor.close();

        if (downloadCount == 0 && contentCount == 0) {
            return baseTitle;
        }

        // Recurses once per clash, so the depth equals the number of consecutive taken names.
        return makeUniqueTitle(index + 1, downloadDir, title);
    }

    /**
     * Inserts one content row. A new hid is generated when the item has none, and the create date
     * is always the current time.
     */
    public void insertContent(MediaItem item) {
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();

        values.put("hid", TextUtils.isEmpty(item.getHid()) ? generateId() : item.getHid());
        values.put("duration", item.getDuration());
        values.put("filesize", item.getFileSize());

        ArrayList<String> subFiles = item.getSubFilePaths();
        // Only the first sub-file path is stored, while subcontentcount records how many paths
        // there were. Example: three paths store the first path and the count 3.
        if (subFiles != null && subFiles.size() > 0) {
            values.put("subfilepaths", subFiles.get(0));
            values.put("subcontentcount", Integer.valueOf(subFiles.size()));
        }

        values.put("playbacktime", item.getPlaybackTime());
        values.put("isnew", Integer.valueOf(item.getIsNew()));
        values.put("thumbpath", item.getThumbPath());
        values.put("title", item.getTitle());

        ArrayList<Integer> dimensions = item.getVideoSize();
        // A non-empty size list must hold width at index 0 and height at index 1. A list with a
        // single entry makes get(1) throw.
        if (dimensions != null && dimensions.size() > 0) {
            values.put("videowidth", dimensions.get(0));
            values.put("videoheight", dimensions.get(1));
        }

        values.put("weburl", item.getWebUrl());
        values.put("createdate", TimeFormatter.getCurrentDate(13));
        values.put("vault", item.getVault());
        values.put("isfolder", Integer.valueOf(item.getIsFolder()));
        values.put("parentfolder", item.getParentFolder());
        values.put("mediauri", item.getMediaUri());

        this.database.insert("content", null, values);
    }

    /**
     * Returns the number of vault rows, or 0 when the query gives no row.
     */
    public int countVaults() {
        int count = 0;
        String sql = "SELECT COUNT(id) AS CNT FROM vault";
        Cursor cursor = this.database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            int columnIdx = cursor.getColumnIndex("CNT");
            count = cursor.getInt(columnIdx);
        }
        cursor.close();
        return count;
    }

    /**
     * Same insert as insertContent, except that a non-empty createDate is stored as given, so an
     * imported item can keep its original date.
     */
    public void insertContentWithDate(MediaItem item, String createDate) {
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();

        values.put("hid", TextUtils.isEmpty(item.getHid()) ? generateId() : item.getHid());
        values.put("duration", item.getDuration());
        values.put("filesize", item.getFileSize());

        ArrayList<String> subFiles = item.getSubFilePaths();
        if (subFiles != null && subFiles.size() > 0) {
            values.put("subfilepaths", subFiles.get(0));
            values.put("subcontentcount", Integer.valueOf(subFiles.size()));
        }

        values.put("playbacktime", item.getPlaybackTime());
        values.put("isnew", Integer.valueOf(item.getIsNew()));
        values.put("thumbpath", item.getThumbPath());
        values.put("title", item.getTitle());

        ArrayList<Integer> dimensions = item.getVideoSize();
        if (dimensions != null && dimensions.size() > 0) {
            values.put("videowidth", dimensions.get(0));
            values.put("videoheight", dimensions.get(1));
        }

        values.put("weburl", item.getWebUrl());
        values.put("createdate", TextUtils.isEmpty(createDate) ? TimeFormatter.getCurrentDate(13) : createDate);
        values.put("vault", item.getVault());
        values.put("isfolder", Integer.valueOf(item.getIsFolder()));
        values.put("parentfolder", item.getParentFolder());
        values.put("mediauri", item.getMediaUri());

        this.database.insert("content", null, values);
    }

    /**
     * Loads the vault with this exact name, or null for an empty name or when no row matches. If
     * names repeat, the first row wins.
     */
    public Vault getVaultByName(String name)
    {
        if (TextUtils.isEmpty(name))
            return null;
        String sql = "SELECT * FROM vault WHERE name=?";
        Cursor cursor = this.database.rawQuery(sql, new String[] { name });
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        int hidIdx = cursor.getColumnIndex("hid");
        int nameIdx = cursor.getColumnIndex("name");
        int idsIdx = cursor.getColumnIndex("contenthids");
        Vault vault = new Vault();
        vault.setHid(cursor.getString(hidIdx));
        vault.setName(cursor.getString(nameIdx));

        ArrayList<String> contentIds = splitContentIds(cursor.getString(idsIdx));
        vault.setContentHids(contentIds);
        // As in getPlaylist, the count comes from the split list and not from the stored
        // contentcount.
        vault.setContentCount(contentIds.size());
        cursor.close();

        return vault;
    }

    /**
     * Appends the hids of some of the items to the playlist's stored list and writes back the list
     * and its count. Hids already present are not checked, so they can be added twice.
     */
    public void addContentsToPlaylist(Playlist playlist, ArrayList<MediaItem> items) {
        if (playlist == null) {
            return;
        }

        if (items != null && items.size() > 0) {
            String sql = "SELECT contenthids FROM playlist WHERE hid=?";
            Cursor cursor = this.database.rawQuery(sql, new String[]{playlist.getHid()});

            String contentIds = "";
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                contentIds = cursor.getString(cursor.getColumnIndex("contenthids"));
            }
            cursor.close();

            ArrayList<String> idList = splitContentIds(contentIds);

            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                // Folders, and items whose getState() is 0, are left out.
                if (item.getState() != 0 && item.getIsFolder() != 1) {
                    idList.add(item.getHid());
                }
            }

            String newContentIds = joinContentIds(idList);
            ContentValues values = new ContentValues();
            values.put("contenthids", newContentIds);
            values.put("contentcount", Integer.valueOf(idList.size()));
            this.database.update("playlist", values, "hid = ?", new String[]{playlist.getHid()});
        }
    }

    /**
     * Opens the database file once. Later calls return early while both the helper and the
     * connection exist, which keeps getInstance cheap to call repeatedly.
     */
    public void openDatabase() {
        if ((this.dbHelper != null) && (this.database != null)) {
            return;
        }
        this.dbHelper = new DatabaseHelper(this.context, "magicalgate.db");
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Appends each item's hid to the vault's stored list and writes back the list and count. Each
     * item is first removed from every playlist, so vault content is not left in any playlist.
     */
    public void addContentsToVault(Vault vault, ArrayList<MediaItem> items) {
        if (vault == null) {
            return;
        }

        if (items != null && items.size() > 0) {
            String sql = "SELECT contenthids FROM vault WHERE hid=?";
            Cursor cursor = this.database.rawQuery(sql, new String[]{vault.getHid()});

            String contentIds = "";
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                contentIds = cursor.getString(cursor.getColumnIndex("contenthids"));
            }
            cursor.close();

            ArrayList<String> idList = splitContentIds(contentIds);

            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                removeContentFromPlaylists(item.getHid());
                idList.add(item.getHid());
            }

            String newContentIds = joinContentIds(idList);
            ContentValues values = new ContentValues();
            values.put("contenthids", newContentIds);
            values.put("contentcount", Integer.valueOf(idList.size()));
            this.database.update("vault", values, "hid = ?", new String[]{vault.getHid()});
        }
    }

    /**
     * Replaces the playlist's whole id list with the items' hids in order and mirrors the change
     * on the object. Empty items return the playlist untouched; a null playlist with items returns
     * null.
     */
    public Playlist setPlaylistContents(Playlist playlist, ArrayList<MediaItem> items)
    {
        if ((items == null) || (items.size() <= 0))
            return playlist;
        if (playlist != null)
        {
            ArrayList<String> contentIdList = new ArrayList<String>();

            for (int i = 0; i < items.size(); i++) {
                contentIdList.add(items.get(i).getHid());
            }

            String contentIds = joinContentIds(contentIdList);
            ContentValues values = new ContentValues();
            values.put("contenthids", contentIds);
            values.put("contentcount", Integer.valueOf(contentIdList.size()));
            database.update("playlist", values, "hid = ?", new String[] { playlist.getHid() });
            playlist.setContentCount(contentIdList.size());
            playlist.setContentHids(contentIdList);
            return playlist;
        }
        return null;
    }

    /**
     * Builds a query whose WHERE is selection with "?" placeholders, bound to selectionArgs in
     * order. Empty selection means no WHERE. No ordering is applied.
     */
    public Cursor queryTable(String tableName, String[] columns, String selection, String[] selectionArgs, boolean distinct)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setDistinct(distinct);

        if (!TextUtils.isEmpty(selection)) {
            qb.appendWhere(selection);
        }

        List<String> args = new ArrayList<>();
        if (selectionArgs != null && selectionArgs.length > 0) {
            Collections.addAll(args, selectionArgs);
        }
        String[] argsArray = args.toArray(new String[0]);

        // The where argument is null because the clause was already added by appendWhere;
        // argsArray still fills that clause's placeholders.
        return qb.query(database, columns, null, argsArray, null, null, null);
    }

    /**
     * Same as queryTable but with sortOrder as ORDER BY, which getLatestHistory uses to read the
     * newest row first.
     */
    public Cursor queryTableSorted(String tableName, String[] columns, String selection, String[] selectionArgs, boolean distinct, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setDistinct(distinct);
        if (!TextUtils.isEmpty(selection))
            qb.appendWhere(selection);
        List<String> args = new ArrayList<>();
        if ((selectionArgs != null) && (selectionArgs.length > 0))
            Collections.addAll(args, selectionArgs);
        String[] argsArray = args.toArray(new String[0]);

        return qb.query(database, columns, null, argsArray, null, null, sortOrder);
    }

    /**
     * Saves a new download only when it has at least one item. Missing group and item hids are
     * generated first, so the rows written below all carry keys.
     */
    public void saveDownloadGroup(DownloadTask task)
    {
        if ((task.getItems() != null) && (task.getItems().size() > 0))
        {
            if (TextUtils.isEmpty(task.getHid()))
                task.setHid(generateId());
            Iterator iterator = task.getItems().iterator();
            while (iterator.hasNext()) {
                DownloadItem item = (DownloadItem)iterator.next();
                if (TextUtils.isEmpty(item.getHid())) {
                    item.setHid(generateId());
                    // groupHid is set only on items that had no hid. Items that came with a hid
                    // keep whatever groupHid they already had.
                    item.setGroupHid(task.getHid());
                }
            }
            // The group row is written before its items, and insertDownloadGroup's priority count
            // includes the groups already stored at that moment.
            insertDownloadGroup(task);
            for (int i = 0; i < task.getItems().size(); i++)
                insertDownloadItem(task.getItems().get(i));
        }
    }

    // Conditions are appended in order; those flagged are escaped and quoted as string literals.
    public Cursor queryTableWithEscape(String tableName, String[] columns, String[] selectionArgs, boolean[] escapeFlags, String[] selectionValues, boolean distinct) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setDistinct(distinct);

        if (selectionArgs != null && escapeFlags != null) {
            // When the two arrays differ in length, no condition is appended and the query covers
            // the whole table.
            if (selectionArgs.length == escapeFlags.length) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    if (escapeFlags[i]) {
                        qb.appendWhereEscapeString(selectionArgs[i]);
                    } else {
                        qb.appendWhere(selectionArgs[i]);
                    }
                }
            }
        }

        List<String> args = new ArrayList<>();
        if (selectionValues != null && selectionValues.length > 0) {
            Collections.addAll(args, selectionValues);
        }
        String[] argsArray = args.toArray(new String[0]);

        return qb.query(database, columns, null, argsArray, null, null, null);
    }

    /**
     * Upserts a type 1 history row for url under the current vault filter. The type 1 counterpart
     * of recordBookmarkVisit, but it returns nothing.
     */
    public void recordHistoryVisit(String url, String title)
    {
        try {
            int id = -1;
            String[] columns = { "id", "visitCount" };
            String[] whereArgs = { url, "1", VideoVaultApplication.getInstance().getUrlFilter() };
            Cursor cursor = queryTable("history", columns, "url=? AND type=? AND vault=?", whereArgs, true);
            int visitCount;
            int exists;
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                id = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                exists = 1;
            } else {
                visitCount = 0;
                exists = 0;
            }
            cursor.close();
            String visitDate = TimeFormatter.getCurrentDate(13);
            ContentValues values = new ContentValues();
            values.put("visitDate", visitDate);
            if (exists != 0) {
                values.put("visitCount", Integer.valueOf(visitCount + 1));
                database.update("history", values, "id=?", new String[] { String.valueOf(id) });
            } else {
                String hid = generateId();
                values.put("hid", hid);
                values.put("url", url);
                values.put("title", title);
                values.put("type", Integer.valueOf(1));
                values.put("vault", VideoVaultApplication.getInstance().getUrlFilter());
                database.insert("history", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same assembly as queryTableWithEscape, plus an ORDER BY; a null sortOrder leaves the order
     * to SQLite.
     */
    public Cursor queryTableWithOrder(String tableName, String[] columns, String[] selectionArgs, boolean[] escapeFlags, String[] selectionValues, boolean distinct, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tableName);
        qb.setDistinct(distinct);

        if (selectionArgs != null && escapeFlags != null) {
            if (selectionArgs.length == escapeFlags.length) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    if (escapeFlags[i]) {
                        qb.appendWhereEscapeString(selectionArgs[i]);
                    } else {
                        qb.appendWhere(selectionArgs[i]);
                    }
                }
            }
        }

        List<String> args = new ArrayList<>();
        if (selectionValues != null && selectionValues.length > 0) {
            Collections.addAll(args, selectionValues);
        }
        String[] argsArray = args.toArray(new String[0]);

        return qb.query(database, columns, null, argsArray, null, null, sortOrder);
    }

    /**
     * Updates the playlist row when its hid already exists, otherwise inserts it. Hid, orderno and
     * createdate are written back onto the object, which is returned even if an exception was
     * printed.
     */
    public Playlist savePlaylist(Playlist playlist) {
        if (playlist == null)
            return null;

        if (TextUtils.isEmpty(playlist.getHid())) {
            playlist.setHid(generateId());
        }

        try {
            String sql = "SELECT DISTINCT id FROM playlist WHERE hid=?";
            Cursor cursor = this.database.rawQuery(sql, new String[]{playlist.getHid()});

            boolean exists = false;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                exists = true;
            }
            cursor.close();

            if (exists) {
                updatePlaylist(playlist);
            } else {
                // orderno is the count of existing playlists minus one, never below zero.
                // Examples: 4 existing give 3, and 0 existing give 0.
                int orderNo = Math.max(countPlaylists() - 1, 0);
                String hid = TextUtils.isEmpty(playlist.getHid()) ? generateId() : playlist.getHid();

                ContentValues values = new ContentValues();
                values.put("hid", hid);
                playlist.setHid(hid);

                values.put("orderno", Integer.valueOf(orderNo));
                playlist.setOrderNo(orderNo);

                values.put("editdisable", Integer.valueOf(playlist.getEditDisable()));
                values.put("name", playlist.getName());
                values.put("contenthids", joinContentIds(playlist.getContentHids()));
                values.put("contentcount", Integer.valueOf(playlist.getContentCount()));

                String createDate = TimeFormatter.getCurrentDate(13);
                values.put("createdate", createDate);
                playlist.setCreateDate(createDate);

                values.put("vault", playlist.getVault());
                this.database.insert("playlist", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return playlist;
    }

    /**
     * Removes contentHid only from the playlists of one vault, using the same LIKE-then-exact
     * matching as removeContentFromPlaylists.
     */
    public void removeContentFromVaultPlaylists(String contentHid, String vaultName) {
        ArrayList<String> contentIdsList = new ArrayList();
        ArrayList<Integer> playlistIds = new ArrayList();
        ArrayList<String> remainingIds = new ArrayList();

        String sql = "SELECT id, contenthids FROM playlist WHERE contenthids LIKE ? AND vault = ?";
        Cursor cursor = this.database.rawQuery(sql, new String[]{"%" + contentHid + "%", vaultName});

        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("id");
            int contentIdsIdx = cursor.getColumnIndex("contenthids");

            do {
                contentIdsList.add(cursor.getString(contentIdsIdx));
                playlistIds.add(Integer.valueOf(cursor.getInt(idIdx)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        for (int i = 0; i < contentIdsList.size(); i++) {
            remainingIds.clear();
            String contentIds = contentIdsList.get(i);

            if (!TextUtils.isEmpty(contentIds)) {
                String[] ids = contentIds.split("####");

                if (ids.length > 0) {
                    for (String id : ids) {
                        if (!contentHid.equalsIgnoreCase(id)) {
                            remainingIds.add(id);
                        }
                    }

                    String playlistId = String.valueOf(playlistIds.get(i));
                    String joinedIds = joinContentIds(remainingIds);

                    ContentValues values = new ContentValues();
                    values.put("contenthids", joinedIds);
                    values.put("contentcount", Integer.valueOf(remainingIds.size()));
                    this.database.update("playlist", values, "id = ?", new String[]{playlistId});
                }
            }
        }
    }

    /**
     * Upserts a type 1 row in streamurl for url. There is no vault filter here, and a new row gets
     * an empty title.
     */
    public void recordStreamVisit(String url) {
        try {
            int id = -1;
            int visitCount = 0;
            String[] columns = {"id", "visitCount"};
            String[] whereArgs = {url, "1"};

            Cursor cursor = queryTable("streamurl", columns, "url=? AND type=?", whereArgs, true);
            boolean exists = false;

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getInt(0);
                visitCount = cursor.getInt(1);
                exists = true;
            }
            cursor.close();

            String visitDate = TimeFormatter.getCurrentDate(13);
            ContentValues values = new ContentValues();
            values.put("visitDate", visitDate);

            if (exists) {
                // Update existing record
                values.put("visitCount", Integer.valueOf(visitCount + 1));
                database.update("streamurl", values, "id=?", new String[]{String.valueOf(id)});
            } else {
                // Insert new record
                String hid = generateId();
                values.put("hid", hid);
                values.put("url", url);
                values.put("title", "");
                values.put("type", Integer.valueOf(1));
                database.insert("streamurl", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the group's items before the group row, so no item is left pointing at a deleted
     * group.
     */
    public void deleteDownloadGroup(String groupHid)
    {
        this.database.delete("downloadingitem", "groupHid = ?", new String[] { groupHid });
        this.database.delete("downloadinggroup", "hid = ?", new String[] { groupHid });
    }

    /**
     * Creates a vault row named name with a generated hid and the contenthids and contentcount of
     * a new Vault object. An exception is printed and the Vault is returned anyway.
     */
    public Vault addVault(String name)
    {
        Vault vault = new Vault();
        try {
            ContentValues values = new ContentValues();
            String hid;
            if (TextUtils.isEmpty(vault.getHid()))
                hid = generateId();
            else
                hid = vault.getHid();
            values.put("hid", hid);
            vault.setHid(hid);
            values.put("name", name);
            vault.setName(name);
            values.put("contenthids", joinContentIds(vault.getContentHids()));
            values.put("contentcount", Integer.valueOf(vault.getContentCount()));
            this.database.insert("vault", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vault;
    }

    /**
     * Rewrites paths under oldPrefix to newPrefix in content rows whose subfilepaths equals
     * oldPrefix or contains oldPrefix + "/". Empty prefixes return early.
     */
    public void replacePathPrefix(String oldPrefix, String newPrefix) {
        if (TextUtils.isEmpty(oldPrefix))
            return;
        if (TextUtils.isEmpty(newPrefix))
            return;

        String oldPath = oldPrefix + "/";
        String[] columns = new String[] { "hid", "subfilepaths", "parentfolder" };
        String[] whereArgs = new String[] { oldPrefix, "%" + oldPath + "%" };

        Cursor cursor = queryTable("content", columns, "subfilepaths=? OR subfilepaths LIKE ?", whereArgs, false);

        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("hid");
            int subFilesIdx = cursor.getColumnIndex("subfilepaths");
            int parentFolderIdx = cursor.getColumnIndex("parentfolder");

            do {
                String hid = cursor.getString(idIdx);
                String subFiles = cursor.getString(subFilesIdx);
                String parentFolder = cursor.getString(parentFolderIdx);

                // String.replace changes every occurrence. Example: "/a/b" to "/c/d" turns
                // "/a/b/x.mp4" into "/c/d/x.mp4", and the parentfolder "/a/b" into "/c/d".
                String newSubFiles = subFiles.replace(oldPrefix, newPrefix);
                String newParentFolder = parentFolder.replace(oldPrefix, newPrefix);

                ContentValues values = new ContentValues();
                values.put("subfilepaths", newSubFiles);
                values.put("parentfolder", newParentFolder);

                database.update("content", values, "hid = ?", new String[]{hid});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * True when a type 0 history row with this exact URL exists under the current vault filter.
     * Errors are printed and give false.
     */
    public boolean hasBookmark(String url)
    {
        boolean found = false;
        try {
            String[] columns = new String[] { "id" };
            String[] whereArgs = new String[] { "0", url, VideoVaultApplication.getInstance().getUrlFilter() };
            Cursor cursor = queryTable("history", columns, "type=? AND url=? AND vault=?", whereArgs, true);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    found = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Sets isnew to 1. markContentViewed sets it back to 0.
     */
    public void markContentNew(String hid)
    {
        if (TextUtils.isEmpty(hid))
            return;
        ContentValues values = new ContentValues();
        values.put("isnew", Integer.valueOf(1));
        database.update("content", values, "hid = ?", new String[] { hid });
    }

    /**
     * True when any download group's joined contentURLs contains url as a substring. The pattern
     * is escaped and quoted through queryTableWithOrder.
     */
    public boolean isDownloadingUrl(String url)
    {
        String[] columns = new String[] { "id" };
        String[] conditions = new String[] { "contentURLs LIKE ", "%" + url + "%" };
        Cursor cursor = queryTableWithOrder("downloadinggroup", columns, conditions, new boolean[] { false, true }, null, false, null);
        if (cursor.moveToFirst() && cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Checks whether a download group with this title is already queued.
     */
    public boolean isQueued(String title)
    {
        // Exact title match against every download group, whatever its vault.
        Cursor cursor = queryTable("downloadinggroup", new String[] { "id" }, "title=?", new String[] { title }, false);
        boolean queued = cursor.getCount() > 0;
        cursor.close();
        return queued;
    }

    /**
     * Replaces the type 0 history rows of the current vault filter with the entries of a JSON
     * document shaped like exportBookmarks' output.
     */
    public void importBookmarks(String json)
    {
        if (TextUtils.isEmpty(json))
            return;
        try {
            String selection = "type=? AND vault=?";
            String[] whereArgs = new String[] { "0", VideoVaultApplication.getInstance().getUrlFilter() };
            // Input that is not JSON leaves the rows as they are. The existing type 0 rows for
            // this vault filter are deleted before the "bookmark" array is read: exportBookmarks
            // returns "{}" with no "bookmark" key when there are no rows, so importing that
            // output only clears them.
            JSONObject root = new JSONObject(json);
            database.delete("history", selection, whereArgs);
            JSONArray bookmarkArray = root.getJSONArray("bookmark");
            for (int i = 0; i < bookmarkArray.length(); i++) {
                // Each entry must carry hid, title, url and visitDate as strings. A missing key
                // throws JSONException, which ends the loop, and the rows inserted before it stay.
                JSONObject bookmark = (JSONObject)bookmarkArray.opt(i);
                ContentValues values = new ContentValues();
                values.put("hid", bookmark.getString("hid"));
                values.put("title", bookmark.getString("title"));
                values.put("url", bookmark.getString("url"));
                values.put("visitDate", bookmark.getString("visitDate"));
                values.put("type", Integer.valueOf(0));
                values.put("vault", VideoVaultApplication.getInstance().getUrlFilter());
                database.insert("history", null, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one vault row has exactly this name.
     */
    public boolean vaultExists(String name)
    {
        String[] columns = new String[] { "id" };
        String[] whereArgs = new String[] { name };
        Cursor cursor = queryTable("vault", columns, "name=?", whereArgs, false);
        if (cursor.moveToFirst() && cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Updates the title of the history row with this hid, of any type. Errors are printed, not
     * thrown.
     */
    public void updateHistoryTitle(String hid, String title)
    {
        try {
            ContentValues values = new ContentValues();
            values.put("title", title);
            String selection = "hid=?";
            String[] whereArgs = new String[] { hid };
            database.update("history", values, selection, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an id by hashing, with AppUtils.md5, the current date string concatenated with the
     * text of a Random object.
     */
    public String generateId() {
        String datetime = TimeFormatter.getCurrentDate(17);
        Random random = new Random(16L);
        String combined = datetime + random.toString();
        return AppUtils.md5(combined);
    }

    /**
     * Moves every history row from oldName to newName, whatever its type.
     */
    public void moveHistoryToVault(String oldName, String newName) {
        try {
            ContentValues values = new ContentValues();
            values.put("vault", newName);
            database.update("history", values, "vault=?", new String[]{oldName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all type 1 history across every vault. Type 0 rows stay.
     */
    public void clearHistory() {
        database.delete("history", "type=?", new String[]{"1"});
    }

    /**
     * Updates only the content fields that are given. Empty strings leave their columns unchanged,
     * and isNew false leaves isnew unchanged instead of clearing it.
     */
    public void updateContentFields(String hid, String subFiles, String mediaUri, String thumbPath, boolean isNew) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }

        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(subFiles)) {
            values.put("subfilepaths", subFiles);
        }
        if (!TextUtils.isEmpty(mediaUri)) {
            values.put("mediauri", mediaUri);
        }
        if (isNew) {
            values.put("isnew", Integer.valueOf(1));
        }
        if (!TextUtils.isEmpty(thumbPath)) {
            values.put("thumbpath", thumbPath);
        }

        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /** The URL of the page a file came from, on the file's row. */
    public void updateContentWebUrl(String subFilePath, String webUrl) {
        ContentValues values = new ContentValues();
        values.put("weburl", webUrl);
        this.database.update("content", values, "subfilepaths = ?", new String[]{subFilePath});
    }

    /**
     * Deletes every type 1 stream URL row.
     */
    public void clearStreamHistory() {
        database.delete("streamurl", "type=?", new String[]{"1"});
    }

    /**
     * Copies paths, title, folder and vault from item onto the row with hid. The item must have at
     * least one sub-file path, because only the first one is stored and get(0) is called
     * unconditionally.
     */
    public void updateContentFromItem(String hid, MediaItem item) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }
        if (item == null) {
            return;
        }

        ContentValues values = new ContentValues();
        ArrayList<String> subFiles = item.getSubFilePaths();
        String firstSubFile = subFiles.get(0);

        values.put("subfilepaths", firstSubFile);
        values.put("mediauri", item.getMediaUri());
        values.put("thumbpath", item.getThumbPath());
        values.put("title", item.getTitle());
        values.put("parentfolder", item.getParentFolder());
        values.put("vault", item.getVault());

        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Deletes the history rows whose hids belong to the given bookmarks, with one placeholder per
     * hid. Example: three bookmarks give "hid in (?,?,?)". Errors are printed.
     */
    public void deleteHistory(ArrayList<Bookmark> bookmarks) {
        try {
            String[] hids = new String[bookmarks.size()];
            for (int i = 0; i < bookmarks.size(); i++) {
                hids[i] = bookmarks.get(i).getHid();
            }

            String placeholders = TextUtils.join(",", Collections.nCopies(bookmarks.size(), "?"));
            String whereClause = String.format("hid in (%s)", placeholders);
            database.delete("history", whereClause, hids);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three of hid, subFilePath and thumbPath must be non-empty, or nothing is written.
     * vaultName is stored as given, and queryContents lists only rows with vault '' as outside any
     * vault. The item moved: its MediaStore uri goes and it lies at the vault's root.
     */
    public void updateContentPaths(String hid, String subFilePath, String thumbPath, String vaultName) {
        if (TextUtils.isEmpty(hid))
            return;
        if (TextUtils.isEmpty(subFilePath))
            return;
        if (TextUtils.isEmpty(thumbPath))
            return;

        ContentValues values = new ContentValues();
        values.put("subfilepaths", subFilePath);
        values.put("thumbpath", thumbPath);
        values.put("vault", vaultName);
        values.put("mediauri", "");
        // The folder is built as privateVideoDir + "/" + vaultName, the same form moveVaultPaths
        // rewrites when a vault is renamed.
        values.put("parentfolder", FileStorage.getInstance(this.context).getPrivateVideoDir() + "/" + vaultName);

        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * For each item with a hid: drops it from all playlists and vaults, deletes its content row,
     * then deletes its temp directory and media through FileStorage. An exception stops processing
     * of the items that follow.
     */
    public void deleteContents(ArrayList<MediaItem> items) {
        if (items == null || items.size() <= 0) {
            return;
        }

        try {
            for (MediaItem item : items) {
                String hid = item.getHid();
                if (TextUtils.isEmpty(hid)) {
                    continue;
                }

                removeContentFromPlaylists(hid);
                removeContentFromVaults(hid);

                // Read from the passed item, not the database, and used to choose which temp path
                // getTempPath returns.
                boolean inVault = !TextUtils.isEmpty(item.getVault());
                this.database.delete("content", "hid = ?", new String[]{hid});

                File cacheDir = new File(FileStorage.getInstance(this.context).getTempPath(hid, inVault));
                FileStorage.getInstance(this.context).deleteDirectory(cacheDir);
                FileStorage.getInstance(this.context).deleteMediaItem(this.context, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces subfilepaths only when both hid and path are non-empty.
     */
    public void updateSubFilePath(String hid, String subFilePath) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }
        if (TextUtils.isEmpty(subFilePath)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("subfilepaths", subFilePath);
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Removes positions from the playlist's stored id list and mirrors the new list and count onto
     * the object.
     */
    public void removeContentsFromPlaylist(Playlist playlist, ArrayList<Integer> indices) {
        if (indices == null || indices.size() <= 0) {
            return;
        }
        if (playlist == null) {
            return;
        }

        String sql = "SELECT contenthids FROM playlist WHERE hid=?";
        Cursor cursor = this.database.rawQuery(sql, new String[]{playlist.getHid()});

        String contentIds = "";
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            contentIds = cursor.getString(cursor.getColumnIndex("contenthids"));
        }
        cursor.close();

        ArrayList<String> idList = splitContentIds(contentIds);
        // Remove from the last index so earlier positions stay valid
        for (int i = indices.size() - 1; i >= 0; i--) {
            // remove(int) removes by position. Deleting from the highest index down needs indices
            // in ascending order. Example: [1, 3] on [a, b, c, d, e] removes d and then b, leaving
            // [a, c, e].
            idList.remove(indices.get(i).intValue());
        }

        String updatedContentIds = joinContentIds(idList);
        ContentValues values = new ContentValues();
        values.put("contenthids", updatedContentIds);
        values.put("contentcount", Integer.valueOf(idList.size()));

        this.database.update("playlist", values, "hid = ?", new String[]{playlist.getHid()});
        playlist.setContentCount(idList.size());
        playlist.setContentHids(idList);
    }

    /**
     * Empty hid or empty title leaves the row as it is.
     */
    public void updateContentTitle(String hid, String title) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("title", title);
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Takes each item out of every playlist and out of this vault's id list, then writes the list
     * and count back and mirrors them onto the Vault object.
     */
    public void removeContentsFromVault(Vault vault, ArrayList<MediaItem> items) {
        if (items == null || items.size() <= 0) {
            return;
        }
        if (vault == null) {
            return;
        }

        String sql = "SELECT contenthids FROM vault WHERE hid=?";
        Cursor cursor = this.database.rawQuery(sql, new String[]{vault.getHid()});

        String contentIds = "";
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            contentIds = cursor.getString(cursor.getColumnIndex("contenthids"));
        }
        cursor.close();

        ArrayList<String> idList = splitContentIds(contentIds);

        for (MediaItem item : items) {
            String hid = item.getHid();
            if (TextUtils.isEmpty(hid)) {
                continue;
            }

            removeContentFromPlaylists(hid);

            // Only the first matching occurrence is removed, so a hid listed twice stays once.
            for (int i = 0; i < idList.size(); i++) {
                if (hid.equals(idList.get(i))) {
                    idList.remove(i);
                    break;
                }
            }
        }

        String updatedContentIds = joinContentIds(idList);
        ContentValues values = new ContentValues();
        values.put("contenthids", updatedContentIds);
        values.put("contentcount", Integer.valueOf(idList.size()));
        this.database.update("vault", values, "hid = ?", new String[]{vault.getHid()});
        vault.setContentCount(idList.size());
        vault.setContentHids(idList);
    }

    /**
     * Renames a vault's folder in every content row of that vault and reassigns their vault column
     * in one statement.
     */
    public void moveVaultPaths(String oldVaultName, String newVaultName) {
        if (TextUtils.isEmpty(oldVaultName))
            return;
        if (TextUtils.isEmpty(newVaultName))
            return;

        String oldPath = FileStorage.getInstance(this.context).getPrivateVideoDir() + "/" + oldVaultName;
        String newPath = FileStorage.getInstance(this.context).getPrivateVideoDir() + "/" + newVaultName;

        // REPLACE rewrites every occurrence. Example: with private dir "/p", renaming "A" to "B"
        // turns "/p/A/x.mp4" into "/p/B/x.mp4". Only rows with vault = oldVaultName are changed.
        String sql = "UPDATE content SET subfilepaths = REPLACE(subfilepaths, ?, ?), " +
            "parentfolder = REPLACE(parentfolder, ?, ?), " +
            "vault = ? WHERE vault = ?";
        this.database.execSQL(sql, new Object[]{oldPath, newPath, oldPath, newPath, newVaultName, oldVaultName});
    }

    /**
     * Deletes all history of the vault, of both types.
     */
    public void deleteVaultHistory(String vaultName) {
        this.database.delete("history", "vault = ?", new String[]{vaultName});
    }

    /**
     * Clears isnew for one content row; an empty hid does nothing.
     */
    public void markContentViewed(String hid) {
        if (TextUtils.isEmpty(hid)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("isnew", Integer.valueOf(0));
        this.database.update("content", values, "hid = ?", new String[]{hid});
    }

    /**
     * Same deletion as clearDailyHistory, with the bound taken from
     * TimeFormatter.getOffsetDateStart(-1).
     */
    public void clearYesterdayHistory() {
        database.delete("history", "type=? AND visitDate >= ?", new String[]{"1", TimeFormatter.getOffsetDateStart(-1)});
    }

    /**
     * Writes the group's size, progress, status and vault, then refreshes each item's URL, size
     * and duration through updateDownloadItems.
     */
    public void updateDownloadGroup(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("contentSize", Long.valueOf(task.getContentSize()));
        values.put("downloadProgress", Float.valueOf(task.getDownloadProgress()));
        values.put("downloadStatus", Integer.valueOf(task.getDownloadStatus()));
        values.put("vault", task.getVault());

        try {
            this.database.update("downloadinggroup", values, "hid = ?", new String[]{task.getHid()});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the group update threw, and needs a non-null item list.
        updateDownloadItems(task.getItems());
    }

    /**
     * Deletes the playlist row only; the content it listed is kept.
     */
    public void deletePlaylist(String hid) {
        database.delete("playlist", "hid = ?", new String[]{hid});
    }

    /**
     * Writes status, progress and priority for the group with the task's hid; an empty hid writes
     * nothing.
     */
    public void updateDownloadGroupStatus(DownloadTask task)
    {
        if (TextUtils.isEmpty(task.getHid()))
            return;
        ContentValues values = new ContentValues();
        values.put("downloadStatus", Integer.valueOf(task.getDownloadStatus()));
        values.put("downloadProgress", Float.valueOf(task.getDownloadProgress()));
        values.put("priority", Integer.valueOf(task.getPriority()));
        database.update("downloadinggroup", values, "hid = ?", new String[] { task.getHid() });
    }

    /**
     * Orders by title lowercased in the default locale. Null bookmarks sort first, then empty
     * titles.
     */
    private static class NameComparator
            implements Comparator<Bookmark>
    {
        @Override
        public int compare(Bookmark first, Bookmark second)
        {
            // Example: null against a bookmark gives -1, a bookmark against null gives 1, and two
            // nulls give 0.
            if (first == null || second == null)
            {
                return first == null ? (second == null ? 0 : -1) : 1;
            }

            if (TextUtils.isEmpty(first.getTitle()) || TextUtils.isEmpty(second.getTitle()))
            {
                // Reached only when neither bookmark is null, so an empty title sorts before any
                // non-empty one and two empty titles compare equal.
                return TextUtils.isEmpty(first.getTitle()) ? (TextUtils.isEmpty(second.getTitle()) ? 0 : -1) : 1;
            }

            try {
                Locale locale = Locale.getDefault();
                String firstTitle = first.getTitle().toLowerCase(locale);
                String secondTitle = second.getTitle().toLowerCase(locale);
                return firstTitle.compareTo(secondTitle);
            } catch (Exception err) {
                err.printStackTrace();
            }

            // Reached only when the comparison above threw; the exception is printed and -3 is
            // returned.
            return -3;
        }
    }
}
