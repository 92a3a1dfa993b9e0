/*
 * Base class for site-specific video URL extractors: it holds the input URL, a key/value pattern
 * configuration from UrlPattern, the collected VideoItem list and a ResultCallback. start() calls
 * startExtract(), which returns false in this class, so finish() runs at once and hands videos to
 * the listener, at most once per instance. The nested AsyncTask base supplies helpers that fetch
 * pages or JSON over HTTP with fixed browser-style headers and cookies from the WebView
 * CookieManager, decode gzip or deflate bodies, and run regexes over the text. Its HLS helper
 * parses an m3u8 playlist into JSON format entries collected in the task's `formats` array, using
 * EXT-X-MEDIA entries grouped by GROUP-ID in `groups` to name variant streams. `pattern` must be
 * set before getPattern, getPatternList or updatePatternInfo run, since they dereference it
 * without a null check.
 */
package com.security.videovault.urlextractor.extractors;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

/**
 * start() treats a true result from startExtract() as work still running and does not finish; code
 * that returns true must call finish() itself later, or the listener never hears back.
 */
public class ClaVideoExtractor {
    /**
     * Pairs of MIME type and file extension, MIME type first. The mapping is not one-to-one in
     * reverse: video/f4v and video/x-flv both give "flv", and video/mp4 and audio/mp4 both give
     * "mp4".
     */
    static final String[][] MIME_MapTable = {
            {"video/3gpp", "3gp"},
            {"video/f4v", "flv"},
            {"video/mp4", "mp4"},
            {"video/MP2T", "ts"},
            {"video/quicktime", "mov"},
            {"video/webm", "webm"},
            {"video/x-flv", "flv"},
            {"video/x-ms-asf", "asf"},
            {"audio/mp4", "mp4"},
            {"audio/mpeg", "mp3"},
            {"image/jpeg", "jpg"},
            {"image/png", "png"},
            {"image/gif", "gif"},
            {"application/pdf", "pdf"},
    };

    /**
     * Handed as-is to the listener in finish(); stays null unless setVideos or other code assigns
     * it, in which case the listener receives null.
     */
    protected ArrayList<VideoItem> videos;
    /**
     * Package-private so the nested task can read it; getStandardHeaderList uses it as the key for
     * the WebView cookie lookup.
     */
    String inputUrl;
    protected ResultCallback listener;
    /**
     * Null until assigned; isEnable checks for null, but getPattern, getPatternList,
     * updatePatternInfo and the task's getPattern dereference it directly.
     */
    protected UrlPattern pattern = null;
    /**
     * Guard that makes finish() deliver results a single time; it is never reset, so an instance
     * reports only once.
     */
    private boolean isFinished = false;

    public ClaVideoExtractor() {
        inputUrl = null;
    }

    public ClaVideoExtractor(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    /**
     * Returning false here means nothing was started, so start() calls finish() straight away and
     * the listener receives the current videos.
     */
    public boolean startExtract() {
        return false;
    }

    /**
     * Calls after the first return without notifying; with no listener set the instance is still
     * marked finished, so a listener set afterwards is never called.
     */
    public void finish() {
        if(isFinished){
            return;
        }
        isFinished = true;
        if(listener != null){
            listener.onResults(videos);
        }
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches; a pattern with no
     * capturing group makes Matcher.group(1) throw IndexOutOfBoundsException.
     */
    String getFirstGroupPatternWithDetails(String input, Pattern pattern) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * A key that is missing or maps to an empty string both give defaultValue; e.g. an absent key
     * with default "abc" returns "abc".
     */
    protected String getPattern(String key, String defaultValue) {
        Map<String, String> patterns = pattern.getValues();
        String value = patterns.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Stored lists are separated by a blank line, so "a\n\nb" yields ["a", "b"]. defaultValue must
     * be non-null whenever the key may be missing or empty, or split throws.
     */
    protected ArrayList<String> getPatternList(String key, String defaultValue) {
        Map<String, String> patterns = pattern.getValues();
        String value = patterns.get(key);
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        String[] items = value.split("\n\n");
        List<String> list = Arrays.asList(items);
        // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList that callers
        // can add to or remove from.
        return new ArrayList<>(list);
    }

    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    /**
     * Enabled only when a pattern exists and its ENABLE value is exactly "YES"; the comparison is
     * case-sensitive, so "yes" counts as disabled.
     */
    public boolean isEnable(){
        if(pattern == null){
            return false;
        }
        String enable = pattern.getValues().get(ExtractorKeys.ENABLE);
        if (enable == null) {
            return false;
        }
        return enable.equals("YES");
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setVideos(ArrayList<VideoItem> videos) {
        this.videos = videos;
    }

    public void start() {
        boolean started = startExtract();
        if(!started){
            finish();
        }
    }

    /**
     * Overwrites only keys the pattern map already holds; keys in the JSON that the map lacks are
     * ignored, so this cannot add new settings. Values are read with getString, so a JSON number
     * such as 5 is stored as "5".
     */
    public void updatePatternInfo(String jsonStr) {
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // An empty object changes nothing and skips the setValues call.
            if(jsonObject.length() <=0 ){
                return;
            }
            Iterator<String> keys = jsonObject.keys();
            Map<String, String> values = pattern.getValues();
            while (keys.hasNext()){
                String key = keys.next();
                if(values.containsKey(key)){
                    values.remove(key);
                    values.put(key, jsonObject.getString(key));
                }
            }
            pattern.setValues(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the task holds no implicit reference to the outer extractor; it reaches the
     * extractor only through the WeakReference, and helpers fall back to defaults or skip cookies
     * once the extractor has been collected.
     */
    protected static class BaseExtractorAsyncTask extends AsyncTask<String, Void, String> {

        protected final WeakReference<ClaVideoExtractor> weakReference;

        /**
         * Sent on requests built by getStandardHeaderList. Accept-Encoding advertises gzip and
         * deflate, which the response readers below decompress; a response encoded any other way
         * is read as plain text.
         */
        protected final String[][] HEADER_MapTable = {
                {"Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"},
                {"Accept-Charset", "UTF-8,*;q=0.5"},
                {"Accept-Encoding", "gzip,deflate,sdch"},
                {"Accept-Language", "en-US,en;q=0.8"},
                {"User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:60.0) Gecko/20100101 Firefox/60.0"}
        };
        /**
         * Accumulates format entries across calls and is never cleared, so running
         * _extract_m3u8_formats twice on one task appends a second set.
         */
        protected final JSONArray formats = new JSONArray();
        /**
         * Maps each EXT-X-MEDIA GROUP-ID to a JSON array of that group's attribute objects, in
         * playlist order; build_stream_name reads the first entry of a group.
         */
        protected final JSONObject groups = new JSONObject();

        protected JSONObject finalObject = new JSONObject();

        BaseExtractorAsyncTask(ClaVideoExtractor extractor) {
            weakReference = new WeakReference<>(extractor);
        }

        @Override
        protected String doInBackground(String[] strings) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        /**
         * Adds entries to `formats` instead of returning them. The playlist is fetched with
         * cookies and with lines joined by "\n\n", so the split on "\n\n" below recovers each
         * original line. extUrl, protocolUrl and formatUrl become each entry's ext, protocol and
         * format_id prefix.
         */
        protected void _extract_m3u8_formats(String videoUrl, String extUrl, String protocolUrl, String formatUrl) {
            String text = getHtml(videoUrl, getStandardHeaderList(true), "GET", "", "\n\n");
            // A playlist containing the #EXT-X-FAXS-CM tag, or an EXT-X-SESSION-KEY whose URI uses
            // the skd scheme, yields no formats at all.
            if (text.contains("#EXT-X-FAXS-CM:"))
                return;
            if (!TextUtils.isEmpty(getFirstGroupPatternWithDetails(text, Pattern.compile("#EXT-X-SESSION-KEY:.*?(URI=\"skd://)"))))
                return;
            try {
                // A target-duration tag belongs to a media playlist that lists segments directly,
                // so the playlist URL itself is added as a single format with formatUrl as its id.
                if (text.contains("#EXT-X-TARGETDURATION")) {
                    JSONObject object = new JSONObject();
                    object.put("url", videoUrl);
                    object.put("format_id", formatUrl);
                    object.put("ext", extUrl);
                    object.put("protocol", protocolUrl);
                    object.put("preference", "");
                    formats.put(object);
                }

                String[] lines = text.split("\n\n");
                // EXT-X-MEDIA lines are all collected in a pass of their own before the variants
                // are read, so a STREAM-INF can take its name from a VIDEO group even if that
                // group is declared later in the file.
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-MEDIA:")) {
                        extract_media(line, formatUrl, videoUrl, extUrl, protocolUrl);
                    }
                }

                // Holds the attributes of the latest EXT-X-STREAM-INF until the next non-comment
                // line, which is its URI. A URI line with no pending STREAM-INF, such as a segment
                // line in a media playlist, is skipped.
                JSONObject last_stream_inf = null;
                for (String line : lines) {
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        last_stream_inf = parse_m3u8_attributes(line);
                    } else if (!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        if (last_stream_inf == null) {
                            continue;
                        }

                        // Bitrate in kbit/s, preferring AVERAGE-BANDWIDTH; e.g. BANDWIDTH=1280000
                        // with no average gives 1280. Both missing leaves 0.
                        int bitrate = 0;
                        if (last_stream_inf.has("AVERAGE-BANDWIDTH")) {
                            bitrate = last_stream_inf.getInt("AVERAGE-BANDWIDTH") / 1000;
                        } else if (last_stream_inf.has("BANDWIDTH")) {
                            bitrate = last_stream_inf.getInt("BANDWIDTH") / 1000;
                        }

                        // format_id is the optional prefix joined by "-" to the stream name, else
                        // the bitrate, else the current count of formats; e.g. prefix "hls", no
                        // name, 1280 kbit/s gives "hls-1280", and with no bitrate and three
                        // entries already present it gives "hls-3".
                        ArrayList<String> stream_name = new ArrayList<>();
                        if (!TextUtils.isEmpty(formatUrl)) {
                            stream_name.add(formatUrl);
                        }
                        String name = build_stream_name(last_stream_inf);
                        if (TextUtils.isEmpty(name)) {
                            if (bitrate > 0) {
                                stream_name.add(String.valueOf(bitrate));
                            } else {
                                stream_name.add(String.valueOf(formats.length()));
                            }
                        } else {
                            stream_name.add(name);
                        }

                        // Relative variant URIs are resolved against the playlist URL, which is
                        // also stored as manifest_url.
                        String manifest_url = format_url(videoUrl, line.trim());
                        JSONObject format = new JSONObject();
                        format.put("format_id", TextUtils.join("-", stream_name));
                        format.put("url", manifest_url);
                        format.put("manifest_url", videoUrl);
                        format.put("tbr", bitrate);
                        format.put("ext", extUrl);
                        format.put("protocol", protocolUrl);
                        if (last_stream_inf.has("FRAME-RATE")) {
                            format.put("fps", last_stream_inf.getInt("FRAME-RATE"));
                        }
                        if (last_stream_inf.has("RESOLUTION")) {
                            String resolution = last_stream_inf.getString("RESOLUTION");
                            if(!TextUtils.isEmpty(resolution)){
                                // A RESOLUTION such as "1280x720" stores width "1280" and height
                                // "720"; they are put as strings, not numbers.
                                Pattern resolutionPattern = Pattern.compile("(\\d+)[xX](\\d+)");
                                Matcher matcher = resolutionPattern.matcher(resolution);
                                if(matcher.find()){
                                    format.put("width", matcher.group(1));
                                    format.put("height", matcher.group(2));
                                }
                            }
                        }
                        formats.put(format);


                        // A PROGRESSIVE-URI adds a second entry for the same variant. The copy is
                        // made through a toString round-trip so that its edits do not touch the
                        // HLS entry already added, and "hls-" in the id becomes "http-", e.g.
                        // "hls-720" to "http-720"; an id without "hls-" keeps its text unchanged.
                        if (last_stream_inf.has("PROGRESSIVE-URI")) {
                            String progressive_uri = last_stream_inf.getString("PROGRESSIVE-URI");
                            if (!TextUtils.isEmpty(progressive_uri)) {
                                JSONObject http_f = new JSONObject(format.toString());
                                http_f.remove("manifest_url");
                                String format_uri = format.getString("format_id").replace("hls-", "http-");
                                http_f.put("format_id", format_uri);
                                http_f.put("protocol", "http");
                                http_f.put("url", progressive_uri);
                                formats.put(http_f);
                            }
                        }
                        // Cleared so that the next URI line needs a fresh STREAM-INF before it
                        // produces a format.
                        last_stream_inf = null;
                    }
                }
            } catch (Exception e) {
                // Any JSON failure stops parsing here; entries already added to formats stay.
                e.printStackTrace();
            }
        }

        /**
         * Matches start_pattern, optional whitespace, then the longest brace-delimited span
         * (crossing newlines) followed by optional whitespace and ";". For "x = {a:{b:1}};" with
         * start "x =", the result is "{a:{b:1}}". Because group 1 is returned, start_pattern must
         * contain no capturing group of its own.
         */
        protected String _search_json(String start_pattern, String string_from) {
            String regexStr = "(?:" + start_pattern + ")" + "\\s*" + "(?<json>\\{(?s:.+)\\})" + "\\s*(?:;)";
            ArrayList<String> regex = new ArrayList<>();
            regex.add(regexStr);
            return _search_regex(regex, string_from);
        }

        /**
         * Same as the two-argument form, but the JSON must be followed by end_pattern instead of
         * ";". Being greedy, it runs to the last closing brace that precedes a match of
         * end_pattern.
         */
        protected String _search_json(String start_pattern, String string_from, String end_pattern) {
            String regexStr = "(?:" + start_pattern + ")" + "\\s*" + "(?<json>\\{(?s:.+)\\})" + "\\s*(?:" + end_pattern + ")";
            ArrayList<String> regex = new ArrayList<>();
            regex.add(regexStr);
            return _search_regex(regex, string_from);
        }

        /**
         * Tries the regexes in order and stops at the first whose group 1 is non-empty; patterns
         * that fail to compile are skipped. An empty list, or one where nothing compiles, gives
         * ""; when compiled patterns fail to match, the result is usually null, so callers should
         * test with TextUtils.isEmpty.
         */
        protected String _search_regex(ArrayList<String> regexList, String string_from) {
            String result = "";
            for (int index = 0; index < regexList.size(); index++) {
                Pattern pattern;
                try {
                    pattern = Pattern.compile(regexList.get(index));
                } catch (Exception e) {
                    continue;
                }
                result = getFirstGroupPatternWithDetails(string_from, pattern);
                if (!TextUtils.isEmpty(result)) {
                    break;
                }
            }
            return result;
        }

        /**
         * Any method string other than exactly "POST" is sent as GET, and entity is used only for
         * POST. Response lines are concatenated with their line breaks dropped, then parsed as a
         * JSON object; a top-level array, a network error or bad JSON gives null. Each call builds
         * its own client and shuts it down in finally, so nothing such as cookies carries between
         * calls.
         */
        protected JSONObject _download_json(String url, Header[] headers, HttpEntity entity, String method) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response;
                if (method.equals("POST")) {
                    HttpPost post = new HttpPost(url);
                    if (headers != null) {
                        post.setHeaders(headers);
                    }
                    if (entity != null) {
                        post.setEntity(entity);
                    }

                    response = client.execute(post);
                } else {
                    HttpGet get = new HttpGet(url);
                    if (headers != null) {
                        get.setHeaders(headers);
                    }
                    response = client.execute(get);
                }


                if (response == null) {
                    return null;
                }

                // The charset comes from Content-Type, e.g. "application/json; charset=ISO-8859-1"
                // gives "ISO-8859-1"; with no header or no charset parameter, UTF-8 is used.
                InputStream inputStream = response.getEntity().getContent();
                Header contentTypeHeader = response.getEntity().getContentType();
                String charset = null;
                if (contentTypeHeader != null) {
                    Pattern charset_pattern = Pattern.compile("charset=([\\w-]+)");
                    Matcher matcher = charset_pattern.matcher(contentTypeHeader.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }

                BufferedReader bufferedReader = null;
                // The first gzip or deflate element in Content-Encoding chooses the decompressor;
                // any other encoding, or none, reads the raw stream.
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            InputStream unzippedIs = new GZIPInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        } else if (codec.getName().equalsIgnoreCase("deflate")) {
                            InputStream unzippedIs = new InflaterInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        }
                    }
                    if (bufferedReader == null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                // Closed only after the whole body has been read.
                inputStream.close();
                String html = builder.toString();

                return new JSONObject(html);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        /**
         * Same download and parse as the four-argument form, and it also appends the response's
         * Set-Cookie headers to outputGetHeader. They are added only after the body parses as
         * JSON, and the list is appended to, never cleared.
         */
        protected JSONObject _download_json(String url, Header[] headers, HttpEntity entity, String method, ArrayList<Header> outputGetHeader) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response;
                if (method.equals("POST")) {
                    HttpPost post = new HttpPost(url);
                    if (headers != null) {
                        post.setHeaders(headers);
                    }
                    if (entity != null) {
                        post.setEntity(entity);
                    }

                    response = client.execute(post);
                } else {
                    HttpGet get = new HttpGet(url);
                    if (headers != null) {
                        get.setHeaders(headers);
                    }
                    response = client.execute(get);
                }

                if (response == null) {
                    return null;
                }

                InputStream inputStream = response.getEntity().getContent();
                Header contentTypeHeader = response.getEntity().getContentType();
                String charset = null;
                if (contentTypeHeader != null) {
                    Pattern charset_pattern = Pattern.compile("charset=([\\w-]+)");
                    Matcher matcher = charset_pattern.matcher(contentTypeHeader.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }

                BufferedReader bufferedReader = null;
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            InputStream unzippedIs = new GZIPInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        } else if (codec.getName().equalsIgnoreCase("deflate")) {
                            InputStream unzippedIs = new InflaterInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        }
                    }
                    if (bufferedReader == null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                String html = builder.toString();
                JSONObject object = new JSONObject(html);
                if (outputGetHeader != null) {
                    ArrayList<Header> cookies = new ArrayList<>(Arrays.asList(response.getHeaders("set-cookie")));
                    outputGetHeader.addAll(cookies);
                }

                return object;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        /**
         * Precedence: the variant's own NAME; else the NAME of the first media entry in the group
         * named by its VIDEO attribute; else that group id itself; else "". E.g. VIDEO="vid" whose
         * first entry has NAME="720p" gives "720p". A VIDEO group missing from `groups` throws
         * inside the try, and "" is returned.
         */
        protected String build_stream_name(JSONObject last_stream_inf) {
            String stream_name = "";
            try {
                if (last_stream_inf.has("NAME")) {
                    stream_name = last_stream_inf.getString("NAME");
                }

                if (!TextUtils.isEmpty(stream_name)) {
                    return stream_name;
                }
                if (last_stream_inf.has("VIDEO")) {
                    String video = last_stream_inf.getString("VIDEO");
                    if (!TextUtils.isEmpty(video)) {
                        JSONObject data = groups.getJSONArray(video).getJSONObject(0);
                        if (data.has("NAME")) {
                            stream_name = data.getString("NAME");
                        }
                        if (!TextUtils.isEmpty(stream_name)) {
                            return stream_name;
                        } else {
                            stream_name = video;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return stream_name;
        }

        /**
         * Reads the extractor's pattern map through the weak reference and falls back to
         * defaultValue when the extractor is gone or the value is missing or empty; the
         * extractor's pattern must be non-null.
         */
        protected String getPattern(String key, String defaultValue) {
            if (weakReference.get() == null) {
                return defaultValue;
            }
            String value = weakReference.get().pattern.getValues().get(key);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            return value;
        }

        /**
         * Always contains the fixed headers. When includeCookies is set and the extractor still
         * exists, it adds one Cookie header from the WebView cookie store, looked up for the
         * extractor's inputUrl and not for the URL later requested.
         */
        protected Header[] getStandardHeaderList(boolean includeCookies) {
            ArrayList<Header> headers = new ArrayList<>();
            for (String[] header_map : HEADER_MapTable) {
                headers.add(new BasicHeader(header_map[0], header_map[1]));
            }
            if (includeCookies && weakReference.get() != null) {
                String cookies = CookieManager.getInstance().getCookie(weakReference.get().inputUrl);
                if (!TextUtils.isEmpty(cookies)) {
                    headers.add(new BasicHeader("Cookie", cookies));
                }
            }

            Header[] output = new Header[headers.size()];
            return headers.toArray(output);
        }

        /**
         * Ignores media lines missing any of TYPE, GROUP-ID or NAME. Every other entry, including
         * subtitle types, is stored in `groups`, but only VIDEO or AUDIO entries with a URI become
         * formats; one without a URI is grouped but not listed. E.g. prefix "hls", GROUP-ID "aud",
         * NAME "English" gives id "hls-aud-English".
         */
        protected void extract_media(String video_inf, String format_id_str, String manifest_url, String video_extension, String video_protocol) {
            JSONObject last_media_inf = parse_m3u8_attributes(video_inf);
            try {
                String type = "";
                if (last_media_inf.has("TYPE")) {
                    type = last_media_inf.getString("TYPE");
                }
                String group_id = "";
                if (last_media_inf.has("GROUP-ID")) {
                    group_id = last_media_inf.getString("GROUP-ID");
                }
                String stream_name = "";
                if (last_media_inf.has("NAME")) {
                    stream_name = last_media_inf.getString("NAME");
                }
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(group_id) || TextUtils.isEmpty(stream_name)) {
                    return;
                }
                // Entries sharing a GROUP-ID are kept in playlist order, so build_stream_name's
                // lookup of index 0 sees the first one declared.
                if (groups.has(group_id)) {
                    groups.getJSONArray(group_id).put(last_media_inf);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(last_media_inf);
                    groups.put(group_id, jsonArray);
                }

                if (!type.equals("VIDEO") && !type.equals("AUDIO")) {
                    return;
                }

                String media_url = "";
                if (last_media_inf.has("URI")) {
                    media_url = last_media_inf.getString("URI");
                }

                if (TextUtils.isEmpty(media_url)) {
                    return;
                }

                String format_id = "";
                if (!TextUtils.isEmpty(format_id_str)) {
                    format_id += format_id_str + "-";
                }
                if (!TextUtils.isEmpty(group_id)) {
                    format_id += group_id + "-";
                }

                if (!TextUtils.isEmpty(stream_name)) {
                    format_id += stream_name;
                }

                String url = format_url(manifest_url, media_url);
                JSONObject object = new JSONObject();
                object.put("format_id", format_id);
                object.put("url", url);
                object.put("manifest_url", manifest_url);
                object.put("ext", video_extension);
                object.put("protocol", video_protocol);

                formats.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Keys are runs of uppercase letters, digits and "-" followed by "="; a value is either a
         * quoted string, which may contain commas, or an unquoted run up to the next comma. For
         * the text after "#EXT-X-STREAM-INF:", "BANDWIDTH=1280000,CODECS=\"avc1,mp4a\"" gives
         * BANDWIDTH "1280000" and CODECS "avc1,mp4a". The tag name is skipped because it is
         * followed by ":" not "=". Every value is stored as a string, and a repeated key keeps the
         * later value.
         */
        protected JSONObject parse_m3u8_attributes(String line) {
            JSONObject jsonObject = new JSONObject();
            Pattern regex = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]+\"|[^\",]+)(?:,|$)");
            Matcher m = regex.matcher(line);

            while (m.find()) {
                try {
                    String key = m.group(1);
                    String value = m.group(2);
                    if (value == null || key == null) {
                        continue;
                    }
                    // Strips the surrounding quotes of a quoted value; an empty quoted value never
                    // matches, because the quoted form needs at least one character.
                    if (value.startsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    jsonObject.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        protected String format_url(String baseUrl, String relativeUrl) {
            Pattern http_pattern = Pattern.compile("^https?://");
            Matcher matcher = http_pattern.matcher(relativeUrl);
            if (matcher.find()) {
                return relativeUrl;
            } else {
                try {
                    return new URL(new URL(baseUrl), relativeUrl).toString();
                } catch (Exception e) {
                    return baseUrl + relativeUrl;
                }
            }
        }

        /**
         * "a=1&b=x%20y" gives {"a":"1","b":"x y"}. Pairs without "=" are skipped, only the first
         * "=" splits, so "k=a=b" gives "a=b", a repeated key keeps its last value, and "+" decodes
         * to a space. Only JSONException is caught, so a malformed percent escape propagates as
         * IllegalArgumentException.
         */
        protected JSONObject compat_parse_qs(String str) throws UnsupportedEncodingException {
            JSONObject params = new JSONObject();
            String[] pairs = str.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    continue;
                }
                try {
                    params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return params;
        }

        protected String getFirstGroupPatternWithDetails(String input, Pattern pattern) {
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }

        /**
         * Walks every match and returns the highest-numbered group of the last one; e.g.
         * "id=(\\d+)" over "id=1 id=2" gives "2". No match gives "", and a last group that did not
         * take part gives null.
         */
        protected String getLastGroupPatternWithDetails(String input, Pattern pattern) {
            Matcher matcher = pattern.matcher(input);
            String lastGroup = "";
            while (matcher.find()) {
                lastGroup = matcher.group(matcher.groupCount());
            }
            return lastGroup;
        }

        /**
         * Returns a snapshot of the first match that stays valid after the matcher moves on, or
         * null when nothing matches.
         */
        protected MatchResult getMatchResultWithDetails(String input, Pattern pattern) {
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                return matcher.toMatchResult();
            }
            return null;
        }

        /**
         * Same request as the six-argument form, without collecting Set-Cookie headers.
         */
        protected String getHtml(String urlStr, Header[] headers, String method, String post_data, String line_join) {
            return getHtml(urlStr, headers, method, post_data, line_join, null);
        }

        /**
         * As with _download_json, only an exact "POST" is sent as POST, here with post_data as a
         * string body when non-empty. The result is text rather than JSON: each line is followed
         * by line_join when it is non-empty, so lines "a" and "b" with "\n\n" give "a\n\nb\n\n",
         * while an empty join runs the lines together. A null response or any exception gives "".
         */
        protected String getHtml(String urlStr, Header[] headers, String method, String post_data, String line_join, ArrayList<Header> outputGetHeader) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response;

                if (method.equals("POST")) {
                    HttpPost post = new HttpPost(urlStr);
                    if (headers != null) {
                        post.setHeaders(headers);
                    }
                    if (!TextUtils.isEmpty(post_data)) {
                        StringEntity entity = new StringEntity(post_data);
                        post.setEntity(entity);
                    }
                    response = client.execute(post);
                } else {
                    HttpGet get = new HttpGet(urlStr);
                    if (headers != null) {
                        get.setHeaders(headers);
                    }
                    response = client.execute(get);
                }

                if (response == null) {
                    return "";

                }
                InputStream inputStream = response.getEntity().getContent();
                Header contentTypeHeader = response.getEntity().getContentType();
                String charset = null;
                if (contentTypeHeader != null) {
                    Pattern charset_pattern = Pattern.compile("charset=([\\w-]+)");
                    Matcher matcher = charset_pattern.matcher(contentTypeHeader.getValue());
                    if (matcher.find()) {
                        charset = matcher.group(1);
                    }
                }

                if (TextUtils.isEmpty(charset)) {
                    charset = "utf-8";
                }

                BufferedReader bufferedReader = null;
                Header contentEncoding = response.getEntity().getContentEncoding();
                if (contentEncoding != null) {
                    for (HeaderElement codec : contentEncoding.getElements()) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            InputStream unzippedIs = new GZIPInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        } else if (codec.getName().equalsIgnoreCase("deflate")) {
                            InputStream unzippedIs = new InflaterInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(unzippedIs, charset));
                            break;
                        }
                    }
                    if (bufferedReader == null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    }
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
                }

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                    if (!TextUtils.isEmpty(line_join)) {
                        builder.append(line_join);
                    }
                }
                inputStream.close();
                String html = builder.toString();
                // Set-Cookie headers are appended only on success, after the body has been read;
                // the caller's list is added to, never cleared.
                if (outputGetHeader != null) {
                    ArrayList<Header> cookies = new ArrayList<>(Arrays.asList(response.getHeaders("set-cookie")));
                    outputGetHeader.addAll(cookies);
                }
                return html;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return "";
        }

        // Reads the redirect target without following it
        protected String getLocation(String urlStr, Header[] headers) {
            // The request is made when getHeaderField is called, with redirects disabled so the
            // Location header of a 3xx reply is visible. No Location header gives null; any
            // exception, including a null headers array, gives "".
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);

                for (Header header : headers) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }

                return conn.getHeaderField("Location");
            } catch (Exception e) {
            }
            return "";
        }
    }

}
