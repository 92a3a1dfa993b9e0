/*
 * Checks the stream-URL screen's history against MediaDatabase, in steps that each build on the
 * last. Two recorded visits show as two rows. Tapping a row copies its URL into the field. A row's
 * delete icon removes that one entry from both list and database. The delete-all button, once
 * confirmed in its dialog, empties the stored history and hides the list.
 */
package com.security.videovault.activity.network;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.application.VideoVaultApplication;

import app.data.MediaDatabase;

import model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamHistoryTest extends RunningApp {

    private VideoVaultApplication app;

    @Before
    public void setUp() {
        // reset returns the new application, which the database calls below need as their context.
        app = RunningApp.reset();
    }

    @Test
    public void theStreamHistoryFillsTheFieldAndDeletesOneOrAll() {
        // Visits are written straight to the database before the screen opens, so the list must be
        // filled from stored history when the screen is created.
        MediaDatabase.getInstance(app).recordStreamVisit("http://127.0.0.1:9/a.m3u8");
        MediaDatabase.getInstance(app).recordStreamVisit("http://127.0.0.1:9/b.m3u8");
        NetworkStreamUrlActivity screen = (NetworkStreamUrlActivity) NetworkTab.open(RunningApp.startMainScreen(), R.id.rlyt_stream);
        ListView list = screen.findViewById(R.id.lv_history);
        assertEquals(2, list.getAdapter().getCount());

        String first = ((Bookmark) list.getAdapter().getItem(0)).getUrl();
        // getView supplies a row view to pass as the clicked view; the click then acts on position
        // 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(first, ((EditText) screen.findViewById(R.id.et_url)).getText().toString());

        // A freshly built row 0 view is enough to reach its delete icon; its click handler acts on
        // the first entry.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_stream_url_history_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Both the adapter and the stored history must drop to one entry, so the row's delete
        // reaches the database too.
        assertEquals(1, MediaDatabase.getInstance(app).getStreamHistory().size());

        screen.findViewById(R.id.tv_delete).performClick();
        // The delete-all button asks first; nothing is removed until the dialog's OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        RunningApp.idle();
        assertEquals(0, MediaDatabase.getInstance(app).getStreamHistory().size());
        // An empty history hides the list rather than showing it with no rows.
        assertEquals(View.GONE, list.getVisibility());
    }
}
