/*
 * Drives the download queue through the Network tab. The first test sets the ConcurrentDownload
 * limit to one and broadcasts the change. It then queues two held downloads, opens the queue
 * screen and walks one task through pause, resume and the delete of the other, checking statuses
 * in the manager and the database after each step. The second test destroys the manager and
 * rebuilds a new one from the stored download groups, as a restart would. The test's own comments
 * give the statuses: 3 is running and 0 is waiting, and a pause leaves 2.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.NetworkNavActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;

/**
 * The queue screen (28676) shows progress, pauses and resumes a task, deletes selected
 * tasks; ConcurrentDownload bounds the running tasks; the queue is reloaded after a restart.
 */
public class DownloadQueueTest extends DownloadTestCase {

    @Test
    public void queueRunsOneAtATimeShowsProgressPausesResumesAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putString(context, "MagicalGate", "ConcurrentDownload", "1");
        // The broadcast makes the running manager apply the new limit of one; the limit is stored
        // as the string "1".
        context.sendBroadcast(new Intent("com.security.videovault.change.simul.downloads").setPackage(context.getPackageName()));
        for (String name : new String[]{"/q/a.mp4", "/q/b.mp4"}) {
            // Each file is 2,000,000 bytes and is held before its last piece, so neither task
            // finishes during the test.
            server.put(name, "video/mp4", randomBytes(2_000_000), true);
            server.hold(name);
        }
        NetworkNavActivity nav = openNetworkTab();
        typeUrlAndSave(nav, server.url("/q/a.mp4"));
        typeUrlAndSave(nav, server.url("/q/b.mp4"));

        // one runs (3), the other waits (0)
        assertEquals(3, manager.getTask(0).getDownloadStatus());
        assertEquals(0, manager.getTask(1).getDownloadStatus());

        // 28676 switches the Network tab to the queue screen, and current returns the activity now
        // shown.
        nav.onNavigationChanged(28676, null, false);
        Activity queue = current(nav);
        ListView list = queue.findViewById(R.id.lv_downloading);
        assertEquals(2, list.getAdapter().getCount());
        MediaDatabase database = MediaDatabase.getInstance(context);
        // The test waits for progress so that the row's percent text has been set.
        waitUntil("progress", () -> database.getAllDownloadGroups().get(0).getDownloadProgress() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_percent)).getText().toString().endsWith("%"));

        // pause a (the question says so, OK confirms): b gets the slot
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pause this download?"));
        // OK confirms the pause: a moves to 2 in memory and in the database, and b, waiting at 0,
        // takes the freed slot and runs at 3.
        clickButton(ShadowDialog.getLatestDialog(), queue.getString(R.string.label_ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getTask(0).getDownloadStatus());
        assertEquals(2, database.getAllDownloadGroups().get(0).getDownloadStatus());
        assertEquals(3, manager.getTask(1).getDownloadStatus());

        // resume a: it waits for the slot
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getTask(0).getDownloadStatus());

        // delete b: edit, select its row, done; a runs again
        pressNavRight(queue);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        pressNavRight(queue);
        assertEquals(1, manager.getTaskCount());
        assertEquals(1, database.getAllDownloadGroups().size());
        assertEquals(3, manager.getTask(0).getDownloadStatus());
    }

    @Test
    public void queueIsReloadedAfterARestart() throws Exception {
        server.put("/q/kept.mp4", "video/mp4", randomBytes(1_000_000), true);
        server.hold("/q/kept.mp4");
        typeUrlAndSave(openNetworkTab(), server.url("/q/kept.mp4"));
        // Because it is held, the task is still downloading when the first manager is destroyed.
        manager.onDestroy();

        // what FrameTabActivity's service connection does when the app starts again
        ClaDownloadTaskManager restarted = Robolectric.buildService(ClaDownloadTaskManager.class).create().get();
        FrameTabActivity.downloadManager = restarted;
        restarted.initialize();
        restarted.addTasks(MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloadGroups());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, restarted.getTaskCount());
        // The restored task keeps the title taken from kept.mp4.
        assertEquals("kept", restarted.getTask(0).getTitle());
        // it was downloading, so it starts again
        assertEquals(3, restarted.getTask(0).getDownloadStatus());
    }

    /**
     * Finds the button by its text anywhere in the dialog's view tree and clicks it. Each
     * assertion names what was missing.
     */
    private static void clickButton(Dialog dialog, String text) {
        assertNotNull("no dialog", dialog);
        TextView button = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }
}
