/*
 * Fetches an 11 MiB random file by URL from a server with and without Range support, compares the
 * saved file byte for byte, and counts the ranged requests each server received.
 */
package com.security.videovault.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** A large file is fetched in Range segments and joined; without Range in one piece. */
public class SegmentedDownloadTest extends DownloadTestCase {

    @Test
    public void rangeServerFileIsFetchedInParallelSegmentsAndJoined() throws Exception {
        byte[] body = randomBytes(11 * 1024 * 1024);
        server.put("/big/movie.mp4", "video/mp4", body, true);

        typeUrlAndSave(openNetworkTab(), server.url("/big/movie.mp4"));
        File file = new File(downloadDir(), "movie.mp4");
        waitUntil("the download", () -> manager.getTaskCount() == 0);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        List<String> ranged = ranged(server.rangesOf("/big/movie.mp4"));
        // SDK 35: twelve different ranges
        assertEquals(12, ranged.size());
        // Twelve distinct ranges mean no segment was fetched twice.
        assertEquals(12, new HashSet<>(ranged).size());
    }

    @Test
    public void serverIgnoringRangeGivesOnePiece() throws Exception {
        byte[] body = randomBytes(11 * 1024 * 1024);
        // With ranges off, the server sends no Accept-Ranges and answers any Range with the whole
        // body and 200.
        server.put("/plain/movie.mp4", "video/mp4", body, false);

        typeUrlAndSave(openNetworkTab(), server.url("/plain/movie.mp4"));
        File file = new File(downloadDir(), "movie.mp4");
        waitUntil("the download", () -> manager.getTaskCount() == 0);

        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Exactly one request carried a Range header, and no split followed it.
        assertEquals(1, ranged(server.rangesOf("/plain/movie.mp4")).size());
    }

    /**
     * Drops the entries of requests sent without a Range header; it edits the given list in place
     * and returns it.
     */
    static List<String> ranged(List<String> ranges) {
        ranges.removeIf(String::isEmpty);
        return ranges;
    }
}
