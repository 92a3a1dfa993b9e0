/*
 * Tests the history screen, which is reached from the browser's bookmark screen. Rows come either
 * from recordHistoryVisit, dated now, or from raw inserts into the "history" table with a chosen
 * visitDate, which puts visits on past days. The tests check that groups are built per day with
 * "today" first, that a row opens its page in the same browser, and which visits each delete
 * method removes while bookmarks stay.
 */
package com.security.videovault.activity.network;

import static com.security.videovault.activity.network.BookmarkActivityTest.clickChild;
import static com.security.videovault.activity.network.BookmarkActivityTest.openBookmarks;
import static com.security.videovault.activity.network.NetworkTab.current;
import static com.security.videovault.activity.network.NetworkTab.loaded;
import static com.security.videovault.activity.network.NetworkTab.openBrowser;
import static com.security.videovault.activity.network.NetworkTab.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.application.VideoVaultApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.data.MediaDatabase;

import model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends RunningApp {

    private VideoVaultApplication app;

    @Before
    public void setUp() {
        app = NetworkTab.reset();
    }

    @Test
    public void historyIsListedByDateAndOpensAPage() {
        MediaDatabase.getInstance(app).recordHistoryVisit("http://127.0.0.1:9/today", "Today's page");
        // A fixed past date puts this visit in a second group, after today's.
        visit("http://127.0.0.1:9/old", "2020-01-02 10:00:00");
        BrowserActivity browser = openBrowser();
        HistoryActivity history = openHistory(browser);

        ExpandableListView list = history.findViewById(R.id.elv_history);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(history.getString(R.string.label_today), groupTitle(list, 0));
        assertEquals("2020-01-02", groupTitle(list, 1));
        // Child (1, 0) is the only row of the older day's group.
        assertEquals("http://127.0.0.1:9/old", ((Bookmark) list.getExpandableListAdapter().getChild(1, 0)).getUrl());

        // Clicking a row goes back to the browser and loads the row's URL.
        clickChild(list, 1, 0);

        // assertSame proves the existing browser came back on top instead of a new instance
        // opening.
        assertSame(browser, current());
        assertEquals("http://127.0.0.1:9/old", loaded(webView(browser)));
    }

    @Test
    public void theDeleteDialogClearsTodaysHistory() {
        MediaDatabase.getInstance(app).recordHistoryVisit("http://127.0.0.1:9/today", "Today's page");
        visit("http://127.0.0.1:9/old", "2020-01-02 10:00:00");
        HistoryActivity history = openHistory(openBrowser());

        history.findViewById(R.id.tv_delete).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons);
        // The dialog lists the delete choices; position 2 is the today choice.
        assertEquals(history.getString(R.string.label_delete_today_history), options.getAdapter().getItem(2));
        options.performItemClick(null, 2, 2);
        RunningApp.idle();

        ExpandableListView list = history.findViewById(R.id.elv_history);
        // Only the older day's group remains.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("2020-01-02", groupTitle(list, 0));
    }

    /** The four delete choices: all, the last hour, today, today and yesterday; bookmarks stay. */
    @Test
    public void eachDeleteChoiceClearsItsRange() {
        MediaDatabase db = MediaDatabase.getInstance(app);
        // Each clear method runs on freshly rebuilt identical data: A now, B 90 minutes ago, C
        // yesterday, D three days ago.
        String[] left = {
                cleared(() -> db.clearHistory()),
                cleared(() -> db.clearDailyHistory()),
                cleared(() -> db.clearRecentHistory()),
                cleared(() -> db.clearYesterdayHistory()),
        };
        // B was 90 minutes ago: today, unless the day began less than 90 minutes ago
        boolean bToday = day(-90).equals(day(0));
        assertEquals("", left[0]);
        // clearDailyHistory removes only A, clearRecentHistory removes today's visits, and
        // clearYesterdayHistory removes today's and yesterday's.
        assertEquals("B C D", left[1]);
        // Example: at 01:00, B falls at 23:30 of the previous day, so the today clear keeps it.
        assertEquals(bToday ? "C D" : "B C D", left[2]);
        assertEquals("D", left[3]);
    }

    private String cleared(Runnable clear) {
        // The media database's SQLiteDatabase field is read by reflection, so rows can be written
        // with any visitDate.
        SQLiteDatabase database = ReflectionHelpers.getField(MediaDatabase.getInstance(app), "database");
        // Wiping the table first keeps the previous run's rows out of the count below.
        database.delete("history", null, null);
        visit("A", at(0));
        visit("B", at(-90));
        visit("C", yesterdayNoon());
        visit("D", daysAgoNoon(3));
        // The bookmark row must survive every clear.
        MediaDatabase.getInstance(app).recordBookmarkVisit("bookmark", "kept");
        clear.run();
        // getAllHistory(false) stays at one row even when B, C and D remain, so it counts the
        // bookmark alone. One row also shows that the wipe removed the previous call's bookmark.
        assertEquals(1, MediaDatabase.getInstance(app).getAllHistory(false).size());
        List<String> urls = NetworkTab.historyUrls();
        // Sorted so the result compares as a fixed string such as "B C D", whatever order the days
        // are listed in.
        Collections.sort(urls);
        return String.join(" ", urls);
    }

    /** The bookmark screen's History row (code 28675), opened from the browser's bookmark button. */
    private static HistoryActivity openHistory(BrowserActivity browser) {
        // The bookmark screen's first group, first row, opens the history screen.
        clickChild(openBookmarks(browser).findViewById(R.id.elv_bookmark), 0, 0);
        return (HistoryActivity) current();
    }

    private static String groupTitle(ExpandableListView list, int group) {
        // A new group view is built with a null convertView and its tv_title text is read, the
        // same text the list shows.
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)
                .findViewById(R.id.tv_title)).getText().toString();
    }

    /** A history row visited at the given time, as recordHistoryVisit stores it. */
    private void visit(String url, String visitDate) {
        // Fills the same columns recordHistoryVisit writes, but with the caller's visitDate in
        // place of now.
        ContentValues values = new ContentValues();
        values.put("hid", url);
        values.put("url", url);
        values.put("title", url);
        values.put("visitDate", visitDate);
        values.put("visitCount", 1);
        values.put("type", 1);
        // vault takes the app's current getUrlFilter() value, like the rows the app writes itself.
        values.put("vault", app.getUrlFilter());
        SQLiteDatabase database = ReflectionHelpers.getField(MediaDatabase.getInstance(app), "database");
        database.insert("history", null, values);
    }

    private static String at(int minutes) {
        // Local time now, shifted by minutes (negative for the past), as "yyyy-MM-dd HH:mm:ss";
        // Locale.US keeps the digits ASCII.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    private static String day(int minutes) {
        // The first 10 characters are the "yyyy-MM-dd" day part.
        return at(minutes).substring(0, 10);
    }

    private static String yesterdayNoon() {
        return daysAgoNoon(1);
    }

    private static String daysAgoNoon(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        // Pinned to 12:00:00, so the row lands mid-day on that date whatever time the test runs.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " 12:00:00";
    }
}
