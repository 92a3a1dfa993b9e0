/*
 * Robolectric tests that drive the running app's Content tab through the ContentTab helpers: each
 * test seeds media rows and real files, starts the tab, presses views on whatever screen()
 * returns, and then checks the listed titles(), the database through db(), the private vault
 * folder and the intents the app started. Shared helpers open or create a vault by name, move
 * every listed file into the open vault, or attempt a vault past the free limit and expect the
 * purchase screen. The last two tests check the rules underneath: every sort order straight from
 * queryContents, and how para79 caps a free user's vaults.
 */
package com.security.videovault.activity.content;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.activity.content.ContentTab.addFile;
import static com.security.videovault.activity.content.ContentTab.back;
import static com.security.videovault.activity.content.ContentTab.choose;
import static com.security.videovault.activity.content.ContentTab.confirm;
import static com.security.videovault.activity.content.ContentTab.db;
import static com.security.videovault.activity.content.ContentTab.edit;
import static com.security.videovault.activity.content.ContentTab.enterVault;
import static com.security.videovault.activity.content.ContentTab.file;
import static com.security.videovault.activity.content.ContentTab.insert;
import static com.security.videovault.activity.content.ContentTab.item;
import static com.security.videovault.activity.content.ContentTab.longPress;
import static com.security.videovault.activity.content.ContentTab.main;
import static com.security.videovault.activity.content.ContentTab.newRow;
import static com.security.videovault.activity.content.ContentTab.press;
import static com.security.videovault.activity.content.ContentTab.privateDir;
import static com.security.videovault.activity.content.ContentTab.root;
import static com.security.videovault.activity.content.ContentTab.screen;
import static com.security.videovault.activity.content.ContentTab.tap;
import static com.security.videovault.activity.content.ContentTab.titles;
import static com.security.videovault.activity.content.ContentTab.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.extra.PurchaseActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.GridPopupWindow;
import app.media2.FileStorage;
import model.MediaItem;
import model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Content tab and the vault, driven through the running app's main screen; then the
 * rules they rest on (sort orders, the free user's vault limit). Imports: ContentImportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTabTest extends RunningApp {

    @Before
    public void setUp() {
        // Runs before every test, so rows, files and screens from one test start from ContentTab's
        // reset state in the next.
        ContentTab.reset();
    }

    /** The vault button of the title bar, then the vault input screen. */
    static void openVault(String name) {
        // The left title-bar button of the content screen leads to the vault input screen, which
        // enterVault then fills in.
        press(screen().findViewById(R.id.nav_left_button));
        enterVault(name);
    }

    // ---- sort ----

    private static void addSortSample() throws Exception {
        // The values make the orders tell apart: the second argument ascends apple 100, Cherry
        // 200, banana 300 (smallest first), the third ascends Cherry 10, banana 20, apple 30
        // (shortest first), and the dates run banana, Cherry, apple (oldest first); the capital C
        // separates device-language A to Z from character-code order.
        addFile("banana.mp4", 300, 20, "2024-01-01 10:00:00");
        addFile("apple.mp4", 100, 30, "2024-01-03 10:00:00");
        addFile("Cherry.mp4", 200, 10, "2024-01-02 10:00:00");
    }

    /** The sort screen's row for each order (headers come before each pair). */
    private static final int[] SORT_ROWS = {1, 2, 4, 5, 7, 8, 10, 11};

    @Test
    public void eachSortOrderChangesWhatTheListShows() throws Exception {
        addSortSample();
        ContentTab.start();
        // The starting list is newest first, the same arrangement that sortOrders expects for
        // order 1, which is why order 1 is left out of the loop below.
        assertEquals(Arrays.asList("apple", "Cherry", "banana"), titles());
        edit();
        String[][] expected = {
                {"banana", "Cherry", "apple"},
                null,
                {"apple", "banana", "Cherry"},
                {"Cherry", "apple", "banana"},
                {"apple", "Cherry", "banana"},
                {"banana", "Cherry", "apple"},
                {"Cherry", "banana", "apple"},
                {"apple", "banana", "Cherry"},
        };
        // each row's label says what its order does
        String[] labels = {"Oldest first", null, "A to Z, in the order of the device language", "A to Z, capitals first (character codes)",
                "Smallest first", "Largest first", "Shortest first", "Longest first"};
        // Each pass opens the sort screen, checks the label of the order's row, clicks it, returns
        // and checks the list; SORT_ROWS skips a header before each pair, so order 5 is row
        // 3*2+1+1 = 8.
        for (int order : new int[]{0, 2, 3, 4, 5, 6, 7}) {
            press(main.sortText);
            assertTrue(screen() instanceof SortActivity);
            ListView rows = screen().findViewById(R.id.lv_sort);
            View row = rows.getAdapter().getView(SORT_ROWS[order], null, rows);
            assertEquals(labels[order], ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            // Position and id are both the adapter row, so the click reaches the listener as if
            // the user tapped that row.
            rows.performItemClick(row, SORT_ROWS[order], SORT_ROWS[order]);
            // Back returns to the main screen, where titles() reads the content list in its new
            // order.
            back();
            assertEquals("order " + order, Arrays.asList(expected[order]), titles());
        }
    }

    // ---- vaults ----

    @Test
    public void aVaultIsCreatedWithItsNameTypedTwiceAndOpenedAgainByName() {
        // Creating a vault opens it at once; getUrlFilter holds the open vault's name, and the
        // vault gets a database row and a folder under privateDir().
        ContentTab.start();
        openVault("secret");
        assertTrue(screen() instanceof VaultContentActivity);
        assertEquals("secret", app().getUrlFilter());
        assertTrue(db().vaultExists("secret"));
        assertTrue(new File(privateDir(), "secret").isDirectory());

        back();
        assertTrue(screen() instanceof ContentActivity);
        press(screen().findViewById(R.id.nav_left_button));
        // Once the vault is left, the URL filter is empty again, so the main list is no longer
        // limited to the vault.
        assertEquals("", app().getUrlFilter());

        press(screen().findViewById(R.id.nav_left_button));
        EditText name = screen().findViewById(R.id.et_vault);
        name.setText("secret");
        // Reopening an existing vault needs its name only once; the count of 1 below shows that
        // opening does not add a second vault.
        press(screen().findViewById(R.id.tv_open_gate));
        assertTrue(screen() instanceof VaultContentActivity);
        assertEquals("secret", app().getUrlFilter());
        assertEquals(1, db().countVaults());
    }

    @Test
    public void anEmptyOrMismatchedNameIsRefused() {
        ContentTab.start();
        press(screen().findViewById(R.id.nav_left_button));
        // An empty name is refused with the type-error toast, and the input screen stays open.
        press(screen().findViewById(R.id.tv_open_gate));
        assertEquals(app().getString(R.string.label_charm_type_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof VaultInputActivity);

        ((EditText) screen().findViewById(R.id.et_vault)).setText("secret");
        press(screen().findViewById(R.id.tv_open_gate));
        // The confirmation differs only in the case of one letter and is still refused, so the
        // names are compared case-sensitively; nothing is created and the filter stays empty.
        type("secreT");
        assertEquals(app().getString(R.string.label_charm_type_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().countVaults());
        assertEquals("", app().getUrlFilter());
        assertTrue(screen() instanceof VaultInputActivity);
    }

    /** A new vault of a free user past the limit (para79) leads to the purchase screen instead. */
    private static void tryNewVaultPastTheLimit(String name) {
        press(screen().findViewById(R.id.nav_left_button));
        enterVault(name);
        confirm();
        // The purchase screen is started for a result with the request code and a PurchaseType
        // extra of 0, and the vault row is never written.
        ShadowActivity.IntentForResult purchase = shadowOf((Activity) main).getNextStartedActivityForResult();
        assertEquals(28743, purchase.requestCode);
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(0, purchase.intent.getIntExtra("PurchaseType", -1));
        assertFalse(db().vaultExists(name));
    }

    // ---- into the vault ----

    @Test
    public void selectedFilesMoveIntoTheVault() throws Exception {
        // Item a carries a thumbnail file in the app's thumbnail storage, so the test can check
        // that the thumbnail moves together with the video.
        MediaItem a = newRow(file("a.mp4", 10), 5, "2024-01-01 10:00:00");
        File thumb = new File(FileStorage.getInstance(app()).getThumbPath("a.jpg", false));
        Files.write(thumb.toPath(), new byte[]{1, 2, 3});
        a.setThumbPath(thumb.getPath());
        insert(a);
        addFile("b.mp4", 20, 6, "2024-01-02 10:00:00");
        MediaItem c = newRow(file("c.jpg", 30), 0, "2024-01-03 10:00:00");
        // imported through the media store, as on Android 11 and later
        c.setMediaUri("content://media/external_primary/file/3");
        insert(c);
        ContentTab.start();
        openVault("secret");
        // A new vault lists nothing, although three rows already exist outside it.
        assertTrue(titles().isEmpty());

        // All three rows are moved in, and afterwards each file lies in the vault folder and no
        // longer under root().
        addEveryFileToTheVault(3);

        for (String name : new String[]{"a.mp4", "b.mp4", "c.jpg"}) {
            assertTrue(new File(privateDir(), "secret/" + name).isFile());
            assertFalse(new File(root(), name).exists());
        }
        // The row's sub-file path, vault name and thumbnail path are rewritten to the new place,
        // and the vault's content count follows the move.
        assertEquals(new File(privateDir(), "secret/a.mp4").getPath(), item("a").getSubFilePaths().get(0));
        assertEquals("secret", item("b").getVault());
        assertTrue(item("a").getThumbPath().startsWith(privateDir().getPath()));
        assertTrue(new File(item("a").getThumbPath()).isFile());
        assertEquals(3, db().getVaultByName("secret").getContentCount());
        // the moved file is shared from where it now lies
        longPress("c");
        choose(R.string.label_share);
        // Sharing goes through a chooser whose EXTRA_INTENT carries the send intent; its stream
        // URI must point into the vault folder, not the old location.
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("secret/c.jpg"));

        back();
        press(screen().findViewById(R.id.nav_left_button));
        // Outside the vault the moved items no longer appear in the list.
        assertTrue(titles().isEmpty());
    }

    /** From the open vault's add screen, every file is selected and moved in, till the vault lists the given count. */
    private static void addEveryFileToTheVault(int count) throws Exception {
        // In an open vault the left button leads to the add screen; clicking every row selects it,
        // and the right button starts the move.
        press(screen().findViewById(R.id.nav_left_button));
        assertTrue(screen() instanceof VaultAddContentActivity);
        ListView rows = screen().findViewById(R.id.lv_add_file);
        // The count is read again on every pass, and each click uses the adapter's own view for
        // that row.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        }
        press(screen().findViewById(R.id.nav_right_button));
        // The move can finish after the press returns, so the test polls until the vault screen
        // shows the expected count, then lets pending work settle.
        waitUntil(() -> screen() instanceof VaultContentActivity && titles().size() == count);
        RunningApp.settle();
    }

    /** A file gone from the device stops the move; what was moved before it is the vault's. */
    @Test
    public void filesMovedBeforeOneThatIsGoneCountInTheVault() throws Exception {
        addFile("a.mp4", 10, 5, "2024-01-02 10:00:00");
        File gone = file("b.mp4", 20);
        insert(newRow(gone, 6, "2024-01-01 10:00:00"));
        // Only the file is deleted; b's row still points at its old path, so the move meets a
        // missing file.
        gone.delete();
        ContentTab.start();
        openVault("secret");

        addEveryFileToTheVault(1);

        // Only a arrives, and the vault's count of 1 matches what was actually moved, not what was
        // selected.
        assertEquals(Arrays.asList("a"), titles());
        assertEquals(1, db().getVaultByName("secret").getContentCount());
    }

    @Test
    public void downloadedStreamsMoveIntoTheVaultWithTheirThumbnail() throws Exception {
        // HLS items: folder h with a cover image, folder g whose thumbnail is its media type (as the import leaves it)
        MediaItem h = newRow(file("h/index.m3u8", 10), 5, "2024-01-01 10:00:00");
        // Each stream's sub-file is index.m3u8 inside its own folder, and both rows are titled
        // with the folder name.
        h.setTitle("h");
        File thumb = new File(FileStorage.getInstance(app()).getThumbPath("h.jpg", false));
        Files.write(thumb.toPath(), new byte[]{1, 2, 3});
        h.setThumbPath(thumb.getPath());
        insert(h);
        MediaItem g = newRow(file("g/index.m3u8", 10), 6, "2024-01-02 10:00:00");
        g.setTitle("g");
        insert(g);
        ContentTab.start();
        openVault("secret");

        addEveryFileToTheVault(2);

        // The paths keep the folder, secret/g/index.m3u8, so the whole folder moves rather than
        // the playlist file alone.
        assertEquals(new File(privateDir(), "secret/g/index.m3u8").getPath(), item("g").getSubFilePaths().get(0));
        assertEquals(new File(privateDir(), "secret/h/index.m3u8").getPath(), item("h").getSubFilePaths().get(0));
        assertTrue(item("h").getThumbPath().startsWith(privateDir().getPath()));
        assertTrue(new File(item("h").getThumbPath()).isFile());
        // h's old thumbnail is gone after the move, so it was moved and not copied.
        assertFalse(thumb.exists());
    }

    // ---- to playlists ----

    @Test
    public void selectedItemsGoToANewAndToAnExistingPlaylist() throws Exception {
        MediaItem a = addFile("a.mp4", 10, 5, "2024-01-01 10:00:00");
        MediaItem b = addFile("b.mp4", 20, 6, "2024-01-02 10:00:00");
        MediaItem c = addFile("c.mp4", 30, 7, "2024-01-03 10:00:00");
        ContentTab.start();
        edit();
        // a and b are selected in edit mode, and a new playlist named trip is created from them.
        tap("a");
        tap("b");
        press(main.addToPlaylistText);
        assertTrue(screen() instanceof ContentToPlaylistActivity);
        ((EditText) screen().findViewById(R.id.et_playlist_name)).setText("trip");
        press(screen().findViewById(R.id.nav_right_button));
        waitUntil(() -> screen() instanceof ContentActivity);
        List<Playlist> playlists = db().getPlaylists("", "");
        assertEquals(1, playlists.size());
        assertEquals("trip", playlists.get(0).getName());
        // The playlist stores b before a; c, added later to the same playlist, is appended after
        // them.
        assertEquals(Arrays.asList(b.getHid(), a.getHid()), playlists.get(0).getContentHids());

        // The selection is cleared first, so only c goes to the existing playlist.
        press(main.deselectAllText);
        tap("c");
        press(main.addToPlaylistText);
        ListView rows = screen().findViewById(R.id.lv_playlist);
        // Row 0 is trip, the only playlist, and clicking its item layout picks it as the target.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.rlyt_contenttoplaylist_item).performClick();
        press(screen().findViewById(R.id.nav_right_button));
        waitUntil(() -> screen() instanceof ContentActivity);
        assertEquals(Arrays.asList(b.getHid(), a.getHid(), c.getHid()), db().getPlaylists("", "").get(0).getContentHids());
    }

    // ---- jobs 6 and 7: image viewer ----

    private static MediaItem addPicture(String name, String createDate) throws Exception {
        // A real 32 by 24 JPEG is written so the image viewer has something it can decode; the row
        // is returned uninserted so callers can change fields first.
        File file = new File(root(), name);
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return newRow(file, 0, createDate);
    }

    @Test
    public void imagesAreViewedFullScreenSwipedAndDeleted() throws Exception {
        // one is newer and lists first; two is older and flagged as new.
        insert(addPicture("one.jpg", "2024-01-02 10:00:00"));
        MediaItem two = addPicture("two.jpg", "2024-01-01 10:00:00");
        two.setIsNew(1);
        insert(two);
        ContentTab.start();

        tap("one");
        assertTrue(screen() instanceof ImageViewerActivity);
        assertEquals("one (1 / 2)", ((android.widget.TextView) screen().findViewById(R.id.nav_title)).getText().toString());
        ViewPager pager = screen().findViewById(R.id.hvp_pager);
        // Swiping to page 1 shows two; viewing it clears its new flag in the database and
        // broadcasts its hid.
        pager.setCurrentItem(1);
        RunningApp.settle();
        assertEquals(two.getHid(), lastBroadcast("com.security.videovault.refresh.new.flag").getStringExtra("ContentHid"));
        assertEquals(0, db().getContentBySubfilePath(new File(root(), "two.jpg").getPath()).getIsNew());

        // Deleting from the viewer removes both the row and the file, and the title's count drops
        // from 2 to 1.
        press(screen().findViewById(R.id.iv_delete));
        choose(R.string.label_delete_video);
        assertNull(db().getContentBySubfilePath(new File(root(), "two.jpg").getPath()));
        assertFalse(new File(root(), "two.jpg").exists());
        assertEquals("one (1 / 1)", ((android.widget.TextView) screen().findViewById(R.id.nav_title)).getText().toString());
    }

    @Test
    public void theViewedItemIsShared() throws Exception {
        MediaItem picture = addPicture("one.jpg", "2024-01-02 10:00:00");
        picture.setWebUrl("https://video.example/watch/1");
        insert(picture);
        ContentTab.start();
        tap("one");

        // The info button opens the share popup, which the activity keeps in a private sharePopup
        // field read here by reflection.
        press(screen().findViewById(R.id.iv_info));
        GridPopupWindow popup = ReflectionHelpers.getField(screen(), "sharePopup");
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // Grid entry 3 starts a chooser whose send intent's text carries the item's web URL.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://video.example/watch/1"));
    }

    // ---- rules ----

    @Test
    public void sortOrders() throws Exception {
        // A folder row is added; its name would sort last and its 2020 date oldest, yet it comes
        // first in all eight orders, so folders always lead.
        addSortSample();
        MediaItem folder = newRow(new File(root(), "zfolder.x"), 0, "2020-01-01 10:00:00");
        folder.setIsFolder(1);
        insert(folder);
        String[][] expected = {
                {"zfolder", "banana", "Cherry", "apple"},
                {"zfolder", "apple", "Cherry", "banana"},
                {"zfolder", "apple", "banana", "Cherry"},
                {"zfolder", "Cherry", "apple", "banana"},
                {"zfolder", "apple", "Cherry", "banana"},
                {"zfolder", "banana", "Cherry", "apple"},
                {"zfolder", "Cherry", "banana", "apple"},
                {"zfolder", "apple", "banana", "Cherry"},
        };
        for (int order = 0; order < 8; order++) {
            List<String> titles = new ArrayList<>();
            // queryContents is called once per order from 0 to 7 with root() as the folder to
            // list.
            for (MediaItem item : db().queryContents("", order, "", root())) {
                titles.add(item.getTitle());
            }
            assertEquals("order " + order, Arrays.asList(expected[order]), titles);
        }
    }

    @Test
    public void freeUsersHaveAsManyVaultsAsPara79Allows() {
        // One vault already exists; para79 is raised to 2 after the tab starts, so a second vault
        // is still allowed and a third leads to the purchase screen.
        db().addVault("first");
        ContentTab.start();
        app().putIntSetting("para79", 2);
        openVault("second");
        assertTrue(db().vaultExists("second"));
        back();
        press(screen().findViewById(R.id.nav_left_button));
        tryNewVaultPastTheLimit("third");
    }
}
