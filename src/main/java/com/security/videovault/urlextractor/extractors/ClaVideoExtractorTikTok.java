/*
 * Turns a TikTok video link into a list of downloadable VideoItems. startExtract runs
 * GetVideoExtractorTask off the calling thread. The task follows any redirect and takes the
 * numeric video id from the URL. It first asks the mobile feed API with a generated device profile
 * and, if that gives nothing, fetches the video web page and reads its embedded JSON. Both paths
 * append stream descriptions to the formats array and set the title and request headers on the
 * task; onPostExecute hands them to finishWithMakeVideoInfo, which builds one VideoItem per
 * distinct height, tallest first, and then calls finish.
 */
package com.security.videovault.urlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.security.videovault.application.VideoVaultApplication;

import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import model.ExtractorKeys;
import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

/**
 * Owns the TikTok URL patterns and the resulting video list; the network work happens in the
 * nested task, which reports back through finishFromTask.
 */
public class ClaVideoExtractorTikTok extends ClaVideoExtractor {
    public static int _AID;
    /**
     * Used both as the host of every feed API URL and as the target of the random cookie set
     * before each API call.
     */
    public static String _API_HOSTNAME = "api22-normal-c-useast2a.tiktokv.com";
    public static String _APP_NAME = "musical_ly";
    public static String _IID = "YOUR_TIKTOK_IID";
    public static String _WEBPAGE_HOST = "https://www.tiktok.com/";
    /**
     * APP_VERSION is sent as version_name, ab_version and build_number, while MANIFEST_APP_VERSION
     * is sent as the manifest and update version codes and inside the API User-Agent.
     */
    public static String APP_VERSION = "34.1.2";
    public static String MANIFEST_APP_VERSION = "2023401020";
    /**
     * Gathers one JSON object per candidate stream, holding at least url, resolution and
     * data_size; finishWithMakeVideoInfo later reads each of these keys.
     */
    private final JSONArray formats = new JSONArray();

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        private String refererUrl;
        private String userId;
        private String videoId;
        private String videoTitle;
        /**
         * Headers attached to every VideoItem; nothing is added to them on the API path, while the
         * web path adds browser-like headers, the page cookies and the stream host.
         */
        ArrayList<Header> _headers;

        GetVideoExtractorTask(ClaVideoExtractorTikTok claVideoExtractorTikTok) {
            super(claVideoExtractorTikTok);
            _headers = new ArrayList<>();
        }

        /**
         * Builds the full query for a feed API call by layering a fixed Android device profile and
         * a few randomised identifiers over the caller's keys.
         */
        private JSONObject _buidl_api_query(JSONObject query) {
            try {
                // Round-tripping through a string gives a separate object, so the caller's query
                // is not changed by the puts below.
                JSONObject params = new JSONObject(query.toString());
                params.put("device_platform", "android");
                params.put("os", "android");
                params.put("ssmix", "a");
                // _rticket is in milliseconds, whereas ts and last_install_time below are in whole
                // seconds.
                params.put("_rticket", new Date().getTime());
                params.put("cdid", UUID.randomUUID().toString());
                params.put("channel", "googleplay");
                params.put("aid", ClaVideoExtractorTikTok._AID);
                params.put("app_name", ClaVideoExtractorTikTok._APP_NAME);
                params.put("version_code", "340102");
                params.put("version_name", ClaVideoExtractorTikTok.APP_VERSION);
                params.put("manifest_version_code", ClaVideoExtractorTikTok.MANIFEST_APP_VERSION);
                params.put("update_version_code", ClaVideoExtractorTikTok.MANIFEST_APP_VERSION);
                params.put("ab_version", ClaVideoExtractorTikTok.APP_VERSION);
                params.put("resolution", "1080*2400");
                params.put("dpi", 420);
                params.put("device_type", "Pixel 7");
                params.put("device_brand", "Google");
                params.put("language", "en");
                params.put("os_api", "29");
                params.put("os_version", "13");
                params.put("ac", "wifi");
                params.put("is_pad", "0");
                params.put("current_region", "US");
                params.put("app_type", "normal");
                params.put("sys_region", "US");
                // randint returns a value from 86400 to 1123199 seconds, so the install time lands
                // between one and about thirteen days before now; for example, 200000 gives now
                // minus about 2.3 days.
                params.put("last_install_time",
                        new Date().getTime() / 1000L - randint(new BigInteger("86400"), new BigInteger("1123200")));
                params.put("timezone_name", "America/New_York");
                params.put("residence", "US");
                params.put("app_language", "en");
                params.put("timezone_offset", "-14400");
                params.put("host_abi", "armeabi-v7a");
                params.put("locale", "en");
                params.put("ac2", "wifi5g");
                params.put("uoo", "1");
                params.put("carrier_region", "US");
                params.put("op_region", "US");
                params.put("build_number", ClaVideoExtractorTikTok.APP_VERSION);
                params.put("region", "US");
                params.put("ts", new Date().getTime() / 1000L);
                params.put("iid", ClaVideoExtractorTikTok._IID);
                // A new random id is drawn on every call, so two requests never share a device_id
                // unless the draw repeats; both bounds fit in a long.
                params.put("device_id",
                        randint(new BigInteger("7250000000000000000"), new BigInteger("7351147085025500000")));
                // Sixteen hex characters drawn independently, for example "3f9a0c..." with a
                // length of 16.
                params.put("openudid", random_choice("0123456789abcdef", 16));
                return params;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Adds the device profile to query and sends the result to the named endpoint.
         */
        private JSONObject _call_api(String endpoint, JSONObject query, String awemeId) {
            return _call_api_impl(endpoint, _buidl_api_query(query));
        }

        private JSONObject _call_api_impl(String endpoint, JSONObject query) {
            // A random 160-hex-character cookie is stored for the API host before each request, so
            // every call presents a different value.
            CookieManager.getInstance()
                    .setCookie(ClaVideoExtractorTikTok._API_HOSTNAME, random_choice("0123456789abcdef", 160));
            String apiUrl = String.format("https://%s/aweme/v1/%s/", ClaVideoExtractorTikTok._API_HOSTNAME, endpoint);
            ArrayList<Header> headers = new ArrayList<>();
            headers.add(new BasicHeader("User-Agent",
                    String.format("com.ss.android.ugc.%s/%s (Linux; U; Android 13; en_US; Pixel 7; Build/TD1A.220804.031; Cronet/58.0.2991.0)",
                            ClaVideoExtractorTikTok._APP_NAME, ClaVideoExtractorTikTok.MANIFEST_APP_VERSION)));
            headers.add(new BasicHeader("Accept", "application/json"));
            // The query is encoded onto the URL as GET parameters and the parsed JSON response is
            // returned.
            return _download_json(update_url_query(apiUrl, query), headers.toArray(new Header[0]), null, "GET");
        }

        /**
         * Reads the video URL and title from an older page JSON layout under videoData.itemInfos,
         * filling videoTitle and refererUrl as side effects.
         */
        private String _extract_aweme(JSONObject data, String html) {
            try {
                JSONObject itemInfos = null;
                boolean hasKey = data.has("videoData");
                if (hasKey) {
                    JSONObject videoData = data.getJSONObject("videoData");
                    if (videoData.has("itemInfos")) {
                        itemInfos = videoData.getJSONObject("itemInfos");
                    }
                }

                // Without itemInfos the result is null, whereas a missing video or urls entry, or
                // any exception, falls through to an empty string.
                if (itemInfos == null) {
                    return null;
                }

                hasKey = itemInfos.has("video");
                if (hasKey) {
                    JSONObject video = itemInfos.getJSONObject("video");
                    if (video.has("urls")) {
                        // Only the first URL in the list is used.
                        String videoUrl = video.getJSONArray("urls").getString(0);
                        hasKey = itemInfos.has("shareMeta");
                        if (hasKey) {
                            JSONObject shareMeta = itemInfos.getJSONObject("shareMeta");
                            if (shareMeta.has("title")) {
                                this.videoTitle = shareMeta.getString("title");
                            }
                        }

                        // Title falls back from shareMeta.title to the page's og:title meta tag
                        // and then to "TikTok_" plus the video id.
                        if (TextUtils.isEmpty(videoTitle)) {
                            videoTitle = this._og_search_property("title", html);
                        }

                        if (TextUtils.isEmpty(videoTitle)) {
                            videoTitle = "TikTok_" + this.videoId;
                        }

                        refererUrl = this._og_search_property("url", html);
                        return videoUrl;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Fetches the feed for one aweme id and parses the entry whose aweme_id matches exactly;
         * returns the id on success or null.
         */
        private String _extract_aweme_app(String awemeId) {
            try {
                JSONObject query = new JSONObject();
                query.put("aweme_id", awemeId);
                JSONObject response = this._call_api("feed", query, awemeId);
                if (response != null) {
                    boolean hasList = response.has("aweme_list");
                    if (!hasList) {
                        return null;
                    } else {
                        JSONArray awemeList = response.getJSONArray("aweme_list");
                        JSONObject aweme = null;
                        int index = 0;

                        // Linear scan; the loop leaves either with the first matching entry or
                        // with aweme still null once the index reaches the list length.
                        while (true) {
                            if (index < awemeList.length()) {
                                JSONObject candidate = awemeList.getJSONObject(index);
                                if (!TextUtils.equals(candidate.getString("aweme_id"), awemeId)) {
                                    ++index;
                                    continue;
                                }

                                aweme = candidate;
                            }

                            // The feed can list other videos; if none matches the requested id,
                            // nothing is parsed.
                            if (aweme == null) {
                                return null;
                            }

                            return this._parse_aweme_video_app(aweme);
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Extracts the item JSON from the SIGI_STATE or sigi-persisted-data script tag.
         */
        private JSONObject _get_sigi_state(String html) {
            String json = _search_json(
                    "<script[^>]+\\bid=\"(?:SIGI_STATE|sigi-persisted-data)\"[^>]*>",
                    html, "</script>");

            try {
                JSONObject state = new JSONObject(json);
                boolean hasKey = state.has("VideoPage");
                if (hasKey) {
                    JSONObject videoPage = state.getJSONObject("VideoPage");
                    // A missing statusCode counts as 0, and only status 0 allows the item to be
                    // returned.
                    int statusCode = 0;
                    hasKey = videoPage.has("statusCode");
                    if (hasKey) {
                        statusCode = videoPage.getInt("statusCode");
                    }

                    hasKey = videoPage.has("ItemModule");
                    if (hasKey) {
                        JSONObject itemModule = videoPage.getJSONObject("ItemModule");
                        hasKey = itemModule.has(this.videoId);
                        // The ItemModule map is keyed by video id, so this returns only the entry
                        // for the current videoId.
                        if (hasKey && statusCode == 0) {
                            return itemModule.getJSONObject(this.videoId);
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON or a wrong value type makes this lookup return null, so the
                // caller can try the next source.
                return null;
            }

            return null;
        }

        /**
         * Reads __DEFAULT_SCOPE__ / webapp.video-detail / itemInfo / itemStruct from the
         * rehydration script tag, returning null whenever a step is absent.
         */
        private JSONObject _get_universal_data(String html) {
            String json = _search_json(
                    "<script[^>]+\\bid=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\"[^>]*>",
                    html, "</script>");

            try {
                JSONObject scope = new JSONObject(json);
                scope = scope.getJSONObject("__DEFAULT_SCOPE__");
                boolean hasKey = scope.has("webapp.video-detail");
                if (!hasKey) {
                    return null;
                }

                JSONObject videoDetail = scope.getJSONObject("webapp.video-detail");
                hasKey = videoDetail.has("statusCode");
                if (hasKey) {
                    // A statusCode that is not an integer throws here, and the catch turns that
                    // into null.
                    videoDetail.getInt("statusCode");
                }

                hasKey = videoDetail.has("itemInfo");
                if (hasKey) {
                    JSONObject itemInfo = videoDetail.getJSONObject("itemInfo");
                    hasKey = itemInfo.has("itemStruct");
                    if (hasKey) {
                        return itemInfo.getJSONObject("itemStruct");
                    }
                }
            } catch (Exception e) {
                return null;
            }

            return null;
        }

        /**
         * Returns the content attribute of an og:<property> meta tag, for example og:title or
         * og:url.
         */
        private String _og_search_property(String property, String html) {
            ArrayList<String> regexList = new ArrayList<>();
            // Accepts the attribute value single-quoted, double-quoted or bare, and with either a
            // colon or a hyphen after og.
            String propertyRegex = String.format("(?:name|property)=(?:\\'og[:-]%s\\'|\"og[:-]%s\"|\\s*og[:-]%s\\b)", property, property, property);
            // The first pattern expects name/property before content, and the second below expects
            // the reverse order; content is captured by one of three groups for double-quoted,
            // single-quoted or bare values.
            regexList.add(String.format("<meta[^>]+?%s[^>]+?%s", propertyRegex, "content=(?:\"([^\"]+?)\"|\\'([^\\']+?)\\'|\\s*([^\\s\"\\'=<>`]+?))"));
            regexList.add(String.format("<meta[^>]+?%s[^>]+?%s", "content=(?:\"([^\"]+?)\"|\\'([^\\']+?)\\'|\\s*([^\\s\"\\'=<>`]+?))", propertyRegex));
            return this._search_regex(regexList, html);
        }

        /**
         * Sets videoTitle from desc and appends formats for every address block in the API video
         * object.
         */
        private String _parse_aweme_video_app(JSONObject aweme) {
            try {
                String awemeId = aweme.getString("aweme_id");
                // A missing desc key throws and fails the whole parse, while an empty desc falls
                // back to "tiktok_" plus the id.
                videoTitle = aweme.getString("desc");
                if (TextUtils.isEmpty(videoTitle)) {
                    videoTitle = "tiktok_" + awemeId;
                }

                JSONObject video = aweme.getJSONObject("video");
                boolean hasKey = video.has("play_addr");
                // Blocks are read in this fixed order: play_addr, download_addr, play_addr_h264,
                // play_addr_bytevc1, then each bit_rate entry; later dedup keeps the first format
                // of each height, so this order decides which URL wins.
                if (hasKey) {
                    this.extract_addr(video.getJSONObject("play_addr"));
                }

                hasKey = video.has("download_addr");
                if (hasKey) {
                    this.extract_addr(video.getJSONObject("download_addr"));
                }

                hasKey = video.has("play_addr_h264");
                if (hasKey) {
                    this.extract_addr(video.getJSONObject("play_addr_h264"));
                }

                hasKey = video.has("play_addr_bytevc1");
                if (hasKey) {
                    this.extract_addr(video.getJSONObject("play_addr_bytevc1"));
                }

                hasKey = video.has("bit_rate");
                if (hasKey) {
                    JSONArray bitRates = video.getJSONArray("bit_rate");
                    int index = 0;

                    while (true) {
                        if (index >= bitRates.length()) {
                            break;
                        }

                        JSONObject bitRate = bitRates.getJSONObject(index);
                        hasKey = bitRate.has("play_addr");
                        if (hasKey) {
                            this.extract_addr(bitRate.getJSONObject("play_addr"));
                        }

                        ++index;
                    }
                }

                return awemeId;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Builds a single format from the web item's playAddr and records the stream host so the
         * download request can send a matching Host header.
         */
        private String _parse_aweme_video_web(JSONObject item) {
            try {
                String itemId = item.getString("id");
                this.videoTitle = item.getString("desc");
                if (TextUtils.isEmpty(this.videoTitle)) {
                    this.videoTitle = "tiktok_" + itemId;
                }

                JSONObject video = item.getJSONObject("video");
                int width = video.getInt("width");
                int height = video.getInt("height");
                boolean hasPlayAddr = video.has("playAddr");
                if (hasPlayAddr) {
                    JSONObject format = new JSONObject();
                    format.put("width", width);
                    format.put("height", height);
                    format.put("ext", "mp4");
                    // The resolution here is the item's ratio string, which
                    // finishWithMakeVideoInfo must be able to parse as a height once "p" is
                    // removed.
                    format.put("resolution", video.getString("ratio"));
                    format.put("data_size", 0);
                    format.put("url", video.getString("playAddr"));
                    String playAddr = video.getString("playAddr");
                    this._headers.add(new BasicHeader("Host", new URI(playAddr).getHost()));
                    this.formats.put(format);
                }

                // Returns the id from the URL, not the item's own id.
                return this.videoId;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Appends one format per URL in url_list, all sharing the same size fields and the
         * resolution taken from url_key.
         */
        private void extract_addr(JSONObject addr) {
            try {
                // Blocks without url_key add nothing, so the else branch below never runs.
                if (!addr.has("url_key")) {
                    return;
                }

                boolean hasKey = addr.has("url_key");
                String resolution;
                if (hasKey) {
                    // parse_url_key may return null; org.json put with a null value removes the
                    // key, so such formats have no resolution and are dropped later.
                    resolution = this.parse_url_key(addr.getString("url_key"));
                } else {
                    resolution = "";
                }

                JSONArray urlList = addr.getJSONArray("url_list");

                for (int index = 0; index < urlList.length(); ++index) {
                    String url = urlList.getString(index);
                    JSONObject format = new JSONObject();
                    format.put("url", url);
                    // Missing width, height or data_size become 0 instead of failing the format.
                    hasKey = addr.has("width");
                    if (hasKey) {
                        format.put("width", addr.getInt("width"));
                    } else {
                        format.put("width", 0);
                    }

                    hasKey = addr.has("height");
                    if (hasKey) {
                        format.put("height", addr.getInt("height"));
                    } else {
                        format.put("height", 0);
                    }

                    hasKey = addr.has("data_size");
                    if (hasKey) {
                        format.put("data_size", addr.getLong("data_size"));
                    } else {
                        format.put("data_size", 0);
                    }

                    format.put("resolution", resolution);
                    this.formats.put(format);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns the resolution part (e.g. "720p") of the url key
        private String parse_url_key(String urlKey) {
            // Groups are numbered by opening parenthesis: id is 1, codec 2, res 3, bitrate 4, so
            // for "vabc_h264_720p_1500" group 3 is "720p".
            try {
                Pattern keyPattern = Pattern.compile("v[^_]+_(?<id>(?<codec>[^_]+)_(?<res>\\d+p)_(?<bitrate>\\d+))");
                Matcher matcher = keyPattern.matcher(urlKey);
                boolean found = matcher.find();
                if (found) {
                    return matcher.group(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * Draws count characters uniformly and with replacement from alphabet; a count of zero or
         * less gives an empty string.
         */
        private String random_choice(String alphabet, int count) {
            Random random = new Random();

            String result;
            int length;
            for (result = ""; count > 0; --count) {
                StringBuilder builder = new StringBuilder(result);
                length = alphabet.length();
                builder.append(alphabet.charAt(random.nextInt(length)));
                result = builder.toString();
            }

            return result;
        }

        /**
         * Appends every query key as an encoded URL parameter; org.json's getString also turns
         * numbers into text, so numeric fields such as dpi are sent too.
         */
        private String update_url_query(String url, JSONObject query) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            Iterator keys = query.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                try {
                    builder.appendQueryParameter(key, query.getString(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return builder.build().toString();
        }

        /**
         * Returns a value in [min, max): the remainder of a random long by max - min has a
         * magnitude below that width, and abs folds negatives into range; with 86400 and 1123200
         * the width is 1036800.
         */
        public long randint(BigInteger min, BigInteger max) {
            long randomValue = (new Random()).nextLong();
            return min.longValue() + Math.abs(randomValue % (max.longValue() - min.longValue()));
        }

        /**
         * Runs the extraction and returns the video id on success or null; the formats, title and
         * headers collected along the way are what onPostExecute passes on.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                String url = params[0];
                Header[] standardHeaders = this.getStandardHeaderList(true);
                // A non-empty redirect target replaces the input URL, so short links are resolved
                // before matching.
                String location = this.getLocation(url, standardHeaders);
                if (!TextUtils.isEmpty(location)) {
                    url = location;
                }

                Pattern idPattern = Pattern.compile(getPattern(ExtractorKeys.VIDEO,
                        "https?://(?:www\\.)?tiktok\\.com/@(?P<id>[\\w\\.-]+)/?(?:$|[#?])"));
                // With the configured video pattern, the first group is the numeric id after
                // /video/.
                this.videoId = getFirstGroupPatternWithDetails(url, idPattern);
                if (TextUtils.isEmpty(this.videoId)) {
                    return null;
                }

                // The mobile API is tried first; the web page is fetched only if it returns
                // nothing.
                String appResult = _extract_aweme_app(this.videoId);
                if (!TextUtils.isEmpty(appResult)) {
                    return appResult;
                }

                // Group 1 is the user name, which is absent for /embed/ URLs; "_" is used instead
                // so the page URL still has a path segment.
                Pattern userPattern = Pattern.compile("https?://www\\.tiktok\\.com/(?:embed|@(?<userid>[\\w\\.-]+)?/video)/(?<id>\\d+)");
                Matcher userMatcher = userPattern.matcher(url);
                boolean found = userMatcher.find();
                if (found) {
                    this.userId = userMatcher.group(1);
                }

                if (TextUtils.isEmpty(this.userId)) {
                    this.userId = "_";
                }

                String pageUrl = String.format("https://www.tiktok.com/@%s/video/%s", this.userId, this.videoId);
                ArrayList<Header> responseHeaders = new ArrayList<>();
                // Response headers are collected so their cookies can be sent again with the
                // stream request.
                String html = this.getHtml(pageUrl, standardHeaders, "GET", "", null, responseHeaders);
                // These headers belong to the later stream download, not to the page fetch above,
                // which used standardHeaders.
                this._headers.add(new BasicHeader("Accept-Encoding", "identity"));
                this._headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.43 Safari/537.36"));
                this._headers.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
                this._headers.add(new BasicHeader("Accept-Language", "en-us,en;q=0.5"));
                this._headers.add(new BasicHeader("Sec-Fetch-Mode", "navigate"));
                this._headers.add(new BasicHeader("Referer", pageUrl));
                String cookies = "";
                Iterator<Header> headerIterator = responseHeaders.iterator();

                while (headerIterator.hasNext()) {
                    Header header = headerIterator.next();
                    // Each response header is parsed as a cookie, and each resulting cookie is
                    // joined into one string ending in ";".
                    List cookieList = HttpCookie.parse(header.toString());

                    for (int index = 0; index < cookieList.size(); ++index) {
                        cookies = cookies + ((HttpCookie) cookieList.get(index)).toString() + ";";
                    }
                }

                this._headers.add(new BasicHeader("Cookie", cookies));
                // The rehydration JSON is tried before the SIGI state; both look up the same
                // videoId.
                JSONObject item = this._get_universal_data(html);
                if (item == null) {
                    item = this._get_sigi_state(html);
                }

                if (item != null) {
                    return this._parse_aweme_video_web(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Results are delivered only while the extractor is still referenced; otherwise the
            // collected data is dropped.
            if (weakReference.get() != null) {
                ClaVideoExtractorTikTok.finishFromTask((ClaVideoExtractorTikTok) weakReference.get(),
                        this.formats, this.videoTitle, this.refererUrl, this._headers);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Patterns are set up at construction, so the task can match URLs as soon as startExtract
     * runs.
     */
    public ClaVideoExtractorTikTok(String _url) {
        super(_url);
        initPattern();
    }

    /**
     * Uses the same pattern lookup as the task, returning the first captured group or an empty
     * value.
     */
    private String _match_id(String embedUrl) {
        return getFirstGroupPatternWithDetails(embedUrl, Pattern.compile(getPattern(ExtractorKeys.VIDEO, "https?://(?:www\\.)?tiktok\\.com/@(?P<id>[\\w\\.-]+)/?(?:$|[#?])")));
    }

    /**
     * Turns the collected formats into VideoItems, one per distinct height, sorted tallest first;
     * null or empty formats finish with videos unchanged.
     */
    private void finishWithMakeVideoInfo(JSONArray jsonArray, String title, String referer, ArrayList<Header> headers) {
        VideoItem video1;
        JSONObject obj;
        if (jsonArray == null || jsonArray.length() <= 0) {
            finish();
        } else {
            videos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    obj = jsonArray.getJSONObject(i);
                    boolean add = true;
                    // Heights compare against items already built, so a later format with, for
                    // example, "720p" is skipped once an earlier 720 exists.
                    for (int j = 0; j < videos.size(); j++) {
                        // A format without a parseable resolution throws here, and the catch skips
                        // it.
                        if (videos.get(j).getHeight() == Integer.parseInt(obj.getString("resolution").replace("p", ""))) {
                            add = false;
                            break;
                        }
                    }
                    if (!add)
                        continue;

                    video1 = new VideoItem();
                    ArrayList<String> urlArrayList = new ArrayList<>();
                    urlArrayList.add(obj.getString("url"));
                    video1.setUrls(urlArrayList);
                    video1.setTitle(title);
                    ArrayList<String> resoList = new ArrayList<>();
                    resoList.add(obj.getString("resolution"));
                    video1.setTags(resoList);
                    video1.setHeight(Integer.parseInt(obj.getString("resolution").replace("p", "")));
                    video1.setMimeType("video/mp4");
                    // data_size is 0 when the source gave no size, for example on the web path.
                    video1.setSize(obj.getLong("data_size"));
                    // Every item shares the same header list instance.
                    video1.setHeaders(headers);
                    videos.add(video1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is re-sorted after each format, so it is in descending height order at
                // every step and at the end.
                Collections.sort(videos, new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem videoItem, VideoItem t1) {
                        return t1.getHeight() - videoItem.getHeight();
                    }
                });
            }
            finish();
        }
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // An empty list is reported as null.
        if (videos != null && videos.size() > 0)
            return videos;
        return null;
    }

    public void initPattern() {
        // Default patterns are built only once; the domain limit below is applied on every call.
        if (pattern == null) {
            pattern = new UrlPattern("tiktok.com", null, 1);
            HashMap<String, String> hashMap = new HashMap<>();
            // Captures the numeric video id after /video/ in a standard tiktok.com link.
            hashMap.put(ExtractorKeys.VIDEO, "https?://www\\.tiktok\\.com/@[\\w._]+/video/(\\d+)");
            hashMap.put(ExtractorKeys.NEXT_DATA, "id=\"__NEXT_DATA__\"\\s+type=\"application/json\"\\s*[^>]+>\\s*([^<]+)");
            hashMap.put(ExtractorKeys.NONE, "NO");
            pattern.setValues(hashMap);
        }
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("tiktok.com"));
    }

    @Override
    public boolean startExtract() {
        if (!isEnable()) {
            return false;
        }
        // Returns as soon as the task is queued; results arrive later through finishFromTask.
        AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl});
        return true;

    }

    /**
     * Static entry point that lets the nested task call the private finishing method on its
     * extractor.
     */
    static void finishFromTask(ClaVideoExtractorTikTok extractor, JSONArray jsonArray, String title, String referer, ArrayList headers) {
        extractor.finishWithMakeVideoInfo(jsonArray, title, referer, headers);
    }

}
