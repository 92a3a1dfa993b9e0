/*
 * Checks each site's extractor through the browser screen. listsVideos opens a site page with
 * VideoSites.open, then reads the download dialog with downloadList. It taps the dialog's first
 * row and checks the save screen's file name and the media URL of the DownloadTask that screen was
 * started with. listsNothing opens a page the site server has no video for and leaves the check to
 * VideoSites.assertNothingListed. RunningApp.reset gives every test a fresh app, while the site
 * server and trust store set up once in VideoSites serve the whole class.
 */
package com.security.videovault.activity.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garvelia.ExtractorManager;

import model.DownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each site's extractor: a page of the site opened in the browser lists the site's
 * videos in the download list (its title, the quality rows where the site gives several), and the
 * first row goes to the save screen with the video's title and media URL; a page of the site with
 * no video lists nothing. One line of data per site; what the site gives is in sites.SiteServer.
 * The JDK's own TLS (not Conscrypt) reads the trust store that VideoSites sets.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SiteVideosTest extends VideoSites {

    /**
     * Rows the download dialog shows when a site gives one video: two actions rather than quality
     * rows.
     */
    private static final String[] ONE_VIDEO = {"Download", "Copy link"};

    @Before
    public void setUp() {
        // A fresh app per test, so the browser, dialogs and extraction state of one site's test
        // cannot leak into the next.
        RunningApp.reset();
    }

    /** The page's download list (title, rows), then the save screen's name and the media URL of the first row. */
    private static void listsVideos(String page, String title, String[] rows, String media) {
        // Each call opens its own browser screen on the network tab, so the dialog and save screen
        // read below belong to this page.
        BrowserActivity browser = NetworkTab.openBrowser();
        VideoSites.open(browser, page);
        // The title goes in front of the rows, matching downloadList's order; a title "T" with
        // ONE_VIDEO expects ["T", "Download", "Copy link"].
        List<String> expected = new ArrayList<>(Arrays.asList(rows));
        expected.add(0, title);
        assertEquals(expected, VideoSites.downloadList(browser));

        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons)).performItemClick(null, 0, 0);
        // Lets the click's work run, so the save screen is the current one before it is read.
        RunningApp.idle();
        BrowserFileSaveActivity save = (BrowserFileSaveActivity) NetworkTab.current();
        assertEquals(title, ((TextView) save.findViewById(R.id.et_filename)).getText().toString());
        // The first row's download goes to the save screen as a DownloadTask under
        // "download_info"; its first content URL is that row's media.
        DownloadTask task = save.getIntent().getParcelableExtra("download_info");
        String url = task.getContentUrls().get(0);
        // The URL starts with the site server's address, which VideoSites picks per JVM, so only
        // the path is compared; on failure the URL itself is the message.
        assertTrue(url, url.endsWith(media));
    }

    /**
     * The page opens exactly as in listsVideos; only the ending differs: extraction finishes with
     * nothing to list.
     */
    private static void listsNothing(String page) {
        BrowserActivity browser = NetworkTab.openBrowser();
        VideoSites.open(browser, page);
        VideoSites.assertNothingListed(browser, page);
    }

    @Test
    public void dailyMotion() {
        // The rest of the class follows this pattern: page URL, the dialog title the site server's
        // page gives, the rows, and the path the first row's media ends with.
        listsVideos("https://www.dailymotion.com/video/x7ab12", "DailyMotion video x7ab12", ONE_VIDEO,
                "/media/dailymotion/x7ab12/H264-1280x720/720p.mp4");
    }

    @Test
    public void dailyMotionWithoutVideo() {
        // Same site, but an id the site server returns no video for, so nothing must be listed.
        listsNothing("https://www.dailymotion.com/video/x0");
    }

    @Test
    public void naver() {
        listsVideos("https://tv.naver.com/v/123456", "Naver TV video 123456", ONE_VIDEO, "/media/naver/123456/720p.mp4");
    }

    @Test
    public void naverWithoutVideo() {
        listsNothing("https://tv.naver.com/v/0");
    }

    @Test
    public void nicoNico() {
        listsVideos("https://www.nicovideo.jp/watch/sm9", "Niconico video sm9", ONE_VIDEO,
                "/media/nicovideo/sm9/archive_h264_720p.mp4");
    }

    @Test
    public void nicoNicoWithoutVideo() {
        listsNothing("https://www.nicovideo.jp/watch/sm0");
    }

    @Test
    public void fc2() {
        // The expected media path differs in shape from the other sites; it is whatever the site
        // server's page gives for this id.
        listsVideos("https://video.fc2.com/content/20240101abc", "FC2 video 20240101abc", ONE_VIDEO,
                "/api/v3/videoplay/20240101abc/nq/480p.mp4");
    }

    @Test
    public void fc2WithoutVideo() {
        listsNothing("https://video.fc2.com/content/x0");
    }

    @Test
    public void kakao() {
        listsVideos("https://tv.kakao.com/channel/1/cliplink/301234", "Kakao TV video 301234", ONE_VIDEO,
                "/media/kakao/301234/720p.mp4");
    }

    @Test
    public void kakaoWithoutVideo() {
        listsNothing("https://tv.kakao.com/channel/1/cliplink/0");
    }

    @Test
    public void tikTok() {
        // The one site here with several qualities: one row per quality, highest first. The first
        // row, 720p, is the one whose media is checked.
        listsVideos("https://www.tiktok.com/@user/video/7300000000000000001", "TikTok video 7300000000000000001",
                new String[] {"720p : 0MB", "540p : 0MB", "360p : 0MB"}, "/media/tiktok/7300000000000000001/720p.mp4");
    }

    /**
     * A download's re-extraction (DownloadManager.startExtraction) that starts on the shared
     * extractor manager before the page's videos arrive leaves the page's downloads with their own
     * page URL.
     */
    @Test
    public void tikTokKeepsItsPageWhileAnotherExtractionStarts() {
        // The same page as the single-page test above, so only the extra extraction differs.
        String page = "https://www.tiktok.com/@user/video/7300000000000000001";
        BrowserActivity browser = NetworkTab.openBrowser();
        VideoSites.open(browser, page);
        // Starts a second extraction on the shared ExtractorManager after the page is opened but
        // before downloadList waits for its videos. The callback ignores the result.
        ExtractorManager.getInstance().extract("https://www.nicovideo.jp/watch/sm9", (videos, cancelled) -> { }).start();
        // Called only for its side effects: it waits until downloading is enabled and opens the
        // dialog whose first row is tapped next.
        VideoSites.downloadList(browser);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_buttons)).performItemClick(null, 0, 0);
        RunningApp.idle();
        DownloadTask task = ((BrowserFileSaveActivity) NetworkTab.current()).getIntent().getParcelableExtra("download_info");
        // The download must still carry the page's own URL, not the URL of the other extraction
        // started on the same manager.
        assertEquals(page, task.getWebUrl());
    }

    @Test
    public void tikTokWithoutVideo() {
        listsNothing("https://www.tiktok.com/@user/video/0");
    }

    @Test
    public void twitter() {
        listsVideos("https://twitter.com/user/status/1700000000000000001", "Stand-in User - Twitter video 1700000000000000001",
                ONE_VIDEO, "/media/twitter/1700000000000000001/720p.mp4");
    }

    @Test
    public void twitterWithoutVideo() {
        listsNothing("https://twitter.com/user/status/0");
    }

    @Test
    public void anitube() {
        // A plain http site, unlike the https ones before it, so its requests do not go through
        // the trust store VideoSites sets.
        listsVideos("http://anitube.biz/ep123", "Anitube video ep123", ONE_VIDEO, "/media/anitube/ep123/720p.mp4");
    }

    @Test
    public void anitubeWithoutVideo() {
        // A page of the site that is not an episode, so extraction finds nothing.
        listsNothing("http://anitube.biz/about");
    }

    @Test
    public void animeVideo() {
        listsVideos("http://animevideojp.com/archives/ep123", "AnimeVideo video ep123", ONE_VIDEO,
                "/media/animevideo/ep123/720p.mp4");
    }

    @Test
    public void animeVideoWithoutVideo() {
        listsNothing("http://animevideojp.com/archives/about");
    }

    @Test
    public void youTube() {
        // This site's single video shows one row, and the row's text differs from ONE_VIDEO.
        listsVideos("https://www.youtube.com/watch?v=abc123", "YouTube video abc123", new String[] {"0  Download"},
                "/media/youtube/abc123/720p.mp4");
    }

    @Test
    public void youTubeWithoutVideo() {
        listsNothing("https://www.youtube.com/watch?v=abc0");
    }

    @Test
    public void biliBili() {
        listsVideos("https://www.bilibili.com/video/BV1ab123", "bilibili video BV1ab123", ONE_VIDEO,
                "/media/bilibili/BV1ab123/720p.mp4");
    }
}
