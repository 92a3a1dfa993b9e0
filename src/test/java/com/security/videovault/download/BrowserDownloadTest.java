package com.security.videovault.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.data.MediaDatabase;

/** Job 6: a video the page offers, saved through the browser's save screen (28681). */
public class BrowserDownloadTest extends DownloadTestCase {

    @Test
    public void offeredVideoIsSavedUnderTheTypedName() throws Exception {
        byte[] body = randomBytes(500_000);
        server.put("/videos/v123.mp4", "video/mp4", body, true);

        saveFromBrowser(openNetworkTab(), browserTask("holiday", "video/mp4", server.url("/videos/v123.mp4")));
        File file = new File(downloadDir(), "holiday.mp4");
        MediaDatabase database = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
        // the content row, with the page the video came from
        waitUntil("the row's web URL", () -> database.getContentBySubfilePath(file.getAbsolutePath()) != null
                && database.getContentBySubfilePath(file.getAbsolutePath()).getWebUrl() != null);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(server.url("/page.html"), database.getContentBySubfilePath(file.getAbsolutePath()).getWebUrl());
    }
}
