package com.security.videovault.activity.playlist;

import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.RunningApp.waitUntil;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.data.MediaDatabase;
import app.media2.FileStorage;

import model.MediaItem;
import model.Playlist;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test side of the Playlists tab: files and rows the content tab would have left, the tab opened
 * in the running app, and presses on its screens. Nothing here supplies app behaviour.
 */
final class PlaylistTab {

    final VideoVaultApplication app;
    final MediaDatabase db;
    FrameTabActivity main;

    PlaylistTab() {
        app = RunningApp.reset();
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // as on a device, the public folders (Download...) lie in the external storage's root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        db = MediaDatabase.getInstance(app);
    }

    /** The download folder: the root of the content outside vaults. */
    String root() {
        return FileStorage.getInstance(app).getDownloadDir();
    }

    /** A vault's root folder. */
    String vaultRoot(String vault) {
        return FileStorage.getInstance(app).getPrivateVideoDir() + "/" + vault;
    }

    /** A file in folder with its content row, as an import leaves it. */
    MediaItem file(String title, String folder, String name, String vault) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        MediaItem item = new MediaItem();
        item.setHid(db.generateId());
        item.setTitle(title);
        item.setDuration(5);
        item.setFileSize(3);
        item.setSubFilePaths(new ArrayList<>(Arrays.asList(file.getPath())));
        item.setVault(vault);
        item.setParentFolder(folder);
        db.insertContent(item);
        return item;
    }

    /** A subfolder row of parent, as the content tab's new-folder leaves it. */
    String folder(String title, String parent, String vault) {
        File dir = new File(parent, title);
        dir.mkdirs();
        MediaItem item = new MediaItem();
        item.setHid(db.generateId());
        item.setTitle(title);
        item.setIsFolder(1);
        item.setSubFilePaths(new ArrayList<>(Arrays.asList(dir.getPath())));
        item.setVault(vault);
        item.setParentFolder(parent);
        db.insertContent(item);
        return dir.getPath();
    }

    Playlist playlist(String name, String vault, MediaItem... items) {
        ArrayList<String> hids = new ArrayList<>(hids(items));
        return db.savePlaylist(new Playlist("", 0, 0, name, "", hids.size(), hids, vault, 0));
    }

    List<String> storedHids(Playlist playlist) {
        return db.getPlaylist(playlist.getHid()).getContentHids();
    }

    static List<String> hids(MediaItem... items) {
        List<String> hids = new ArrayList<>();
        for (MediaItem item : items) {
            hids.add(item.getHid());
        }
        return hids;
    }

    /** Opens the Playlists tab of the main screen and waits for its list. */
    PlaylistActivity open() {
        main = RunningApp.startMainScreen();
        main.selectTab(1);
        idle();
        PlaylistActivity screen = (PlaylistActivity) screen();
        waitUntil(() -> list(screen).getAdapter() != null);
        return screen;
    }

    /** The screen on top of the Playlists tab's stack. */
    Activity screen() {
        return RunningApp.currentScreenOfTab(main, "PlaylistNavActivity");
    }

    /** Opens a folder of the Content tab by a tap on its row, then comes back to this tab. */
    void openContentFolder(String title) {
        main.selectTab(0);
        idle();
        ListView list = RunningApp.currentScreenOfTab(main, "ContentNavActivity").findViewById(R.id.lv_content);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MediaItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        main.selectTab(1);
        idle();
    }

    static ListView list(PlaylistActivity screen) {
        return screen.findViewById(R.id.lv_playlist);
    }

    /** The names the playlist list shows, once it has settled on count rows. */
    static List<String> names(PlaylistActivity screen, int count) {
        ListView list = list(screen);
        waitUntil(() -> list.getAdapter().getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((Playlist) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static void pressNavRight(Activity screen) {
        screen.findViewById(R.id.nav_right_button).performClick();
        idle();
    }

    static void pressNavLeft(Activity screen) {
        screen.findViewById(R.id.nav_left_button).performClick();
        idle();
    }

    /** Presses the edit icon of a playlist row, which opens its options. */
    static void pressRowOptions(PlaylistActivity screen, int position) {
        ListView list = list(screen);
        list.getAdapter().getView(position, null, list).findViewById(R.id.iv_edit).performClick();
        idle();
    }

    static DragListView dragList(PlaylistDetailActivity screen) {
        return screen.findViewById(R.id.lv_playlist);
    }

    /** The items the detail list shows, in their order. */
    @SuppressWarnings("unchecked")
    static List<String> titles(PlaylistDetailActivity screen) {
        List<String> titles = new ArrayList<>();
        for (Object pair : dragList(screen).getAdapter().getItemList()) {
            titles.add(((android.util.Pair<Integer, MediaItem>) pair).second.getTitle());
        }
        return titles;
    }

    /** A row of the detail list as its adapter makes and binds it. */
    static View row(PlaylistDetailActivity screen, int position) {
        RecyclerView recycler = dragList(screen).getRecyclerView();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Taps a row of the detail list as the RecyclerView's item would be tapped. */
    static void tapItem(PlaylistDetailActivity screen, int position) {
        row(screen, position).performClick();
        idle();
    }

    /** A drag of a row from one place to another as the library does it: it moves the row, then tells the listener. */
    static void drag(PlaylistDetailActivity screen, int from, int to) {
        DragListView list = dragList(screen);
        DragItemAdapter<?, ?> adapter = list.getAdapter();
        adapter.changeItemPosition(from, to);
        DragListView.DragListListener listener = ReflectionHelpers.getField(list, "mDragListListener");
        listener.onItemDragStarted(from);
        listener.onItemDragEnded(from, to);
        idle();
    }

    static void press(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        idle();
    }
}
