/*
 * Builds HLS streams with ffmpeg, serves them from the media server, saves a browser task through
 * the Network tab and waits until the manager holds no task. The saved file is then checked with
 * ffprobe, and the server's request log shows which playlists, keys, init sections and segments
 * were fetched and how often.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An HLS master playlist from the browser; the highest-bandwidth variant (AES-128
 * encrypted, placed between the others) is fetched with its key and joined into one file. A
 * stream of fMP4 segments is joined with its init section; a playlist that can't be read ends
 * its task in error.
 */
public class HlsDownloadTest extends DownloadTestCase {

    /** low (80x60, plain) and high (160x120 with a tone, AES-128 with key.bin) variants of 3 s in 1 s segments. */
    private File makeStream() throws Exception {
        File dir = tempDir();
        Files.write(new File(dir, "key.bin").toPath(), "0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        // This is ffmpeg's key info file: first the URI written into the playlist's EXT-X-KEY,
        // relative so it resolves next to high.m3u8, then the local key file ffmpeg encrypts with.
        Files.write(new File(dir, "keyinfo").toPath(),
                ("key.bin\n" + new File(dir, "key.bin").getAbsolutePath() + "\n").getBytes(StandardCharsets.US_ASCII));
        // A keyframe every 10 frames at 10 fps lets ffmpeg cut 1 s segments, three per variant,
        // and list size 0 keeps every segment listed; only high has audio, so "video,audio" in a
        // result shows that high was the variant joined.
        ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                "-hls_key_info_file", "keyinfo", "-hls_segment_filename", "high%d.ts", "high.m3u8");
        ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=duration=3:size=80x60:rate=10", "-c:v", "libx264", "-g", "10",
                "-pix_fmt", "yuv420p", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                "-hls_segment_filename", "low%d.ts", "low.m3u8");
        return dir;
    }

    private void serveMaster(File dir, String master) throws Exception {
        Files.write(new File(dir, "master.m3u8").toPath(), master.getBytes(StandardCharsets.US_ASCII));
        serveDir(dir, "/hls/");
    }

    @Test
    public void highestVariantIsFetchedWithItsKeyAndJoined() throws Exception {
        File dir = makeStream();
        // mid.m3u8 has no file, so the server would answer it with 404; the highest bandwidth sits
        // in the middle, so picking the first or the last entry would fail the checks below.
        serveMaster(dir, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=600000\nmid.m3u8\n");

        saveFromBrowser(openNetworkTab(), browserTask("stream", "application/vnd.apple.mpegurl", server.url("/hls/master.m3u8")));
        File file = new File(downloadDir(), "stream.mp4");
        waitUntil("the joined file", () -> manager.getTaskCount() == 0);

        assertTrue(file.length() > 0);
        assertEquals("video,audio", streamsOf(file));
        assertEquals(3, durationOf(file), 0.25);
        // The key is requested once although every high segment is encrypted with it, and the low
        // playlist is never fetched.
        assertEquals(1, server.count("/hls/key.bin"));
        assertEquals(0, server.count("/hls/low.m3u8"));
        // Each high segment is fetched exactly once, so segments are neither retried nor split
        // into ranges.
        for (File part : dir.listFiles()) {
            if (part.getName().startsWith("high") && part.getName().endsWith(".ts")) {
                assertEquals(part.getName(), 1, server.count("/hls/" + part.getName()));
            }
        }
    }

    /** A playlist of version 7 whose fMP4 segments start from the init section its EXT-X-MAP names. */
    @Test
    public void initSectionIsFetchedAndJoined() throws Exception {
        File dir = tempDir();
        ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                "-hls_segment_type", "fmp4", "-hls_segment_filename", "part%d.m4s", "index.m3u8");
        // Checks that this ffmpeg wrote the version 7 playlist the test is about.
        assertTrue(Files.readString(new File(dir, "index.m3u8").toPath()).contains("#EXT-X-VERSION:7\n"));
        serveDir(dir, "/fmp4/");

        saveFromBrowser(openNetworkTab(), browserTask("fragments", "application/vnd.apple.mpegurl", server.url("/fmp4/index.m3u8")));
        File file = new File(downloadDir(), "fragments.mp4");
        waitUntil("the joined file", () -> manager.getTaskCount() == 0);

        assertEquals("video,audio", streamsOf(file));
        assertEquals(3, durationOf(file), 0.25);
        assertEquals(1, server.count("/fmp4/init.mp4"));
    }

    /** A media playlist naming its segments by full address, as CDNs write them. */
    @Test
    public void absoluteSegmentAddressesAreFetched() throws Exception {
        File dir = makeStream();
        File playlist = new File(dir, "high.m3u8");
        // The multiline anchor rewrites only lines that start with high, the segment lines, into
        // full addresses on this server; the EXT-X-KEY line starts with # and keeps its relative
        // key.bin.
        Files.writeString(playlist.toPath(), Files.readString(playlist.toPath()).replaceAll("(?m)^high", server.url("/hls/high")));
        serveDir(dir, "/hls/");

        saveFromBrowser(openNetworkTab(), browserTask("absolute", "application/vnd.apple.mpegurl", server.url("/hls/high.m3u8")));
        // The wait also stops on status 6, so a task that ends in error fails the next assertion
        // at once rather than after the one-minute timeout.
        waitUntil("the task's end", () -> manager.getTaskCount() == 0 || manager.getTask(0).getDownloadStatus() == 6);

        assertEquals(0, manager.getTaskCount());
        File file = new File(downloadDir(), "absolute.mp4");
        assertEquals("video,audio", streamsOf(file));
        assertEquals(3, durationOf(file), 0.25);
    }

    @Test
    public void unreadablePlaylistEndsInError() throws Exception {
        // The playlist content type is served with an HTML body, as a sign-in page would come
        // back.
        server.put("/hls/index.m3u8", "application/vnd.apple.mpegurl", "<html>Sign in</html>".getBytes(StandardCharsets.US_ASCII), true);

        saveFromBrowser(openNetworkTab(), browserTask("page", "application/vnd.apple.mpegurl", server.url("/hls/index.m3u8")));
        // The wait itself is the check: the task stays in the list and must reach status 6,
        // otherwise waitUntil fails after a minute.
        waitUntil("the task's error", () -> manager.getTask(0).getDownloadStatus() == 6);
    }
}
