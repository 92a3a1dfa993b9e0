package com.security.videovault.download;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** A video-only and an audio-only file of one page are joined by ffmpeg into one file. */
public class VideoAudioDownloadTest extends DownloadTestCase {

    @Test
    public void videoAndAudioAreJoined() throws Exception {
        File dir = tempDir();
        ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-an", "video.mp4");
        ffmpeg(dir, "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac", "-vn", "audio.m4a");
        serveDir(dir, "/pair/");

        // list mode (BrowserActivity.startDownload) sets no content type
        saveFromBrowser(openNetworkTab(), browserTask("pair", null,
                server.url("/pair/video.mp4"), server.url("/pair/audio.m4a")));
        File file = new File(downloadDir(), "pair.mp4");
        waitUntil("the joined file", () -> manager.getTaskCount() == 0);

        assertEquals("video,audio", streamsOf(file));
    }
}
