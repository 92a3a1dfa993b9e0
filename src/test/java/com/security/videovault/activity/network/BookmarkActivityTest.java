/*
 * Tests of bookmarks in the browser tab, using NetworkTab helpers to open the browser, fake page
 * loads and act as the user's other device. Tapping the address field's left icon saves the page
 * in MediaDatabase and syncs it to the test server, and a sync also brings in what another device
 * sent. The bookmark list opens, renames and deletes entries, and each change must reach the
 * server too. serverField reads the server's copy by syncing as a device that sends nothing, while
 * localUrls reads the database, so a test can compare both sides. Server checks use waitUntil
 * because syncing runs in the background.
 */
package com.security.videovault.activity.network;

import static com.security.videovault.activity.network.NetworkTab.current;
import static com.security.videovault.activity.network.NetworkTab.loaded;
import static com.security.videovault.activity.network.NetworkTab.openBrowser;
import static com.security.videovault.activity.network.NetworkTab.pageLoads;
import static com.security.videovault.activity.network.NetworkTab.syncFromOtherDevice;
import static com.security.videovault.activity.network.NetworkTab.urlField;
import static com.security.videovault.activity.network.NetworkTab.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.customize.SearchTextView;

import java.util.ArrayList;
import java.util.List;

import app.data.MediaDatabase;

import model.Bookmark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest extends RunningApp {

    /**
     * Taken from NetworkTab.reset before each test.
     */
    private VideoVaultApplication app;

    @Before
    public void setUp() {
        app = NetworkTab.reset();
    }

    @Test
    public void theLeftIconOfTheAddressFieldBookmarksThePageAndSyncsIt() throws Exception {
        BrowserActivity browser = openBrowser();
        // The page must be loaded first, because the bookmark takes its URL and title from it.
        pageLoads(webView(browser), "http://127.0.0.1:9/recipes", "Recipes");

        tapLeftIcon(urlField(browser));

        // The database row is written at once; the server copy arrives later.
        assertTrue(MediaDatabase.getInstance(app).hasBookmark("http://127.0.0.1:9/recipes"));
        RunningApp.waitUntil(() -> serverUrls().contains("http://127.0.0.1:9/recipes"));
    }

    @Test
    public void bookmarksOfTheUsersOtherDeviceArriveWithTheNextSync() throws Exception {
        RunningApp.awaitSession();
        // Two syncs from another device, first with x and then with x and y, so the server holds
        // both before this device syncs.
        syncFromOtherDevice(list(entry("x", "http://127.0.0.1:9/x")), -1);
        syncFromOtherDevice(list(entry("x", "http://127.0.0.1:9/x"), entry("y", "http://127.0.0.1:9/y")), -1);
        BrowserActivity browser = openBrowser();
        pageLoads(webView(browser), "http://127.0.0.1:9/mine", "Mine");

        // Bookmarking the page starts this device's sync, which must merge x and y in and keep its
        // own page.
        tapLeftIcon(urlField(browser));

        RunningApp.waitUntil(() -> localUrls().contains("http://127.0.0.1:9/y"));
        assertTrue(localUrls().contains("http://127.0.0.1:9/x"));
        assertTrue(localUrls().contains("http://127.0.0.1:9/mine"));
        // The para58 the server returns to a sync must equal the user id the app now keeps.
        assertEquals(syncFromOtherDevice("", -1).getInt("para58"), app.getUserId());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void theBookmarkListOpensABookmarkInTheBrowser() {
        MediaDatabase.getInstance(app).recordBookmarkVisit("http://127.0.0.1:9/one", "One");
        MediaDatabase.getInstance(app).recordBookmarkVisit("http://127.0.0.1:9/two", "Two");
        BrowserActivity browser = openBrowser();
        BookmarkActivity bookmarks = openBookmarks(browser);

        ExpandableListView list = bookmarks.findViewById(R.id.elv_bookmark);
        // Group 1 holds the bookmarks, and the two recorded visits give two children.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        // Children keep the order the visits were recorded in, so One is child 0 and Two is child
        // 1.
        assertEquals("Two", title(list, 1));
        // as the list lays the row out: its title and URL show in full, left of the edit icon
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)) - list.getFirstVisiblePosition());
        assertEquals(480, list.getWidth());
        for (int id : new int[] {R.id.tv_bookmark_title, R.id.tv_bookmark_url}) {
            TextView text = row.findViewById(id);
            assertTrue(text.getRight() <= row.findViewById(R.id.iv_edit).getLeft());
            // An ellipsis count of 0 on the first line means the text is shown uncut.
            assertEquals(0, text.getLayout().getEllipsisCount(0));
        }

        clickChild(list, 1, 1);

        // Choosing a bookmark returns to the same browser instance and loads its URL there.
        assertSame(browser, current());
        assertEquals("http://127.0.0.1:9/two", loaded(webView(browser)));
    }

    @Test
    public void aRenamedBookmarkIsSavedAndSynced() throws Exception {
        MediaDatabase.getInstance(app).recordBookmarkVisit("http://127.0.0.1:9/one", "One");
        BookmarkActivity bookmarks = openBookmarks(openBrowser());
        ExpandableListView list = bookmarks.findViewById(R.id.elv_bookmark);

        // The edit icon opens a dialog, whose title field is filled and then confirmed.
        child(list, 1, 0).findViewById(R.id.iv_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_bookmark_title)).setText("Renamed");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The list is refreshed asynchronously after the rename.
        RunningApp.waitUntil(() -> "Renamed".equals(title(list, 0)));

        // getAllHistory(false) lists the bookmarks, and the only one must carry the new title.
        assertEquals("Renamed", MediaDatabase.getInstance(app).getAllHistory(false).get(0).getTitle());
        RunningApp.waitUntil(() -> serverTitles().contains("Renamed"));
    }

    @Test
    public void deletedBookmarksAreRemovedAndSynced() throws Exception {
        BrowserActivity browser = openBrowser();
        pageLoads(webView(browser), "http://127.0.0.1:9/one", "One");
        tapLeftIcon(urlField(browser));
        pageLoads(webView(browser), "http://127.0.0.1:9/two", "Two");
        tapLeftIcon(urlField(browser));
        // Both bookmarks must reach the server first, so that only the deletion can remove one
        // from it.
        RunningApp.waitUntil(() -> serverUrls().size() == 2);
        BookmarkActivity bookmarks = openBookmarks(browser);
        ExpandableListView list = bookmarks.findViewById(R.id.elv_bookmark);

        // The right nav button is pressed before and after child 0 is clicked, and that sequence
        // must remove One only.
        bookmarks.findViewById(R.id.nav_right_button).performClick();
        clickChild(list, 1, 0);
        bookmarks.findViewById(R.id.nav_right_button).performClick();
        RunningApp.idle();

        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        assertFalse(MediaDatabase.getInstance(app).hasBookmark("http://127.0.0.1:9/one"));
        assertTrue(MediaDatabase.getInstance(app).hasBookmark("http://127.0.0.1:9/two"));
        RunningApp.waitUntil(() -> !serverUrls().contains("http://127.0.0.1:9/one"));
        assertTrue(serverUrls().contains("http://127.0.0.1:9/two"));
        // started again, the app goes on from the server's revision, so its next sync merges nothing back
        VideoVaultApplication restarted = new VideoVaultApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
        assertEquals(syncFromOtherDevice("", -1).getInt("para58"), restarted.getUserId());
    }

    /** The browser's bookmark button (code 28674). */
    static BookmarkActivity openBookmarks(BrowserActivity browser) {
        // The cast fails unless the bookmark screen is the current one once the click has run.
        browser.findViewById(R.id.r_layout_browser_bookmark).performClick();
        RunningApp.idle();
        BookmarkActivity bookmarks = (BookmarkActivity) current();
        return bookmarks;
    }

    private static void tapLeftIcon(SearchTextView field) {
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_UP at x = 1 and half the field's height, with equal down and event times:
        // a tap at the field's far left edge.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, field.getHeight() / 2f, 0);
        field.onTouchEvent(up);
        RunningApp.idle();
    }

    private static View child(ExpandableListView list, int group, int child) {
        // Asks the adapter for a new child view with no view to reuse, so rows that are not laid
        // out can be read too.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String title(ExpandableListView list, int child) {
        // Titles are read from group 1, the bookmark group.
        return ((TextView) child(list, 1, child).findViewById(R.id.tv_bookmark_title)).getText().toString();
    }

    static void clickChild(ExpandableListView list, int group, int child) {
        // performItemClick needs the flat position; the child index is passed as the id.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(list, group, child), position, child);
        RunningApp.idle();
    }

    private List<String> localUrls() {
        List<String> urls = new ArrayList<>();
        for (Bookmark b : MediaDatabase.getInstance(app).getAllHistory(false)) {
            urls.add(b.getUrl());
        }
        return urls;
    }

    private static List<String> serverUrls() {
        return serverField("url");
    }

    private static List<String> serverTitles() {
        return serverField("title");
    }

    /** The user's bookmarks as the server hands them to a device that sends none. */
    private static List<String> serverField(String name) {
        try {
            // The server returns its list as a JSON string under para59, whose bookmark array
            // holds one object per bookmark.
            JSONArray list = new JSONObject(syncFromOtherDevice("", -1).getString("para59")).getJSONArray("bookmark");
            List<String> values = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                values.add(list.getJSONObject(i).getString(name));
            }
            return values;
        } catch (Exception e) {
            // Any JSON failure fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static JSONObject entry(String hid, String url) throws Exception {
        // Each entry uses its hid as title as well, with a fixed visit date.
        return new JSONObject().put("hid", hid).put("url", url).put("title", hid).put("visitDate", "2024-05-01 10:00:00");
    }

    private static String list(JSONObject... entries) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject e : entries) {
            array.put(e);
        }
        // Wraps the entries as an object with a bookmark array, the same shape serverField reads
        // back.
        return new JSONObject().put("bookmark", array).toString();
    }
}
