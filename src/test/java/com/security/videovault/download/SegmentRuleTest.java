/*
 * Checks DownloadManager's segment count for several SDK levels by overriding
 * Build.VERSION.SDK_INT. Real downloads then show that a file of exactly 10 MiB is fetched in one
 * range, while one byte more is split.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import model.DownloadTask;

/** The splitting rule: 8, 10 or 12 segments by Android version, and only over 10 MiB. */
public class SegmentRuleTest extends DownloadTestCase {

    @Test
    public void segmentCountFollowsTheAndroidVersion() {
        assertEquals(8, segmentsOn(27));
        assertEquals(10, segmentsOn(28));
        assertEquals(10, segmentsOn(29));
        assertEquals(12, segmentsOn(30));
        assertEquals(12, segmentsOn(35));
    }

    @Test
    public void exactlyTenMiBIsOneSegmentOneByteMoreIsSplit() throws Exception {
        server.put("/ten/a.mp4", "video/mp4", randomBytes(10 * 1024 * 1024), true);
        server.put("/ten/b.mp4", "video/mp4", randomBytes(10 * 1024 * 1024 + 1), true);

        // Each download waits until the manager is empty, so the second task is queued alone.
        typeUrlAndSave(openNetworkTab(), server.url("/ten/a.mp4"));
        waitUntil("the first download", () -> manager.getTaskCount() == 0);
        typeUrlAndSave(openNetworkTab(), server.url("/ten/b.mp4"));
        waitUntil("the second download", () -> manager.getTaskCount() == 0);

        assertEquals(1, SegmentedDownloadTest.ranged(server.rangesOf("/ten/a.mp4")).size());
        // 10,485,760 bytes give one ranged request, and 10,485,761 give the 12 of a runtime at SDK
        // 30 or later.
        assertEquals(12, SegmentedDownloadTest.ranged(server.rangesOf("/ten/b.mp4")).size());
    }

    private static int segmentsOn(int sdk) {
        int real = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally, so a failed construction can't leave the faked level for
        // later code in the same run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return new DownloadManager(RuntimeEnvironment.getApplication(), new DownloadTask()).segmentCount;
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }
}
