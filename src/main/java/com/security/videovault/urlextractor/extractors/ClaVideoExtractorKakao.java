/*
 * Resolves a playable MP4 link for a channel clip link on one video host by making three API calls
 * on a background thread. The task takes the clip-link id from the input URL and calls the impress
 * endpoint for the title and a tid value. It then calls the raw endpoint for the list of output
 * profiles, picks one profile, and asks the videolocation endpoint for that profile's URL. Every
 * request carries a Referer that points at the embed player for the same id. The link and title
 * reach the main thread through finishTask, which builds at most one VideoItem and then calls
 * finish.
 */
package com.security.videovault.urlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

public class ClaVideoExtractorKakao extends ClaVideoExtractor {

    public ClaVideoExtractorKakao(String inputUrl) {
        super( inputUrl);
        initPattern();
    }

    /**
     * An empty link means the id did not match or a request failed or returned nothing; extraction
     * then ends without a VideoItem.
     */
    private void finishWithMakeVideoInfo(String videoUrl, String videoTitle) {
        if(TextUtils.isEmpty(videoUrl)){
            finish();
            return;
        }

        VideoItem videoInfo = new VideoItem();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(videoUrl);

        videoInfo.setUrls(urls);
        // The MIME type and extension are fixed to mp4 for every link, whatever profile was
        // chosen.
        videoInfo.setMimeType("video/mp4");
        videoInfo.setTitle(videoTitle);
        videoInfo.setExt("mp4");

        this.videos = new ArrayList();
        this.videos.add(videoInfo);
        finish();
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {

        /**
         * Base for all three endpoints; each request appends the clip-link id and its own path
         * suffix.
         */
        private final String _API_BASE = "http://tv.kakao.com/api/v1/ft/cliplinks";

        private String videoTitle = "";

        /**
         * tid and vid are shared by doInBackground and the helpers. vid must be set before
         * getRefererHeader or requestVideInfo runs. tid stays empty when the impress response
         * lacks it, and the later requests then send an empty tid parameter.
         */
        private String tid = "";
        private String vid = "";

        GetVideoExtractorTask(ClaVideoExtractorKakao parent) {
            super(parent);
        }

        /**
         * For a path like channel/12/cliplink/345 the second group gives 345; any other URL yields
         * an empty string, which doInBackground treats as no match.
         */
        private String _match_id(String inputUrl){
            MatchResult matchResult = getMatchResultWithDetails(inputUrl, Pattern.compile("https?://tv\\.kakao\\.com/channel/(\\d+)/cliplink/(\\d+)"));
            String video_id = "";

            if(matchResult != null && matchResult.groupCount() >= 2){
                video_id = matchResult.group(2);
            }

            return video_id;
        }

        private Header[] getRefererHeader(){
            // Built from vid each time it is called, so it always reflects the id doInBackground
            // has stored.
            String refererUrl = Uri.parse(String.format("http://tv.kakao.com/embed/player/cliplink/%s", vid)).buildUpon()
                    .appendQueryParameter("service", "kakao_tv")
                    .appendQueryParameter("autoplay", "1")
                    .appendQueryParameter("profile", "HIGH")
                    .appendQueryParameter("wmode", "transparent")
                    .build().toString();

            ArrayList<Header> headers = new ArrayList<>();
            BasicHeader refHeader = new BasicHeader("Referer", refererUrl);
            headers.add(refHeader);

            return headers.toArray(new Header[headers.size()]);
        }

        /**
         * Returns the url field of the videolocation response for the given profile. It returns an
         * empty string when the request throws or the field is absent, and finishWithMakeVideoInfo
         * treats that empty string as failure.
         */
        private String requestVideInfo(String profile){
            String videoInfoUrl = Uri.parse(String.format("%s/%s/raw/videolocation", _API_BASE, vid)).buildUpon()
                    .appendQueryParameter("service", "kakao_tv")
                    .appendQueryParameter("section", "")
                    .appendQueryParameter("tid", tid)
                    .appendQueryParameter("profile", profile)
                    .build().toString();
            String videoLink = "";

            try {
                JSONObject infoJson = _download_json(videoInfoUrl, getRefererHeader(), null, "GET");

                if(infoJson.has("url")){
                    videoLink = infoJson.getString("url");
                }
            } catch (Exception e){}

            return videoLink;
        }

        @Override
        protected String doInBackground(String[] strings) {
            String inputUrl = strings[0];
            vid = _match_id(inputUrl);

            if(TextUtils.isEmpty(vid)){
                return null;
            }

            // The first request supplies the clip title and the tid that the next two requests
            // need.
            String videoInfoUrl = Uri.parse(String.format("%s/%s/impress", _API_BASE, vid)).buildUpon()
                    .appendQueryParameter("player", "monet_html5")
                    .appendQueryParameter("referer", inputUrl)
                    .appendQueryParameter("uuid", "")
                    .appendQueryParameter("service", "kakao_tv")
                    .appendQueryParameter("section", "")
                    .appendQueryParameter("dteType", "PC")
                    .appendQueryParameter("fields", "clipLink,clip,channel,hasPlusFriend,-service,-tagList").build().toString();
            Header[] headers = this.getRefererHeader();

            try {
                JSONObject infoJson = _download_json(videoInfoUrl, headers, null, "GET");

                if(infoJson.has("clipLink")){
                    JSONObject clipLinkInfo = infoJson.getJSONObject("clipLink");
                    if(clipLinkInfo.has("clip")){
                        JSONObject clipInfo = clipLinkInfo.getJSONObject("clip");
                        // title is preferred. When it is missing or empty, displayTitle is read
                        // with getString, which throws if that key is absent too; the catch then
                        // ends the task with a null result.
                        if(clipInfo.has("title") || clipInfo.has("displayTitle")){
                            videoTitle = clipInfo.optString("title", "");
                            if (TextUtils.isEmpty(videoTitle)){
                                videoTitle = clipInfo.getString("displayTitle");
                            }
                        }
                    }
                }

                if(infoJson.has("tid")){
                    tid = infoJson.getString("tid");
                }

                // The second request lists the output profiles the clip offers; it asks for HIGH,
                // but the profile actually used is taken from outputList.
                videoInfoUrl = Uri.parse(String.format("%s/%s/raw", _API_BASE, vid)).buildUpon()
                        .appendQueryParameter("player", "monet_html5")
                        .appendQueryParameter("referer", inputUrl)
                        .appendQueryParameter("uuid", "")
                        .appendQueryParameter("service", "kakao_tv")
                        .appendQueryParameter("section", "")
                        .appendQueryParameter("dteType", "PC")
                        .appendQueryParameter("tid", tid)
                        .appendQueryParameter("profile", "HIGH").build().toString();
                infoJson = _download_json(videoInfoUrl, headers, null, "GET");
                if(infoJson.has("outputList")){
                    JSONArray outputList = infoJson.getJSONArray("outputList");
                    String [] profiles = {"LOW" , "BASE","MAIN","HIGH","HIGH4"};
                    // Prefer the highest known profile, otherwise fall back to the last listed one
                    for(int i=profiles.length-1;i >= 0;i--){
                        String profile = profiles[i];
                        // For each wanted profile the list is scanned from its end, and the first
                        // matching entry wins: entries LOW, MAIN, HIGH give HIGH, and entries LOW,
                        // BASE give BASE.
                        for(int j=outputList.length()-1;j >= 0;j--){
                            JSONObject oJson = outputList.getJSONObject(j);
                            if(oJson.has("profile")){
                                String preferProfile = oJson.getString("profile");
                                if (preferProfile.equals(profile)){
                                    return requestVideInfo(preferProfile);
                                }
                            }
                        }
                    }

                    // Reached only when no entry names one of the five known profiles; the last
                    // entry that has a profile key is then used.
                    for(int i=outputList.length()-1;i >= 0;i--){
                        JSONObject oJson = outputList.getJSONObject(i);
                        if(oJson.has("profile")){
                            return requestVideInfo(oJson.getString("profile"));
                        }
                    }
                }

            } catch (Exception e) { }

            // Null when the id is missing, outputList is absent or holds no profiled entry, or a
            // request throws.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the extractor has been collected the link is discarded; the base post-execute
            // step runs either way.
            if(weakReference.get() != null) {
                ClaVideoExtractorKakao.finishTask((ClaVideoExtractorKakao) weakReference.get(), result, videoTitle);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Only the FLAG key is configured because the URL pattern is fixed inside the task; the domain
     * limit is refreshed on every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("tv.kakao.com", null, 1);
            Map<String, String> keys = new HashMap<>();
            keys.put(ExtractorKeys.FLAG, "NO");
            pattern.setValues(keys);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("tv.kakao.com"));
    }

    @Override
    public boolean startExtract() {
        // True means only that a task was started; a URL the task cannot match still finishes
        // later with no video.
        if(isEnable()){
            AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl});
            return true;
        }

        return false;
    }

    static void finishTask(ClaVideoExtractorKakao videoExtractor, String videoUrl, String videoTitle) {
        videoExtractor.finishWithMakeVideoInfo(videoUrl, videoTitle);
    }
}
