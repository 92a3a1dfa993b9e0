/*
 * Keeps the shown rows in items, reloaded from MediaDatabase by refresh on each resume, on the
 * refresh broadcast and after every change, and drawn by ContentAdapter. The selection is a set of
 * hids, so it still matches the new row objects after a reload; a click toggles it and the select
 * broadcast comes back as onContentSelected to redraw rows and panels. Copy and cut fill
 * clipboard, and paste then moves or copies files on disk before writing rows. The current folder
 * lives in the first path of app.getCurrentVideo(), so it is shared through app rather than held
 * in this screen.
 */
package com.security.videovault.activity.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.customize.EclipsingTextView;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.callback.ErrorCallback;
import app.callback.ImageCallback;
import app.callback.InputCallback;
import app.callback.ProgressCallback;
import app.data.MediaDatabase;
import app.dialog.ActionListDialog;
import app.dialog.EditTextDialog;
import app.media2.AppUtils;
import app.media2.FileNameUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;
import app.media2.MediaStoreUtils;
import app.media2.PrefsHelper;
import app.media2.ThumbnailLoader;
import app.network.ApiClient;
import browser.BrowserUtils;
import compat.ColorCompat;
import model.MediaItem;
import model.Vault;

/**
 * The Content tab's root screen: the files and folders of the current folder (app.getCurrentVideo)
 * in the open vault (app.getUrlFilter, "" outside any vault), in the order of prefs "sort". Edit
 * turns on selection; the main tab's control panel then acts on the selected items, and its paste
 * panel takes copied or cut items into another folder. A long press offers the item's actions
 * (ActionListDialog mode 2), Manage vault the vault's (mode 7).
 */
public class ContentActivity extends BaseActivity implements ImageCallback, ErrorCallback {

    protected ListView listView = null;
    /**
     * Replaced, not refilled, by refresh; the adapter reads whatever list this field holds when it
     * draws.
     */
    protected ArrayList<MediaItem> items = new ArrayList<>();
    private ContentAdapter adapter = null;
    protected boolean selectMode = false;
    /**
     * Hids rather than row objects, so a selection survives refresh; hids with no row in items are
     * ignored by getSelectedItems.
     */
    private final HashSet<String> selectedHids = new HashSet<>();
    // items waiting on the paste panel; moveOnPaste: cut (true) or copied (false)
    private final ArrayList<MediaItem> clipboard = new ArrayList<>();
    private boolean moveOnPaste = false;
    // "Show video thumbnails", read with the list; off, rows show their type's icon
    private boolean thumbDisplay = true;
    // the item of the open ActionListDialog (mode 2)
    private MediaItem actionItem = null;
    private EditTextDialog inputDialog = null;

    /**
     * Registered in initViews and unregistered in onDestroy, so it also receives while the screen
     * is paused.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.security.videovault.refresh.content.list":
                    refresh();
                    break;
                case "com.security.videovault.refresh.new.flag":
                    // ContentHid names the row whose new badge is cleared.
                    clearNewFlag(intent.getStringExtra("ContentHid"));
                    break;
                // Both actions reset the view to the root of whichever vault is now open and drop
                // the clipboard.
                case "com.security.videovault.vaultstatus.changed":
                case "com.security.videovault.goto.vault":
                    onVaultStatusChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        initViews();
    }

    protected void initViews() {
        // Passes this as the ImageCallback; onLoaded here does nothing.
        thumbnailLoader = new ThumbnailLoader(context, R.drawable.ic_file_unknown, this);
        listView = (ListView) findViewById(R.id.lv_content);
        adapter = new ContentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        // Returning true consumes the long press, so no item click follows it.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showItemActions(items.get(position));
            return true;
        });

        navBar.leftButton.setVisibility(View.VISIBLE);
        navBar.leftButton.setOnClickListener(v -> onVaultButtonClick());
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.rightButton.setText(getString(R.string.label_edit));
        // setSelectMode also clears any earlier selection and swaps the button label.
        navBar.rightButton.setOnClickListener(v -> setSelectMode(!selectMode));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.security.videovault.refresh.content.list");
        filter.addAction("com.security.videovault.refresh.new.flag");
        filter.addAction("com.security.videovault.vaultstatus.changed");
        filter.addAction("com.security.videovault.goto.vault");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the senders in
        // this class also set the package.
        ContextCompat.registerReceiver(this, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Panels are rebound first because the last content screen shown takes their buttons;
        // refresh then shows or hides them for this screen.
        bindPanels();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the panels belong to the main tab; other screens don't show them
        FrameTabActivity mainTab = app.getMainTab();
        // Both panels are hidden whenever this screen is paused, whatever its select mode.
        mainTab.controlContainer.setVisibility(View.GONE);
        mainTab.pastePanel.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the failure is only logged.
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves select mode, then climbs one folder; only at the root does it reach
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectMode) {
                setSelectMode(false);
                return true;
            }
            if (!isAtRoot()) {
                // The parent comes from the folder's own row; a folder with no row jumps straight
                // to the root.
                MediaItem folder = MediaDatabase.getInstance(context).getContentBySubfilePath(currentFolder());
                setCurrentFolder(folder == null ? rootFolder() : folder.getParentFolder());
                refresh();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---- folder and list ----

    /** The download folder, or in an open vault its own private folder. */
    protected String rootFolder() {
        // An empty url filter means no vault is open; outside a vault the root follows the
        // DownloadPath pref, so a volume change in the settings moves it.
        return FileStorage.getInstance(context).getDownloadDirectory(!TextUtils.isEmpty(app.getUrlFilter()));
    }

    /** The folder shown; the root to begin with (""). */
    protected String currentFolder() {
        // The first path must exist; when it is empty the root is written back into the shared
        // item, so later reads and isAtRoot see the resolved path.
        ArrayList<String> paths = app.getCurrentVideo().getSubFilePaths();
        if (TextUtils.isEmpty(paths.get(0))) {
            paths.set(0, rootFolder());
        }
        return paths.get(0);
    }

    protected void setCurrentFolder(String path) {
        // Changes only the shared item's path; callers refresh afterwards to load that folder.
        app.getCurrentVideo().getSubFilePaths().set(0, path);
    }

    protected boolean isAtRoot() {
        // Compares the stored path text with rootFolder(), which changes with the open vault and
        // the DownloadPath pref.
        return currentFolder().equals(rootFolder());
    }

    /** Where files of the current folder are stored: the folder itself. */
    private File storageFolder() {
        return new File(currentFolder());
    }

    protected void refresh() {
        // Sort 1 is used while the pref is unset; the value is handed to queryContents as is.
        int sort = PrefsHelper.getInt2(context, "MagicalGate", "sort", 1);
        thumbDisplay = PrefsHelper.getBoolean2(context, "MagicalGate", "VideoThumbDisplay", true);
        // Makes the folder on disk when missing, so a root on a fresh volume or vault exists
        // before files or folders are written into it.
        FileStorage.getInstance(context).ensureDirectory(new File(currentFolder()));
        // Rows of the current folder in the open vault, or in none when the filter is empty.
        items = MediaDatabase.getInstance(context).queryContents("", sort, app.getUrlFilter(), currentFolder());
        adapter.notifyDataSetChanged();
        updateTitle();
        // Runs after the load because the count text in the panel uses items.size().
        updatePanels();
    }

    protected void updateTitle() {
        // The vault button's icon shows whether a vault is open.
        navBar.leftButton.setImageResource(TextUtils.isEmpty(app.getUrlFilter()) ? R.drawable.ic_vault_closed : R.drawable.ic_vault_open);
        // A subfolder shows its row's title, or its disk name without a row; a vault root shows
        // the vault name; the plain root shows the All label.
        if (!isAtRoot()) {
            MediaItem folder = MediaDatabase.getInstance(context).getContentBySubfilePath(currentFolder());
            navBar.setTitle(folder != null ? folder.getTitle() : new File(currentFolder()).getName());
        } else if (!TextUtils.isEmpty(app.getUrlFilter())) {
            navBar.setTitle(app.getUrlFilter());
        } else {
            navBar.setTitle(getString(R.string.label_menu_all));
        }
    }

    protected void onVaultStatusChanged() {
        // Items cut or copied before the vault state changed are not carried into the new view.
        clipboard.clear();
        setCurrentFolder(rootFolder());
        refresh();
    }

    private void clearNewFlag(String hid) {
        // Saves the cleared flag, then patches the loaded rows so the badge hides without a
        // reload.
        MediaDatabase.getInstance(context).markContentViewed(hid);
        for (MediaItem item : items) {
            // Every loaded row with that hid is patched; a hid outside this folder only changes
            // the database.
            if (item.getHid().equals(hid)) {
                item.setIsNew(0);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(int position) {
        MediaItem item = items.get(position);
        if (selectMode) {
            // remove returns false when the hid was not selected, so one click adds it and the
            // next removes it.
            if (!selectedHids.remove(item.getHid())) {
                selectedHids.add(item.getHid());
            }
            // Rows are redrawn when the broadcast returns as onContentSelected, not here.
            notifySelection();
            return;
        }
        if (item.getIsFolder() == 1) {
            // Opening a folder stores its path as current; back later finds its parent through the
            // folder's row.
            setCurrentFolder(item.getSubFilePaths().get(0));
            refresh();
            return;
        }
        if (item.getIsNew() == 1) {
            clearNewFlag(item.getHid());
        }
        openItem(item);
    }

    /** 0 video/audio, 1 spreadsheet, 2 word, 3 pdf, 4 image, 5 presentation, 6 text, 7 other. */
    private int typeCodeOf(MediaItem item) {
        // The thumb path is passed as the type string: when it is a real file, getTypeCode types
        // the item by its file name; another value, such as "directory", is matched as text. Codes
        // -1 and 7 fall back to the name alone, e.g. "clip.MP4" is lowercased to mp4, typed
        // "video" and coded 0.
        String path = item.getSubFilePaths().get(0);
        int code = FileStorage.getInstance(context).getTypeCode(path, item.getThumbPath());
        if (code == -1 || code == 7) {
            code = FileStorage.getInstance(context).getFileTypeCode(path);
        }
        return code;
    }

    /**
     * Images open in the viewer and video or audio in the player, each with the items of its kind
     * in this folder; documents open in another app.
     */
    private void openItem(MediaItem item) {
        int type = typeCodeOf(item);
        // Codes 0 and 4 open inside the app, 1, 2, 3, 5 and 6 open in other apps, and any other
        // code opens nothing.
        if (type == 0 || type == 4) {
            ArrayList<MediaItem> list = new ArrayList<>();
            int index = 0;
            for (MediaItem entry : items) {
                // Folders and other kinds are left out, so index is the item's place among files
                // of its own kind: the third video of a folder that also holds images gets index
                // 2.
                if (entry.getIsFolder() != 1 && typeCodeOf(entry) == type) {
                    if (entry == item) {
                        index = list.size();
                    }
                    list.add(entry);
                }
            }
            // The store gets the same list handed to the viewer or player.
            MediaItemStore.getInstance().setItems(list);
            if (type == 4) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("PlayData", list);
                intent.putExtra("PlayIdx", index);
                // Images go out as an activity result with code 28708 instead of a screen started
                // here.
                forwardActivityResult(28708, intent, false);
            } else {
                Intent intent = new Intent(this, MoviePlayerActivity.class);
                intent.putParcelableArrayListExtra("PlayData", list);
                intent.putExtra("PlayIdx", index);
                // PlayFrom tells the player the list came from the Content tab.
                intent.putExtra("PlayFrom", "FromContent");
                startActivity(intent);
            }
        } else if (type == 1) {
            FileNameUtils.openSpreadsheet(context, uriOf(item));
        } else if (type == 2) {
            FileNameUtils.openDocument(context, uriOf(item));
        } else if (type == 3) {
            FileNameUtils.openPdf(context, uriOf(item));
        } else if (type == 5) {
            FileNameUtils.openPresentation(context, uriOf(item));
        } else if (type == 6) {
            FileNameUtils.openTextFile(context, uriOf(item));
        }
    }

    // ---- selection and the main tab's panels ----

    protected void setSelectMode(boolean on) {
        // Entering or leaving select mode clears the selection, and the broadcast redraws rows to
        // show or hide the check icons.
        selectMode = on;
        selectedHids.clear();
        navBar.rightButton.setText(getString(on ? R.string.label_done : R.string.label_edit));
        notifySelection();
    }

    protected ArrayList<MediaItem> getSelectedItems() {
        // Built from items in list order, so only rows of the shown folder count.
        ArrayList<MediaItem> selected = new ArrayList<>();
        for (MediaItem item : items) {
            if (selectedHids.contains(item.getHid())) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * false clears the selection without leaving select mode.
     */
    private void selectAll(boolean all) {
        selectedHids.clear();
        if (all) {
            for (MediaItem item : items) {
                selectedHids.add(item.getHid());
            }
        }
        notifySelection();
    }

    /** Tells the screens that the selection changed; BaseActivity calls onContentSelected. */
    private void notifySelection() {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent("com.security.videovault.select.content").setPackage("com.security.videovault"));
    }

    @Override
    public void onContentSelected() {
        // adapter is null until initViews has run, and then nothing is redrawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updatePanels();
        }
    }

    private void updatePanels() {
        FrameTabActivity mainTab = app.getMainTab();
        mainTab.controlContainer.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Fills label_selected_count with the selected count and the row count, e.g. 2 and 10 for
        // two of ten rows selected.
        mainTab.selectCountText.setText(String.format(getString(R.string.label_selected_count), getSelectedItems().size(), items.size()));
        // The paste panel shows whenever the clipboard holds items, in or out of select mode.
        mainTab.pastePanel.setVisibility(clipboard.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The panels are shared by the content screens; the one shown last takes their buttons. */
    private void bindPanels() {
        FrameTabActivity mainTab = app.getMainTab();
        mainTab.privateText.setOnClickListener(v -> makePrivate(getSelectedItems()));
        mainTab.newFolderText.setOnClickListener(v -> showNewFolderDialog());
        mainTab.copyText.setOnClickListener(v -> toClipboard(false));
        mainTab.selectAllText.setOnClickListener(v -> selectAll(true));
        mainTab.publicText.setOnClickListener(v -> makePublic(getSelectedItems()));
        mainTab.renameText.setOnClickListener(v -> {
            // Rename acts only when exactly one row is selected.
            if (getSelectedItems().size() == 1) {
                showRenameDialog(getSelectedItems().get(0));
            }
        });
        mainTab.moveText.setOnClickListener(v -> toClipboard(true));
        mainTab.deselectAllText.setOnClickListener(v -> selectAll(false));
        mainTab.convertMp4Text.setOnClickListener(v -> convertSelected("mp4"));
        mainTab.convertMp3Text.setOnClickListener(v -> convertSelected("mp3"));
        // The gallery and reload buttons differ only by the request code given to openMediaPicker.
        mainTab.fromGalleryText.setOnClickListener(v -> openMediaPicker(23415));
        mainTab.deleteText.setOnClickListener(v -> confirmDelete(getSelectedItems()));
        mainTab.addToPlaylistText.setOnClickListener(v -> addToPlaylist());
        // Sort is forwarded with code 28705; the "sort" pref is read again by refresh on the next
        // resume.
        mainTab.sortText.setOnClickListener(v -> forwardActivityResult(28705, new Intent(), true));
        mainTab.reloadText.setOnClickListener(v -> openMediaPicker(34251));
        mainTab.openInText.setOnClickListener(v -> {
            // Open in acts on exactly one selected file; a folder or several rows do nothing.
            if (getSelectedItems().size() == 1 && getSelectedItems().get(0).getIsFolder() != 1) {
                openWith(getSelectedItems().get(0));
            }
        });
        mainTab.gateManageText.setOnClickListener(v -> manageVault());
        mainTab.pasteText.setOnClickListener(v -> paste());
        mainTab.newFolderPasteText.setOnClickListener(v -> showNewFolderDialog());
        // Cancel empties the clipboard and hides the paste panel without touching any file.
        mainTab.cancelPasteText.setOnClickListener(v -> {
            clipboard.clear();
            updatePanels();
        });
    }

    private void toClipboard(boolean move) {
        // Leaving select mode hides the control panel, while updatePanels keeps the paste panel up
        // because the clipboard is now filled.
        clipboard.clear();
        clipboard.addAll(getSelectedItems());
        moveOnPaste = move;
        setSelectMode(false);
    }

    private void addToPlaylist() {
        // Only files are sent, as SelectedContents with code 28707; with only folders selected
        // nothing happens.
        ArrayList<MediaItem> files = new ArrayList<>();
        for (MediaItem item : getSelectedItems()) {
            if (item.getIsFolder() != 1) {
                files.add(item);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SelectedContents", files);
        forwardActivityResult(28707, intent, true);
    }

    // ---- vault ----

    protected void onVaultButtonClick() {
        // The vault button opens the vault input when no vault is open and closes the open one
        // otherwise.
        if (TextUtils.isEmpty(app.getUrlFilter())) {
            openVaultInput(null);
        } else {
            closeVault();
        }
    }

    private void openVaultInput(ArrayList<MediaItem> selected) {
        Intent intent = new Intent();
        // A null list sends no SelectedContents extra, for a plain vault open.
        if (selected != null) {
            intent.putParcelableArrayListExtra("SelectedContents", selected);
        }
        intent.putExtra("VaultOpenFrom", "FromContent");
        forwardActivityResult(28711, intent, true);
    }

    private void closeVault() {
        // The filter is cleared before the broadcasts, so every receiver, this screen's included,
        // sees no vault open; vaultstatus.changed returns this screen to the plain root.
        app.setUrlFilter("");
        sendBroadcast(new Intent("com.security.videovault.background.vault.exit").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));
        sendBroadcast(new Intent("com.security.videovault.vaultstatus.changed").setPackage("com.security.videovault"));
    }

    /** Into the open vault; with none open, the vault input asks for one and takes them there. */
    private void makePrivate(ArrayList<MediaItem> list) {
        if (list.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(app.getUrlFilter())) {
            // Select mode ends before the vault input opens, so the items travel only in the
            // intent.
            setSelectMode(false);
            openVaultInput(list);
            return;
        }
        moveIntoVault(list, MediaDatabase.getInstance(context).getVaultByName(app.getUrlFilter()));
        setSelectMode(false);
        refresh();
    }

    /** The file (the folder of an HLS item) that holds an item. */
    private File mediaFile(MediaItem item) {
        String path = item.getSubFilePaths().get(0);
        // When BrowserUtils.isM3u8Url accepts the path, its parent folder is the unit to move;
        // setMediaFile appends /index.m3u8 to the new folder by the same test.
        return BrowserUtils.isM3u8Url(path) ? new File(path).getParentFile() : new File(path);
    }

    private void setMediaFile(MediaItem item, File file) {
        // The HLS test reads the old path, so it runs before the paths are replaced.
        boolean hls = BrowserUtils.isM3u8Url(item.getSubFilePaths().get(0));
        ArrayList<String> paths = new ArrayList<>();
        paths.add(hls ? file.getAbsolutePath() + "/index.m3u8" : file.getAbsolutePath());
        item.setSubFilePaths(paths);
        // the file left the place its MediaStore entry names
        item.setMediaUri("");
    }

    /** dir/name, or dir/name_1... when that is taken. */
    private File uniqueFile(File dir, String name) {
        // A name starting with its only dot (dot == 0) has no extension. With clip.mp4 and
        // clip_1.mp4 taken the result is clip_2.mp4; .hidden becomes .hidden_1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        // Only checks existence; nothing holds the name until the caller writes to it.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file;
    }

    private void moveThumb(MediaItem item, boolean inVault) throws IOException {
        String thumb = item.getThumbPath();
        // A thumb value that is not a file, such as "directory", is left as is.
        if (!TextUtils.isEmpty(thumb) && new File(thumb).isFile()) {
            File target = new File(FileStorage.getInstance(context).getThumbPath(new File(thumb).getName(), inVault));
            // A thumbnail already in the target .thumb folder is not moved; others keep their file
            // name in the new root.
            if (!target.getAbsolutePath().equals(thumb)) {
                FileStorage.getInstance(context).moveFile(new File(thumb), target);
                item.setThumbPath(target.getAbsolutePath());
            }
        }
    }

    /** Files and folders move into the vault's folder and join the vault at its root. */
    protected void moveIntoVault(ArrayList<MediaItem> list, Vault vault) {
        if (vault == null || list == null) {
            return;
        }
        ArrayList<MediaItem> moved = new ArrayList<>();
        // Target folder is the vault's name under the private vault folder.
        moveIntoVault(list, vault.getName(), new File(FileStorage.getInstance(context).getPrivateVideoDir(), vault.getName()), moved);
        // Only items whose move succeeded are added, after all files have moved.
        MediaDatabase.getInstance(context).addContentsToVault(vault, moved);
    }

    /** Into dir of the vault; a folder is made there anew and what it holds follows it. */
    private void moveIntoVault(ArrayList<MediaItem> list, String vaultName, File dir, ArrayList<MediaItem> moved) {
        MediaDatabase db = MediaDatabase.getInstance(context);
        FileStorage storage = FileStorage.getInstance(context);
        for (MediaItem item : list) {
            // Items already in a vault are skipped, also among the children of a folder being
            // moved.
            if (!TextUtils.isEmpty(item.getVault())) {
                continue;
            }
            try {
                File file = mediaFile(item);
                File target = uniqueFile(dir, file.getName());
                if (item.getIsFolder() == 1) {
                    storage.ensureDirectory(target);
                    // Children are found by the old folder path with an empty vault filter and
                    // moved recursively into the new folder.
                    moveIntoVault(db.queryContents("", 0, "", file.getAbsolutePath()), vaultName, target, moved);
                    // Rows still under the old path after the recursion, e.g. children already in
                    // a vault, are reparented to the folder's own parent.
                    for (MediaItem left : db.queryContents("", 0, "", file.getAbsolutePath())) {
                        left.setParentFolder(item.getParentFolder());
                        db.updateContentFromItem(left.getHid(), left);
                    }
                    // File.delete removes a folder only once it is empty.
                    file.delete();
                } else {
                    storage.moveFile(file, target);
                }
                setMediaFile(item, target);
                moveThumb(item, true);
                item.setVault(vaultName);
                // Each moved item gets dir as its parent, so a folder's children point at the new
                // subfolder and top-level items at the vault root.
                item.setParentFolder(dir.getAbsolutePath());
                db.updateContentFromItem(item.getHid(), item);
                db.removeContentFromVaultPlaylists(item.getHid(), "");
                moved.add(item);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Vault files move out to the root of the content outside vaults. */
    private void makePublic(ArrayList<MediaItem> list) {
        MediaDatabase db = MediaDatabase.getInstance(context);
        FileStorage storage = FileStorage.getInstance(context);
        ArrayList<MediaItem> moved = new ArrayList<>();
        String vaultName = "";
        for (MediaItem item : list) {
            // Folders and items outside any vault are skipped; only vault files move out.
            if (item.getIsFolder() == 1 || TextUtils.isEmpty(item.getVault())) {
                continue;
            }
            try {
                // The vault of the last item reached is the one whose rows are removed after the
                // loop.
                vaultName = item.getVault();
                File file = mediaFile(item);
                // Lands in the download root of the chosen volume, with _1, _2 and so on added on
                // a name clash.
                File target = uniqueFile(new File(storage.getDownloadDir()), file.getName());
                storage.moveFile(file, target);
                setMediaFile(item, target);
                moveThumb(item, false);
                item.setVault("");
                item.setParentFolder(storage.getDownloadDir());
                db.updateContentFromItem(item.getHid(), item);
                db.removeContentFromVaultPlaylists(item.getHid(), vaultName);
                moved.add(item);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs once for the whole batch; with nothing moved, vaultName stays "" and the list is
        // empty.
        db.removeContentsFromVault(db.getVaultByName(vaultName), moved);
        setSelectMode(false);
        refresh();
    }

    /** Opens the vault first; with one open, its rename and delete (ActionListDialog mode 7). */
    private void manageVault() {
        if (TextUtils.isEmpty(app.getUrlFilter())) {
            openVaultInput(null);
            return;
        }
        // A null actionItem makes onError act only on the vault rows and return early for item
        // rows.
        actionItem = null;
        // Dialogs attach to the parent activity when this screen is hosted in one, else to this
        // screen.
        showActionDialog(new ActionListDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog, 7, app.getUrlFilter(), this));
    }

    private void renameVault(String name) {
        String oldName = app.getUrlFilter();
        MediaDatabase db = MediaDatabase.getInstance(context);
        // The name's length must lie within para81..para82 (defaults 4 and 32) and no vault may
        // hold it; "abc" fails with the defaults.
        if (name.length() < app.getIntSetting("para81", 4) || name.length() > app.getIntSetting("para82", 32) || db.vaultExists(name)) {
            AppUtils.showToastAtOffset(context, getString(R.string.label_charm_type_error), Toast.LENGTH_SHORT);
            return;
        }
        File oldDir = new File(FileStorage.getInstance(context).getPrivateVideoDir(), oldName);
        File newDir = new File(FileStorage.getInstance(context).getPrivateVideoDir(), name);
        try {
            // The folder moves first, and a failure returns before any database change.
            if (oldDir.exists()) {
                FileStorage.getInstance(context).moveDirectory(oldDir, newDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Then the vault row, stored paths, playlists, history and download groups take the new
        // name in turn.
        db.renameVault(db.getVaultByName(oldName).getHid(), name);
        db.moveVaultPaths(oldName, name);
        db.moveVaultPlaylists(oldName, name);
        db.moveHistoryToVault(oldName, name);
        db.moveDownloadGroupsToVault(oldName, name);
        // setVaultInfo is called with 1 for the old name and 0 for the new one; vaultCallback
        // ignores both outcomes.
        new ApiClient(context, vaultCallback).setVaultInfo(oldName, 1);
        new ApiClient(context, vaultCallback).setVaultInfo(name, 0);
        app.setUrlFilter(name);
        // A current folder inside the vault is rebased on the new folder, e.g. .../vault/old/sub
        // becomes .../vault/new/sub.
        if (currentFolder().startsWith(oldDir.getAbsolutePath())) {
            setCurrentFolder(newDir.getAbsolutePath() + currentFolder().substring(oldDir.getAbsolutePath().length()));
        }
        refresh();
    }

    /** Everything in the vault goes, then the vault itself; the vault closes. */
    private void deleteVault() {
        String name = app.getUrlFilter();
        MediaDatabase db = MediaDatabase.getInstance(context);
        // Rows at the vault root are deleted recursively through deleteItems before the vault row,
        // its playlists and its history; the folder leaves the disk last.
        deleteItems(db.queryContents("", 0, name, rootFolder()));
        Vault vault = db.getVaultByName(name);
        if (vault != null) {
            db.deleteVault(vault.getHid());
        }
        db.deletePlaylistsByVault(name);
        db.deleteVaultHistory(name);
        FileStorage.getInstance(context).deleteDirectory(new File(FileStorage.getInstance(context).getPrivateVideoDir(), name));
        new ApiClient(context, vaultCallback).setVaultInfo(name, 1);
        // closeVault clears the filter and broadcasts, returning the screen to the plain root.
        closeVault();
    }

    /**
     * Receives the setVaultInfo replies and does nothing with them.
     */
    private final ProgressCallback vaultCallback = new ProgressCallback() {
        @Override
        public void onProgress(String url, int cur) {
        }

        @Override
        public void onSuccess(String url, String content) {
        }

        @Override
        public void onFailure(String url) {
        }
    };

    // ---- item actions ----

    /** ActionListDialog mode 2 for one item. */
    private void showItemActions(MediaItem item) {
        // A folder gets 4 | 8, i.e. 12; a file gets 2 when mp4 conversion is possible and 1 for
        // mp3, so an .mkv video gives 3.
        int flags = 0;
        if (item.getIsFolder() == 1) {
            flags = 4 | 8;
        } else {
            flags = (canConvert(item, "mp4") ? 2 : 0) | (canConvert(item, "mp3") ? 1 : 0);
        }
        // gateState is 0 for an item outside any vault and 2 for one inside.
        int gateState = TextUtils.isEmpty(item.getVault()) ? 0 : 2;
        // Read back in onError when a row is chosen.
        actionItem = item;
        showActionDialog(new ActionListDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog, 2, item.getTitle(), flags, gateState, this));
    }

    private void showActionDialog(ActionListDialog dialog) {
        // An earlier info dialog is dismissed first, so one action list is open at a time.
        dismissInfoDialog();
        infoDialog = dialog;
        infoDialog.show();
        Window window = infoDialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Set after show(): full screen width and pinned to the bottom.
        params.width = ImageUtils.getScreenSize(this)[0];
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    }

    /** The row chosen in the ActionListDialog, told by its label. */
    @Override
    public void onError(int position, String label) {
        // Rows are told apart by their localized label text, so each label must differ from the
        // others in this chain.
        dismissInfoDialog();
        MediaItem item = actionItem;
        ArrayList<MediaItem> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        // Vault rows are checked before the null test, so they work from manageVault; item rows
        // need actionItem.
        if (label.equals(getString(R.string.label_gate_charm_rename))) {
            showInputDialog(getString(R.string.label_gate_charm_rename), app.getUrlFilter(), this::renameVault);
        } else if (label.equals(getString(R.string.label_gate_delete))) {
            showAlertDialog(getString(R.string.label_gate_delete), getString(R.string.message_gate_delete),
                    getString(R.string.label_delete), getString(R.string.label_cancel), 0, 0, confirm(this::deleteVault));
        } else if (item == null) {
            return;
        } else if (label.equals(getString(R.string.label_add_to_gate))) {
            makePrivate(list);
        } else if (label.equals(getString(R.string.label_vault_public))) {
            makePublic(list);
        } else if (label.equals(getString(R.string.label_convert_to_mp4))) {
            convert(item, "mp4");
        } else if (label.equals(getString(R.string.label_convert_to_mp3))) {
            convert(item, "mp3");
        } else if (label.equals(getString(R.string.label_open_at))) {
            openWith(item);
        } else if (label.equals(getString(R.string.label_rename))) {
            showRenameDialog(item);
        } else if (label.equals(getString(R.string.label_delete))) {
            // Delete from the item menu runs without the confirmation the panel's delete asks for.
            deleteItems(list);
            refresh();
        } else if (label.equals(getString(R.string.label_share))) {
            share(item);
        }
    }

    private interface TextAction {
        void run(String text);
    }

    private void showInputDialog(String title, String text, final TextAction action) {
        // One input dialog at a time: an open one is dismissed before the new one replaces it.
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditTextDialog(getParent() == null ? this : getParent(), R.style.Theme_EditDialog, title, text, new InputCallback() {
            @Override
            public void onInput(String input) {
                inputDialog.dismiss();
                inputDialog = null;
                // Blank input is ignored; the action gets the trimmed text.
                if (!TextUtils.isEmpty(input.trim())) {
                    action.run(input.trim());
                }
            }

            @Override
            public void onCancel() {
                inputDialog.dismiss();
                inputDialog = null;
            }
        });
        inputDialog.show();
        Window window = inputDialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ImageUtils.getScreenSize(this)[0];
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
    }

    private ConfirmCallback confirm(final Runnable action) {
        // Wraps a Runnable as a ConfirmCallback whose cancel does nothing.
        return new ConfirmCallback() {
            @Override
            public void onConfirm() {
                action.run();
            }

            @Override
            public void onCancel() {
            }
        };
    }

    private void showNewFolderDialog() {
        showInputDialog(getString(R.string.label_new_folder), "", this::createFolder);
    }

    private void createFolder(String name) {
        MediaDatabase db = MediaDatabase.getInstance(context);
        // The title is made unique among rows of the current folder, then the disk name is made
        // unique too; the two can differ when a folder of that name already sits on disk.
        String title = db.makeUniqueTitle(0, currentFolder(), FileStorage.getInstance(context).sanitizeFileName(name));
        File dir = uniqueFile(storageFolder(), title);
        FileStorage.getInstance(context).ensureDirectory(dir);
        MediaItem folder = new MediaItem();
        folder.setHid(db.generateId());
        folder.setTitle(title);
        folder.setIsFolder(1);
        // "directory" is not a file, so typeCodeOf reads this value as text.
        folder.setThumbPath("directory");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(dir.getAbsolutePath());
        folder.setSubFilePaths(paths);
        folder.setParentFolder(currentFolder());
        // The folder joins the open vault, or none when the filter is empty.
        folder.setVault(app.getUrlFilter());
        db.insertContent(folder);
        refresh();
    }

    /** A file keeps its name on disk; a folder is renamed on disk too. */
    private void showRenameDialog(final MediaItem item) {
        showInputDialog(getString(R.string.label_rename), item.getTitle(), name -> {
            MediaDatabase db = MediaDatabase.getInstance(context);
            // A folder moves on disk within its parent, then every stored path under the old
            // location is rewritten; a failed move returns before the title changes.
            if (item.getIsFolder() == 1) {
                String oldPath = item.getSubFilePaths().get(0);
                File target = uniqueFile(new File(oldPath).getParentFile(), FileStorage.getInstance(context).sanitizeFileName(name));
                try {
                    FileStorage.getInstance(context).moveDirectory(new File(oldPath), target);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                db.replacePathPrefix(oldPath, target.getAbsolutePath());
            }
            // The row takes the trimmed name as typed, while the disk gets the sanitized form.
            db.updateContentTitle(item.getHid(), name);
            setSelectMode(false);
            refresh();
        });
    }

    private void confirmDelete(final ArrayList<MediaItem> list) {
        if (list.isEmpty()) {
            return;
        }
        // The message gets the count of selected rows, each folder counted once.
        showAlertDialog(getString(R.string.label_delete), String.format(getString(R.string.message_delete_contents), list.size()),
                getString(R.string.label_delete), getString(R.string.label_cancel), 0, 0, confirm(() -> {
                    deleteItems(list);
                    setSelectMode(false);
                    refresh();
                }));
    }

    /** Rows and files go; a folder takes what is in it along. */
    private void deleteItems(ArrayList<MediaItem> list) {
        MediaDatabase db = MediaDatabase.getInstance(context);
        for (MediaItem item : list) {
            // Children are queried by the folder path within the folder's own vault and deleted
            // depth first, before this level's rows.
            if (item.getIsFolder() == 1) {
                deleteItems(db.queryContents("", 0, item.getVault(), item.getSubFilePaths().get(0)));
            }
        }
        db.deleteContents(list);
    }

    /** Copied or cut items come into the current folder; copies are files only. */
    private void paste() {
        MediaDatabase db = MediaDatabase.getInstance(context);
        FileStorage storage = FileStorage.getInstance(context);
        String folder = currentFolder();
        for (MediaItem item : clipboard) {
            try {
                if (moveOnPaste) {
                    String path = item.getSubFilePaths().get(0);
                    // A cut item stays put when already in this folder, and a folder is never
                    // moved into itself or below itself: cutting /a/b and pasting in /a/b/c is
                    // skipped.
                    if (folder.equals(item.getParentFolder()) || folder.equals(path) || folder.startsWith(path + "/")) {
                        continue;
                    }
                    File target = uniqueFile(storageFolder(), mediaFile(item).getName());
                    // mediaFile reads the old path before setMediaFile replaces it; for HLS the
                    // whole folder moves.
                    storage.moveFile(mediaFile(item), target);
                    if (item.getIsFolder() == 1) {
                        // Stored paths under the moved folder are rewritten to its new location;
                        // the folder's own row is saved from the item just after.
                        db.replacePathPrefix(path, target.getAbsolutePath());
                    }
                    setMediaFile(item, target);
                    item.setParentFolder(folder);
                    db.updateContentFromItem(item.getHid(), item);
                } else if (item.getIsFolder() != 1) {
                    File target = uniqueFile(storageFolder(), mediaFile(item).getName());
                    copy(mediaFile(item), target);
                    String hid = db.generateId();
                    String thumb = item.getThumbPath();
                    if (!TextUtils.isEmpty(thumb) && new File(thumb).isFile()) {
                        // The thumbnail copy goes to the .thumb folder of the private root when a
                        // vault is open, else of the download root.
                        File thumbCopy = new File(storage.getThumbPath(hid + ".jpg", !TextUtils.isEmpty(app.getUrlFilter())));
                        copy(new File(thumb), thumbCopy);
                        item.setThumbPath(thumbCopy.getAbsolutePath());
                    }
                    // The clipboard's item object is changed in place and inserted as the new row.
                    item.setHid(hid);
                    setMediaFile(item, target);
                    item.setTitle(db.makeUniqueTitle(0, folder, item.getTitle()));
                    item.setParentFolder(folder);
                    item.setVault(app.getUrlFilter());
                    item.setIsNew(1);
                    db.insertContent(item);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared after each paste, so cut or copied items are pasted once.
        clipboard.clear();
        refresh();
    }

    private void copy(File from, File to) throws IOException {
        // Recurses through folders; a failed file write throws and leaves what was copied so far.
        if (from.isDirectory()) {
            FileStorage.getInstance(context).ensureDirectory(to);
            File[] files = from.listFiles();
            if (files != null) {
                for (File file : files) {
                    copy(file, new File(to, file.getName()));
                }
            }
        } else if (!FileStorage.getInstance(context).writeStream(new FileInputStream(from), to)) {
            throw new IOException("cannot copy " + from);
        }
    }

    // ---- conversion ----

    private void convertSelected(String ext) {
        for (MediaItem item : getSelectedItems()) {
            // Rows that cannot take the format are skipped silently.
            if (canConvert(item, ext)) {
                convert(item, ext);
            }
        }
        setSelectMode(false);
    }

    /** Video (not mp4 or mp3 already) converts to mp4; video and audio (not mp3) to mp3. */
    private boolean canConvert(MediaItem item, String ext) {
        String path = item.getSubFilePaths().get(0);
        FileStorage storage = FileStorage.getInstance(context);
        // Only rows of code 0 (video or audio) qualify, and .mp3 never does; mp4 also rules out
        // .mp4 and audio. song.wav may become mp3 but not mp4.
        if (item.getIsFolder() == 1 || typeCodeOf(item) != 0 || storage.hasExtension(path, ".mp3")) {
            return false;
        }
        return !(ext.equals("mp4") && (storage.hasExtension(path, ".mp4") || storage.getMediaTypeFromName(path).equals("audio")));
    }

    /** ffmpeg writes a converted copy next to the item; it becomes a new item of the folder. */
    private void convert(final MediaItem item, final String ext) {
        String source = item.getSubFilePaths().get(0);
        File folder = mediaFile(item).getParentFile();
        // The output name comes from the unique title sanitized: a title clip with mp3 gives
        // clip.mp3 beside the source, or clip_1.mp3 when taken.
        final String title = MediaDatabase.getInstance(context).makeUniqueTitle(0, item.getParentFolder(), item.getTitle());
        final File target = uniqueFile(folder, FileStorage.getInstance(context).sanitizeFileName(title) + "." + ext);
        // mp3 drops the video (-vn) and encodes with libmp3lame; for mp4 ffmpeg picks codecs from
        // the output extension.
        String[] arguments = ext.equals("mp3") ? new String[]{"-i", source, "-vn", "-acodec", "libmp3lame", target.getAbsolutePath()}
                : new String[]{"-i", source, target.getAbsolutePath()};
        // The callback runs when ffmpeg finishes; the toast shows at once.
        AppUtils.executeFfmpeg((executionId, returnCode) -> onConverted(item, title, target, returnCode), arguments);
        AppUtils.showToastAtOffset(context, getString(R.string.menu_string_converting), Toast.LENGTH_SHORT);
    }

    private void onConverted(MediaItem source, String title, File file, int returnCode) {
        // A non-zero return code or a missing output counts as failure, and any partial file is
        // deleted.
        if (returnCode != 0 || !file.isFile()) {
            file.delete();
            AppUtils.showToastAtOffset(context, getString(R.string.message_convert_failed), Toast.LENGTH_SHORT);
            return;
        }
        MediaDatabase db = MediaDatabase.getInstance(context);
        String hid = db.generateId();
        // createVideoThumbnail gets the new hid and whether the source is in a vault before the
        // row exists.
        MediaItem item = MediaStoreUtils.createVideoThumbnail(context, file.getAbsolutePath(), hid, !TextUtils.isEmpty(source.getVault()));
        item.setHid(hid);
        item.setTitle(title);
        item.setFileSize(file.length());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        item.setSubFilePaths(paths);
        item.setParentFolder(source.getParentFolder());
        item.setVault(source.getVault());
        item.setIsNew(1);
        db.insertContent(item);
        // The list reloads through this screen's own receiver.
        sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
    }

    // ---- other apps ----

    private Uri uriOf(MediaItem item) {
        // A MediaStore uri comes first; otherwise the FileProvider "<package>.provider" gives a
        // content uri for the file.
        if (!TextUtils.isEmpty(item.getMediaUri())) {
            return Uri.parse(item.getMediaUri());
        }
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                new File(item.getSubFilePaths().get(0)));
    }

    private String mimeTypeOf(MediaItem item) {
        String type = FileStorage.getInstance(context).getMediaType(item).split(",")[0];
        if (TextUtils.isEmpty(type)) {
            return "*/*";
        }
        return type.contains("/") ? type : type + "/*";
    }

    private void openWith(MediaItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriOf(item), mimeTypeOf(item));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Opens through a chooser titled with the open-at label, granting read access to the
        // chosen app.
        startActivity(Intent.createChooser(intent, getString(R.string.label_open_at)));
    }

    private void share(MediaItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeTypeOf(item));
        // The file goes out as EXTRA_STREAM with read access granted.
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(item));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.label_share)));
    }

    /**
     * Nothing to do when a thumbnail finishes loading.
     */
    @Override
    public void onLoaded(String key, View view, Bitmap bitmap, boolean last) {
    }

    // ---- rows ----

    private static class ViewHolder {
        RecycleExceptionImageView selectIcon;
        RecycleExceptionImageView thumbView;
        RecycleExceptionImageView newBadge;
        RecycleExceptionImageView videoMark;
        StackOverflowExceptionTextView durationText;
        EclipsingTextView titleText;
        StackOverflowExceptionTextView infoText;
    }

    /**
     * Reads items directly; item ids are positions, so they are not stable across reloads.
     */
    private class ContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and reused through the holder tag; the fixed badge and mark
            // images are set only here.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_playlist_add_content_item, parent, false);
                holder = new ViewHolder();
                holder.selectIcon = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_select);
                holder.thumbView = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_thumb);
                holder.newBadge = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_new_badge);
                holder.newBadge.setImageResource(R.drawable.ic_new_video);
                holder.videoMark = (RecycleExceptionImageView) convertView.findViewById(R.id.iv_video_mark);
                holder.videoMark.setImageResource(R.drawable.video_mark);
                holder.durationText = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_video_duration);
                holder.titleText = (EclipsingTextView) convertView.findViewById(R.id.tv_title);
                holder.infoText = (StackOverflowExceptionTextView) convertView.findViewById(R.id.tv_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MediaItem item = items.get(position);
            String path = item.getSubFilePaths().get(0);

            holder.selectIcon.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            holder.selectIcon.setImageResource(selectedHids.contains(item.getHid()) ? R.drawable.btn_item_checked : R.drawable.btn_item_nochecked);
            holder.newBadge.setVisibility(item.getIsNew() == 1 ? View.VISIBLE : View.INVISIBLE);

            // Folders get -1, so no video mark or duration shows for them.
            int type = item.getIsFolder() == 1 ? -1 : typeCodeOf(item);
            holder.videoMark.setVisibility(type == 0 ? View.VISIBLE : View.INVISIBLE);
            holder.durationText.setVisibility(type == 0 ? View.VISIBLE : View.INVISIBLE);
            // The duration text is set even while hidden.
            holder.durationText.setText(AppUtils.formatVideoDuration(context, (long) item.getDuration()));

            String thumb = item.getThumbPath();
            // Thumbnail order: the folder icon; the thumbnail file when thumbnails are on; an
            // image file itself; else the icon of the type code.
            if (item.getIsFolder() == 1) {
                thumbnailLoader.display("drawable://" + R.drawable.ic_video_folder, holder.thumbView, false);
            } else if (thumbDisplay && !TextUtils.isEmpty(thumb) && new File(thumb).isFile()) {
                thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(thumb), holder.thumbView, false);
            } else if (thumbDisplay && type == 4 && new File(path).isFile()) {
                thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(path), holder.thumbView, false);
            } else {
                // Indexed by type code 0..7; -1 falls to the last icon.
                int[] icons = {R.drawable.ic_video_unknown, R.drawable.ic_xlsx_unknown, R.drawable.ic_doc_unknown, R.drawable.ic_pdf_unknown,
                        R.drawable.unknown_photo, R.drawable.ic_ppt_unknown, R.drawable.ic_txt_unknown, R.drawable.ic_file_unknown};
                thumbnailLoader.display("drawable://" + icons[type < 0 ? 7 : type], holder.thumbView, false);
            }

            String title = item.getTitle();
            // A file shows its extension after the title when the last dot follows the last slash:
            // /d/clip.mp4 titled clip shows clip.mp4, while /d.x/clip adds nothing.
            if (item.getIsFolder() != 1 && !BrowserUtils.isM3u8Url(path) && path.lastIndexOf('.') > path.lastIndexOf('/')) {
                title += path.substring(path.lastIndexOf('.'));
            }
            holder.titleText.setText(title);
            MediaItem playing = app.getLastPlayed();
            // The row of the last played item is tinted.
            holder.titleText.setTextColor(ColorCompat.getColor(getResources(),
                    playing != null && item.getHid().equals(playing.getHid()) ? R.color.color_content_selected : R.color.BLACK, getTheme()));

            // Folders show their date; videos show duration, size and date; other files show size
            // and date.
            if (item.getIsFolder() == 1) {
                holder.infoText.setText(item.getCreateDate());
            } else if (type == 0) {
                holder.infoText.setText(AppUtils.formatVideoDuration(context, (long) item.getDuration()) + " / "
                        + AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate());
            } else {
                holder.infoText.setText(AppUtils.formatFileSize(item.getFileSize()) + " / " + item.getCreateDate());
            }
            return convertView;
        }
    }
}
