/*
 * Resolves a Dailymotion video link to its highest-ranked stream and returns it as one VideoItem.
 * startExtract pulls the video id from the input URL and queues GetVideoExtractorTask with it. In
 * the background the task obtains a bearer token from cookies or a client-credentials request,
 * asks the GraphQL API for the media xid, downloads the player metadata for that xid, adds each
 * usable quality entry to formats and picks the best with getHighFormat. onPostExecute passes the
 * success flag, title and chosen format through deliverExtractedUrl to finishWithMakeVideoInfo,
 * which fills videos on success and calls finish either way.
 */
package com.security.videovault.urlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

public class ClaVideoExtractorDailyMotion extends ClaVideoExtractor {
    /**
     * Video id matched from inputUrl by startExtract; when the URL does not match it stays unset
     * and startExtract returns false.
     */
    private String vid;

    public ClaVideoExtractorDailyMotion(String url) {
        super(url);
        initPattern();
    }

    /**
     * These attributes supply the endpoints and client credentials that getPattern reads later,
     * with the same literals given there as defaults; the map is built once, while the domain
     * limit is reapplied on every call.
     */
    public void initPattern() {
        if (pattern == null) {
            pattern = new UrlPattern("www.dailymotion.com", null, 1);
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put(ExtractorKeys.CLIENT_ID, "YOUR_CLIENT_ID");
            attributes.put(ExtractorKeys.CLIENT_SECRET, "YOUR_CLIENT_SECRET");
            attributes.put(ExtractorKeys.TOKEN_URL, "https://graphql.api.dailymotion.com/oauth/token");
            attributes.put(ExtractorKeys.GRAPHQL_URL, "https://graphql.api.dailymotion.com/");
            attributes.put(ExtractorKeys.METADATA_URL, "https://www.dailymotion.com/player/metadata/video/");
            attributes.put(ExtractorKeys.KEY_FLAG, "NO");
            pattern.setValues(attributes);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("www.dailymotion.com"));
    }

    @Override
    public boolean startExtract() {
        if (isEnable()) {
            Pattern vid_pattern = Pattern.compile("(?ix)" + "https?://" + "(?:(?:(?:www|touch)\\.)?dailymotion\\.[a-z]{2,3}/(?:(?:(?:" + "embed|swf|\\#" + ")/)?video|swf)|(?:www\\.)?lequipe\\.fr/video)" + "/([^/?_]+)(?:.+?\\b" + "playlist=(x[0-9a-z]+)" + ")?");
            Matcher matcher = vid_pattern.matcher(inputUrl);
            if (matcher.find()) {
                vid = matcher.group(1);
            }
            if (!TextUtils.isEmpty(vid)) {
                AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{vid});
            }
        }
        // True only when vid holds an id; a disabled extractor attempts no match.
        return !TextUtils.isEmpty(vid);
    }

    static void deliverExtractedUrl(ClaVideoExtractorDailyMotion videoExtractor, boolean isSuccess, String videoTitle, JSONObject formatInfo) {
        videoExtractor.finishWithMakeVideoInfo(isSuccess, videoTitle, formatInfo);
    }

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        /**
         * Turns true only after a format has been chosen, so any earlier failure reaches
         * finishWithMakeVideoInfo as false.
         */
        private boolean is_success = false;

        GetVideoExtractorTask(ClaVideoExtractorDailyMotion videoExtractor) {
            super(videoExtractor);
        }

        /**
         * Headers for the GraphQL request; _call_api swaps in a table that also carries an
         * Authorization bearer entry.
         */
        private String[][] HEADER_MapTable = new String[][]{
                {"Content-Type", "application/json"},
                {"Origin", "https://www.dailymotion.com"},
        };

        /**
         * Posts a GraphQL query for one object of the given type and xid and returns data.<type>
         * from the answer. A failed token request, a null response or an exception yields an empty
         * JSONObject rather than null, so callers test for keys.
         */
        private JSONObject _call_api(String type, String vid, String fields) {
            JSONObject response = new JSONObject();
            try {
                boolean needToken = false;
                for (String[] headerValue : HEADER_MapTable) {
                    // needToken is true only when the table already has an Authorization entry
                    // with an empty value; the token lookup and header rebuild are then skipped.
                    if (headerValue[0].equals("Authorization") && TextUtils.isEmpty(headerValue[1])) {
                        needToken = true;
                        break;
                    }
                }
                String COOKIE_URL = "https://www.dailymotion.com/";
                String xid = vid;
                // Missing cookies become an empty string so the lookups below can scan it
                // directly.
                String old = CookieManager.getInstance().getCookie(COOKIE_URL);
                if (TextUtils.isEmpty(old)) {
                    old = "";
                }
                // Written on every call. Each cookie write sets only its own key=value cookie.
                _set_cookie_value(COOKIE_URL, old, "ff", "off");
                if (!needToken) {
                    // Token order: an access_token cookie, then a stored client_token cookie, and
                    // only when both are empty a client-credentials POST to the token endpoint.
                    String access_token = _get_cookie_value(old, "access_token");
                    if (TextUtils.isEmpty(access_token))
                        access_token = _get_cookie_value(old, "client_token");
                    if (TextUtils.isEmpty(access_token)) {
                        java.util.List<NameValuePair> form = new ArrayList<NameValuePair>(3);
                        form.add(new BasicNameValuePair("client_id", getPattern(ExtractorKeys.CLIENT_ID, "YOUR_CLIENT_ID")));
                        form.add(new BasicNameValuePair("client_secret", getPattern(ExtractorKeys.CLIENT_SECRET, "YOUR_CLIENT_SECRET")));
                        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, "ascii");
                        JSONObject tokenResponse = _download_json(getPattern(ExtractorKeys.TOKEN_URL, "https://graphql.api.dailymotion.com/oauth/token"), null, entity, "POST");
                        if (tokenResponse == null)
                            return response;
                        if (tokenResponse.has("access_token")) {
                            access_token = tokenResponse.getString("access_token");
                        }
                        // A newly issued token is saved as the client_token cookie, so later calls
                        // can reuse it without another request.
                        if (!TextUtils.isEmpty(access_token))
                            _set_cookie_value(COOKIE_URL, old, "client_token", access_token);
                    }
                    // Rebuilt on each call that gets here, so the Authorization entry carries the
                    // token just found.
                    HEADER_MapTable = new String[][]{
                            {"Content-Type", "application/json"},
                            {"Origin", "https://www.dailymotion.com"},
                            {"Authorization", "Bearer " + access_token},};
                }
                java.util.List<Header> headerList = new ArrayList<Header>();
                for (String[] headerValue : HEADER_MapTable) {
                    headerList.add(new BasicHeader(headerValue[0], headerValue[1]));
                }
                JSONObject postData = new JSONObject();
                // With type media and xid x7abc12 the query reads { media(xid: "x7abc12") {
                // <fields> } }, spread over several lines.
                fields = String.format("{\n"
                        + "  %s" + "(xid: \"" + "%s" + "\"" + "%s" + ") {\n" + "    %s" + "\n" + "  }" + "\n" + "}", type, xid, "", fields);
                postData.put("query", fields);
                JSONObject apiResponse = _download_json(getPattern(ExtractorKeys.GRAPHQL_URL, "https://graphql.api.dailymotion.com/"), headerList.toArray(new Header[]{}), new StringEntity(postData.toString()), "POST");
                if (apiResponse == null)
                    return response;

                if (apiResponse.has("data")) {
                    JSONObject data = apiResponse.getJSONObject("data");
                    if (data.has(type))
                        return data.getJSONObject(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Splits the cookie header on ; and returns the text after the first = of the first
         * segment containing key, e.g. "ff=off; client_token=abc" with client_token gives abc. The
         * test is a substring match; empty cookies or an absent key give an empty string.
         */
        private String _get_cookie_value(String cookies, String key) {
            if (TextUtils.isEmpty(cookies))
                return "";
            String value = "";
            for (String kv : cookies.split(";")) {
                if (kv.contains(key)) {
                    String[] keyValue = kv.split("=", 2);
                    value = keyValue.length > 1 ? keyValue[1] : "";
                    break;
                }
            }
            return value;
        }

        /**
         * Writes key=value as a single cookie, replacing any stored cookie of that name.
         */
        private void _set_cookie_value(String url, String old, String key, String value) {
            CookieManager.getInstance().setCookie(url, key + "=" + value);
        }

        /**
         * Sorts every entry of formats ascending and returns the last, i.e. the best. With formats
         * empty, get(-1) throws in both the try and the catch, and doInBackground's catch then
         * returns an empty title with is_success false.
         */
        private JSONObject getHighFormat() {
            List<JSONObject> allFormats = new ArrayList<>();
            try {
                for (int i = 0; i < formats.length(); i++) {
                    allFormats.add(formats.getJSONObject(i));
                }
                // ascending by tbr, height, width, plain http(s) protocol, then format id; the best ends up last
                Collections.sort(allFormats, (f1, f2) -> {
                    try {
                        int result = 0;
                        // A key is compared only when both formats carry it; otherwise result
                        // stays 0 and the next key decides. E.g. without tbr, heights 720 and 1080
                        // give -1, so the 1080 entry sorts last.
                        if (f1.has("tbr") && f2.has("tbr")) {
                            String v1 = f1.getString("tbr");
                            String v2 = f2.getString("tbr");
                            result = (Integer.parseInt(v1) >= Integer.parseInt(v2) ? 1 : -1);
                            if (Integer.valueOf(v1).equals(Integer.valueOf(v2)))
                                result = 0;
                        }
                        if (result != 0)
                            return result;
                        if (f1.has("height") && f2.has("height")) {
                            String v1 = f1.getString("height");
                            String v2 = f2.getString("height");
                            result = (Integer.parseInt(v1) >= Integer.parseInt(v2) ? 1 : -1);
                            if (Integer.valueOf(v1).equals(Integer.valueOf(v2)))
                                result = 0;
                        }
                        if (result != 0)
                            return result;
                        if (f1.has("width") && f2.has("width")) {
                            String v1 = f1.getString("width");
                            String v2 = f2.getString("width");
                            result = (Integer.parseInt(v1) >= Integer.parseInt(v2) ? 1 : -1);
                            if (Integer.valueOf(v1).equals(Integer.valueOf(v2)))
                                result = 0;
                        }
                        if (result != 0)
                            return result;
                        if (f1.has("protocol") && f2.has("protocol")) {
                            String v1 = f1.getString("protocol");
                            String v2 = f2.getString("protocol");
                            // A plain http or https protocol ranks above any other, and two of the
                            // same kind tie.
                            result = (((v1.equals("http") || v1.equals("https")) && (v2.equals("http") || v2.equals("https"))) ? 0 : ((v1.equals("http") || v1.equals("https")) ? 1 : ((v2.equals("http") || v2.equals("https")) ? -1 : 0)));
                        }
                        if (result != 0)
                            return result;
                        if (f1.has("format_id") && f2.has("format_id")) {
                            String v1 = f1.getString("format_id");
                            String v2 = f2.getString("format_id");
                            result = (v1.compareTo(v2));
                        }
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A parse failure, such as a non-numeric tbr, makes the pair compare equal
                    // instead of aborting the sort.
                    return 0;
                });
                return allFormats.get(allFormats.size() - 1);
            } catch (Exception e) {
                e.printStackTrace();
                return allFormats.get(allFormats.size() - 1);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Requests the media object in both its Video and Live forms; an answer without
                // xid, including the empty object returned on failure, ends extraction with an
                // empty title.
                JSONObject info = _call_api("media", strings[0], String.format("... on Video {\n" + "      %s\n" + "      stats {\n" + "        likes {\n" + "          total\n" + "        }\n" + "        views {\n" + "          total\n" + "        }\n" + "      }\n" + "    }\n" + "    ... on Live {\n" + "      %s\n" + "      audienceCount\n" + "      isOnAir\n" + "    }", "description\n" + "geoblockedCountries {\n" + "allowed\n" + "}\n" + "xid", "description\n" + "geoblockedCountries {\n" + "allowed\n" + "}\n" + "xid"));
                if (info == null || !info.has("xid")) {
                    return "";
                }
                String xid = info.getString("xid");
                String METADATA_BASE_URL = "https://www.dailymotion.com/player/metadata/video/";
                // The metadata URL is the configured base plus the xid, with
                // app=com.dailymotion.neon appended as a query parameter.
                String url = getPattern(ExtractorKeys.METADATA_URL, METADATA_BASE_URL) + xid;
                Uri uri = Uri.parse(url);
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("app", "com.dailymotion.neon");
                uri = builder.build();
                JSONObject metadata = _download_json(uri.toString(), null, null, "GET");
                // A metadata answer carrying an error key is handled like a failed download.
                if (metadata == null || metadata.has("error")) {
                    return "";
                }
                String video_title = metadata.getString("title");
                boolean is_live = false;
                // isOnAir selects the HLS entry protocol below: m3u8 for live streams, m3u8_native
                // otherwise.
                if (metadata.has("isOnAir")) {
                    is_live = metadata.getBoolean("isOnAir");
                }
                String video_url;
                if (metadata.has("qualities")) {
                    JSONObject quality_item = metadata.getJSONObject("qualities");
                    Iterator<String> qualities = quality_item.keys();
                    while (qualities.hasNext()) {
                        String quality_key = qualities.next();
                        JSONArray quality_items = quality_item.getJSONArray(quality_key);
                        for (int j = 0; j < quality_items.length(); j++) {
                            JSONObject item = quality_items.getJSONObject(j);
                            video_url = item.getString("url");
                            String media_type = item.getString("type");
                            if (TextUtils.isEmpty(video_url))
                                continue;
                            if (media_type.equals("application/vnd.lumberjack.manifest"))
                                continue;
                            // HLS playlists go to _extract_m3u8_formats; each other entry that is
                            // not a lumberjack manifest becomes one direct format named
                            // http-<quality key>.
                            if (media_type.equals("application/x-mpegURL")) {
                                String ext = "mp4";
                                String m3u8_id = "hls";
                                String m3u8_entry_protocol = is_live ? "m3u8" : "m3u8_native";
                                _extract_m3u8_formats(video_url, ext, m3u8_entry_protocol, m3u8_id);
                            } else {
                                JSONObject f = new JSONObject();
                                f.put("url", video_url);
                                f.put("format_id", "http-" + quality_key);
                                // Size comes from the URL path, e.g. .../H264-1280x720-60/...
                                // gives width 1280, height 720 and fps 60; only a literal -60
                                // segment sets fps.
                                String pattern = "/H264-(\\d+)x(\\d+)(?:-(60)/)?";
                                Pattern p = Pattern.compile(pattern);
                                Matcher matcher = p.matcher(video_url);
                                if (matcher.find()) {
                                    int width = Integer.parseInt(matcher.group(1));
                                    int height = Integer.parseInt(matcher.group(2));
                                    f.put("width", width);
                                    f.put("height", height);
                                    // the frame rate part is optional in the url
                                    if (matcher.group(3) != null) {
                                        int fps = Integer.parseInt(matcher.group(3));
                                        f.put("fps", fps);
                                    }
                                }
                                formats.put(f);
                            }
                        }
                    }
                }
                // finalObject keeps the chosen format for onPostExecute, and is_success is set
                // only once that choice has returned.
                finalObject = getHighFormat();
                is_success = true;
                return video_title;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String videoTitle) {
            // Delivery needs the extractor to still be reachable through the weak reference; the
            // title is empty when extraction failed.
            if (weakReference.get() != null)
                deliverExtractedUrl((ClaVideoExtractorDailyMotion) weakReference.get(), is_success, videoTitle, finalObject);
            super.onPostExecute(videoTitle);
        }
    }

    /**
     * When isSuccess is false it only calls finish and leaves videos untouched.
     */
    private void finishWithMakeVideoInfo(boolean isSuccess, String videoTitle, JSONObject formatInfo) {
        if (!isSuccess) {
            finish();
            return;
        }
        try {
            VideoItem videoItem = new VideoItem();
            ArrayList<String> urls = new ArrayList<>();
            urls.add(formatInfo.getString("url").split("#")[0]);
            videoItem.setUrls(urls);
            videoItem.setTitle(videoTitle);
            String ext = "mp4";
            // The extension defaults to mp4 unless the chosen format names its own, while the MIME
            // type is always video/mp4.
            if (formatInfo.has("ext")) {
                ext = formatInfo.getString("ext");
            }
            videoItem.setExt(ext);
            videoItem.setMimeType("video/mp4");
            ArrayList<String> formatIds = new ArrayList<>();
            // The tag list holds the format_id when present and is empty otherwise.
            if (formatInfo.has("format_id"))
                formatIds.add(formatInfo.getString("format_id"));
            videoItem.setTags(formatIds);
            videos = new ArrayList<>();
            videos.add(videoItem);
            finish();
        } catch (Exception e) {
            // A JSON failure, such as a format without url, still ends with finish and leaves
            // videos as it was.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // null rather than an empty list signals that no video was produced.
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }
}
