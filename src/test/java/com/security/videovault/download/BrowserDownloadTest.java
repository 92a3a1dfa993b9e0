/*
 * Saves videos offered by a page through the browser's save flow, using the DownloadTestCase
 * helpers to open the Network tab, describe the browser task and hand it over. It then checks the
 * saved file on disk and the rows in MediaDatabase. Rows appear only after the download ends, so
 * each check first waits for the row it needs. One case covers a finished file that cannot leave
 * its temp folder. Another covers a stream folder already lying in the download folder, which is
 * picked up with the next download.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.data.MediaDatabase;
import app.media2.FileStorage;

/** A video the page offers, saved through the browser's save screen (28681). */
public class BrowserDownloadTest extends DownloadTestCase {

    @Test
    public void offeredVideoIsSavedUnderTheTypedName() throws Exception {
        byte[] body = randomBytes(500_000);
        server.put("/videos/v123.mp4", "video/mp4", body, true);

        // The title holiday with type video/mp4 is expected to become holiday.mp4 in the download
        // folder.
        saveFromBrowser(openNetworkTab(), browserTask("holiday", "video/mp4", server.url("/videos/v123.mp4")));
        File file = new File(downloadDir(), "holiday.mp4");
        MediaDatabase database = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        // the content row, with the page the video came from
        waitUntil("the row's web URL", () -> database.getContentBySubfilePath(file.getAbsolutePath()) != null
                && database.getContentBySubfilePath(file.getAbsolutePath()).getWebUrl() != null);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The row keeps the page's address, /page.html, not the video's own /videos/v123.mp4.
        assertEquals(server.url("/page.html"), database.getContentBySubfilePath(file.getAbsolutePath()).getWebUrl());
    }

    /** A name too long for the file system: the finished file can't be moved, so the task stays, failed, with its data. */
    @Test
    public void fileThatCannotBeMovedStaysFailedWithItsData() throws Exception {
        byte[] body = randomBytes(500_000);
        server.put("/videos/long.mp4", "video/mp4", body, true);

        // Forty copies of the seven-letter title give 280 characters, or 284 with .mp4, which is
        // past the 255-byte file name limit of common file systems.
        saveFromBrowser(openNetworkTab(), browserTask("holiday".repeat(40), "video/mp4", server.url("/videos/long.mp4")));
        // The wait also ends if the task disappears. That case then fails on the count below
        // instead of timing out.
        waitUntil("the task's end", () -> manager.getTaskCount() == 0 || manager.getTask(0).getDownloadStatus() == 6);

        assertEquals(1, manager.getTaskCount());
        assertEquals(6, MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloadGroups().get(0).getDownloadStatus());
        // The temp folder is found by the task's hid. listFiles returns null when the folder is
        // missing, hence the null check before the count.
        File[] kept = new File(FileStorage.getInstance(RuntimeEnvironment.getApplication()).getTempPath(manager.getTask(0).getHid(), false)).listFiles(File::isFile);
        assertNotNull(kept);
        assertEquals(1, kept.length);
        assertArrayEquals(body, Files.readAllBytes(kept[0].toPath()));
    }

    /** A stream folder lying in the download folder comes in with the next download, its first segment's frame as cover. */
    @Test
    public void streamFolderBesideADownloadGetsItsCover() throws Exception {
        File show = new File(downloadDir(), "show");
        show.mkdirs();
        // A one-segment HLS playlist: a target duration of 1 s, one 1.0 s segment 0000.ts, and an
        // end tag.
        Files.writeString(new File(show, "index.m3u8").toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n0000.ts\n#EXT-X-ENDLIST\n");
        Files.write(new File(show, "0000.ts").toPath(), randomBytes(1000));
        String segment = new File(show, "0000.ts").getAbsolutePath();
        // The segment holds only random bytes, so its metadata is supplied to Robolectric's
        // retriever shadow. That is 64 by 48 pixels, 1000 ms, and a 64 by 48 frame at 500,000 µs,
        // which is 0.5 s in.
        ShadowMediaMetadataRetriever.addMetadata(segment, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(segment, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(segment, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(segment, 500_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        server.put("/videos/v1.mp4", "video/mp4", randomBytes(1000), true);

        // The unrelated clip download is what brings the stream folder in. Its row is keyed by the
        // playlist path, not by the segment's path.
        saveFromBrowser(openNetworkTab(), browserTask("clip", "video/mp4", server.url("/videos/v1.mp4")));
        MediaDatabase database = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        String playlist = new File(show, "index.m3u8").getAbsolutePath();
        waitUntil("the stream's row", () -> database.getContentBySubfilePath(playlist) != null);

        assertTrue(new File(database.getContentBySubfilePath(playlist).getThumbPath()).isFile());
    }
}
