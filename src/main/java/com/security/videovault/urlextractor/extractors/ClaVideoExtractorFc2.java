/*
 * Resolves a single playable link for a clip on one video host. startExtract pulls the clip id
 * from the input URL with the configured pattern and hands the id and the URL to a background
 * task. The task reads the page title (except for inputs using the fc2: prefix), queries the
 * playlist API for that id, and turns the relative link it gets back into an absolute one. Back on
 * the main thread the result goes through finishTask into finishWithMakeVideoInfo, which stores
 * one VideoItem or none and then calls finish.
 */
package com.security.videovault.urlextractor.extractors;

import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;
import app.media2.NetworkHelper;

public class ClaVideoExtractorFc2 extends ClaVideoExtractor {

    /**
     * Set by startExtract from the first capture group of the URL pattern; whether it is empty
     * also decides what startExtract returns.
     */
    private String video_id;

    public ClaVideoExtractorFc2(String inputUrl) {
        super( inputUrl);
        initPattern();
    }

    /**
     * A null or empty link is what the task yields on any failure; it ends the extraction without
     * building a VideoItem, so getVideos then returns null.
     */
    private void finishWithMakeVideoInfo(String videoUrl, String videoTitle) {
        if(TextUtils.isEmpty(videoUrl)){
            finish();
            return;
        }

        videoUrl = NetworkHelper.decodeUnicodeEscapes(videoUrl);
        VideoItem videoInfo = new VideoItem();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(videoUrl);

        videoInfo.setUrls(urls);
        videoInfo.setTitle(videoTitle);

        // A fresh list holds exactly one item and replaces any list from an earlier run.
        this.videos = new ArrayList();
        this.videos.add(videoInfo);
        finish();
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        /**
         * Written in doInBackground and read later in onPostExecute; it starts empty so the
         * id-based fallback applies when no page is fetched.
         */
        private String videoTitle = "";

        GetVideoExtractorTask(ClaVideoExtractorFc2 parent) {
            super(parent);
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                String video_id = strings[0];
                String inputUrl = strings[1];
                Header[] header = getStandardHeaderList(false);
                String webPageContent = "";

                // Inputs such as fc2:abc123 have no page to load, so the title search is skipped
                // and the title falls back to one built from the id.
                if(!inputUrl.startsWith("fc2:")){
                    webPageContent = getHtml(inputUrl, header, "GET", "", null);
                }

                if (!TextUtils.isEmpty(webPageContent)) {
                    ArrayList<String> regexes = new ArrayList();
                    // Each candidate pattern captures the title text in its first group.
                    regexes.add("<h2\\s+class=\"videoCnt_title\">([^<]+?)</h2>");
                    regexes.add("\\s+href=\"[^\"]+\"\\s*title=\"([^\"]+?)\"\\s*rel=\"nofollow\">\\s*<img");
                    regexes.add("\\s+href=\"[^\"]+\"\\s*title=\"([^\"]+?)\"\\s*rel=\"nofollow\">\\s*\\1");
                    videoTitle = _search_regex(regexes, webPageContent);
                }

                if(TextUtils.isEmpty(videoTitle)){
                    videoTitle = "FC2 Video:" + video_id;
                }

                // The template comes from the pattern configuration, with the built-in one as
                // fallback; its single %s receives the clip id.
                String api_url = getPattern(ExtractorKeys.API_URL, "https://video.fc2.com/api/v3/videoplaylist/%s?sh=1&fs=0");
                String api_build_url = String.format(api_url, video_id);

                // A null response makes the has() call below throw, and the catch turns that into
                // a null result.
                JSONObject infoJson = _download_json(api_build_url, null, null, "GET");

                String videoLink = "";
                if(infoJson.has("playlist")){
                    JSONObject playInfo = infoJson.getJSONObject("playlist");
                    if(playInfo.has("nq")){
                        videoLink = playInfo.getString("nq");
                    }
                }

                // The playlist entry is a site-relative path, and both branches leave exactly one
                // slash after the host: /a.mp4 and a.mp4 both become the host followed by /a.mp4.
                if(!TextUtils.isEmpty(videoLink)){
                    if(videoLink.startsWith("/")){
                        videoLink = "https://video.fc2.com"+videoLink;
                    } else {
                        videoLink = "https://video.fc2.com/"+videoLink;
                    }
                }

                return videoLink;
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The extractor is held weakly; if it has been collected the result is dropped, but
            // the base post-execute step still runs.
            if(weakReference.get() != null) {
                ClaVideoExtractorFc2.finishTask((ClaVideoExtractorFc2) weakReference.get(), result, videoTitle);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }

    /**
     * Default keys are installed only when no pattern exists yet, while the per-domain limit is
     * applied on every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("video.fc2.com", null, 1);
            Map<String, String> keys = new HashMap<>();
            keys.put(ExtractorKeys.PATTERN, "^(?:https?://video\\.fc2\\.com/(?:[^/]+/)*content/|fc2:)([^/?#]+)");
            keys.put(ExtractorKeys.API_URL, "https://video.fc2.com/api/v3/videoplaylist/%s?sh=1&fs=0");
            keys.put(ExtractorKeys.FLAG, "NO");
            pattern.setValues(keys);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("video.fc2.com"));
    }

    @Override
    public boolean startExtract() {
        // Nothing starts when the extractor is disabled or the pattern finds no id.
        if(isEnable()){
            video_id = getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(this.getPattern(ExtractorKeys.PATTERN, "^(?:https?://video\\.fc2\\.com/(?:[^/]+/)*content/|fc2:)([^/?#]+)")));
            if(!TextUtils.isEmpty(video_id)){
                AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{video_id, inputUrl});
            }
        }

        // On a fresh instance this is true only when extraction was enabled and an id matched,
        // which is exactly when a task was started.
        if(!TextUtils.isEmpty(video_id)){
            return true;
        } else {
            return false;
        }
    }

    static void finishTask(ClaVideoExtractorFc2 videoExtractor, String videoUrl, String videoTitle) {
        videoExtractor.finishWithMakeVideoInfo(videoUrl, videoTitle);
    }
}
