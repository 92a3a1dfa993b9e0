/*
 * Types URLs into the Network tab through typeUrlAndSave and checks the task manager, the Network
 * screen's badge, MediaDatabase and the test server's request counts. The first test holds two
 * downloads at their last piece and releases them together, then checks that each lands as one
 * file with one content row. The other tests cover three refusals, where no task is queued: a path
 * listed in the server parameter para62, a URL that is already queued, and mobile data with
 * 3GDownload off. badgeOf finds the badge among the siblings of the download-list row.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.readystatesoftware.viewbadger.BadgeView;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.NetworkNavActivity;
import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;
import model.MediaItem;

/** Download a file by URL from the Network tab, and the refusals. */
public class DownloadByUrlTest extends DownloadTestCase {

    @Test
    public void typedUrlsEndingTogetherLandInTheDownloadFolderAsOneContentRowEach() throws Exception {
        byte[] body = randomBytes(300_000);
        server.put("/media/clip.mp4", "video/mp4", body, true);
        server.put("/media/other.mp4", "video/mp4", body, true);
        // hold stops each download before its last piece until release is called, so both tasks
        // are still queued while the badge is checked.
        server.hold("/media/clip.mp4");
        server.hold("/media/other.mp4");
        NetworkNavActivity nav = openNetworkTab();

        typeUrlAndSave(nav, server.url("/media/clip.mp4"));
        typeUrlAndSave(nav, server.url("/media/other.mp4"));

        // queued: the Network screen's badge counts them
        assertEquals(2, manager.getTaskCount());
        // The Network screen is the activity kept under the first id of the tab stack.
        BadgeView badge = badgeOf(nav.getLocalActivityManager().getActivity(nav.tabStack.get(0)));
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // both wait at their last piece and end at once; the main looper, run once a second,
        // takes both ends in one pass, so their imports start together
        waitUntil("both held", () -> server.waiting() == 2);
        server.release();
        // The loop runs at most 60 rounds, about a minute. Each round sleeps a real second for the
        // download threads, then advances the main looper by one second.
        for (int i = 0; i < 60 && manager.getTaskCount() > 0; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        File file = new File(downloadDir(), "clip.mp4");
        MediaDatabase database = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Each import sends one refresh.content.list broadcast, so two of them mean both files
        // have been taken in.
        waitUntil("both imports", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.security.videovault.refresh.content.list".equals(i.getAction())).count() >= 2);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        MediaItem item = database.getContentBySubfilePath(file.getAbsolutePath());
        // The title is the file name without .mp4.
        assertEquals("clip", item.getTitle());
        assertFalse(item.getThumbPath().isEmpty());
        // one row each, by title: clip, other
        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem row : database.queryContents("", 3, "", downloadDir())) {
            paths.add(row.getSubFilePaths().get(0));
        }
        assertEquals(Arrays.asList(file.getAbsolutePath(), new File(downloadDir(), "other.mp4").getAbsolutePath()), paths);
        // Finished tasks leave both the manager and the stored download groups.
        assertEquals(0, manager.getTaskCount());
        assertTrue(database.getAllDownloadGroups().isEmpty());
    }

    @Test
    public void blockedSiteIsRefused() throws Exception {
        server.put("/blocked/clip.mp4", "video/mp4", randomBytes(1000), true);
        // para62 holds a JSON list of path parts, and /blocked/ occurs in the typed URL.
        VideoVaultApplication.getInstance().getServerParams().put("para62", "[\"/blocked/\"]");

        typeUrlAndSave(openNetworkTab(), server.url("/blocked/clip.mp4"));

        // The refusal comes before any task is made.
        assertEquals(0, manager.getTaskCount());
        assertEquals(1, server.count("/blocked/clip.mp4")); // only the URL screen's probe
    }

    @Test
    public void alreadyQueuedUrlIsRefused() throws Exception {
        server.put("/media/twice.mp4", "video/mp4", randomBytes(200_000), true);
        // Because it is held, the first download is still queued when the same URL is typed again.
        server.hold("/media/twice.mp4");
        NetworkNavActivity nav = openNetworkTab();
        typeUrlAndSave(nav, server.url("/media/twice.mp4"));

        typeUrlAndSave(nav, server.url("/media/twice.mp4"));

        // The second entry adds neither a task nor a stored group.
        assertEquals(1, manager.getTaskCount());
        assertEquals(1, MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloadGroups().size());
    }

    @Test
    public void mobileDataWith3GDownloadOffIsRefused() throws Exception {
        server.put("/media/mobile.mp4", "video/mp4", randomBytes(1000), true);
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putBoolean(context, "MagicalGate", "3GDownload", false);
        // With 3GDownload off and only mobile data available, the URL is refused before a task
        // exists.
        RunningApp.onlyMobileData();

        typeUrlAndSave(openNetworkTab(), server.url("/media/mobile.mp4"));

        assertEquals(0, manager.getTaskCount());
    }

    /** The badge NetworkActivity puts beside its download-list row. */
    static BadgeView badgeOf(Activity networkScreen) {
        // The badge is searched for among the children of the tv_downloading view's parent, and
        // the first BadgeView found is returned.
        ViewGroup holder = (ViewGroup) networkScreen.findViewById(R.id.tv_downloading).getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) holder.getChildAt(i);
            }
        }
        // assertNotNull throws on null, so the test fails with "no badge" here and the return is
        // never reached.
        assertNotNull("no badge", null);
        return null;
    }
}
