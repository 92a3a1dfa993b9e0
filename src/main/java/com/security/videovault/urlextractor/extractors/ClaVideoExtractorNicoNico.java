/*
 * Extracts a playable stream URL, request headers and a title from a video watch-page URL. The
 * constructor loads default regexes and URL templates, and startExtract pulls the video ID out of
 * the input URL and runs GetVideoExtractorTask in the background. The task reads the page's API
 * data, either embedded in the watch page or fetched from the watch API. It then tries the
 * session-based "delivery" path and, only when that yields nothing, the HLS "domand" path, filling
 * one shared VideoItem. onPostExecute hands that item to finishWithMakeVideoInfo, which keeps it
 * only when its first URL is non-empty and then calls finish.
 */
package com.security.videovault.urlextractor.extractors;

import android.text.Html;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.security.videovault.application.VideoVaultApplication;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

public class ClaVideoExtractorNicoNico extends ClaVideoExtractor {

    /**
     * initPattern must run right after super so the pattern values exist before getVideoID or
     * startExtract read them.
     */
    public ClaVideoExtractorNicoNico(String videoPageUrl) {
        super(videoPageUrl);
        initPattern();
    }

    private String getVideoID() {
        Pattern VideoUrlRegex = Pattern.compile(getPattern(ExtractorKeys.VIDEO_URL_REGEX, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)"));
        return getFirstGroupPatternWithDetails(inputUrl, VideoUrlRegex);
    }

    public void finishWithMakeVideoInfo(VideoItem videoItem) {
        // A null item, a null or empty URL list, or an empty first URL all count as failure.
        // videos is then left untouched, but finish still runs so the caller is always told
        // extraction ended.
        if (videoItem == null || videoItem.getUrls() == null
                || videoItem.getUrls().size() == 0 || TextUtils.isEmpty(videoItem.getUrls().get(0))) {
            finish();
            return;
        }

        // A fresh one-element list replaces any earlier result.
        videos = new ArrayList<>();
        videos.add(videoItem);
        finish();
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // Returns null, not an empty list, when nothing was found.
        if (videos != null && videos.size() > 0) return videos;
        return null;
    }

    public void initPattern() {
        // Defaults are built only when no pattern exists yet. updatePatternInfo still runs on
        // every call, using the application's domain limit for this host.
        if (pattern == null) {
            pattern = new UrlPattern("www.nicovideo.jp", null, 1);
            HashMap<String, String> patternMap = new HashMap<>();
            patternMap.put(ExtractorKeys.VIDEO_URL_REGEX, "nicovideo\\.jp/watch/((?:[a-z]{2})?[0-9]+)");
            // %s takes the video ID and %d the current time in milliseconds, both filled in
            // doInBackground's fallback.
            patternMap.put(ExtractorKeys.API_URL_FORMAT, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d");
            patternMap.put(ExtractorKeys.WATCH_PAGE_URL, "http://www.nicovideo.jp/watch/");
            patternMap.put(ExtractorKeys.API_DATA_REGEX, "data-api-data=\"([^\"]+)\"");
            patternMap.put(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>");
            patternMap.put(ExtractorKeys.COUNTRY_CODE, "NO");
            pattern.setValues(patternMap);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("www.nicovideo.jp"));
    }

    @Override
    public boolean startExtract() {
        // Returns true only when the background task was started. The result arrives later through
        // finishWithMakeVideoInfo, not through this return value.
        if (isEnable()) {
            String videoID = getVideoID();
            if (TextUtils.isEmpty(videoID)) return false;
            // The task receives the input URL as pagesUrl[0] and the ID as pagesUrl[1].
            AppUtils.executeAsync(new GetVideoExtractorTask(this), this.inputUrl, videoID);
            return true;
        }
        return false;
    }

    /**
     * Holds the extractor only through the base class's weakReference. webPageUrl and videoTitle
     * are set in doInBackground before the format methods read them, and videoInfo collects
     * whatever the successful path produces.
     */
    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {

        private final VideoItem videoInfo = new VideoItem();
        private String videoTitle, webPageUrl;
        /**
         * Starts as an empty object, so when both loads fail the format paths hit missing keys and
         * return null instead of dereferencing null.
         */
        private JSONObject api_data = new JSONObject();

        GetVideoExtractorTask(ClaVideoExtractorNicoNico context) {
            super(context);
        }

        /**
         * Picks the highest-bitrate available audio and video from media.delivery.movie and opens
         * a session for them through extract_format_for_quality. On success it stores the
         * URL-decoded content URI and the page cookie in videoInfo. Returns videoId on success and
         * null otherwise, and doInBackground uses that null to decide whether to try the domand
         * path.
         */
        private String _yield_dmc_formats(JSONObject api_data, String videoId) {
            try {
                JSONObject movie = api_data.getJSONObject("media").getJSONObject("delivery").getJSONObject("movie");

                JSONObject maxBrAudio = null;
                int maxBr = 0;

                // Availability is compared as the string "true", so both a JSON boolean and a
                // "true" string pass. The test uses <=, so on a tie the later entry wins: for
                // bitrates 64000, 192000, 192000 the third one is kept. An entry whose bitrate is
                // missing or not an integer is taken as-is, and the loop stops there.
                for (int i = 0; i < movie.getJSONArray("audios").length(); i++) {
                    JSONObject audio = movie.getJSONArray("audios").getJSONObject(i);
                    if (audio.getString("isAvailable").equalsIgnoreCase("true")) {
                        try {
                            if (maxBr <= Integer.parseInt(audio.getJSONObject("metadata").getString("bitrate"))) {
                                maxBr = Integer.parseInt(audio.getJSONObject("metadata").getString("bitrate"));
                                maxBrAudio = audio;
                            }
                        } catch (Exception e) {
                            maxBrAudio = audio;
                            break;
                        }
                    }
                }

                JSONObject maxBrVideo = null;
                // Reset so the audio winner's bitrate does not raise the bar for the video list.
                maxBr = 0;

                for (int i = 0; i < movie.getJSONArray("videos").length(); i++) {
                    JSONObject video = movie.getJSONArray("videos").getJSONObject(i);
                    if (video.getString("isAvailable").equalsIgnoreCase("true")) {
                        try {
                            if (maxBr <= Integer.parseInt(video.getJSONObject("metadata").getString("bitrate"))) {
                                maxBr = Integer.parseInt(video.getJSONObject("metadata").getString("bitrate"));
                                maxBrVideo = video;
                            }
                        } catch (Exception e) {
                            maxBrVideo = video;
                            break;
                        }
                    }
                }

                // extract_format_for_quality returns "" on failure. Null is then returned, so
                // doInBackground goes on to the domand path.
                if (maxBrAudio != null && maxBrVideo != null) {
                    String video_urls = extract_format_for_quality(maxBrAudio, maxBrVideo);
                    if (TextUtils.isEmpty(video_urls)) return null;

                    String videoUrl = video_urls;
                    try {
                        // Decodes percent escapes such as %2F back to "/". If decoding fails, the
                        // raw URI is kept.
                        videoUrl = URLDecoder.decode(videoUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    ArrayList<String> videoUrls = new ArrayList<>();
                    videoUrls.add(videoUrl);
                    videoInfo.setUrls(videoUrls);
                    videoInfo.setExt("mp4");
                    ArrayList<Header> response_headers = new ArrayList<>();
                    // The cookie is read from the WebView cookie store for the page URL, and the
                    // header is added only when one exists.
                    String cookie = CookieManager.getInstance().getCookie(webPageUrl);
                    if (!TextUtils.isEmpty(cookie)) response_headers.add(new BasicHeader("Cookie", cookie));
                    videoInfo.setHeaders(response_headers);

                    return videoId;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Asks the access-rights endpoint for an HLS playlist covering one video/audio pair, then
         * parses that playlist into formats. All variant URLs are stored, together with the title
         * and the best format's ID as a tag. Returns videoId on success and null on any error, or
         * when the response has no contentUrl or the playlist yields no formats.
         */
        private String _yield_dms_formats(JSONObject api_data, String videoId) {
            try {
                JSONArray videos = api_data.getJSONObject("media").getJSONObject("domand").getJSONArray("videos");
                JSONArray audios = api_data.getJSONObject("media").getJSONObject("domand").getJSONArray("audios");
                String accessRightKey = api_data.getJSONObject("media").getJSONObject("domand").getString("accessRightKey");
                String watchTrackId = api_data.getJSONObject("client").getString("watchTrackId");

                JSONObject jsonContent = new JSONObject();
                JSONArray outputs = new JSONArray();

                // Only the first available video is used. The inner break pairs it with the first
                // available audio, and the outer break stops after that video even when no audio
                // matched. For videos [v1 unavailable, v2, v3] and audios [a1] the result is [[v2,
                // a1]].
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    if (video.getString("isAvailable").equalsIgnoreCase("true")) {
                        for (int j = 0; j < audios.length(); j++) {
                            JSONObject audio = audios.getJSONObject(j);
                            if (audio.getString("isAvailable").equalsIgnoreCase("true")) {
                                JSONArray array = new JSONArray();
                                array.put(video.getString("id"));
                                array.put(audio.getString("id"));
                                outputs.put(array);
                                break;
                            }
                        }
                        break;
                    }
                }

                // When no pair was found, "outputs" is left out and the request body is just "{}".
                if (outputs.length() > 0) jsonContent.put("outputs", outputs);
                ArrayList<Header> headerList = new ArrayList<>();
                // The access-right key from the API data has to travel as a header on this
                // request.
                headerList.add(new BasicHeader("x-access-right-key", accessRightKey));
                headerList.add(new BasicHeader("x-frontend-id", String.valueOf(6)));
                headerList.add(new BasicHeader("x-frontend-version", String.valueOf(0)));
                headerList.add(new BasicHeader("x-request-with", "https://www.nicovideo.jp"));
                // res_headers starts empty and is passed to _download_json. extract_m3u8_formats
                // then reads whatever headers it holds and turns them into cookies for the
                // playlist request.
                ArrayList<Header> res_headers = new ArrayList<>();
                JSONObject api_response = _download_json("https://nvapi.nicovideo.jp/v1/watch/" + videoId + "/access-rights/hls?actionTrackId=" + watchTrackId, headerList.toArray(new Header[0]), new StringEntity(jsonContent.toString()), "POST", res_headers);

                if (api_response.has("data") && api_response.getJSONObject("data").has("contentUrl")) {
                    extract_m3u8_formats(api_response.getJSONObject("data").getString("contentUrl"), "mp4", "m3u8_native", "hls", res_headers);
                    // formats is shared state that extract_m3u8_formats appends to, so its length
                    // decides success here.
                    JSONObject maxBrFormat = getHighFormat(formats);

                    if (formats.length() == 0) return null;

                    ArrayList<String> videoUrls = new ArrayList<>();
                    for (int i = 0; i < formats.length(); i++) {
                        // Everything from the first "#" on is cut off, keeping only the plain URL.
                        videoUrls.add(formats.getJSONObject(i).getString("url").split("#")[0]);
                    }
                    videoInfo.setUrls(videoUrls);
                    videoInfo.setTitle(videoTitle);
                    videoInfo.setExt("mp4");
                    videoInfo.setMimeType("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                    ArrayList<String> formatIds = new ArrayList<>();
                    // The tag is the format_id of the top-ranked format, for example "hls-1500".
                    if (maxBrFormat.has("format_id")) formatIds.add(maxBrFormat.getString("format_id"));
                    videoInfo.setTags(formatIds);

                    return videoId;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * The data-api-data attribute holds HTML-escaped JSON. Html.fromHtml turns entities such
         * as &quot; back into characters, so the result can be parsed. Newlines become spaces
         * first. Null or empty input gives "".
         */
        private String cleanHtml(String html) {
            if (TextUtils.isEmpty(html)) return "";
            return Html.fromHtml(html.replace("\n", " ")
                    .replace("(?u)\\s*<\\s*br\\s*/?\\s*>\\s*", "\n")
                    .replace("(?u)<\\s*/\\s*p\\s*>\\s*<\\s*p[^>]*>", "\n")
                    .replace("<.*?>", "")).toString().trim();
        }

        /**
         * Builds the session request from media.delivery.movie.session, always using the first
         * entry of urls and the first protocol. It posts the request with the HEADER_MapTable
         * headers, the page cookie and a JSON content type, and returns data.session.content_uri.
         * Any exception, including a missing key, gives "", which the caller treats as failure.
         */
        private String extract_format_for_quality(JSONObject maxBrAudio, JSONObject maxBrVideo) {
            try {
                JSONObject session_api_data = api_data.getJSONObject("media").getJSONObject("delivery").getJSONObject("movie").getJSONObject("session");

                // The same first url entry also supplies the isSsl and isWellKnownPort flags
                // further down.
                String api_url = session_api_data.getJSONArray("urls").getJSONObject(0).getString("url") + "?_format=json";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonClient = new JSONObject();
                jsonClient.put("player_id", session_api_data.get("playerId"));
                jsonRequest.put("client_info", jsonClient);
                String protocol = session_api_data.getJSONArray("protocols").getString(0);
                JSONObject jsonContentAuth = new JSONObject();
                // The auth type is looked up under the chosen protocol's name; if protocols[0] is
                // "http", the value of authTypes.http is used.
                String authType = session_api_data.getJSONObject("authTypes").getString(protocol);
                jsonContentAuth.put("auth_type", authType);
                jsonContentAuth.put("content_key_timeout", session_api_data.get("contentKeyTimeout"));
                jsonContentAuth.put("service_id", "nicovideo");
                jsonContentAuth.put("service_user_id", session_api_data.get("serviceUserId"));
                jsonRequest.put("content_auth", jsonContentAuth);
                jsonRequest.put("content_id", session_api_data.get("contentId"));

                JSONArray jsonContentSrcArray = new JSONArray();
                JSONObject jsonContentSrc = new JSONObject();
                JSONArray jsonContentSrcIdsArray = new JSONArray();
                JSONObject jsonSrcId = new JSONObject();
                JSONObject jsonMux = new JSONObject();
                JSONArray audioArray = new JSONArray();
                audioArray.put(maxBrAudio.getString("id"));
                JSONArray videoArray = new JSONArray();
                videoArray.put(maxBrVideo.getString("id"));
                jsonMux.put("audio_src_ids", audioArray);
                jsonMux.put("video_src_ids", videoArray);
                jsonSrcId.put("src_id_to_mux", jsonMux);
                jsonContentSrcIdsArray.put(jsonSrcId);
                jsonContentSrc.put("content_src_ids", jsonContentSrcIdsArray);
                jsonContentSrcArray.put(jsonContentSrc);
                jsonRequest.put("content_src_id_sets", jsonContentSrcArray);

                jsonRequest.put("content_type", "movie");
                jsonRequest.put("content_uri", "");

                JSONObject jsonKeepMethod = new JSONObject();
                JSONObject jsonHeartBeat = new JSONObject();
                jsonHeartBeat.put("lifetime", session_api_data.get("heartbeatLifetime"));
                jsonKeepMethod.put("heartbeat", jsonHeartBeat);
                jsonRequest.put("keep_method", jsonKeepMethod);

                jsonRequest.put("priority", session_api_data.get("priority"));

                JSONObject jsonProtocol = new JSONObject();
                jsonProtocol.put("name", "http");
                JSONObject jsonParamsProtocol = new JSONObject();
                JSONObject jsonHttpParams = new JSONObject();
                JSONObject jsonParams = new JSONObject();
                JSONObject jsonHttpOutputDownload = new JSONObject();
                // The API's booleans are sent as the strings "yes" and "no".
                jsonHttpOutputDownload.put("use_ssl", session_api_data.getJSONArray("urls").getJSONObject(0).getBoolean("isSsl") ? "yes" : "no");
                jsonHttpOutputDownload.put("use_well_known_port", session_api_data.getJSONArray("urls").getJSONObject(0).getBoolean("isWellKnownPort") ? "yes" : "no");
                jsonParams.put("http_output_download_parameters", jsonHttpOutputDownload);
                jsonHttpParams.put("parameters", jsonParams);
                jsonParamsProtocol.put("http_parameters", jsonHttpParams);
                jsonProtocol.put("parameters", jsonParamsProtocol);
                jsonRequest.put("protocol", jsonProtocol);
                jsonRequest.put("recipe_id", session_api_data.get("recipeId"));

                JSONObject jsonAuth = new JSONObject();
                JSONObject jsonAuthParams = new JSONObject();
                jsonAuthParams.put("signature", session_api_data.get("signature"));
                jsonAuthParams.put("token", session_api_data.get("token"));
                jsonAuth.put("session_operation_auth_by_signature", jsonAuthParams);
                jsonRequest.put("session_operation_auth", jsonAuth);

                jsonRequest.put("timing_constraint", "unlimited");

                JSONObject jsonData = new JSONObject();
                jsonData.put("session", jsonRequest);
                ArrayList<Header> headerList = new ArrayList<>();

                // Each HEADER_MapTable row is a name/value pair that becomes one header.
                for (String[] strings : HEADER_MapTable)
                    headerList.add(new BasicHeader(strings[0], strings[1]));

                String cookie = CookieManager.getInstance().getCookie(webPageUrl);
                if (!TextUtils.isEmpty(cookie)) headerList.add(new BasicHeader("Cookie", cookie));
                headerList.add(new BasicHeader("Content-Type", "application/json"));
                JSONObject response_data = _download_json(api_url, headerList.toArray(new Header[0]), new StringEntity(jsonData.toString()), "POST");
                return response_data.getJSONObject("data").getJSONObject("session").getString("content_uri");

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Parses the playlist at m3u8_url and appends one JSON format per stream to the shared
         * formats array. Any cookies found in res_headers are joined as "name=value;" pieces, sent
         * with the playlist request and also stored as videoInfo's headers. Parse errors in the
         * loops are logged, and the formats appended before the error are kept.
         */
        private void extract_m3u8_formats(String m3u8_url, String ext, String entry_protocol, String preference, ArrayList<Header> res_headers) {
            ArrayList<Header> m3u8_headers = new ArrayList<>();
            String cookies = "";
            try {
                for (Header response_header : res_headers) {
                    List<HttpCookie> plist = HttpCookie.parse(response_header.toString());
                    for (int i = 0; i < plist.size(); i++) {
                        cookies += plist.get(i).toString() + ";";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(cookies)) {
                m3u8_headers.add(new BasicHeader("Cookie", cookies));
                videoInfo.setHeaders(m3u8_headers);
            }

            // The loops below split the document on the same "\n\n" string passed here and treat
            // each piece as one playlist line.
            String m3u8_doc = getHtml(m3u8_url, m3u8_headers.toArray(new Header[0]), "GET", "", "\n\n");

            // Returning here leaves formats as it was, so an otherwise empty list makes the caller
            // return null.
            if (m3u8_doc.contains("#EXT-X-FAXS-CM:")) {
                return; // DRM-protected streams are not supported
            }

            String has_drm = getFirstGroupPatternWithDetails(m3u8_doc, Pattern.compile("#EXT-X-SESSION-KEY:.*?(URI=\"skd://)"));
            if (!TextUtils.isEmpty(has_drm)) {
                return; // Fairplay encrypted streams are not supported
            }

            try {
                // A target-duration tag marks a media playlist, which is added as one format whose
                // format_id is the preference, for example "hls".
                if (m3u8_doc.contains("#EXT-X-TARGETDURATION")) {
                    JSONObject format = new JSONObject();
                    format.put("url", m3u8_url);
                    format.put("format_id", preference);
                    format.put("ext", ext);
                    format.put("protocol", entry_protocol);
                    format.put("preference", "");
                    formats.put(format);
                }

                JSONObject last_stream_inf = null;
                // First pass: each EXT-X-MEDIA line is handed to extract_media before the variants
                // are read.
                for (String line : m3u8_doc.split("\n\n")) {
                    if (line.startsWith("#EXT-X-MEDIA:")) {
                        extract_media(line, preference, m3u8_url, ext, entry_protocol);
                    }
                }

                // Second pass: a STREAM-INF line's attributes apply to the next line that is
                // neither a comment nor blank, which is taken as that variant's URI. A URI with no
                // STREAM-INF before it is skipped.
                for (String line : m3u8_doc.split("\n\n")) {
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        last_stream_inf = parse_m3u8_attributes(line);
                    } else if (!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        if (last_stream_inf == null) continue;

                        int tbr = 0;
                        if (last_stream_inf.has("AVERAGE-BANDWIDTH")) {
                            // Bandwidth is converted to kbps by integer division:
                            // AVERAGE-BANDWIDTH 1500000 gives tbr 1500. AVERAGE-BANDWIDTH wins
                            // over BANDWIDTH when both are present.
                            tbr = last_stream_inf.getInt("AVERAGE-BANDWIDTH") / 1000;
                        } else if (last_stream_inf.has("BANDWIDTH")) {
                            tbr = last_stream_inf.getInt("BANDWIDTH") / 1000;
                        }

                        ArrayList<String> format_ids = new ArrayList<>();
                        if (!TextUtils.isEmpty(preference)) format_ids.add(preference);

                        String video_name = build_stream_name(last_stream_inf);

                        // The ID is the preference followed by the stream name, else by tbr, else
                        // by the current number of formats. With preference "hls", no name and
                        // BANDWIDTH 2000000, the ID is "hls-2000".
                        if (TextUtils.isEmpty(video_name)) {
                            if (tbr > 0) {
                                format_ids.add(String.valueOf(tbr));
                            } else {
                                format_ids.add(String.valueOf(formats.length()));
                            }
                        } else {
                            format_ids.add(video_name);
                        }

                        // The variant line is combined with the playlist URL by format_url, and
                        // the playlist URL is also kept as manifest_url.
                        String m3u8_format_url = format_url(m3u8_url, line.trim());
                        JSONObject format = new JSONObject();
                        format.put("format_id", TextUtils.join("-", format_ids));
                        format.put("url", m3u8_format_url);
                        format.put("manifest_url", m3u8_url);
                        format.put("tbr", tbr);
                        format.put("ext", ext);
                        format.put("protocol", entry_protocol);
                        if (last_stream_inf.has("FRAME-RATE")) format.put("fps", last_stream_inf.getInt("FRAME-RATE"));

                        if (last_stream_inf.has("RESOLUTION")) {
                            String resolution = last_stream_inf.getString("RESOLUTION");
                            if (!TextUtils.isEmpty(resolution)) {
                                // RESOLUTION "1280x720" gives width "1280" and height "720",
                                // stored as strings.
                                Pattern widthHeightPattern = Pattern.compile("(\\d+)[xX](\\d+)");
                                Matcher matcher = widthHeightPattern.matcher(resolution);
                                if (matcher.find()) {
                                    format.put("width", matcher.group(1));
                                    format.put("height", matcher.group(2));
                                }
                            }
                        }

                        formats.put(format);

                        // A progressive URI adds a copy of the format with protocol "http", no
                        // manifest_url and an ID such as "hls-2000" turned into "http-2000".
                        if (last_stream_inf.has("PROGRESSIVE-URI")) {
                            String http_url = last_stream_inf.getString("PROGRESSIVE-URI");
                            if (!TextUtils.isEmpty(http_url)) {
                                JSONObject http_f = new JSONObject(format.toString());
                                http_f.remove("manifest_url");
                                http_f.put("format_id", format.getString("format_id").replace("hls-", "http-"));
                                http_f.put("protocol", "http");
                                http_f.put("url", http_url);
                                formats.put(http_f);
                            }
                        }
                        // Cleared so every later URI needs its own STREAM-INF line.
                        last_stream_inf = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sorts ascending by tbr, then height, then width, then http or https before other
         * protocols, then format_id, and returns the last entry, which is the highest-ranked.
         * Values are read with getString and parsed, so both numbers and digit strings compare as
         * numbers. For tbr 1500 and 3000 the 3000 format is returned; at equal tbr the taller one
         * wins.
         */
        private JSONObject getHighFormat(JSONArray formats) {
            List<JSONObject> formatList = new ArrayList<>();
            try {
                for (int i = 0; i < formats.length(); i++) {
                    formatList.add(formats.getJSONObject(i));
                }

                Collections.sort(formatList, (o1, o2) -> {
                    try {
                        int order = 0;
                        // A key is compared only when both formats have it; otherwise order stays
                        // 0 and the next key decides.
                        if (o1.has("tbr") && o2.has("tbr")) {
                            String tbr1 = o1.getString("tbr");
                            String tbr2 = o2.getString("tbr");
                            order = Integer.parseInt(tbr1) >= Integer.parseInt(tbr2) ? 1 : -1;
                            if (Integer.valueOf(tbr1).equals(Integer.valueOf(tbr2))) order = 0;
                        }

                        if (order != 0) return order;

                        if (o1.has("height") && o2.has("height")) {
                            String height1 = o1.getString("height");
                            String height2 = o2.getString("height");
                            order = Integer.parseInt(height1) >= Integer.parseInt(height2) ? 1 : -1;
                            if (Integer.valueOf(height1).equals(Integer.valueOf(height2))) order = 0;
                        }

                        if (order != 0) return order;

                        if (o1.has("width") && o2.has("width")) {
                            String width1 = o1.getString("width");
                            String width2 = o2.getString("width");
                            order = Integer.parseInt(width1) >= Integer.parseInt(width2) ? 1 : -1;
                            if (Integer.valueOf(width1).equals(Integer.valueOf(width2))) order = 0;
                        }

                        if (order != 0) return order;

                        if (o1.has("protocol") && o2.has("protocol")) {
                            String protocol1 = o1.getString("protocol");
                            String protocol2 = o2.getString("protocol");

                            // A plain HTTP(S) format ranks above a playlist format that otherwise
                            // ties.
                            if ((protocol1.equals("http") || protocol1.equals("https")) && !(protocol2.equals("http") || protocol2.equals("https")))
                                order = 1;
                            else if (!(protocol1.equals("http") || protocol1.equals("https")) && (protocol2.equals("http") || protocol2.equals("https")))
                                order = -1;
                        }

                        if (order != 0) return order;

                        if (o1.has("format_id") && o2.has("format_id")) {
                            String format_id1 = o1.getString("format_id");
                            String format_id2 = o2.getString("format_id");
                            return format_id1.compareTo(format_id2);
                        }

                        return order;

                    } catch (Exception e) {
                        // An exception inside the comparator makes the pair count as equal.
                        e.printStackTrace();
                    }
                    return 0;
                });

                return formatList.get(formatList.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return formatList.get(formatList.size() - 1);
        }

        @Override
        protected String doInBackground(String... pagesUrl) {
            // The original input URL doubles as the URL whose cookies are sent with later
            // requests.
            webPageUrl = pagesUrl[0];
            String videoId = pagesUrl[1];
            String webpage = null;
            try {
                webpage = getHtml(getPattern(ExtractorKeys.WATCH_PAGE_URL, "http://www.nicovideo.jp/watch/") + videoId, null, "GET", "", null);
                ArrayList<String> patterns = new ArrayList<>();
                patterns.add(getPattern(ExtractorKeys.API_DATA_REGEX, "data-api-data=\"([^\"]+)\""));
                String api_data = _search_regex(patterns, webpage);

                // The attribute value found by the regex is unescaped by cleanHtml and parsed. A
                // failure anywhere in this block moves to the fallback below.
                this.api_data = new JSONObject(cleanHtml(api_data));

            } catch (Exception ignore) {
                // Fall back to the watch API when the page or its embedded data cannot be read
                try {
                    String api_url = String.format(getPattern(ExtractorKeys.API_URL_FORMAT, "https://www.nicovideo.jp/api/watch/v3/%s?_frontendId=6&_frontendVersion=0&actionTrackId=AAAAAAAAAA_%d"), videoId, Long.valueOf(System.currentTimeMillis()));
                    JSONObject api_response = _download_json(api_url, null, null, "GET");

                    if (api_response.has("data")) {
                        // When the response has no "data", api_data keeps its earlier value.
                        this.api_data = api_response.getJSONObject("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (api_data == null) return "";

            // domand is tried only when the dmc path returns null. Its own return value is not
            // needed, because success shows up as URLs in videoInfo.
            if (_yield_dmc_formats(api_data, videoId) == null) {
                _yield_dms_formats(api_data, videoId);
            }

            // The title is chosen in order: video.originalTitle, then video.title, then the page's
            // <title> text, then the videoHeaderTitle span.
            if (!api_data.isNull("video")) {
                try {
                    JSONObject video = api_data.getJSONObject("video");
                    if (!video.isNull("originalTitle")) videoTitle = video.getString("originalTitle");
                    if (TextUtils.isEmpty(videoTitle) && !video.isNull("title")) videoTitle = video.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (TextUtils.isEmpty(videoTitle)) {
                videoTitle = getFirstGroupPatternWithDetails(webpage, Pattern.compile(getPattern(ExtractorKeys.TITLE_REGEX, "<title>(.+?)</title>")));
            }

            if (TextUtils.isEmpty(videoTitle)) {
                videoTitle = getFirstGroupPatternWithDetails(webpage, Pattern.compile("<span[^>]+class=\"videoHeaderTitle\"[^>]*>([^<]+)</span>"));
            }

            // Set last so the chosen title is the one handed back with videoInfo. The returned ""
            // carries no meaning for onPostExecute.
            videoInfo.setTitle(videoTitle);
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            // The result is delivered only while the extractor is still reachable through the weak
            // reference; otherwise it is dropped.
            if (weakReference.get() != null) {
                ((ClaVideoExtractorNicoNico) weakReference.get()).finishWithMakeVideoInfo(videoInfo);
            }
            super.onPostExecute(result);
        }
    }
}
