/*
 * Exercises the Playlists tab through PlaylistTab. Each test writes files and playlist rows
 * straight into MediaDatabase, opens the tab in a fresh app, and presses its screens and dialogs.
 * It then checks both what is shown and what is stored, plus the broadcasts sent and the intents
 * the screens ask to start. Robolectric records started activities without running them, so
 * players and viewers are checked through shadowOf(tab.app), and closePlayer builds the player
 * itself. The list refreshes in the background, so names and waitForNames wait for the expected
 * rows before reading them.
 */
package com.security.videovault.activity.playlist;

import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.activity.playlist.PlaylistTab.hids;
import static com.security.videovault.activity.playlist.PlaylistTab.names;
import static com.security.videovault.activity.playlist.PlaylistTab.press;
import static com.security.videovault.activity.playlist.PlaylistTab.pressNavLeft;
import static com.security.videovault.activity.playlist.PlaylistTab.pressNavRight;
import static com.security.videovault.activity.playlist.PlaylistTab.pressRowOptions;
import static com.security.videovault.activity.playlist.PlaylistTab.tapItem;
import static com.security.videovault.activity.playlist.PlaylistTab.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.content.ImageViewerActivity;
import com.security.videovault.activity.content.MoviePlayerActivity;
import com.security.videovault.activity.content.VaultInputActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.media2.MediaItemStore;

import model.MediaItem;
import model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest extends RunningApp {

    private PlaylistTab tab;

    @Before
    public void setUp() {
        // Each test gets a reset app, a cleared FileProvider cache and public folders under
        // external storage.
        tab = new PlaylistTab();
    }

    @Test
    public void listsTheOpenLibrarysPlaylistsAndSearchesThemByName() throws Exception {
        MediaItem clip = tab.file("Clip", tab.root(), "clip.mp4", "");
        tab.playlist("Road trip", "", clip);
        tab.playlist("Workout", "");
        tab.playlist("Road music", "");
        // In the vault "secret": it must stay unlisted while no vault is open.
        tab.playlist("Hidden", "secret");

        PlaylistActivity screen = tab.open();

        assertEquals(Arrays.asList("Road trip", "Workout", "Road music"), names(screen, 3));
        ListView list = PlaylistTab.list(screen);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
        // A row shows the name and its item count; Road trip holds the one clip.
        assertEquals("Road trip (1)", row.getText().toString());

        ((EditText) screen.findViewById(R.id.et_search)).setText("Road");
        // The search keeps playlists whose name contains "Road", in their listed order.
        assertEquals(Arrays.asList("Road trip", "Road music"), names(screen, 2));
    }

    @Test
    public void createsAPlaylistThenAddsFilesFromTheRootAndItsSubfolders() throws Exception {
        MediaItem top = tab.file("Top", tab.root(), "top.mp4", "");
        String trips = tab.folder("Trips", tab.root(), "");
        MediaItem inner = tab.file("Inner", trips, "inner.mp4", "");
        // A file in a vault, which must not be offered while no vault is open.
        tab.file("Private", tab.vaultRoot("secret"), "private.mp4", "secret");
        tab.folder("Empty", tab.root(), "");
        PlaylistActivity screen = tab.open();
        // The content tab is left inside the empty folder before the playlist is made; the pick
        // screen below must still list the files of the root and its subfolder.
        tab.openContentFolder("Empty");

        press(screen, R.id.rlyt_add_playlist_to);
        PlaylistAddActivity add = (PlaylistAddActivity) tab.screen();
        ((EditText) add.findViewById(R.id.et_playlist)).setText("Holiday");
        pressNavRight(add);

        // Pressing next saves the playlist at once, so it exists before any file is picked.
        Playlist saved = tab.db.getPlaylists("Holiday", "").get(0);
        // the root holds files, so the new playlist goes straight to picking them
        PlaylistAddContentActivity pick = (PlaylistAddContentActivity) tab.screen();
        ListView files = pick.findViewById(R.id.lv_add_file);
        // Two files to offer, top and inner: the vault file is left out, and the folders are not
        // offered as files.
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        files.performItemClick(null, 1, 1);
        pressNavRight(pick);

        // Compared as sets, since only which files were added is asserted, not their order.
        assertEquals(new HashSet<>(hids(top, inner)), new HashSet<>(tab.storedHids(saved)));
        // Adding files broadcasts a refresh for the playlist detail screen.
        assertNotNull(lastBroadcast("com.security.videovault.refresh.playlist.detail"));
    }

    @Test
    public void aNewPlaylistInAVaultOffersTheVaultsFiles() throws Exception {
        MediaItem diary = tab.file("Diary", tab.vaultRoot("secret1"), "diary.mp4", "secret1");
        // Setting the url filter to the vault's name is what opening the vault does; see
        // opensAndClosesTheVaultFromThisTab.
        tab.app.setUrlFilter("secret1");
        PlaylistActivity screen = tab.open();

        press(screen, R.id.rlyt_add_playlist_to);
        PlaylistAddActivity add = (PlaylistAddActivity) tab.screen();
        ((EditText) add.findViewById(R.id.et_playlist)).setText("Diaries");
        pressNavRight(add);

        PlaylistAddContentActivity pick = (PlaylistAddContentActivity) tab.screen();
        ListView files = pick.findViewById(R.id.lv_add_file);
        // With the vault open, the vault's own file is offered.
        assertEquals(diary.getHid(), ((MediaItem) files.getAdapter().getItem(0)).getHid());
    }

    @Test
    public void anEmptyNameIsRefused() {
        PlaylistActivity screen = tab.open();
        press(screen, R.id.rlyt_add_playlist_to);
        PlaylistAddActivity add = (PlaylistAddActivity) tab.screen();

        // The next button stays hidden while the name is empty.
        assertEquals(View.GONE, add.findViewById(R.id.nav_right_button).getVisibility());
        ((EditText) add.findViewById(R.id.et_playlist)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Even a forced click on the hidden button must save nothing and leave the add screen on
        // top.
        pressNavRight(add);
        idle();

        assertEquals(0, tab.db.getPlaylists("", "").size());
        assertSame(add, tab.screen());
    }

    @Test
    public void renamesAPlaylistFromItsOptions() {
        Playlist playlist = tab.playlist("Old name", "");
        PlaylistActivity screen = tab.open();
        names(screen, 1);

        pressRowOptions(screen, 0);
        // Rename is the first option, Delete the second, Play the third, as chooseOption's
        // positions below assume.
        chooseOption(0); // Rename
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("New name");
        // The rename is stored and shown after the dialog's OK; the list refreshes asynchronously,
        // hence waitForNames.
        rename.findViewById(R.id.tv_ok).performClick();

        assertEquals(Arrays.asList("New name"), waitForNames(screen, "New name"));
        assertEquals("New name", tab.db.getPlaylist(playlist.getHid()).getName());
    }

    @Test
    public void deletesOnePlaylistFromItsOptions() {
        tab.playlist("Keep", "");
        Playlist gone = tab.playlist("Gone", "");
        PlaylistActivity screen = tab.open();
        names(screen, 2);

        pressRowOptions(screen, 1);
        chooseOption(1); // Delete

        assertEquals(Arrays.asList("Keep"), names(screen, 1));
        // A deleted playlist's row is gone from the database: getPlaylist returns null for its
        // hid.
        assertEquals(null, tab.db.getPlaylist(gone.getHid()));
    }

    @Test
    public void deletesSeveralPlaylistsAtOnce() throws Exception {
        tab.playlist("One", "", tab.file("Clip", tab.root(), "clip.mp4", ""));
        tab.playlist("Two", "");
        tab.playlist("Three", "");
        PlaylistActivity screen = tab.open();
        ListView list = PlaylistTab.list(screen);
        names(screen, 3);
        // One's clip was played, and the player closed
        pressRowOptions(screen, 0);
        // Playing and closing the player first means the multi-delete runs after playback has
        // touched the tab's state.
        chooseOption(2); // Play
        closePlayer();

        pressNavRight(screen); // Delete: choose rows
        // Selects rows 0 and 2, One and Three, and leaves Two.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        pressNavRight(screen); // Done: delete them

        assertEquals(Arrays.asList("Two"), names(screen, 1));
        assertEquals(1, tab.db.getPlaylists("", "").size());
    }

    @Test
    public void opensAPlaylistWithItsItemsInTheirOrder() throws Exception {
        MediaItem a = tab.file("Alpha", tab.root(), "a.mp4", "");
        MediaItem b = tab.file("Bravo", tab.root(), "b.mp4", "");
        MediaItem c = tab.file("Charlie", tab.root(), "c.mp4", "");
        // Stored as c, a, b, so the detail list must follow the playlist's order, not the order
        // the files were made in.
        tab.playlist("Mix", "", c, a, b);

        PlaylistDetailActivity detail = openFirstPlaylist();

        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), titles(detail));
    }

    @Test
    public void reordersItemsByDrag() throws Exception {
        MediaItem a = tab.file("Alpha", tab.root(), "a.mp4", "");
        MediaItem b = tab.file("Bravo", tab.root(), "b.mp4", "");
        MediaItem c = tab.file("Charlie", tab.root(), "c.mp4", "");
        Playlist mix = tab.playlist("Mix", "", a, b, c);
        PlaylistDetailActivity detail = openFirstPlaylist();

        // Alpha moved from first to last: b, c, a both shown and stored.
        PlaylistTab.drag(detail, 0, 2);

        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), titles(detail));
        assertEquals(hids(b, c, a), tab.storedHids(mix));
    }

    @Test
    public void removesItemsFromAPlaylist() throws Exception {
        MediaItem a = tab.file("Alpha", tab.root(), "a.mp4", "");
        MediaItem b = tab.file("Bravo", tab.root(), "b.mp4", "");
        MediaItem c = tab.file("Charlie", tab.root(), "c.mp4", "");
        Playlist mix = tab.playlist("Mix", "", a, b, c);
        PlaylistDetailActivity detail = openFirstPlaylist();
        // Bravo is played first, so the removed row is one the player has used.
        tapItem(detail, 1); // Bravo is played, and the player closed
        closePlayer();

        press(detail, R.id.tv_edit);
        tapItem(detail, 1);
        press(detail, R.id.tv_delete);

        assertEquals(Arrays.asList("Alpha", "Charlie"), titles(detail));
        assertEquals(hids(a, c), tab.storedHids(mix));
        // Removing items broadcasts the removed MediaItems under "PlayData"; Bravo is the first of
        // them.
        ArrayList<MediaItem> removed = lastBroadcast("com.security.videovault.contents.deleted").getParcelableArrayListExtra("PlayData");
        assertEquals(b.getHid(), removed.get(0).getHid());
    }

    @Test
    public void searchesWithinAPlaylist() throws Exception {
        MediaItem day = tab.file("Beach day", tab.root(), "day.mp4", "");
        MediaItem hill = tab.file("Hill", tab.root(), "hill.mp4", "");
        MediaItem night = tab.file("Beach night", tab.root(), "night.mp4", "");
        tab.playlist("Mix", "", day, hill, night);
        PlaylistDetailActivity detail = openFirstPlaylist();

        ((EditText) detail.findViewById(R.id.et_search)).setText("Beach");

        // The search narrows to titles containing "Beach" and keeps their relative order.
        assertEquals(Arrays.asList("Beach day", "Beach night"), titles(detail));
    }

    @Test
    public void playsAMediaItemInThePlayerWithTheQueueOfThePlaylistsMedia() throws Exception {
        MediaItem a = tab.file("Alpha", tab.root(), "a.mp4", "");
        MediaItem photo = tab.file("Photo", tab.root(), "photo.jpg", "");
        MediaItem song = tab.file("Song", tab.root(), "song.mp3", "");
        Playlist mix = tab.playlist("Mix", "", a, photo, song);
        PlaylistDetailActivity detail = openFirstPlaylist();

        // Row 2 is Song.
        tapItem(detail, 2);

        Intent play = shadowOf(tab.app).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
        ArrayList<MediaItem> queue = play.getParcelableArrayListExtra("PlayData");
        // The queue holds only the playlist's media, Alpha and Song; the photo is left out, so
        // Song's row 2 becomes queue index 1.
        assertEquals(Arrays.asList("Alpha", "Song"), Arrays.asList(queue.get(0).getTitle(), queue.get(1).getTitle()));
        assertEquals(2, queue.size());
        assertEquals(1, play.getIntExtra("PlayIdx", -1));
        // The intent's source names the playlist by hid, and the app's stored source adds the
        // queue index after a second "####".
        assertEquals("FromPlayList####" + mix.getHid(), play.getStringExtra("PlayFrom"));
        assertEquals("FromPlayList####" + mix.getHid() + "####1", tab.app.getPlayFrom());
    }

    @Test
    public void opensAnImageInTheImageViewerOfThisTab() throws Exception {
        MediaItem first = tab.file("First", tab.root(), "first.png", "");
        MediaItem clip = tab.file("Clip", tab.root(), "clip.mp4", "");
        MediaItem second = tab.file("Second", tab.root(), "second.jpg", "");
        tab.playlist("Mix", "", first, clip, second);
        PlaylistDetailActivity detail = openFirstPlaylist();

        // Row 2 is the second image.
        tapItem(detail, 2);

        ImageViewerActivity viewer = (ImageViewerActivity) tab.screen();
        // The viewer's index counts images only: first, second, so row 2 becomes index 1.
        assertEquals(1, viewer.getIntent().getIntExtra("PlayIdx", -1));
        List<MediaItem> images = MediaItemStore.getInstance().getItems();
        // The image list handed to the viewer holds the playlist's images in order, without the
        // clip.
        assertEquals(hids(first, second), hids(images.toArray(new MediaItem[0])));
    }

    @Test
    public void opensDocumentsInAViewerThroughTheFileProvider() throws Exception {
        String[][] kinds = {
                {"report.pdf", "application/pdf"},
                {"letter.doc", "application/msword"},
                {"sheet.xls", "application/vnd.ms-excel"},
                {"slides.ppt", "application/vnd.ms-powerpoint"},
                {"notes.txt", "text/plain"},
        };
        MediaItem[] docs = new MediaItem[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // One file per kind, made in the order of kinds, so row i is the document of kinds[i].
            docs[i] = tab.file("Doc" + i, tab.root(), kinds[i][0], "");
        }
        tab.playlist("Papers", "", docs);
        PlaylistDetailActivity detail = openFirstPlaylist();

        for (int i = 0; i < kinds.length; i++) {
            tapItem(detail, i);
            Intent view = shadowOf(tab.app).getNextStartedActivity();
            // Each document opens with ACTION_VIEW and its MIME type, through a content URI of the
            // app's file provider that grants read access.
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(kinds[i][1], view.getType());
            assertEquals("content", view.getData().getScheme());
            assertEquals("com.security.videovault.provider", view.getData().getAuthority());
            assertTrue(view.getData().getPath().endsWith("/" + kinds[i][0]));
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void playsAWholePlaylistFromItsOptions() throws Exception {
        MediaItem a = tab.file("Alpha", tab.root(), "a.mp4", "");
        MediaItem b = tab.file("Bravo", tab.root(), "b.mp4", "");
        MediaItem pdf = tab.file("Report", tab.root(), "report.pdf", "");
        MediaItem txt = tab.file("Notes", tab.root(), "notes.txt", "");
        MediaItem photo = tab.file("Photo", tab.root(), "photo.jpg", "");
        // Stored as pdf, txt, b, photo, a, so documents and an image come before and between the
        // videos.
        Playlist mix = tab.playlist("Mix", "", pdf, txt, b, photo, a);
        PlaylistActivity screen = tab.open();
        names(screen, 1);

        pressRowOptions(screen, 0);
        chooseOption(2); // Play

        Intent play = shadowOf(tab.app).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), play.getComponent().getClassName());
        // Playing the whole playlist starts at queue index 0.
        assertEquals(0, play.getIntExtra("PlayIdx", -1));
        assertEquals("FromPlayList####" + mix.getHid(), play.getStringExtra("PlayFrom"));
        // The queue keeps only the videos, in playlist order: b, then a.
        assertEquals(hids(b, a), hids(MediaItemStore.getInstance().getItems().toArray(new MediaItem[0])));
    }

    @Test
    public void opensAndClosesTheVaultFromThisTab() {
        tab.db.addVault("secret");
        tab.playlist("Public", "");
        tab.playlist("Private", "secret");
        PlaylistActivity screen = tab.open();
        assertEquals(Arrays.asList("Public"), names(screen, 1));

        // With no vault open, the left button opens the vault input screen.
        pressNavLeft(screen);
        VaultInputActivity input = (VaultInputActivity) tab.screen();
        ((EditText) input.findViewById(R.id.et_vault)).setText("secret");
        press(input, R.id.tv_open_gate);

        // Opening the vault returns to the same list screen, now showing the vault's playlists.
        assertSame(screen, tab.screen());
        assertEquals("secret", tab.app.getUrlFilter());
        assertEquals(Arrays.asList("Private"), waitForNames(screen, "Private"));

        // With a vault open, the same button closes it: the filter is cleared and a vault status
        // broadcast is sent.
        pressNavLeft(screen);

        assertEquals("", tab.app.getUrlFilter());
        assertNotNull(lastBroadcast("com.security.videovault.vaultstatus.changed"));
        assertEquals(Arrays.asList("Public"), waitForNames(screen, "Public"));
    }

    /** Taps a row of the playlist options (ActionListDialog mode 3). */
    private static void chooseOption(int position) {
        // The list of the latest dialog, which is the one the row's edit icon opened.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons);
        options.performItemClick(null, position, position);
        idle();
    }

    /** Starts the player the screen asked for and presses its close button. */
    private void closePlayer() {
        Intent play = shadowOf(tab.app).getNextStartedActivity();
        // setup runs the player through create, start and resume before its close button is
        // pressed.
        Robolectric.buildActivity(MoviePlayerActivity.class, play).setup().get().findViewById(R.id.player_close).performClick();
        idle();
    }

    private static List<String> waitForNames(PlaylistActivity screen, String first) {
        ListView list = PlaylistTab.list(screen);
        // Waits for a single row with the expected name, since the refresh may briefly show the
        // old list or a different row count.
        waitUntil(() -> list.getAdapter().getCount() == 1 && first.equals(((Playlist) list.getAdapter().getItem(0)).getName()));
        return names(screen, 1);
    }

    /** Opens the first playlist of the tab's list. */
    private PlaylistDetailActivity openFirstPlaylist() {
        PlaylistActivity screen = tab.open();
        ListView list = PlaylistTab.list(screen);
        // Waits for at least one row, so the tap below lands on a loaded playlist.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        idle();
        return (PlaylistDetailActivity) tab.screen();
    }
}
