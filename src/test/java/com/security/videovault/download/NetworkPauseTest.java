/*
 * A held, running by-URL download is paused when Wi-Fi is lost with 3GDownload off, both in the
 * manager and in the stored download group.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.security.videovault.RunningApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;

/** Losing Wi-Fi with 3GDownload off pauses every task (NetworkChangeReceiver). */
public class NetworkPauseTest extends DownloadTestCase {

    @Test
    public void losingWifiPausesAllTasks() throws Exception {
        server.put("/n/a.mp4", "video/mp4", randomBytes(1_000_000), true);
        server.hold("/n/a.mp4");
        typeUrlAndSave(openNetworkTab(), server.url("/n/a.mp4"));
        // ranged counts only requests that carried a Range header; the held path keeps this one
        // open, so the task stays at status 3.
        waitUntil("the download to run", () -> SegmentedDownloadTest.ranged(server.rangesOf("/n/a.mp4")).size() == 1);
        assertEquals(3, manager.getTask(0).getDownloadStatus());

        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putBoolean(context, "MagicalGate", "3GDownload", false);
        RunningApp.onlyMobileData();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Status 2 must reach the database too, not only the in-memory task.
        assertEquals(2, manager.getTask(0).getDownloadStatus());
        assertEquals(2, MediaDatabase.getInstance(context).getAllDownloadGroups().get(0).getDownloadStatus());
    }
}
