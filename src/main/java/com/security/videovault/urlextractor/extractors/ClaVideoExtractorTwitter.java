/*
 * Resolves a tweet link to a single downloadable media URL. startExtract pulls the numeric tweet
 * id out of the input URL and starts GetVideoExtractorTask off the caller's thread. The task gets
 * a guest token, queries the GraphQL tweet endpoint, builds a title from the author and text, and
 * fills its formats array from video variants, card bindings or a VMAP document. The best entry,
 * or a single linked URL, becomes finalObject. onPostExecute passes it through finishWithVideoInfo
 * to finishWithMakeVideoInfo, which wraps it in one VideoItem and calls finish().
 */
package com.security.videovault.urlextractor.extractors;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.security.videovault.application.VideoVaultApplication;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import model.ExtractorKeys;

import model.VideoItem;

import patterns.UrlPattern;

import app.media2.AppUtils;

/**
 * Keeps its results in the shared videos list, which is set only when the background task succeeds
 * and a quality object yields a url.
 */
public class ClaVideoExtractorTwitter extends ClaVideoExtractor {

    /**
     * Bearer value read through getAuthToken by the guest-token request and the
     * TweetResultByRestId request; the TweetDetail path uses its own literal in _call_api instead.
     */
    private static String _AUTH = "<TWITTER_BEARER_TOKEN>";

    // private===================================================================================

    private void finishWithMakeVideoInfo(boolean ok,String videoTitle, JSONObject qualityData) {

        // Both branches end in finish(), so listeners are always notified; only the success branch
        // with a usable qualityData object replaces videos.
        if (!ok) {
            finish();
        } else {

            try {
                // The item carries one URL, and tags holds at most one entry, the chosen format_id
                // such as "http-832000", when the format has one.
                VideoItem item = new VideoItem();
                ArrayList<String> listUrlDownload = new ArrayList<>();
                listUrlDownload.add(qualityData.getString("url"));
                item.setUrls(listUrlDownload);
                item.setTitle(videoTitle);
                // Direct links taken from tweet entities or card bindings have no "ext" key, so
                // they fall back to "mp4"; the MIME type is fixed at video/mp4 either way.
                item.setExt(qualityData.has("ext") ? qualityData.getString("ext") : "mp4");
                item.setMimeType("video/mp4");
                ArrayList<String> listQuality = new ArrayList<>();
                if(qualityData.has("format_id")) {
                    listQuality.add(qualityData.getString("format_id"));
                }
                item.setTags(listQuality);
                // A fresh list replaces any earlier result, so a repeated extraction never
                // accumulates stale items.
                videos = new ArrayList<>();
                videos.add(item);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    // public ====================================================================================

    public ClaVideoExtractorTwitter(String url) {
        super(url);
        // The pattern has to be ready before startExtract, which reads its regex values through
        // getPattern.
        initPattern();
    }

    @Override
    public ArrayList<VideoItem> getVideos() {
        // An empty list is reported as null, so callers only need a null check to detect "nothing
        // found".
        if (videos != null && videos.size() > 0) {
            return videos;
        }
        return null;
    }

    public void initPattern() {
        // Defaults are built once; later calls only refresh the limits applied by
        // updatePatternInfo.
        if (pattern == null) {
            pattern = new UrlPattern("twitter.com", null, 1);
            Map<String, String> params = new HashMap<>() ;
            // The host and id regexes are meant to be concatenated: host matches the scheme and
            // optional www, m or mobile prefix, and id captures the digits after /status/,
            // /i/web/status/ or statuses/.
            params.put(ExtractorKeys.KEY_HOST_PATTERN, "https?://(?:(?:www|m(?:obile)?)\\.)?twitter\\.com/");
            params.put(ExtractorKeys.KEY_ID_PATTERN, "(?:(?:i/web|[^/]+)/status|statuses)/(\\d+)");
            params.put(ExtractorKeys.KEY_VIDEO_VARIANT_TAG, "tw:videoVariant");
            params.put(ExtractorKeys.KEY_API_URL, "https://twitter.com/i/api/");
            params.put(ExtractorKeys.KEY_FLAG, "NO");
            pattern.setValues(params);
        }
        // Runs on every call, even when the pattern already existed, so the current domain limit
        // for twitter.com is re-applied each time.
        updatePatternInfo(VideoVaultApplication.getInstance().getDomainLimit("twitter.com"));
    }

    @Override
    public boolean startExtract() {

        // Returns true only when the extractor is enabled and a tweet id was found; the actual
        // result arrives later through finish().
        boolean result = false;

        if (isEnable()) {
            // Each fallback literal equals the value initPattern stores, so extraction still works
            // if the pattern lacks a key.
            String pattern1 = getPattern(ExtractorKeys.KEY_HOST_PATTERN, "https?://(?:(?:www|m(?:obile)?)\\.)?twitter\\.com/");
            String pattern2 = getPattern(ExtractorKeys.KEY_ID_PATTERN, "(?:(?:i/web|[^/]+)/status|statuses)/(\\d+)");
            String tweetId = getFirstGroupPatternWithDetails(inputUrl, Pattern.compile(pattern1+pattern2));
            result = !TextUtils.isEmpty(tweetId);
            if (result) {
                GetVideoExtractorTask task = new GetVideoExtractorTask(this);
                // The task receives the original URL at index 0 and the tweet id at index 1, the
                // order doInBackground reads them in.
                AppUtils.executeAsync(task, new String[]{inputUrl, tweetId});
            }
        }
        return result;
    }

    // private task====================================================================================================

    private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
        /**
         * The task is a static nested class and reaches the extractor only through the base task's
         * weak reference, so a running request does not keep the extractor alive.
         */
        GetVideoExtractorTask(ClaVideoExtractorTwitter extractor) {
            super(extractor);
        }

        /**
         * Set from params[0] in doInBackground; _call_api uses it to look up the cookies sent with
         * TweetDetail requests.
         */
        private String inputUrl="";
        /**
         * Written only by the catchTweet* methods on the background thread and read in
         * onPostExecute; it decides whether finishWithMakeVideoInfo builds an item.
         */
        private boolean is_success = false;

        @Override
        protected void onPostExecute(String videoTitle) {

            // If the extractor has already been collected there is nobody to notify, so the result
            // is dropped.
            if (weakReference.get() != null) {
                ClaVideoExtractorTwitter.finishWithVideoInfo((ClaVideoExtractorTwitter) weakReference.get(),is_success,videoTitle,finalObject);
            }
            super.onPostExecute(videoTitle);
        }

        @Override
        protected String doInBackground(String[] params) {
            // params must have the layout built in startExtract: URL first, tweet id second.
            String id = params[1];
            inputUrl = params[0];
            String videoTitle;

            Log.d("Twitter download","catchTweetResultByRestId start");
            // Only the guest-token GraphQL path is used here; it fills finalObject and is_success
            // as side effects, and its return value is only the title.
            videoTitle = catchTweetResultByRestId(id);

            // A null or empty title means the lookup failed or found nothing, so the end marker is
            // logged only after a usable result.
            if(videoTitle != null && !videoTitle.isEmpty()) {
                Log.d("Twitter download","catchTweetResultByRestId end");
            }

            return videoTitle;

        }

        /**
         * Must only be called with a non-empty formats array, as both callers check; it returns
         * the last element after an ascending sort, which is the best format.
         */
        private JSONObject getHighFormat() {

            // A copy is sorted, so the formats array itself keeps its insertion order.
            List list = new ArrayList();

            try
            {
                for(int i=0;i<formats.length();i++)
                    list.add(formats.getJSONObject(i));

                JSONObject res;
                // Keys are compared in priority order, and the first that differs decides: tbr,
                // then height, then width, then protocol, then format_id. A key missing on either
                // side counts as a tie, and any parse error makes the pair compare equal.
                Collections.sort(list, (Comparator) (o1, o2) -> {
                    int quality_res = 0,height_res = 0,width_res = 0,protocol_res = 0,id_res = 0;

                    try
                    {
                        JSONObject node1 = (JSONObject) o1;
                        JSONObject node2 = (JSONObject) o2;

                        if(node1.has("tbr") && node2.has("tbr")) {
                            String quality1 = node1.getString("tbr");
                            String quality2 = node2.getString("tbr");
                            // Example: tbr 832000 against 2176000 gives -1, so the 2176000 entry
                            // sorts later and is preferred; equal values are reset to 0 on the
                            // next line so the next key is tried.
                            quality_res = Integer.parseInt(quality1) >= Integer.parseInt(quality2) ? 1 : -1;
                            quality_res = Integer.valueOf(quality1).equals(Integer.valueOf(quality2)) ? 0 : quality_res;
                        }
                        if(quality_res != 0) {
                            return quality_res;
                        }

                        if(node1.has("height") && node2.has("height")) {
                            String height1 = node1.getString("height");
                            String height2 = node2.getString("height");
                            height_res = Integer.parseInt(height1) >= Integer.parseInt(height2) ? 1 : -1;
                            height_res = Integer.valueOf(height1).equals(Integer.valueOf(height2)) ? 0 : height_res;
                        }
                        if(height_res != 0) {
                            return height_res;
                        }

                        if(node1.has("width") && node2.has("width")) {
                            String width1 = node1.getString("width");
                            String width2 = node2.getString("width");
                            width_res = Integer.parseInt(width1) >= Integer.parseInt(width2) ? 1 : -1;
                            width_res = Integer.valueOf(width1).equals(Integer.valueOf(width2)) ? 0 : width_res;
                        }
                        if(width_res != 0) {
                            return width_res;
                        }

                        // Example: an "https" entry against an "m3u8" entry scores 1, so among
                        // equal sizes a direct file sorts last and wins.
                        if(node1.has("protocol") && node2.has("protocol")) {
                            String protocol1 = node1.getString("protocol");
                            String protocol2 = node2.getString("protocol");
                            boolean isHttp1 = protocol1.equals("http") || protocol1.equals("https");
                            boolean isHttp2 = protocol2.equals("http") || protocol2.equals("https");
                            // plain http(s) ranks above other protocols
                            protocol_res = isHttp1 && !isHttp2 ? 1 : (!isHttp1 && isHttp2 ? -1 : 0);
                        }
                        if(protocol_res != 0) {
                            return protocol_res;
                        }

                        //format_id
                        if(node1.has("format_id") && node2.has("format_id")) {
                            String format_id1 = node1.getString("format_id");
                            String format_id2 = node2.getString("format_id");
                            // The final tie-breaker is plain string order, so "http-950" sorts
                            // after "http-2176000" because '9' is greater than '2'.
                            id_res = format_id1.compareTo(format_id2);
                        }

                        return id_res;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    return 0;
                });

                res = (JSONObject)list.get(list.size()-1);

                return res;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only if copying or sorting threw; the last element in whatever order the
            // list has is returned.
            return (JSONObject)list.get(list.size()-1);
        }

        private String fetchGuestToken(String url) {
            // An empty string signals failure; callers treat empty or null as "no token".
            String res = "";

            try {

                ArrayList<Header> headers = setBaseHeaders();
                String apiUrl = String.format("%s%s", "https://api.twitter.com/1.1/","guest/activate.json");
                // POST to guest/activate.json with the bearer header and, if a ct0 cookie exists,
                // the CSRF header; the token is read from the "guest_token" field of the JSON
                // reply.
                JSONObject json = _download_json(apiUrl,headers.toArray(new Header[0]),null,"POST");
                if (json != null && json.has("guest_token")) {
                    res = json.getString("guest_token");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return res;
        }

        private void _extract_formats_from_vmap_url(String vmapUrl, String videoId) {
            // Cards without a stream URL binding give an empty value here, so nothing is fetched
            // and formats is left unchanged.
            if (TextUtils.isEmpty(vmapUrl)) {
                return;
            }

            // The VMAP XML is downloaded with the standard headers; any parse failure below
            // returns early without adding formats.
            String vmap = getHtml(vmapUrl, getStandardHeaderList(true), "GET", "", null);

            ArrayList<String> urls = new ArrayList<>();

            Document doc;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Coalescing merges CDATA into adjacent text, so the MediaFile value read later is
                // one text node.
                factory.setCoalescing(true);
                try {
                    // External entity resolution is turned off where the parser supports it; a
                    // parser that rejects these features is still used.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(vmap));
                doc = db.parse(inputSource);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            try {
                String tagName = getPattern(ExtractorKeys.KEY_VIDEO_VARIANT_TAG, "tw:videoVariant");
                NodeList nlData = doc.getElementsByTagName(tagName);
                for (int i = 0; i < nlData.getLength(); i++) {
                    // Each variant element becomes one format candidate built from all of its
                    // attributes.
                    Element data = (Element) nlData.item(i);
                    Attr url = data.getAttributeNode("url");
                    // The url attribute is URL-decoded and written back before attributes are
                    // copied, so the JSON sent to _extract_variant_formats holds the decoded URL.
                    String urlValue = URLDecoder.decode(url.getValue(), "UTF-8"); // unquote
                    data.setAttribute("url", urlValue);
                    // Decoded variant URLs are remembered so the MediaFile URL below is not added
                    // a second time.
                    urls.add(urlValue);

                    JSONObject me = new JSONObject();
                    NamedNodeMap attrs = data.getAttributes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Node attrNode = attrs.item(j);
                        String nodename = attrNode.getNodeName();
                        String nodevalue = attrNode.getNodeValue();
                        me.put(nodename, nodevalue);
                    }

                    // Attributes such as "bitrate" carry over as strings; _extract_variant_formats
                    // reads them with optInt.
                    _extract_variant_formats(me);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {

                // Uses only the first MediaFile; a document without one throws here, is logged,
                // and ends the method.
                String mediaUrl = doc.getElementsByTagName("MediaFile").item(0).getFirstChild().getNodeValue().trim();

                if (!urls.contains(mediaUrl)) {
                    JSONObject me = new JSONObject();
                    me.put("url", mediaUrl);
                    _extract_variant_formats(me);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Adds at most one entry to formats for a direct file; HLS playlists go to
         * _extract_m3u8_formats instead, and errors are swallowed so one bad variant doesn't stop
         * the rest.
         */
        private void _extract_variant_formats(JSONObject variant) {

            try {

                String variantUrl = variant.optString("url");
                if (TextUtils.isEmpty(variantUrl)) {
                    return;
                }

                if (variantUrl.contains(".m3u8")) {
                    _extract_m3u8_formats(variantUrl, "mp4", "m3u8_native", "hls");
                } else {
                    // 1000 is the bitrate used when the variant has neither "bitrate" nor
                    // "bit_rate", so such entries still get a ranking value.
                    int tbr = 1000;
                    if (variant.has("bitrate")) {
                        tbr = variant.optInt("bitrate");
                    } else if (variant.has("bit_rate")) {
                        tbr = variant.optInt("bit_rate");
                    }

                    JSONObject fmt = new JSONObject();
                    // Example: bitrate 832000 gives "http-832000", a missing bitrate gives
                    // "http-1000", and a bitrate of 0 gives plain "http".
                    String format_id = String.format("http%s", tbr > 0 ? String.format("-%d", tbr) : "");
                    fmt.put("format_id", format_id);
                    fmt.put("url", variantUrl);
                    fmt.put("tbr", tbr);
                    fmt.put("ext", "mp4");
                    formats.put(fmt);
                }

            } catch (Exception ex) {
            }

        }

        /**
         * Media without video_info (photos, for example) add nothing; a failing variant is skipped
         * and the loop continues.
         */
        private void extract_from_video_info(JSONObject med) {

            JSONObject video_info = med.optJSONObject("video_info");
            if (video_info == null) {
                return;
            }

            JSONArray variants = video_info.optJSONArray("variants");
            if (variants != null && variants.length() > 0) {
                for (int i = 0; i < variants.length(); i ++) {
                    try {
                        JSONObject variant = variants.getJSONObject(i);
                        _extract_variant_formats(variant);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        private String get_binding_value(JSONObject bindings, String key) {

            if (bindings == null) {
                return "";
            }

            JSONObject binding_value = bindings.optJSONObject(key);
            if (binding_value != null) {
                return binding_value.optString(binding_value.optString("type").toLowerCase() + "_value");
            }

            return "";
        }

        /**
         * Returns null when the page holds no gt assignment, otherwise the digit string.
         */
        private String getGuestToken() {

            String guestToken = null;
            ArrayList<Header> headers = new ArrayList<>();
            String baseUrl = "https://twitter.com";
            String guestCookie = "";
            // Only the guest-related cookies are forwarded, each written back as "name=value;".
            String cookie = CookieManager.getInstance().getCookie(baseUrl);
            String[] params = cookie.split(";");
            for (int i = 0; i < params.length; i ++) {
                String param = params[i].trim();
                if (param.startsWith("guest_id=") || param.startsWith("guest_id_ads=") || param.startsWith("guest_id_marketing=") || param.startsWith("personalization_id")) {
                    guestCookie += (param + ";");
                }
            }
            headers.add(new BasicHeader("Cookie", guestCookie));
            String out = getHtml(baseUrl, headers.toArray(new Header[0]), "GET", "", "\n\n");
            ArrayList<String> patterns = new ArrayList<>();
            // Example: a page containing document.cookie="gt=123;" yields "123".
            patterns.add("\\.cookie\\s*=\\s*[\"\\']gt=(\\d+);");
            String gt = _search_regex(patterns, out);
            if (!TextUtils.isEmpty(gt)) {
                guestToken = gt;
            }

            return guestToken;
        }

        /**
         * Pulls the ct0 cookie value, which is sent as the x-csrf-token header.
         */
        private String getCsrfTokenFromCookie(String cookie){

            if(cookie == null || cookie.isEmpty())
                return "";

            // When "ct0=" is absent, indexOf gives -1 and start becomes 3, which the next check
            // turns into "".
            int start = cookie.indexOf("ct0=")+4;
            if(start < 4)
                return "";

            // Example: "a=1; ct0=abc; b=2" gives start 9 and end 12, so "abc" is returned; a ct0
            // at the end of the string reads up to its length.
            int end = cookie.indexOf(";",start);
            if(end < 0)
                end = cookie.length();
            if(start < 0 || end > cookie.length() || start >= end)
                return "";

            return cookie.substring(start,end);
        }

        private JSONObject _call_api(String endpoint, JSONObject params) {
            // Sends the caller's cookies for inputUrl along with their ct0 value as CSRF token, so
            // this path relies on the cookie store holding a session.
            ArrayList<Header> headers = new ArrayList<>();
            String auth = "<TWITTER_WEB_BEARER_TOKEN>";
            headers.add(new BasicHeader("Authorization", String.format("Bearer %s", auth)));

            String cookie = CookieManager.getInstance().getCookie(inputUrl);
            String token = getCsrfTokenFromCookie(cookie);

            String base_api_url = getPattern(ExtractorKeys.KEY_API_URL, "https://twitter.com/i/api/");

            try {
                headers.add(new BasicHeader("x-csrf-token", token));
                headers.add(new BasicHeader("Cookie", cookie));

            } catch (Exception ex) {
            }

            String api_url = String.format("%s%s", base_api_url, endpoint);
            // The endpoint is appended to the configured API base, then every key in params
            // becomes a query parameter.
            String newUrl = update_url_query(api_url, params);
            return _download_json(newUrl, headers.toArray(new Header[0]), null, "GET");
        }

        private String catchTweetDetail(String id) {

            String videoTitle;

            // TweetDetail variant: the tweet is found inside a conversation timeline rather than
            // fetched directly; from there on the steps match catchTweetResultByRestId.
            JSONObject params = new JSONObject();
            try {
                String variables = String.format("{\"focalTweetId\":\"%s\",\"referrer\":\"gallery\",\"with_rux_injections\":false,\"includePromotedContent\":true,\"withCommunity\":true,\"withQuickPromoteEligibilityTweetFields\":true,\"withBirdwatchNotes\":true,\"withVoice\":true,\"withV2Timeline\":true}",id);
                String features = "{\"rweb_lists_timeline_redesign_enabled\":true,\"responsive_web_graphql_exclude_directive_enabled\":true,\"verified_phone_label_enabled\":false,\"creator_subscriptions_tweet_preview_api_enabled\":true,\"responsive_web_graphql_timeline_navigation_enabled\":true,\"responsive_web_graphql_skip_user_profile_image_extensions_enabled\":false,\"tweetypie_unmention_optimization_enabled\":true,\"responsive_web_edit_tweet_api_enabled\":true,\"graphql_is_translatable_rweb_tweet_is_translatable_enabled\":true,\"view_counts_everywhere_api_enabled\":true,\"longform_notetweets_consumption_enabled\":true,\"responsive_web_twitter_article_tweet_consumption_enabled\":false,\"tweet_awards_web_tipping_enabled\":false,\"freedom_of_speech_not_reach_fetch_enabled\":true,\"standardized_nudges_misinfo\":true,\"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\":true,\"longform_notetweets_rich_text_read_enabled\":true,\"longform_notetweets_inline_media_enabled\":true,\"responsive_web_media_download_video_enabled\":false,\"responsive_web_enhance_cards_enabled\":false}";
                params.put("variables",variables);
                params.put("features",features);
                params.put("fieldToggles","{\"withArticleRichContentState\":false}");

                JSONObject data = _call_api("graphql/3XDB26fBve-MmjHaWTUZxA/TweetDetail", params);
                JSONObject detailInfo = null;

                if (data == null) {
                    return null;
                }

                // A missing key anywhere in this chain throws JSONException, which returns "".
                JSONArray instructions = data.getJSONObject("data").getJSONObject("threaded_conversation_with_injections_v2").getJSONArray("instructions");

                for(int i =0;i<instructions.length();i++) {

                    JSONObject instruction = instructions.getJSONObject(i);
                    if(!instruction.getString("type").equals("TimelineAddEntries"))
                        continue;

                    JSONArray entries = instruction.getJSONArray("entries");
                    for(int j=0;j<entries.length();j++) {

                        JSONObject entry = entries.getJSONObject(j);
                        String entryId = entry.getString("entryId");
                        // Entries are matched by their entryId containing the tweet id, and the
                        // first match wins.
                        if(entryId.contains(id)) {
                            JSONObject itemContent = entry.getJSONObject("content").getJSONObject("itemContent");
                            // detailInfo stays null when no entry matched, which returns null
                            // below.
                            detailInfo = itemContent.getJSONObject("tweet_results").getJSONObject("result").getJSONObject("legacy");
                            break;
                        }
                    }

                    // only the first TimelineAddEntries instruction is searched
                    break;

                }

                if(detailInfo == null){
                    return null;
                }

                String text = detailInfo.optString("full_text", "");
                text = text.replace("\n", " ");
                text= text.replaceFirst("\\s+(https?://[^ ]+)", "");

                if (detailInfo.has("user")) {
                    JSONObject user = detailInfo.getJSONObject("user");
                    String userName = user.optString("name");
                    if (!TextUtils.isEmpty(userName)) {
                        // Title becomes "Name - text"; with no name and no text the fallback below
                        // produces "Twitter - 12345".
                        text = String.format("%s - %s",user.optString("name"),text);
                    }
                }

                if(TextUtils.isEmpty(text)) {
                    text = "Twitter - "+id;
                }
                videoTitle = text;

                JSONObject media = null;
                // Only the first attached media is considered.
                if (detailInfo.has("extended_entities")) {
                    JSONObject extendedEntities = detailInfo.getJSONObject("extended_entities");
                    if (extendedEntities.has("media")) {
                        JSONArray extendedArray = extendedEntities.getJSONArray("media");
                        if (extendedArray.length() > 0) {
                            media = extendedArray.getJSONObject(0);
                        }
                    }
                }

                // Photo-only tweets and tweets without media are handled through their card or
                // their first link.
                if (media == null || media.optString("type").equals("photo")) {

                    String firstUrl;
                    JSONObject card = detailInfo.optJSONObject("card");
                    // With no card, the first expanded URL in the tweet's entities becomes the
                    // result as-is; no URL means "" and is_success stays false.
                    if (card == null) {

                        JSONObject entities = detailInfo.optJSONObject("entities");
                        if(entities != null){
                            JSONArray urls = entities.optJSONArray("urls");
                            firstUrl = "";
                            if(urls != null && urls.length() > 0){
                                JSONObject url = urls.optJSONObject(0);
                                if(url != null) {
                                    firstUrl = url.optString("expanded_url");
                                }
                            }
                        }else{
                            firstUrl = "";
                        }

                        if (TextUtils.isEmpty(firstUrl)) {
                            return "";
                        }else{
                            finalObject = new JSONObject();
                            finalObject.put("url",firstUrl);
                            this.is_success = true;
                            return videoTitle;
                        }
                    }

                    JSONObject bindings = card.optJSONObject("binding_values");
                    // The card name's last ":"-separated part picks the branch, e.g. "foo:player"
                    // gives "player".
                    String[] nameCard = card.optString("name").split(":");
                    String cardName = nameCard[nameCard.length-1];

                    switch (cardName) {
                        case "player":
                            firstUrl = get_binding_value(bindings, "player_url");
                            break;
                        case "periscope_broadcast":
                            firstUrl = get_binding_value(bindings, "url");
                            if (TextUtils.isEmpty(firstUrl)) {
                                firstUrl = get_binding_value(bindings, "player_url");
                            }
                            break;
                        case "broadcast":
                            firstUrl = get_binding_value(bindings, "broadcast_url");
                            break;
                        case "summary":
                            firstUrl = get_binding_value(bindings, "card_url");
                            break;
                        // The binding holds a JSON string; each entry under media_entities is run
                        // through extract_from_video_info, adding its variants to formats.
                        case "unified_card":
                            firstUrl = "";
                            String unifiedMediaData = get_binding_value(bindings, "unified_card");
                            JSONObject unifiedMediaInfo = new JSONObject(unifiedMediaData);
                            JSONObject mediaEntities = unifiedMediaInfo.optJSONObject("media_entities");
                            if (mediaEntities != null) {
                                Iterator<?> keys = mediaEntities.keys();
                                while (keys.hasNext()) {
                                    String key = (String)keys.next();
                                    JSONObject mediaData = mediaEntities.getJSONObject(key);
                                    firstUrl = "";
                                    extract_from_video_info(mediaData);
                                }
                            }
                            break;
                        // Any other card name is treated as a VMAP player: "amplify" reads
                        // amplify_url_vmap, all others player_stream_url.
                        default:
                            boolean isAmplify = cardName.equals("amplify");
                            String vmapUrl = get_binding_value(bindings, isAmplify ? "amplify_url_vmap" : "player_stream_url");
                            String videoId = get_binding_value(bindings, String.format("%s_content_id", isAmplify ? cardName : "player"));
                            _extract_formats_from_vmap_url(vmapUrl, !TextUtils.isEmpty(videoId) ? videoId : id);
                            firstUrl = "";
                            break;
                    }

                    // The single-URL cases return immediately; unified and VMAP cases fall through
                    // with firstUrl empty and use formats instead.
                    if (!TextUtils.isEmpty(firstUrl)) {
                        finalObject = new JSONObject();
                        finalObject.put("url",firstUrl);
                        this.is_success = true;
                        return videoTitle;
                    }

                } else {
                    // A non-photo first media supplies formats from its video_info variants.
                    extract_from_video_info(media);
                }

                // Only when at least one format was collected is the best one picked.
                if (formats.length() > 0) {
                    finalObject = getHighFormat();
                }

                // Success is recorded even if formats stayed empty, in which case finalObject is
                // not set here.
                this.is_success = true;

            } catch (JSONException ex) {
                ex.printStackTrace();
                return "";
            }

            return videoTitle;

        }

        private String update_url_query(String url, JSONObject params) {
            // Uri.Builder percent-encodes each value, so JSON strings such as variables travel as
            // encoded query text.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            Iterator<?> keys = params.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                try {
                    // Values are read as strings; a key that fails is logged and left out while
                    // the rest are still appended.
                    String value = params.getString(key);
                    builder.appendQueryParameter(key, value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            url = builder.build().toString();
            return url;
        }

        /**
         * Authorization uses getAuthToken; the CSRF header is added only when a ct0 cookie for the
         * API host exists, unlike _call_api, which always adds it.
         */
        private ArrayList<Header> setBaseHeaders() {
            ArrayList<Header> headers = new ArrayList<>();
            String bearerToken = getAuthToken();
            headers.add(new BasicHeader("Authorization", String.format("Bearer %s", bearerToken)));
            String cookie = CookieManager.getInstance().getCookie("https://api.twitter.com/1.1/");
            String token = getCsrfTokenFromCookie(cookie);
            try {
                if (!TextUtils.isEmpty(token)) {
                    headers.add(new BasicHeader("x-csrf-token", token));
                }
            } catch (Exception ex) {
            }
            return headers;
        }

        /**
         * Main path used by doInBackground: returns null when the response is missing, "" on a
         * JSON error or when nothing playable is found, and otherwise the title, setting
         * finalObject and is_success along the way.
         */
        private String catchTweetResultByRestId(String id) {

            String videoTitle;

            JSONObject params = new JSONObject();
            try {
                ArrayList<Header> headers = new ArrayList<>();

                // Only the tweet id varies; variables, features and fieldToggles are sent as JSON
                // strings in the query.
                String variables = String.format("{\"tweetId\":\"%s\",\"withCommunity\":false,\"includePromotedContent\":false,\"withVoice\":false}",id);
                String features = "{\"creator_subscriptions_tweet_preview_api_enabled\":true,\"tweetypie_unmention_optimization_enabled\":true,\"responsive_web_edit_tweet_api_enabled\":true,\"graphql_is_translatable_rweb_tweet_is_translatable_enabled\":true,\"view_counts_everywhere_api_enabled\":true,\"longform_notetweets_consumption_enabled\":true,\"responsive_web_twitter_article_tweet_consumption_enabled\":false,\"tweet_awards_web_tipping_enabled\":false,\"freedom_of_speech_not_reach_fetch_enabled\":true,\"standardized_nudges_misinfo\":true,\"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\":true,\"longform_notetweets_rich_text_read_enabled\":true,\"longform_notetweets_inline_media_enabled\":true,\"responsive_web_graphql_exclude_directive_enabled\":true,\"verified_phone_label_enabled\":false,\"responsive_web_media_download_video_enabled\":false,\"responsive_web_graphql_skip_user_profile_image_extensions_enabled\":false,\"responsive_web_graphql_timeline_navigation_enabled\":true,\"responsive_web_enhance_cards_enabled\":false}";

                params.put("variables",variables);
                params.put("features",features);
                params.put("fieldToggles","{\"withArticleRichContentState\":false}");

                // The guest token must be obtained first, because the GraphQL request below is
                // sent with the x-guest-token header.
                String guestToken = fetchGuestToken(id);

                if(guestToken == null || guestToken == ""){
                    return "";
                }

                String base_api_url = getPattern(ExtractorKeys.KEY_API_URL, "https://twitter.com/i/api/");
                // No cookies or CSRF token are sent on this request; the bearer and guest token
                // are its only credentials.
                headers.add(new BasicHeader("Authorization", "Bearer " + getAuthToken()));
                headers.add(new BasicHeader("x-guest-token", guestToken));

                String api_url = String.format("%s%s", base_api_url, "graphql/2ICDjqPd81tulZcYrtpTuQ/TweetResultByRestId");
                String newUrl = update_url_query(api_url, params);

                JSONObject data = _download_json(newUrl, headers.toArray(new Header[0]), null, "GET");

                if (data == null) {
                    return null;
                }

                // root_data holds the author under "core", while legacy holds the tweet fields; a
                // missing level throws and returns "".
                JSONObject root_data = data.getJSONObject("data").getJSONObject("tweetResult").getJSONObject("result");
                JSONObject detailInfo = data.getJSONObject("data").getJSONObject("tweetResult").getJSONObject("result").getJSONObject("legacy");

                if(detailInfo == null)
                    return null;

                String text = detailInfo.optString("full_text", "");
                text = text.replace("\n", " ");
                text= text.replaceFirst("\\s+(https?://[^ ]+)", "");

                // The author's display name comes from core.user_results.result.legacy here,
                // rather than legacy.user as in the TweetDetail path.
                if (root_data.has("core")) {
                    JSONObject user = root_data.getJSONObject("core").getJSONObject("user_results").getJSONObject("result").getJSONObject("legacy");
                    String userName = user.optString("name");
                    if (!TextUtils.isEmpty(userName)) {
                        text = String.format("%s - %s",userName,text);
                    }
                }

                if(TextUtils.isEmpty(text)) {
                    text = "Twitter - "+id;
                }
                videoTitle = text;

                JSONObject media = null;
                if (detailInfo.has("extended_entities")) {
                    // Unlike catchTweetDetail, a missing "media" array under extended_entities
                    // throws and ends with "".
                    JSONArray extendedArray = detailInfo.getJSONObject("extended_entities").getJSONArray("media");
                    if (extendedArray.length() > 0) {
                        media = extendedArray.getJSONObject(0);
                    }
                }

                // Same selection as in catchTweetDetail: photo-only or media-less tweets go
                // through their card or first link.
                if (media == null || media.optString("type").equals("photo")) {

                    String firstUrl = "";
                    JSONObject card = detailInfo.optJSONObject("card");
                    if (card == null) {

                        JSONObject entities = detailInfo.optJSONObject("entities");
                        if(entities != null){
                            JSONArray urls = entities.optJSONArray("urls");
                            if(urls != null && urls.length() > 0){
                                JSONObject url = urls.optJSONObject(0);
                                if(url != null) {
                                    firstUrl = url.optString("expanded_url");
                                }
                            }
                        }

                        if (TextUtils.isEmpty(firstUrl)) {
                            return "";
                        }else{
                            finalObject = new JSONObject();
                            finalObject.put("url",firstUrl);
                            this.is_success = true;
                            return videoTitle;
                        }
                    }

                    JSONObject bindings = card.optJSONObject("binding_values");
                    String[] nameCard = card.optString("name").split(":");
                    String cardName = nameCard[nameCard.length-1];

                    // Branches behave as in catchTweetDetail: player, periscope_broadcast,
                    // broadcast and summary give one URL directly, while unified_card and the VMAP
                    // default fill formats.
                    switch (cardName) {
                        case "player":
                            firstUrl = get_binding_value(bindings, "player_url");
                            break;
                        case "periscope_broadcast":
                            firstUrl = get_binding_value(bindings, "url");
                            if (TextUtils.isEmpty(firstUrl)) {
                                firstUrl = get_binding_value(bindings, "player_url");
                            }
                            break;
                        case "broadcast":
                            firstUrl = get_binding_value(bindings, "broadcast_url");
                            break;
                        case "summary":
                            firstUrl = get_binding_value(bindings, "card_url");
                            break;
                        case "unified_card":
                            firstUrl = "";
                            String unifiedMediaData = get_binding_value(bindings, "unified_card");
                            JSONObject unifiedMediaInfo = new JSONObject(unifiedMediaData);
                            JSONObject mediaEntities = unifiedMediaInfo.optJSONObject("media_entities");
                            if (mediaEntities != null) {
                                Iterator<?> keys = mediaEntities.keys();
                                while (keys.hasNext()) {
                                    String key = (String)keys.next();
                                    JSONObject mediaData = mediaEntities.getJSONObject(key);
                                    firstUrl = "";
                                    extract_from_video_info(mediaData);
                                }
                            }
                            break;
                        default:
                            boolean isAmplify = cardName.equals("amplify");
                            String vmapUrl = get_binding_value(bindings, isAmplify ? "amplify_url_vmap" : "player_stream_url");
                            String videoId = get_binding_value(bindings, String.format("%s_content_id", isAmplify ? cardName : "player"));
                            // The chosen content id, or the tweet id as fallback, is passed to the
                            // VMAP parser.
                            _extract_formats_from_vmap_url(vmapUrl, TextUtils.isEmpty(videoId) ? id : videoId);
                            firstUrl = "";
                            break;
                    }

                    if (!TextUtils.isEmpty(firstUrl)) {
                        finalObject = new JSONObject();
                        finalObject.put("url",firstUrl);
                        this.is_success = true;
                        return videoTitle;
                    }

                } else {
                    extract_from_video_info(media);
                }

                // The best of the collected variants becomes finalObject, which onPostExecute
                // hands to finishWithMakeVideoInfo.
                if (formats.length() > 0) {
                    finalObject = getHighFormat();
                }

                this.is_success = true;

            } catch (JSONException ex) {
                ex.printStackTrace();
                return "";
            }

            return videoTitle;

        }

        /**
         * Same pattern against the public syndication endpoint, which needs no token; there the
         * tweet is shaped with "text" and "mediaDetails" instead of "full_text" and
         * "extended_entities".
         */
        private String catchTweetResult(String id) {

            String videoTitle;

            try {
                ArrayList<Header> headers = new ArrayList<>();
                // The only header sent is a fixed User-Agent.
                headers.add(new BasicHeader("User-Agent", "Googlebot"));

                String contentUrl = String.format("https://cdn.syndication.twimg.com/tweet-result?id=%s", id);

                JSONObject detailInfo = _download_json(contentUrl, headers.toArray(new Header[0]), null, "GET");

                if(detailInfo == null)
                    return null;

                // The title is built the same way as in the GraphQL methods, with author name
                // taken from the top-level "user" object.
                String text = detailInfo.optString("text", "");
                text = text.replace("\n", " ");
                text= text.replaceFirst("\\s+(https?://[^ ]+)", "");

                if (detailInfo.has("user")) {
                    JSONObject user = detailInfo.getJSONObject("user");
                    String userName = user.optString("name");
                    if (!TextUtils.isEmpty(userName)) {
                        text = String.format("%s - %s",userName,text);
                    }
                }

                if(TextUtils.isEmpty(text)) {
                    text = "Twitter - "+id;
                }
                videoTitle = text;

                JSONObject media = null;
                // mediaDetails is an array at the top level; its first element plays the role of
                // the first extended media.
                if (detailInfo.has("mediaDetails")) {
                    JSONArray extendedArray = detailInfo.getJSONArray("mediaDetails");
                    if (extendedArray.length() > 0) {
                        media = extendedArray.getJSONObject(0);
                    }
                }

                if (media == null || media.optString("type").equals("photo")) {

                    String firstUrl = "";
                    JSONObject card = detailInfo.optJSONObject("card");
                    if (card == null) {

                        JSONObject entities = detailInfo.optJSONObject("entities");
                        if(entities != null){
                            JSONArray urls = entities.optJSONArray("urls");
                            if(urls != null && urls.length() > 0){
                                JSONObject url = urls.optJSONObject(0);
                                if(url != null) {
                                    firstUrl = url.optString("expanded_url");
                                }
                            }
                        }

                        if (TextUtils.isEmpty(firstUrl)) {
                            return "";
                        }else{
                            finalObject = new JSONObject();
                            finalObject.put("url",firstUrl);
                            this.is_success = true;
                            return videoTitle;
                        }
                    }

                    // The card branches and the format selection that follow are the same as in
                    // the two GraphQL methods.
                    JSONObject bindings = card.optJSONObject("binding_values");
                    String[] nameCard = card.optString("name").split(":");
                    String cardName = nameCard[nameCard.length-1];

                    switch (cardName) {
                        case "player":
                            firstUrl = get_binding_value(bindings, "player_url");
                            break;
                        case "periscope_broadcast":
                            firstUrl = get_binding_value(bindings, "url");
                            if (TextUtils.isEmpty(firstUrl)) {
                                firstUrl = get_binding_value(bindings, "player_url");
                            }
                            break;
                        case "broadcast":
                            firstUrl = get_binding_value(bindings, "broadcast_url");
                            break;
                        case "summary":
                            firstUrl = get_binding_value(bindings, "card_url");
                            break;
                        case "unified_card":
                            firstUrl = "";
                            String unifiedMediaData = get_binding_value(bindings, "unified_card");
                            JSONObject unifiedMediaInfo = new JSONObject(unifiedMediaData);
                            JSONObject mediaEntities = unifiedMediaInfo.optJSONObject("media_entities");
                            if (mediaEntities != null) {
                                Iterator<?> keys = mediaEntities.keys();
                                while (keys.hasNext()) {
                                    String key = (String)keys.next();
                                    JSONObject mediaData = mediaEntities.getJSONObject(key);
                                    firstUrl = "";
                                    extract_from_video_info(mediaData);
                                }
                            }
                            break;
                        default:
                            boolean isAmplify = cardName.equals("amplify");
                            String vmapUrl = get_binding_value(bindings, isAmplify ? "amplify_url_vmap" : "player_stream_url");
                            String videoId = get_binding_value(bindings, String.format("%s_content_id", isAmplify ? cardName : "player"));
                            _extract_formats_from_vmap_url(vmapUrl, !TextUtils.isEmpty(videoId) ? videoId : id);
                            firstUrl = "";
                            break;
                    }

                    if (!TextUtils.isEmpty(firstUrl)) {
                        finalObject = new JSONObject();
                        finalObject.put("url",firstUrl);
                        this.is_success = true;
                        return videoTitle;
                    }

                } else {
                    extract_from_video_info(media);
                }

                // As above, finalObject is chosen only when formats has entries.
                if (formats.length() > 0) {
                    finalObject = getHighFormat();
                }

                this.is_success = true;

            } catch (JSONException ex) {
                ex.printStackTrace();
                return "";
            }

            return videoTitle;
        }
    }

    /**
     * Static bridge that the static nested task uses to reach the extractor's private finishing
     * step.
     */
    static void finishWithVideoInfo(ClaVideoExtractorTwitter extractor, boolean ok, String videoTitle, JSONObject qualityData) {
        extractor.finishWithMakeVideoInfo(ok,videoTitle,qualityData);
    }

    /**
     * Supplies _AUTH to the guest-token and TweetResultByRestId requests.
     */
    static String getAuthToken(){
        return _AUTH;
    }
}
