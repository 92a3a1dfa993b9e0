/*
 * Checks the app's media database inside a fresh Robolectric application for each test, using only
 * the calls a screen would make. It covers the schema of a new install and the upgrade of a
 * hand-built version 1 file, which moves each vault item's files into a folder named after the
 * vault. It also saves and reads back content, playlist, vault, bookmark, history and download
 * rows. Every test reaches the database through db(), and reads its private SQLiteDatabase by
 * reflection where it checks the schema or rewrites rows directly. The version 1 tests write and
 * close the old file before their first db() call, so that call meets the old schema.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.security.videovault.RunningApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.media2.FileStorage;
import app.media2.TimeFormatter;
import model.Bookmark;
import model.DownloadItem;
import model.DownloadTask;
import model.MediaItem;
import model.Playlist;
import model.Vault;

import org.apache.http.message.BasicHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app's database (magicalgate.db, schema version 3): creation, the upgrade from version 1, and each kind of row. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest extends RunningApp {

    /**
     * Set in setUp before every test and passed to MediaDatabase.getInstance and
     * FileStorage.getInstance, so both work inside the current test's application.
     */
    private Context app;

    @Before
    public void setUp() {
        // each test's application has its own database file; the singleton of an earlier test is dropped
        app = RunningApp.reset();
    }

    /**
     * Looked up on each call rather than cached, so a test always gets the singleton that belongs
     * to the current application after reset().
     */
    private MediaDatabase db() {
        return MediaDatabase.getInstance(app);
    }

    private static List<String> columns(SQLiteDatabase database, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }

    /**
     * Writes five zero bytes, so the file really exists and isFile() can tell whether the upgrade
     * moved it; five also matches the filesize the version 1 rows declare. The parent folders are
     * created first because the private and external app folders may not exist yet in a new
     * application.
     */
    private static File file(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[5]);
        }
        return file;
    }

    @Test
    public void aFreshInstallGetsTheVersion3Schema() {
        // The schema is only reachable through the helper's private field, read here without going
        // through any upgrade code.
        SQLiteDatabase database = ReflectionHelpers.getField(db(), "database");

        assertEquals(3, database.getVersion());
        // The order is part of the check: the four columns after vault come last, in the order the
        // columns appear in a database the app created itself.
        assertEquals(Arrays.asList("id", "hid", "createdate", "duration", "filesize", "subfilepaths", "playbacktime",
                "isnew", "playlists", "subcontentcount", "thumbpath", "title", "videoheight", "videowidth", "weburl",
                "vault", "isfolder", "containfilepaths", "parentfolder", "mediauri"), columns(database, "content"));
        // The download group table must hold the request headers that
        // aDownloadGroupIsSavedWithItsItemsAndReadBack saves and reads back.
        assertTrue(columns(database, "downloadinggroup").contains("headers"));
        // Only existence is checked here, shown by a non-empty column list; the table name is the
        // assert message, so a failure names the missing table.
        for (String table : new String[] {"history", "streamurl", "playlist", "vault", "downloadingitem", "unsupportsites", "payment"}) {
            assertFalse(table, columns(database, table).isEmpty());
        }
    }

    @Test
    public void aVersion1DatabaseIsUpgradedAndTheVaultsFilesMoveIntoTheVaultsFolder() throws Exception {
        // Taken before the database is opened, so the paths written into the old rows are the same
        // folders the upgrade later reads.
        FileStorage storage = FileStorage.getInstance(app);
        // version 1 kept every vault's files straight in the private folder
        File inVault = file(storage.getPrivateVideoDir() + "/clip.mp4");
        // A library file outside any vault, which the upgrade must leave where it is.
        File outside = file(storage.getExternalAppDir() + "/song.mp3");
        SQLiteDatabase v1 = version1Database();
        // The vault row names its content by hid; 'c1' links it to the first content row, whose
        // vault column 'Trip' matches the vault's name.
        v1.execSQL("INSERT INTO vault(hid, name, contentcount, contenthids) VALUES ('v1', 'Trip', 1, 'c1')");
        // The file path is bound as an argument, so it needs no quoting inside the SQL text.
        v1.execSQL("INSERT INTO content(hid, title, filesize, subfilepaths, subcontentcount, vault) VALUES ('c1', 'clip', 5, ?, 1, 'Trip')",
                new Object[] {inVault.getPath()});
        v1.execSQL("INSERT INTO content(hid, title, filesize, subfilepaths, subcontentcount) VALUES ('c2', 'song', 5, ?, 1)",
                new Object[] {outside.getPath()});
        // Marks the file as schema version 1, so opening it through MediaDatabase takes the
        // upgrade path instead of the create path.
        v1.setVersion(1);
        // Closed so that the database helper opens the file afresh and sees the version written
        // above.
        v1.close();

        // The first access to the database in this test, made only after the old file was written
        // and closed.
        MediaDatabase db = db();

        // The folder the upgrade is expected to create: the private video folder plus the vault's
        // name.
        String tripFolder = storage.getPrivateVideoDir() + "/Trip";
        File moved = new File(tripFolder, "clip.mp4");
        assertTrue(moved.isFile());
        assertFalse(inVault.exists());
        // Asked for vault Trip inside the new folder, the query must find the moved item.
        List<MediaItem> trip = db.queryContents("", 0, "Trip", tripFolder);
        assertEquals(1, trip.size());
        assertEquals("c1", trip.get(0).getHid());
        // The stored path must also be rewritten to the new location, not only the file moved on
        // disk.
        assertEquals(Collections.singletonList(moved.getPath()), trip.get(0).getSubFilePaths());
        // The upgrade adds the mediauri column, and the old rows read back from it as an empty
        // string.
        assertEquals("", trip.get(0).getMediaUri());
        // The vault keeps its link to the moved item through the upgrade.
        assertEquals(Collections.singletonList("c1"), db.getVaultByName("Trip").getContentHids());
        // With no vault name and no folder, only the library item c2 is returned; c1 stays hidden
        // because it belongs to a vault.
        List<MediaItem> library = db.queryContents("", 0, "", null);
        assertEquals(1, library.size());
        assertEquals("c2", library.get(0).getHid());
        assertTrue(outside.isFile());
        // After the upgrade the file's own version is 3, the same as a new install in the first
        // test.
        assertEquals(3, ((SQLiteDatabase) ReflectionHelpers.getField(db, "database")).getVersion());
    }

    @Test
    public void theUpgradeMovesEveryFileOfAVaultItemWithSeveralPaths() throws Exception {
        FileStorage storage = FileStorage.getInstance(app);
        File video = file(storage.getPrivateVideoDir() + "/clip.mp4");
        // Has the same base name as the video, so a move that took only the first path would leave
        // this file behind.
        File subtitle = file(storage.getPrivateVideoDir() + "/clip.srt");
        SQLiteDatabase v1 = version1Database();
        v1.execSQL("INSERT INTO vault(hid, name, contentcount, contenthids) VALUES ('v1', 'Trip', 1, 'c1')");
        // a video with its subtitle: the paths joined by "####"
        v1.execSQL("INSERT INTO content(hid, title, filesize, subfilepaths, subcontentcount, vault) VALUES ('c1', 'clip', 5, ?, 2, 'Trip')",
                new Object[] {video.getPath() + "####" + subtitle.getPath()});
        v1.setVersion(1);
        v1.close();

        String tripFolder = storage.getPrivateVideoDir() + "/Trip";
        // The first db() call happens inside this line, so the upgrade runs just before the query.
        List<MediaItem> trip = db().queryContents("", 0, "Trip", tripFolder);

        assertEquals(1, trip.size());
        List<String> paths = trip.get(0).getSubFilePaths();
        // Both paths are rewritten into the vault folder, in their original order, and come back
        // as two list entries.
        assertEquals(Arrays.asList(tripFolder + "/clip.mp4", tripFolder + "/clip.srt"), paths);
        // The file at each rewritten path must exist on disk, not only be named in the database.
        for (String moved : paths) {
            assertTrue(moved, new File(moved).isFile());
        }
    }

    /** The version 1 tables that the migration reads and alters, as its first step creates them. */
    private SQLiteDatabase version1Database() {
        // The same file name the app's database helper opens, so the upgrade runs on this file.
        File path = app.getDatabasePath("magicalgate.db");
        // The databases folder may not exist yet in a new application, and openOrCreateDatabase
        // creates the file but not its folders.
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The content table without isfolder, containfilepaths, parentfolder and mediauri; the
        // upgrade must add these, as the first test then checks.
        v1.execSQL("CREATE TABLE content(id INTEGER PRIMARY KEY, hid TEXT, createdate DATETIME DEFAULT CURRENT_TIMESTAMP, "
                + "duration INTEGER DEFAULT 0, filesize INTEGER, subfilepaths TEXT, playbacktime INTEGER, isnew INTEGER DEFAULT 0, "
                + "playlists TEXT, subcontentcount INTEGER DEFAULT 0, thumbpath TEXT, title TEXT, videoheight INTEGER, "
                + "videowidth INTEGER, weburl TEXT, vault TEXT DEFAULT '')");
        // The contentcount and contenthids columns are read back through getVaultByName after the
        // upgrade.
        v1.execSQL("CREATE TABLE vault(id INTEGER PRIMARY KEY, hid TEXT, name TEXT, contentcount INTEGER DEFAULT 0, "
                + "contenthids TEXT, contentsubhids TEXT)");
        // This table has no headers column yet, so the upgrade has to add it.
        v1.execSQL("CREATE TABLE downloadinggroup(id INTEGER PRIMARY KEY, hid TEXT, title TEXT, "
                + "createDate DATETIME DEFAULT CURRENT_TIMESTAMP, contentSize INTEGER, contentType TEXT, downloadProgress FLOAT, "
                + "downloadStatus INTEGER, thumbnailPath TEXT, webURL TEXT, contentURLs TEXT, priority INTEGER, vault TEXT)");
        return v1;
    }

    /**
     * Shows that visiting a page again moves its history entry to the front of the search results.
     */
    @Test
    public void aRevisitedPageIsAmongTheNewestSearchedHistory() {
        for (int i = 1; i <= 6; i++) {
            // Six distinct pages, one more than the search returns, so one of them is left out of
            // the results.
            db().recordHistoryVisit("http://127.0.0.1:9/page" + i, "Page " + i);
        }
        SQLiteDatabase database = ReflectionHelpers.getField(db(), "database");
        // the six visits were made yesterday, a second apart
        database.execSQL("UPDATE history SET visitDate = ? || id", new Object[] {TimeFormatter.getOffsetDate(-24).substring(0, 17) + "0"});

        // Page 1 is visited again with the current time, which makes it newer than the six
        // backdated rows.
        db().recordHistoryVisit("http://127.0.0.1:9/page1", "Page 1");

        List<Bookmark> found = db().searchRecentHistory("page");
        // Five results out of six matching pages, and the revisited one first even though its row
        // was the oldest before.
        assertEquals(5, found.size());
        assertEquals("http://127.0.0.1:9/page1", found.get(0).getUrl());
    }

    @Test
    public void aContentItemIsSavedAndReadBack() {
        // Content rows are kept by parent folder, and the download folder is one the app really
        // uses.
        String folder = FileStorage.getInstance(app).getDownloadDir();
        MediaItem item = new MediaItem();
        item.setHid("c1");
        item.setTitle("Holiday");
        item.setFileSize(2048);
        item.setDuration(95);
        // Width and height, in that order, stored as a two-element list.
        item.setVideoSize(new ArrayList<>(Arrays.asList(1280, 720)));
        item.setMediaUri("content://media/external/video/media/7");
        item.setSubFilePaths(new ArrayList<>(Collections.singletonList(folder + "/Holiday.mp4")));
        item.setThumbPath(folder + "/.thumb/Holiday.jpg");
        item.setPlaybackTime(30);
        item.setIsNew(1);
        item.setWebUrl("http://127.0.0.1:9/holiday");
        // An empty vault keeps the item in the library, which the query below lists.
        item.setVault("");
        // Must match the folder passed to queryContents, or the listing would be empty.
        item.setParentFolder(folder);

        db().insertContent(item);

        List<MediaItem> listed = db().queryContents("", 0, "", folder);
        assertEquals(1, listed.size());
        MediaItem back = listed.get(0);
        assertEquals("c1", back.getHid());
        assertEquals("Holiday", back.getTitle());
        // The third argument is a delta of zero, so the size must come back exactly.
        assertEquals(2048, back.getFileSize(), 0);
        assertEquals(95, back.getDuration(), 0);
        assertEquals(Arrays.asList(1280, 720), back.getVideoSize());
        assertEquals("content://media/external/video/media/7", back.getMediaUri());
        assertEquals(item.getSubFilePaths(), back.getSubFilePaths());
        assertEquals(folder + "/.thumb/Holiday.jpg", back.getThumbPath());
        assertEquals(30, back.getPlaybackTime(), 0);
        assertEquals(1, back.getIsNew());
        assertEquals("http://127.0.0.1:9/holiday", back.getWebUrl());
        // Never set above, so the stored default of 0 comes back.
        assertEquals(0, back.getIsFolder());
        assertEquals(folder, back.getParentFolder());
        // The creation date is written by the database, not taken from the item; only the prefix
        // from TimeFormatter.getCurrentDate(9) is compared, so the exact time of the insert does
        // not affect the result.
        assertTrue(back.getCreateDate().startsWith(TimeFormatter.getCurrentDate(9)));
        // The item can also be found by one of its file paths.
        assertEquals("c1", db().getContentBySubfilePath(folder + "/Holiday.mp4").getHid());
    }

    @Test
    public void aPlaylistIsSavedAndReadBack() {
        Playlist playlist = new Playlist();
        playlist.setName("Road trip");
        playlist.setVault("");
        playlist.setContentHids(new ArrayList<>(Arrays.asList("c1", "c2")));
        playlist.setContentCount(2);

        // No hid is set beforehand; the saved playlist returned here carries the one it was stored
        // under.
        String hid = db().savePlaylist(playlist).getHid();

        Playlist back = db().getPlaylist(hid);
        assertEquals("Road trip", back.getName());
        assertEquals("", back.getVault());
        assertEquals(Arrays.asList("c1", "c2"), back.getContentHids());
        assertEquals(2, back.getContentCount());
        // With no vault and no filter, the new playlist is the only one listed.
        List<Playlist> listed = db().getPlaylists("", "");
        assertEquals(1, listed.size());
        assertEquals(hid, listed.get(0).getHid());
    }

    @Test
    public void aVaultIsSavedWithItsItemsAndReadBack() {
        MediaItem item = new MediaItem();
        item.setHid("c1");

        // Creates the vault row and returns it with its hid, which is then checked against the
        // stored row.
        Vault vault = db().addVault("Private");
        // Only the item's hid matters here; it is added to the vault's list of content hids.
        db().addContentsToVault(vault, new ArrayList<>(Collections.singletonList(item)));

        Vault back = db().getVaultByName("Private");
        assertEquals(vault.getHid(), back.getHid());
        assertEquals(Collections.singletonList("c1"), back.getContentHids());
        // The count is updated together with the hid list, so both read back as one item.
        assertEquals(1, back.getContentCount());
        assertTrue(db().vaultExists("Private"));
        // With a single vault, the names come back as a plain string with that one name.
        assertEquals("Private", db().getVaultNames());
    }

    @Test
    public void aBookmarkAndAHistoryEntryAreSavedApartAndReadBack() {
        // Saved as a bookmark, kept apart from the history.
        db().recordBookmarkVisit("http://127.0.0.1:9/kept", "Kept page");
        db().recordHistoryVisit("http://127.0.0.1:9/visited", "Visited page");

        // With false, the result holds only the bookmark and not the history visit, which the size
        // of 1 confirms.
        List<Bookmark> bookmarks = db().getAllHistory(false);
        assertEquals(1, bookmarks.size());
        assertEquals("http://127.0.0.1:9/kept", bookmarks.get(0).getUrl());
        assertEquals("Kept page", bookmarks.get(0).getTitle());
        assertTrue(db().hasBookmark("http://127.0.0.1:9/kept"));
        // A history visit alone does not count as a bookmark.
        assertFalse(db().hasBookmark("http://127.0.0.1:9/visited"));

        // The visit was made during the test, so it falls on today's date in the format the
        // history uses.
        String today = TimeFormatter.getCurrentDate(9);
        assertEquals(Collections.singletonList(today), db().getHistoryDates());
        List<Bookmark> history = db().getHistoryByDate(today);
        assertEquals(1, history.size());
        assertEquals("http://127.0.0.1:9/visited", history.get(0).getUrl());
        assertEquals("Visited page", history.get(0).getTitle());
        // The single history visit is also the latest one.
        assertEquals("http://127.0.0.1:9/visited", db().getLatestHistory().getUrl());
    }

    @Test
    public void aSyncedBookmarkListThatIsNotJsonLeavesTheBookmarks() {
        db().recordBookmarkVisit("http://127.0.0.1:9/kept", "Kept page");
        db().importBookmarks("<html>Service unavailable</html>");
        assertTrue(db().hasBookmark("http://127.0.0.1:9/kept"));
    }

    @Test
    public void aDownloadGroupIsSavedWithItsItemsAndReadBack() {
        String url = "http://127.0.0.1:9/media/clip.mp4";
        DownloadItem item = new DownloadItem();
        item.setTitle("clip");
        item.setExtension("mp4");
        item.setFileUrl(url);
        item.setContentSize(1000);
        item.setContentType("video/mp4");
        item.setDestFilePath("/sdcard/Download/MagicalGate/clip.mp4");
        item.setTmpDownloadPath("/sdcard/Download/MagicalGate/.temp/clip");
        item.setDuration(12);
        item.setSequence(0);
        item.setStatus(1);
        item.setDownloadProgress(0.5f);
        DownloadTask task = new DownloadTask();
        task.setTitle("clip");
        task.setWebUrl("http://127.0.0.1:9/page");
        task.setContentType("video/mp4");
        task.setContentSize(1000);
        task.setDownloadStatus(1);
        task.setDownloadProgress(0.5f);
        task.setVault("");
        task.setContentUrls(new ArrayList<>(Collections.singletonList(url)));
        // Headers are stored with the group and come back as name and value pairs.
        task.setHeaders(new ArrayList<>(Collections.singletonList(new BasicHeader("Referer", "http://127.0.0.1:9/page"))));
        task.setItems(new ArrayList<>(Collections.singletonList(item)));

        // Gives the task and its item their hids, and links the item to the task.
        db().saveDownloadGroup(task);

        List<DownloadTask> groups = db().getAllDownloadGroups();
        assertEquals(1, groups.size());
        DownloadTask back = groups.get(0);
        // The hid is written into the task object that was passed in, not only into the stored
        // row.
        assertNotNull(task.getHid());
        assertEquals(task.getHid(), back.getHid());
        assertEquals("clip", back.getTitle());
        assertEquals("http://127.0.0.1:9/page", back.getWebUrl());
        assertEquals("video/mp4", back.getContentType());
        assertEquals(1000, back.getContentSize());
        assertEquals(1, back.getDownloadStatus());
        assertEquals(0.5f, back.getDownloadProgress(), 0);
        assertEquals("", back.getVault());
        assertEquals(Collections.singletonList(url), back.getContentUrls());
        assertEquals(1, back.getHeaders().size());
        assertEquals("Referer", back.getHeaders().get(0).getName());
        assertEquals("http://127.0.0.1:9/page", back.getHeaders().get(0).getValue());
        assertEquals(1, back.getItems().size());
        DownloadItem part = back.getItems().get(0);
        assertEquals(item.getHid(), part.getHid());
        // The part points back to its group through the group's hid.
        assertEquals(task.getHid(), part.getGroupHid());
        assertEquals(url, part.getFileUrl());
        assertEquals("mp4", part.getExtension());
        assertEquals(1000, part.getContentSize());
        assertEquals("/sdcard/Download/MagicalGate/clip.mp4", part.getDestFilePath());
        assertEquals("/sdcard/Download/MagicalGate/.temp/clip", part.getTmpDownloadPath());
        assertEquals(12, part.getDuration(), 0);
        assertEquals(1, part.getStatus());
        assertEquals(0.5f, part.getDownloadProgress(), 0);
        // The content URL is now counted as being downloaded.
        assertTrue(db().isDownloadingUrl(url));
        // The group is found in the queue by its title.
        assertTrue(db().isQueued("clip"));
    }
}
