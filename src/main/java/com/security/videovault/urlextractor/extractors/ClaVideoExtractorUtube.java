/*
 * Turns a watch-page URL into one VideoItem in two stages. The constructor stores the site values,
 * builds a UrlPattern holding default regexes and the page base for the domain, then applies the
 * application's domain limit. startExtract pulls the id with the id regex and hands it to
 * GetVideoExtractorTask, which downloads the page off the main thread. Its onPostExecute passes
 * the found video URL and title back to finishWithMakeVideoInfo, which fills videos and calls
 * finish(). Every regex is read through getPattern, with the built-in value given as the second
 * argument.
 */
package com.security.videovault.urlextractor.extractors;

import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

/**
 * Extracts one video of a YouTube watch page. The id comes from the URL, the watch page from the
 * pattern values, and the title and video URL from that page. Sites of the same shape subclass it.
 */
public class ClaVideoExtractorUtube extends ClaVideoExtractor {

    /**
     * Host key used both for the UrlPattern and for the application's domain limit lookup.
     */
    private final String domain;
    private final String idPattern;
    private final String watchPageUrl;
    private final String titlePrefix;

    public ClaVideoExtractorUtube(String inputUrl) {
        this(inputUrl, "www.youtube.com", "https?://(?:(?:www|m)\\.)?youtube\\.com/watch\\?(?:.*&)?v=([\\w-]+)",
                "https://www.youtube.com/watch?v=", "YouTube_");
    }

    protected ClaVideoExtractorUtube(String inputUrl, String domain, String idPattern, String watchPageUrl, String titlePrefix) {
        super(inputUrl);
        this.domain = domain;
        this.idPattern = idPattern;
        this.watchPageUrl = watchPageUrl;
        this.titlePrefix = titlePrefix;
        // Runs after the four fields are set because initPattern reads them; calling it any
        // earlier would store null values in the pattern.
        initPattern();
    }

    public void initPattern() {
        // The pattern is built only once; a later call only refreshes the domain limit below.
        if (pattern == null) {
            pattern = new UrlPattern(domain, null, 1);
            Map<String, String> values = new HashMap<>();
            values.put(ExtractorKeys.PATTERN, idPattern);
            values.put(ExtractorKeys.WATCH_PAGE_URL, watchPageUrl);
            values.put(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>");
            values.put(ExtractorKeys.VIDEO_URL_REGEX, "<video[^>]+src=\"([^\"]+)\"");
            values.put(ExtractorKeys.KEY_FLAG, "NO");
            pattern.setValues(values);
        }
        // Runs on every call, even when the pattern already existed.
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit(domain));
    }

    @Override
    public boolean startExtract() {
        String videoId = null;
        if (isEnable()) {
            // The id is looked for only when the extractor is enabled; otherwise videoId stays
            // null.
            videoId = getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(getPattern(ExtractorKeys.PATTERN, idPattern)));
            if (!TextUtils.isEmpty(videoId)) {
                AppUtils.executeAsync(new GetVideoExtractorTask(this), videoId);
            }
        }
        // True means an id was found and the task was started; the video itself arrives later
        // through finish(). False when disabled or when the URL does not match.
        return !TextUtils.isEmpty(videoId);
    }

    /**
     * Static and holding the extractor only through weakReference; it copies watchPageUrl and
     * titlePrefix so the background step does not need the extractor.
     */
    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private final String watchPageUrl;
        private final String titlePrefix;
        private String videoTitle;

        GetVideoExtractorTask(ClaVideoExtractorUtube extractor) {
            super(extractor);
            watchPageUrl = extractor.watchPageUrl;
            titlePrefix = extractor.titlePrefix;
        }

        @Override
        protected String doInBackground(String... strings) {
            String html = getHtml(getPattern(ExtractorKeys.WATCH_PAGE_URL, watchPageUrl) + strings[0], getStandardHeaderList(true), "GET", "", null);
            videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>")));
            if (TextUtils.isEmpty(videoTitle)) {
                // With no <title> match the title becomes, e.g., "YouTube_abc123".
                videoTitle = titlePrefix + strings[0];
            }
            // Returns the src of the first <video> tag; with no match the result is empty and no
            // video is added.
            return getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(ExtractorKeys.VIDEO_URL_REGEX, "<video[^>]+src=\"([^\"]+)\"")));
        }

        @Override
        protected void onPostExecute(String url) {
            // If the extractor was already collected nothing is delivered, but super.onPostExecute
            // still runs.
            if (weakReference.get() != null) {
                ((ClaVideoExtractorUtube) weakReference.get()).finishWithMakeVideoInfo(url, videoTitle);
            }
            super.onPostExecute(url);
        }
    }

    private void finishWithMakeVideoInfo(String url, String videoTitle) {
        // Without a URL, finish() is still called so the caller is told extraction ended; videos
        // keeps its previous value.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        VideoItem videoItem = new VideoItem();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        videoItem.setUrls(urls);
        videoItem.setTitle(videoTitle);
        // The MIME type is fixed to video/mp4 whatever the page served.
        videoItem.setMimeType("video/mp4");
        videos = new ArrayList<>();
        videos.add(videoItem);
        finish();
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // An empty list is reported as null, so callers only have to test for null.
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }
}
