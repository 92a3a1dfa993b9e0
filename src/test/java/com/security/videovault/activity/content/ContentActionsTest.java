/*
 * Drives the Content tab end to end through the running app, checking the listed titles, the files
 * on disk and the database rows together. setUp resets shared state, writes three zero-filled
 * files with their rows into the library root, and only then opens the main screen on the tab.
 * Each test turns selection on with edit, picks rows with tap or longPress, then presses
 * control-panel views or chooses rows in action dialogs. The ContentTab helpers settle the main
 * looper after each press, so every assertion sees the state the app left once its queued work
 * ran. The conversion tests also build a real clip with an external ffmpeg process.
 */
package com.security.videovault.activity.content;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.activity.content.ContentTab.actions;
import static com.security.videovault.activity.content.ContentTab.addFile;
import static com.security.videovault.activity.content.ContentTab.addRow;
import static com.security.videovault.activity.content.ContentTab.back;
import static com.security.videovault.activity.content.ContentTab.choose;
import static com.security.videovault.activity.content.ContentTab.confirm;
import static com.security.videovault.activity.content.ContentTab.db;
import static com.security.videovault.activity.content.ContentTab.edit;
import static com.security.videovault.activity.content.ContentTab.enterVault;
import static com.security.videovault.activity.content.ContentTab.item;
import static com.security.videovault.activity.content.ContentTab.longPress;
import static com.security.videovault.activity.content.ContentTab.main;
import static com.security.videovault.activity.content.ContentTab.press;
import static com.security.videovault.activity.content.ContentTab.privateDir;
import static com.security.videovault.activity.content.ContentTab.root;
import static com.security.videovault.activity.content.ContentTab.screen;
import static com.security.videovault.activity.content.ContentTab.tap;
import static com.security.videovault.activity.content.ContentTab.titles;
import static com.security.videovault.activity.content.ContentTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.security.videovault.R;
import com.security.videovault.RunningApp;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Content tab's item actions, control panel and paste panel, driven through the
 * running app's main screen on a library of three files of the user's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest extends RunningApp {

    @Before
    public void setUp() throws Exception {
        // Runs before any file is written, so the rows go into a fresh database and FileProvider
        // forgets roots it cached in an earlier test.
        ContentTab.reset();
        // Sizes of 10, 20 and 30 bytes and create dates a day apart give each row its own size and
        // date; c.jpg is the only image.
        addFile("a.mp4", 10, 5, "2024-01-01 10:00:00");
        addFile("b.mp4", 20, 6, "2024-01-02 10:00:00");
        addFile("c.jpg", 30, 0, "2024-01-03 10:00:00");
        // Started after the rows exist, so the first list load already shows all three.
        ContentTab.start();
    }

    @Test
    public void selectingItemsShowsTheControlPanelWithTheCount() {
        // edit toggles selection mode: this first press shows the control panel, and the press at
        // the end of the test hides it again.
        edit();
        assertEquals(View.VISIBLE, main.controlContainer.getVisibility());
        tap("a");
        // The count reads selected over total for the current screen, so tapping a gives 1 of 3.
        assertEquals("1 / 3 selected", main.selectCountText.getText().toString());
        // Selecting also sends the select.content broadcast, which lastBroadcast has recorded.
        assertNotNull(lastBroadcast("com.security.videovault.select.content"));

        press(main.selectAllText);
        assertEquals("3 / 3 selected", main.selectCountText.getText().toString());
        press(main.deselectAllText);
        assertEquals("0 / 3 selected", main.selectCountText.getText().toString());

        edit();
        assertEquals(View.GONE, main.controlContainer.getVisibility());
    }

    @Test
    public void newFolderThenCopyAndMoveIntoItThroughThePastePanel() {
        edit();
        press(main.newFolderText);
        type("clips");
        MediaItem folder = item("clips");
        assertEquals(1, folder.getIsFolder());
        // A folder row keeps its directory path as its first sub file path, which lets the test
        // check the real directory.
        String folderPath = folder.getSubFilePaths().get(0);
        assertTrue(new File(folderPath).isDirectory());

        tap("a");
        press(main.copyText);
        assertEquals(View.VISIBLE, main.pastePanel.getVisibility());
        // With the paste panel up, tapping the folder enters it as the paste target; after the
        // paste the list shows the folder's contents, just a.
        tap("clips");
        press(main.pasteText);
        assertEquals(Collections.singletonList("a"), titles());
        assertTrue(new File(folderPath, "a.mp4").isFile());
        // Copy keeps the source, so a.mp4 now exists both in the folder and in the root.
        assertTrue(new File(root(), "a.mp4").isFile());
        assertEquals(View.GONE, main.pastePanel.getVisibility());

        // back returns to the root listing before the next selection begins.
        back();
        edit();
        tap("b");
        press(main.moveText);
        tap("clips");
        press(main.pasteText);
        assertEquals(Arrays.asList("a", "b"), titles());
        assertTrue(new File(folderPath, "b.mp4").isFile());
        // Move deletes the source file and sets the row's parent folder to the folder's path.
        assertFalse(new File(root(), "b.mp4").exists());
        assertEquals(folderPath, item("b").getParentFolder());

        back();
        // The root now lists the folder and the two files that stayed; b is gone from it.
        assertEquals(Arrays.asList("clips", "c", "a"), titles());
        edit();
        tap("c");
        press(main.copyText);
        // Cancel closes the paste panel without pasting.
        press(main.cancelPasteText);
        assertEquals(View.GONE, main.pastePanel.getVisibility());
    }

    @Test
    public void renameAnItemAndAFolder() {
        edit();
        press(main.newFolderText);
        type("clips");
        tap("c");
        // Renaming an item changes only its title: the row is still found under the old c.jpg
        // path.
        press(main.renameText);
        type("photo");
        assertTrue(titles().contains("photo"));
        assertEquals("photo", db().getContentBySubfilePath(new File(root(), "c.jpg").getPath()).getTitle());

        edit();
        tap("b");
        press(main.moveText);
        tap("clips");
        press(main.pasteText);
        back();
        edit();
        tap("clips");
        // Renaming a folder renames its directory on disk and rewrites the paths of the rows
        // inside it, as b's new path shows.
        press(main.renameText);
        type("movies");
        File movies = new File(root(), "movies");
        assertTrue(movies.isDirectory());
        assertFalse(new File(root(), "clips").exists());
        tap("movies");
        assertEquals(Collections.singletonList("b"), titles());
        assertEquals(new File(movies, "b.mp4").getPath(), item("b").getSubFilePaths().get(0));
    }

    @Test
    public void deleteItemsTakesRowsAndFiles() {
        edit();
        tap("a");
        tap("c");
        // The control panel's delete asks first; confirm presses OK, after which both files and
        // a's row are gone.
        press(main.deleteText);
        confirm();
        assertEquals(Collections.singletonList("b"), titles());
        assertFalse(new File(root(), "a.mp4").exists());
        assertFalse(new File(root(), "c.jpg").exists());
        assertNull(db().getContentBySubfilePath(new File(root(), "a.mp4").getPath()));
    }

    @Test
    public void itemsGoIntoAVaultAndOutAgain() {
        edit();
        tap("a");
        // privateText opens the vault input screen; enterVault types the name and, when the vault
        // is new, types it again in the naming dialog.
        press(main.privateText);
        enterVault("secret");
        assertTrue(screen() instanceof VaultContentActivity);
        // The application's url filter holds the name of the open vault.
        assertEquals("secret", app().getUrlFilter());
        assertEquals(Collections.singletonList("a"), titles());
        // Moving into a vault relocates the file under privateDir in a directory named after the
        // vault.
        File vaultFile = new File(privateDir(), "secret/a.mp4");
        assertTrue(vaultFile.isFile());
        assertFalse(new File(root(), "a.mp4").exists());
        assertEquals("secret", item("a").getVault());
        // Membership is recorded twice, as the item's vault name and as its hid in the vault row,
        // so both are checked.
        assertTrue(db().getVaultByName("secret").getContentHids().contains(item("a").getHid()));

        edit();
        tap("a");
        // publicText reverses the move: the item leaves the vault's list, its file returns to the
        // root, its vault becomes empty and the vault row drops its hid.
        press(main.publicText);
        assertTrue(titles().isEmpty());
        assertTrue(new File(root(), "a.mp4").isFile());
        assertFalse(vaultFile.exists());
        assertEquals("", db().getContentBySubfilePath(new File(root(), "a.mp4").getPath()).getVault());
        assertTrue(db().getVaultByName("secret").getContentHids().isEmpty());
    }

    /** A clip of the user's own, made with the system's ffmpeg. */
    private static File clip() throws Exception {
        // Written into the library root so that addRow can describe it as an imported file.
        File file = new File(root(), "clip.mkv");
        // Two lavfi inputs, a one-second 64x48 test pattern at 10 frames a second and a one-second
        // sine tone; -shortest ends the output with the shorter input.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "quiet", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
                "-f", "lavfi", "-i", "sine=duration=1", "-shortest", file.getPath()).start();
        // Exit code 0 means the clip was written; a missing or failing ffmpeg fails the test here.
        assertEquals(0, p.waitFor());
        return file;
    }

    @Test
    public void aVideoConvertsToMp4AndToMp3() throws Exception {
        // The row is added after the list has loaded, so the refresh broadcast, scoped to the
        // app's package, makes the screen reload; settle runs that reload.
        addRow(clip(), 1, "2024-01-04 10:00:00");
        app().sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
        RunningApp.settle();

        longPress("clip");
        choose(R.string.label_convert_to_mp4);
        // The converted row appears later, named after the source with a _1 suffix, so waitUntil
        // polls for it instead of checking at once.
        waitUntil(() -> titles().contains("clip_1"));
        File mp4 = new File(item("clip_1").getSubFilePaths().get(0));
        assertEquals("clip_1.mp4", mp4.getName());
        assertTrue(mp4.length() > 0);

        edit();
        tap("clip");
        press(main.convertMp3Text);
        // A second conversion of the same source takes the next suffix, _2, although the target
        // format differs.
        waitUntil(() -> titles().contains("clip_2"));
        File mp3 = new File(item("clip_2").getSubFilePaths().get(0));
        assertEquals("clip_2.mp3", mp3.getName());
        assertTrue(mp3.length() > 0);
    }

    /** A title may hold quotes and slashes; the converted file still lies beside the source. */
    @Test
    public void aVideoRenamedWithQuotesAndASlashConverts() throws Exception {
        addRow(clip(), 1, "2024-01-04 10:00:00");
        app().sendBroadcast(new Intent("com.security.videovault.refresh.content.list").setPackage("com.security.videovault"));
        RunningApp.settle();
        longPress("clip");
        choose(R.string.label_rename);
        // The new title holds quotes and a slash that would be special in a file path or a command
        // line.
        type("live \"AC/DC\"");

        longPress("live \"AC/DC\"");
        choose(R.string.label_convert_to_mp4);
        waitUntil(() -> titles().contains("live \"AC/DC\"_1"));
        File mp4 = new File(item("live \"AC/DC\"_1").getSubFilePaths().get(0));
        // The slash in the title does not create a subdirectory: the output's parent is the root
        // itself.
        assertEquals(new File(root()), mp4.getParentFile());
        assertTrue(mp4.length() > 0);
    }

    private static Intent chosen(Intent chooser) {
        // Actions that hand off to other apps wrap the real intent in a chooser; this checks the
        // chooser action and unwraps the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openInAnotherAppHandsTheFileThroughTheFileProvider() {
        edit();
        tap("a");
        press(main.openInText);
        // getNextStartedActivity consumes the recorded start, so the later call sees only the
        // intent started after it.
        Intent view = chosen(shadowOf(app()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.security.videovault.provider", view.getData().getAuthority());
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        edit();
        longPress("b");
        choose(R.string.label_open_at);
        view = chosen(shadowOf(app()).getNextStartedActivity());
        assertTrue(view.getData().getPath().endsWith("b.mp4"));
    }

    @Test
    public void longPressOffersTheItemsActionsAndEachWorks() {
        longPress("a");
        // For an mp4 in the root the long-press list holds exactly these six actions in this
        // order.
        assertEquals(Arrays.asList(app().getString(R.string.label_add_to_gate), app().getString(R.string.label_convert_to_mp3),
                app().getString(R.string.label_open_at), app().getString(R.string.label_rename), app().getString(R.string.label_delete),
                app().getString(R.string.label_share)), actions());
        choose(R.string.label_share);
        Intent send = chosen(shadowOf(app()).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("a.mp4"));

        longPress("a");
        choose(R.string.label_rename);
        type("holiday");
        assertTrue(titles().contains("holiday"));

        longPress("c");
        // Deleting from the long-press list removes the row and the file with no confirm step,
        // unlike the control panel's delete.
        choose(R.string.label_delete);
        assertFalse(titles().contains("c"));
        assertFalse(new File(root(), "c.jpg").exists());

        // a folder goes into the vault with what it holds
        edit();
        press(main.newFolderText);
        type("clips");
        tap("b");
        press(main.moveText);
        tap("clips");
        press(main.pasteText);
        back();
        longPress("clips");
        // Adding a folder to a vault moves the whole directory, so it leaves the root and its
        // contents follow.
        choose(R.string.label_add_to_gate);
        enterVault("secret");
        assertEquals(Collections.singletonList("clips"), titles());
        assertFalse(new File(root(), "clips").exists());
        tap("clips");
        assertEquals(Collections.singletonList("b"), titles());
        assertEquals("secret", item("b").getVault());
        // The folder keeps its structure under the vault's directory, and b's stored path points
        // there.
        assertEquals(new File(privateDir(), "secret/clips/b.mp4").getPath(), item("b").getSubFilePaths().get(0));
        assertTrue(new File(privateDir(), "secret/clips/b.mp4").isFile());

        longPress("b");
        // Inside a vault the first long-press action becomes the vault-public action in place of
        // add to gate.
        assertEquals(app().getString(R.string.label_vault_public), actions().get(0));
        choose(R.string.label_vault_public);
        assertTrue(titles().isEmpty());
    }

    @Test
    public void theOpenVaultIsRenamedAndDeleted() {
        edit();
        tap("a");
        press(main.privateText);
        enterVault("secret");
        // Captured once, so the later checks look in the same directory after the vault is renamed
        // and deleted.
        File privateDir = privateDir();

        edit();
        // With a vault open, gateManageText shows an action list; rename moves the directory and
        // the item paths to the new name and updates the url filter.
        press(main.gateManageText);
        choose(R.string.label_gate_charm_rename);
        type("hidden");
        assertEquals("hidden", app().getUrlFilter());
        assertNull(db().getVaultByName("secret"));
        assertNotNull(db().getVaultByName("hidden"));
        assertTrue(new File(privateDir, "hidden/a.mp4").isFile());
        assertEquals(new File(privateDir, "hidden/a.mp4").getPath(), item("a").getSubFilePaths().get(0));

        press(main.gateManageText);
        choose(R.string.label_gate_delete);
        // After confirm, deleting the open vault closes it, leaving the url filter empty, and
        // removes its row, its directory and its contents' rows.
        confirm();
        assertEquals("", app().getUrlFilter());
        assertEquals(0, db().countVaults());
        assertFalse(new File(privateDir, "hidden").exists());
        assertNull(db().getContentBySubfilePath(new File(privateDir, "hidden/a.mp4").getPath()));
    }

    @Test
    public void thePanelsButtonsLeadToTheirScreens() {
        edit();
        press(main.fromGalleryText);
        // The main screen starts the picker for a result; the MediaPickerType extra selects the
        // kind, and the content extra is the current folder, whose first path is the root.
        ShadowActivity.IntentForResult picker = shadowOf((Activity) main).getNextStartedActivityForResult();
        assertEquals(28760, picker.requestCode);
        assertEquals(23415, picker.intent.getIntExtra("MediaPickerType", 0));
        assertEquals(root(), ((MediaItem) picker.intent.getParcelableExtra("content")).getSubFilePaths().get(0));
        press(main.reloadText);
        // Reload starts the same picker with the other MediaPickerType.
        assertEquals(34251, shadowOf((Activity) main).getNextStartedActivityForResult().intent.getIntExtra("MediaPickerType", 0));

        tap("a");
        // With a row selected, add to playlist opens ContentToPlaylistActivity and passes the
        // selection as the SelectedContents parcelable list.
        press(main.addToPlaylistText);
        assertTrue(screen() instanceof ContentToPlaylistActivity);
        List<MediaItem> selected = screen().getIntent().getParcelableArrayListExtra("SelectedContents");
        assertEquals("a", selected.get(0).getTitle());
        back();

        press(main.sortText);
        // Sort and gate management each open their own screen on the tab's stack; back pops each
        // before the next press.
        assertTrue(screen() instanceof SortActivity);
        back();

        press(main.gateManageText);
        assertTrue(screen() instanceof VaultInputActivity);
    }
}
