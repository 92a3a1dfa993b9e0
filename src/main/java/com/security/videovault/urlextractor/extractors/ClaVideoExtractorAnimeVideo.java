/*
 * Scrapes one video URL and a page title from an animevideojp.com page and returns them as a
 * single VideoItem. startExtract queues GetVideoExtractorTask, which downloads the page and tries
 * a blogger iframe first, then video, embed and source tags. onPostExecute hands the URL and title
 * through deliverExtractedUrl to finishWithMakeVideoInfo, which fills the inherited videos list
 * and calls finish whether or not a URL was found.
 */
package com.security.videovault.urlextractor.extractors;

import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;
import app.media2.NetworkHelper;

public class ClaVideoExtractorAnimeVideo extends ClaVideoExtractor {
    public ClaVideoExtractorAnimeVideo(String inputUrl) {
        super(inputUrl);
        initPattern();
    }

    /**
     * Creates the pattern only while it is still null, but reapplies the application's domain
     * limit for animevideojp.com on every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("animevideojp.com", null, 1);
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put(ExtractorKeys.KEY_FLAG, "NO");
            pattern.setValues(attributes);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("animevideojp.com"));
    }

    @Override
    public boolean startExtract() {
        // A disabled extractor returns false and starts nothing; true only means the task was
        // queued, not that a URL was found.
        if (!isEnable())
            return false;
        AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl});
        return true;
    }

    static void deliverExtractedUrl(ClaVideoExtractorAnimeVideo videoExtractor, String url, String videoTitle) {
        videoExtractor.finishWithMakeVideoInfo(url, videoTitle);
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        /**
         * Set in doInBackground and read in onPostExecute, so the title travels alongside the
         * returned URL.
         */
        private String videoTitle;

        GetVideoExtractorTask(ClaVideoExtractorAnimeVideo videoExtractor) {
            super(videoExtractor);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String targetUrl = strings[0];
                Header[] headers = getStandardHeaderList(true);
                String html = getHtml(targetUrl, headers, "GET", "", null);
                // Empty or very short responses (under 50 characters) return an empty string,
                // which finishWithMakeVideoInfo handles like a failure.
                if (TextUtils.isEmpty(html) || html.length() < 50) {
                    return "";
                }
                videoTitle = getFirstGroupPatternWithDetails(html, Pattern.compile("<title>(.+?)</title>"));
                if (TextUtils.isEmpty(videoTitle)) {
                    // The fallback title uses the id from the path, e.g. .../archives/abc123 gives
                    // animevideojp.com_abc123.
                    String id1 = getFirstGroupPatternWithDetails(targetUrl, Pattern.compile("/archives/([a-zA-Z0-9]+)"));
                    if (!TextUtils.isEmpty(id1))
                        videoTitle = "animevideojp.com_" + id1;
                    else
                        videoTitle = "animevideojp.com_unknown";
                }
                String url;
                // A blogger player wins over every other tag: its page is fetched with the same
                // headers and the last play_url match is returned directly, so video, embed and
                // source are not tried.
                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<iframe[^>]+src=\"(https://.+blogger[0-9A-Za-z?=./_-]+)\""));
                if (!TextUtils.isEmpty(url)) {
                    url = getHtml(url, headers, "GET", "", null);
                    return getLastGroupPatternWithDetails(url, Pattern.compile("\"play_url\":\"(https://[^\"]+)\""));
                }
                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<video[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url))
                    return url;
                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<embed[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url))
                    return url;
                url = getFirstGroupPatternWithDetails(html, Pattern.compile("<source[^>]+src=\"(https://[^\"]+)\""));
                if (!TextUtils.isEmpty(url))
                    return url;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when no tag matches or any step throws; null, like an empty string, ends
            // without a video.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The extractor is held only weakly, so nothing is delivered once it is gone, but
            // super.onPostExecute still runs.
            if (weakReference.get() != null) {
                ClaVideoExtractorAnimeVideo.deliverExtractedUrl((ClaVideoExtractorAnimeVideo) weakReference.get(), s, videoTitle);
            }
            super.onPostExecute(s);
        }
    }

    private void finishWithMakeVideoInfo(String url, String videoTitle) {
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // URLs taken from JSON text, such as play_url, pass through
        // NetworkHelper.decodeUnicodeEscapes before being stored.
        url = NetworkHelper.decodeUnicodeEscapes(url);
        VideoItem videoItem = new VideoItem();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        videoItem.setUrls(urls);
        videoItem.setTitle(videoTitle);
        videos = new ArrayList<>();
        videos.add(videoItem);
        finish();
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // Returns null instead of an empty list when extraction failed or produced nothing.
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }
}
