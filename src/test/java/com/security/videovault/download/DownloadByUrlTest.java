package com.security.videovault.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.readystatesoftware.viewbadger.BadgeView;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.NetworkNavActivity;
import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;
import model.MediaItem;

/** Job 1: download a file by URL from the Network tab, and the refusals. */
public class DownloadByUrlTest extends DownloadTestCase {

    @Test
    public void typedUrlLandsInTheDownloadFolderAsContent() throws Exception {
        byte[] body = randomBytes(300_000);
        server.put("/media/clip.mp4", "video/mp4", body, true);
        server.hold("/media/clip.mp4");
        NetworkNavActivity nav = openNetworkTab();

        typeUrlAndSave(nav, server.url("/media/clip.mp4"));

        // queued: the Network screen's badge counts it
        assertEquals(1, manager.getTaskCount());
        BadgeView badge = badgeOf(nav.getLocalActivityManager().getActivity(nav.tabStack.get(0)));
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        server.release();
        File file = new File(downloadDir(), "clip.mp4");
        MediaDatabase database = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        waitUntil("the content row", () -> database.getContentBySubfilePath(file.getAbsolutePath()) != null);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        MediaItem item = database.getContentBySubfilePath(file.getAbsolutePath());
        assertEquals("clip", item.getTitle());
        assertFalse(item.getThumbPath().isEmpty());
        assertEquals(0, manager.getTaskCount());
        assertTrue(database.getAllDownloadGroups().isEmpty());
    }

    @Test
    public void blockedSiteIsRefused() throws Exception {
        server.put("/blocked/clip.mp4", "video/mp4", randomBytes(1000), true);
        VideoVaultApplication.getInstance().getServerParams().put("para62", "[\"/blocked/\"]");

        typeUrlAndSave(openNetworkTab(), server.url("/blocked/clip.mp4"));

        assertEquals(0, manager.getTaskCount());
        assertEquals(1, server.count("/blocked/clip.mp4")); // only the URL screen's probe
    }

    @Test
    public void alreadyQueuedUrlIsRefused() throws Exception {
        server.put("/media/twice.mp4", "video/mp4", randomBytes(200_000), true);
        server.hold("/media/twice.mp4");
        NetworkNavActivity nav = openNetworkTab();
        typeUrlAndSave(nav, server.url("/media/twice.mp4"));

        typeUrlAndSave(nav, server.url("/media/twice.mp4"));

        assertEquals(1, manager.getTaskCount());
        assertEquals(1, MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloadGroups().size());
    }

    @Test
    public void mobileDataWith3GDownloadOffIsRefused() throws Exception {
        server.put("/media/mobile.mp4", "video/mp4", randomBytes(1000), true);
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putBoolean(context, "MagicalGate", "3GDownload", false);
        RunningApp.onlyMobileData();

        typeUrlAndSave(openNetworkTab(), server.url("/media/mobile.mp4"));

        assertEquals(0, manager.getTaskCount());
    }

    /** The badge NetworkActivity puts beside its download-list row. */
    static BadgeView badgeOf(Activity networkScreen) {
        ViewGroup holder = (ViewGroup) networkScreen.findViewById(R.id.tv_downloading).getParent();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) holder.getChildAt(i);
            }
        }
        assertNotNull("no badge", null);
        return null;
    }
}
