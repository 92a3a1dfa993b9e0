/*
 * Resolves the best available stream for a clip on one video host. startExtract matches the
 * numeric id in the input URL and starts a background task. The task fetches clip metadata to get
 * an internal video id and an inKey, then fetches the playback document and collects format
 * objects into the shared formats array. getHighFormat ranks those formats and stores the winner
 * in finalObject, and is_success records that this path completed. On the main thread finishTask
 * passes the flag, title and chosen format to finishWithMakeVideoInfo, which builds at most one
 * VideoItem and then calls finish.
 */
package com.security.videovault.urlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

public class ClaVideoExtractorNaver extends ClaVideoExtractor {

    /**
     * Uses the configured pattern, falling back to the built-in one; for a path like /v/12345 it
     * returns 12345, and with no match the result counts as empty in startExtract.
     */
    private String _match_id(String inputUrl){
        return getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(this.getPattern(ExtractorKeys.PATTERN, "https?://(?:m\\.)?tv(?:cast)?\\.naver\\.com/(?:v|embed)/(\\d+)")));
    }

    /**
     * videoJson is the format chosen by getHighFormat. A false flag ends extraction with no
     * VideoItem, and so does a missing url key, through the catch.
     */
    private void finishWithMakeVideoInfo(boolean isSuccess, String videoTitle, JSONObject videoJson) {
        if(!isSuccess){
            finish();
            return;
        }

        try {
            VideoItem videoInfo = new VideoItem();
            ArrayList<String> urls = new ArrayList<>();
            urls.add(videoJson.getString("url"));

            videoInfo.setUrls(urls);
            videoInfo.setTitle(videoTitle);

            // Formats built by extract_formats carry neither ext nor format_id, so for them the
            // extension defaults to mp4 and the tag list stays empty.
            String ext = videoJson.has("ext") ? videoJson.getString("ext"):"mp4";
            videoInfo.setExt(ext);
            videoInfo.setMimeType("video/mp4");
            ArrayList<String> formatIds = new ArrayList<>();

            if(videoJson.has("format_id")){
                formatIds.add(videoJson.getString("format_id"));
            }

            videoInfo.setTags(formatIds);

            this.videos = new ArrayList();
            this.videos.add(videoInfo);
            finish();
        } catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        /**
         * Stays null unless the playback document has meta.subject; in that case the VideoItem
         * gets a null title.
         */
        private String videoTitle;
        /**
         * Set only after getHighFormat returns, so any exception before that point, including one
         * from an empty formats array, leaves it false.
         */
        private boolean is_success = false;

        GetVideoExtractorTask(ClaVideoExtractorNaver parent) {
            super(parent);
        }

        /**
         * Fills videoTitle and the formats array from the playback document. It returns nothing
         * and catches its own errors, so if parsing fails partway, the formats added before the
         * failure stay in place.
         */
        private void _extract_video_info(String videoId, String inKey){
            String media_url = getPattern(ExtractorKeys.MEDIA_URL, "http://play.rmcnmv.naver.com/vod/play/v2.0/");
            // The inKey goes in as the key query parameter of the media URL, whose base comes from
            // configuration with a built-in fallback.
            String mediaUrl = media_url + videoId + "?key=" + inKey;
            Header[] headerList = getStandardHeaderList(true);

            try {
                JSONObject infoJson = _download_json(mediaUrl, headerList, null, "GET");
                if(infoJson == null){
                    return;
                }

                if(infoJson.has("meta")){
                    JSONObject metaJson = infoJson.getJSONObject("meta");
                    if(metaJson.has("subject")){
                        videoTitle = metaJson.getString("subject");
                    }
                }

                if(infoJson.has("videos")){
                    JSONObject videosJson = infoJson.getJSONObject("videos");

                    if(videosJson.has("list")){
                        JSONArray list = videosJson.getJSONArray("list");
                        // Top-level videos are given a non-HLS type and an empty query, so their
                        // protocol is empty and their URLs gain no parameters.
                        extract_formats(list, "H264", new JSONObject());
                    }
                }

                if(infoJson.has("streams")){
                    JSONArray streams = infoJson.getJSONArray("streams");

                    for(int i = 0; i < streams.length();i++){
                        JSONObject streamJson = streams.getJSONObject(i);
                        JSONObject stream_query = new JSONObject();

                        // Each name/value pair under keys becomes a query parameter on every URL
                        // of this stream; for example, a key named a with value 1 adds a=1.
                        if(streamJson.has("keys")){
                            JSONArray keys = streamJson.getJSONArray("keys");
                            for(int ii = 0; ii < keys.length();ii++){
                                JSONObject keyJson = keys.getJSONObject(ii);
                                if(keyJson.has("name") && keyJson.has("value")){
                                    stream_query.put(keyJson.getString("name"), keyJson.getString("value"));
                                }
                            }
                        }

                        String stream_type = "";
                        if(streamJson.has("type")){
                            stream_type = streamJson.getString("type");
                        }

                        // A stream with its own videos list is handled like the top-level list but
                        // tagged with the stream's type. Only an HLS stream without that list goes
                        // to the playlist parser, and other types without videos are ignored.
                        if(streamJson.has("videos")){
                            JSONArray videos_list = streamJson.getJSONArray("videos");
                            this.extract_formats(videos_list, stream_type, stream_query);
                        } else if(stream_type.equals("HLS")){
                            String stream_url = "";
                            if(streamJson.has("source")){
                                stream_url = streamJson.getString("source");
                            }

                            if (!TextUtils.isEmpty(stream_url)) {
                                this._extract_m3u8_formats(this.update_url_query(stream_url, stream_query), "mp4", "m3u8_native", stream_type);
                            }
                        }
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }

        }

        /**
         * Appends one format for each entry that has a non-empty source. Width, height, both
         * bitrates and size default to 0 when missing, and protocol is m3u8_native for HLS and
         * empty otherwise. The try wraps the whole loop, so an entry whose numbers cannot be read
         * as ints stops the rest of that list.
         */
        private void extract_formats(JSONArray video_list, String type, JSONObject query){
            try {
                JSONObject format;
                String video_url;
                for(int i = 0; i < video_list.length();i++){
                    JSONObject video = video_list.getJSONObject(i);
                    video_url = "";
                    if(video.has("source")){
                        video_url = video.getString("source");
                    }

                    if(!TextUtils.isEmpty(video_url)){
                        JSONObject encodingOption = new JSONObject();
                        if(video.has("encodingOption")){
                            encodingOption = video.getJSONObject("encodingOption");
                        }

                        JSONObject bitrate = new JSONObject();
                        if(video.has("bitrate")){
                            bitrate = video.getJSONObject("bitrate");
                        }

                        String url = this.update_url_query(video_url, query);
                        format = new JSONObject();
                        format.put("url", url);
                        format.put("width", encodingOption.has("width") ? encodingOption.getInt("width") : 0);
                        format.put("height", encodingOption.has("height") ? encodingOption.getInt("height") : 0);

                        format.put("vbr", bitrate.has("video") ? bitrate.getInt("video") : 0);
                        format.put("abr", bitrate.has("audio") ? bitrate.getInt("audio") : 0);
                        format.put("filesize", video.has("size") ? video.getInt("size") : 0);

                        format.put("protocol", type.equals("HLS") ? "m3u8_native" : "");
                        formats.put(format);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Copies formats into a list, sorts it ascending with the comparator below and returns the
         * last element, which is the preferred one. An empty formats array makes get(-1) throw,
         * and doInBackground catches that before is_success is set.
         */
        private JSONObject getHighFormat(){
            List<JSONObject> formatSorted = new ArrayList();

            int i;
            try {
                for(i = 0; i < this.formats.length(); ++i) {
                    formatSorted.add(this.formats.getJSONObject(i));
                }

                // Each criterion decides only when it differs; ties fall through to the next one
                Collections.sort(formatSorted, (item_1, item_2) -> {
                    try {
                        int compareValue = 0;

                        // A format with an empty protocol sorts after one with a non-empty
                        // protocol, so progressive files win over HLS. For example, take A at
                        // height 720 with an empty protocol and B at 1080 with m3u8_native: the
                        // protocol step already returns 1, height is never compared, and A ends
                        // last and is chosen.
                        if(item_1.has("protocol") && item_2.has("protocol")){
                            String protocol_1 = item_1.getString("protocol");
                            String protocol_2 = item_2.getString("protocol");

                            if (!protocol_1.equals("") || !protocol_2.equals("")) {
                                if (protocol_1.equals("")) {
                                    compareValue = 1;
                                } else if (protocol_2.equals("")) {
                                    compareValue = -1;
                                }
                            }
                        }

                        if(compareValue != 0){
                            return compareValue;
                        }

                        compareValue = 0;
                        if(item_1.has("height") && item_2.has("height")){
                            // The numbers were stored as ints, and getString yields their decimal
                            // text, which is parsed back here. The greater height sorts later, and
                            // equal heights fall through to width, which follows the same rule.
                            String size_1 = item_1.getString("height");
                            String size_2 = item_2.getString("height");

                            if(Integer.parseInt(size_1) >= Integer.parseInt(size_2)){
                                compareValue = 1;
                            } else {
                                compareValue = -1;
                            }

                            if(Integer.valueOf(size_1).equals(Integer.valueOf(size_2))) {
                                compareValue = 0;
                            }
                        }

                        if(compareValue != 0){
                            return compareValue;
                        }

                        compareValue = 0;
                        if(item_1.has("width") && item_2.has("width")){
                            String size_1 = item_1.getString("width");
                            String size_2 = item_2.getString("width");

                            if(Integer.parseInt(size_1) >= Integer.parseInt(size_2)){
                                compareValue = 1;
                            } else {
                                compareValue = -1;
                            }

                            if(Integer.valueOf(size_1).equals(Integer.valueOf(size_2))) {
                                compareValue = 0;
                            }
                        }

                        if(compareValue != 0){
                            return compareValue;
                        }

                        compareValue = 0;
                        // Video bitrate, then audio bitrate, use the same rule that the larger
                        // value sorts later; a pair where either format lacks the key ties at that
                        // step.
                        if(item_1.has("vbr") && item_2.has("vbr")){
                            String size_1 = item_1.getString("vbr");
                            String size_2 = item_2.getString("vbr");

                            if(Integer.parseInt(size_1) >= Integer.parseInt(size_2)){
                                compareValue = 1;
                            } else {
                                compareValue = -1;
                            }

                            if(Integer.valueOf(size_1).equals(Integer.valueOf(size_2))) {
                                compareValue = 0;
                            }
                        }

                        if(compareValue != 0){
                            return compareValue;
                        }

                        compareValue = 0;
                        if(item_1.has("abr") && item_2.has("abr")){
                            String size_1 = item_1.getString("abr");
                            String size_2 = item_2.getString("abr");

                            if(Integer.parseInt(size_1) >= Integer.parseInt(size_2)){
                                compareValue = 1;
                            } else {
                                compareValue = -1;
                            }

                            if(Integer.valueOf(size_1).equals(Integer.valueOf(size_2))) {
                                compareValue = 0;
                            }
                        } else {
                            compareValue = 0;
                        }

                        if(compareValue != 0){
                            return compareValue;
                        }

                        // The last tiebreak is the text order of format_id when both have one.
                        // Otherwise, and whenever a step throws, the comparator returns 0, and the
                        // stable sort keeps the pair in its original order.
                        if(item_1.has("format_id") && item_2.has("format_id")){
                            String format_1 = item_1.getString("format_id");
                            String format_2 = item_2.getString("format_id");

                            return format_1.compareTo(format_2);
                        }

                    } catch (Exception err){
                        err.printStackTrace();
                    }
                    return 0;
                } );
            } catch (Exception e){
                e.printStackTrace();
            }

            return formatSorted.get(formatSorted.size() - 1);
        }

        /**
         * Keeps the URL's existing query and appends each key of query as a further parameter,
         * encoded by Uri.Builder; an empty query object adds nothing.
         */
        private String update_url_query(String in_url, JSONObject query){
            Uri.Builder builder = Uri.parse(in_url).buildUpon();

            Iterator<String> keys = query.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();

                try {
                    builder.appendQueryParameter(key, query.getString(key));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return builder.build().toString();
        }

        @Override
        protected String doInBackground(String[] strings) {
            try{
                String matchId = strings[0];
                // The metadata endpoint comes from configuration with a built-in fallback, and the
                // match id is appended directly to it.
                String api_url = getPattern(ExtractorKeys.API_URL, "https://tv.naver.com/api/json/v/");
                String content_url = api_url + matchId;

                JSONObject infoJson = _download_json(content_url, getStandardHeaderList(true), null, "GET");

                if(infoJson.has("playerInfoJson")){
                    JSONObject playerInfoJson = infoJson.getJSONObject("playerInfoJson");
                    if(playerInfoJson.has("currentClip")){
                        JSONObject currentClip = playerInfoJson.getJSONObject("currentClip");
                        // The playback request needs both the internal videoId and the inKey; if
                        // either is missing the task ends with is_success still false.
                        String videoId = currentClip.has("videoId") ? currentClip.getString("videoId"):null;
                        String inKey = currentClip.has("inKey") ? currentClip.getString("inKey"):null;

                        if(videoId != null && inKey != null){
                            this._extract_video_info(videoId, inKey);
                            finalObject = getHighFormat();
                            is_success = true;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // The result string is always null; the outcome travels through is_success, videoTitle
            // and finalObject instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the extractor has been collected the outcome is dropped; the base post-execute
            // step runs either way.
            if(weakReference.get() != null) {
                ClaVideoExtractorNaver.finishTask((ClaVideoExtractorNaver) weakReference.get(), is_success, videoTitle, finalObject);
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

    public ClaVideoExtractorNaver(String inputUrl) {
        super( inputUrl);
        initPattern();
    }

    /**
     * Default keys are installed only when no pattern exists yet; the domain limit is refreshed on
     * every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("tv.naver.com", null, 1);
            Map<String, String> keys = new HashMap<>();
            keys.put(ExtractorKeys.PATTERN, "https?://(?:m\\.)?tv(?:cast)?\\.naver\\.com/(?:v|embed)/(\\d+)");
            keys.put(ExtractorKeys.API_URL, "https://tv.naver.com/api/json/v/");
            keys.put(ExtractorKeys.MEDIA_URL, "http://play.rmcnmv.naver.com/vod/play/v2.0/");
            keys.put(ExtractorKeys.FLAG, "NO");
            pattern.setValues(keys);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("tv.naver.com"));
    }

    @Override
    public boolean startExtract() {
        // False when the extractor is disabled or the URL has no numeric id; true means a task was
        // started, not that a video will be found.
        if(isEnable()){
            String matchId = _match_id(inputUrl);
            if(TextUtils.isEmpty(matchId)){
                return false;
            }

            AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{matchId});
            return true;
        }

        return false;
    }

    static void finishTask(ClaVideoExtractorNaver videoExtractor, boolean isSuccess, String videoTitle, JSONObject videoJson) {
        videoExtractor.finishWithMakeVideoInfo(isSuccess, videoTitle, videoJson);
    }
}
