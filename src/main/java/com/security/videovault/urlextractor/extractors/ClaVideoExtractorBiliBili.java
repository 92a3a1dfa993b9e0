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
 * Extracts one video of a bilibili video page. The id comes from the URL, the video page from the
 * pattern values, and the title and video URL from that page.
 */
public class ClaVideoExtractorBiliBili extends ClaVideoExtractor {

    public ClaVideoExtractorBiliBili(String inputUrl) {
        super(inputUrl);
        initPattern();
    }

    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("www.bilibili.com", null, 1);
            Map<String, String> values = new HashMap<>();
            values.put(ExtractorKeys.PATTERN, "https?://(?:(?:www|m)\\.)?bilibili\\.com/video/([0-9A-Za-z]+)");
            values.put(ExtractorKeys.WATCH_PAGE_URL, "https://www.bilibili.com/video/");
            values.put(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>");
            values.put(ExtractorKeys.VIDEO_URL_REGEX, "<video[^>]+src=\"([^\"]+)\"");
            values.put(ExtractorKeys.KEY_FLAG, "NO");
            pattern.setValues(values);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("www.bilibili.com"));
    }

    @Override
    public boolean startExtract() {
        String videoId = null;
        if (isEnable()) {
            videoId = getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(getPattern(ExtractorKeys.PATTERN, "https?://(?:(?:www|m)\\.)?bilibili\\.com/video/([0-9A-Za-z]+)")));
            if (!TextUtils.isEmpty(videoId)) {
                AppUtils.executeAsync(new GetVideoExtractorTask(this), videoId);
            }
        }
        return !TextUtils.isEmpty(videoId);
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private String videoTitle;

        GetVideoExtractorTask(ClaVideoExtractorBiliBili extractor) {
            super(extractor);
        }

        @Override
        protected String doInBackground(String... strings) {
            String html = getHtml(getPattern(ExtractorKeys.WATCH_PAGE_URL, "https://www.bilibili.com/video/") + strings[0], getStandardHeaderList(true), "GET", "", null);
            videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>")));
            if (TextUtils.isEmpty(videoTitle)) {
                videoTitle = "bilibili_" + strings[0];
            }
            return getFirstGroupPatternWithDetails(html, Pattern.compile(getPattern(ExtractorKeys.VIDEO_URL_REGEX, "<video[^>]+src=\"([^\"]+)\"")));
        }

        @Override
        protected void onPostExecute(String url) {
            if (weakReference.get() != null) {
                ((ClaVideoExtractorBiliBili) weakReference.get()).finishWithMakeVideoInfo(url, videoTitle);
            }
            super.onPostExecute(url);
        }
    }

    private void finishWithMakeVideoInfo(String url, String videoTitle) {
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        VideoItem videoItem = new VideoItem();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        videoItem.setUrls(urls);
        videoItem.setTitle(videoTitle);
        videoItem.setMimeType("video/mp4");
        videos = new ArrayList<>();
        videos.add(videoItem);
        finish();
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }
}
