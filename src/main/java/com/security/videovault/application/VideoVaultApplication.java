package com.security.videovault.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.security.videovault.activity.navigation.FrameTabActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.callback.ProgressCallback;
import app.lock.AppLockManager;
import app.media2.PrefsHelper;
import app.network.ApiClient;
import browser.BrowserUtils;
import model.ExtractorKeys;
import model.MediaItem;

/**
 * The app's shared state: the session with the app API and the para* settings it hands out, the
 * licence and ad flags, the open vault, what is playing, the main tab screen and the current
 * screen. Registers with the API on first start and then loads settings, patterns and prohibited
 * domains; the replies are merged into the server settings read through getIntSetting,
 * getStringSetting and getArraySetting.
 */
public class VideoVaultApplication extends Application {

    private static VideoVaultApplication instance;

    /** Set while an interstitial is loaded and not yet hidden (FrameTabActivity). */
    public boolean isPremium = false;
    /** Rewarded ad available: false while the local play limit holds (FrameTabActivity). */
    public boolean hasNetwork = false;
    /** The review offer was taken (SettingExpirationExtendActivity). */
    public boolean isTablet = false;
    /** True while the NEW_USER registration is in flight. */
    public boolean registering = false;
    /** The update dialog was shown in this process (SettingActivity). */
    public boolean updatePromptShown = false;
    public boolean extendBadgeVisible = false;
    /** True while a purchase registration is in flight (BaseActivity). */
    public boolean isBeta = false;

    private final Map<String, Object> serverParams = new HashMap<>();
    private String sessionId = "";
    private String sessionKey = "";
    private boolean firstRun = false;
    private boolean authorized = false;

    private boolean licensePurchased = false;
    private boolean adRemoved = false;
    private boolean adShowing = false;
    private boolean loggedIn = false;
    private boolean playerActive = false;
    private boolean downloading = false;
    private String playbackUrl = "";

    private String urlFilter = "";
    private int playingState = -1;
    private String playFrom = "";
    private MediaItem lastPlayed = null;
    private MediaItem currentVideo = null;
    private String currentTitle = "";
    private String pendingUrl = "";
    private String userAgent = "";

    private FrameTabActivity mainTab = null;
    private Activity currentActivity = null;

    private final List<String> extractors = new ArrayList<>();
    private final Map<String, String> domainLimits = new HashMap<>();
    private final Map<String, String> userAgents = new HashMap<>();
    private final Map<String, String> encryptedDomains = new HashMap<>();
    private final Map<String, String[]> contentTypes = new HashMap<>();

    public static VideoVaultApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLockManager.getInstance().init(this);
        // the thumbnails of the lists (ThumbnailLoader) go through the shared ImageLoader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        sessionId = PrefsHelper.getString2(this, "MagicalGate", "session_id", "");
        sessionKey = PrefsHelper.getString2(this, "MagicalGate", "session_key", "");
        firstRun = TextUtils.isEmpty(sessionId);
        if (firstRun) {
            register();
        } else {
            requestServerData();
        }
    }

    /**
     * NEW_USER: the reply's para1/para2 are the session id and key, kept in MagicalGate.
     */
    private void register() {
        registering = true;
        ApiClient apiClient = new ApiClient(this, serverCallback);
        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (apiClient.newUser("", uid == null ? "" : uid) != 0) {
            registering = false;
        }
    }

    private void requestServerData() {
        ApiClient apiClient = new ApiClient(this, serverCallback);
        apiClient.getSettingInfo();
        apiClient.getPattern();
        apiClient.getProhibitDomain();
    }

    private final ProgressCallback serverCallback = new ProgressCallback() {
        @Override
        public void onProgress(String name, int progress) {
            if ("NEW_USER".equals(name)) {
                registering = false;
            }
        }

        @Override
        public void onSuccess(String name, String body) {
            JSONObject reply;
            try {
                reply = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
                registering = false;
                return;
            }
            mergeServerParams(reply);
            switch (name) {
                case "NEW_USER":
                    sessionId = reply.optString("para1");
                    sessionKey = reply.optString("para2");
                    PrefsHelper.putString(VideoVaultApplication.this, "MagicalGate", "session_id", sessionId);
                    PrefsHelper.putString(VideoVaultApplication.this, "MagicalGate", "session_key", sessionKey);
                    PrefsHelper.putInt(VideoVaultApplication.this, "MagicalGate", "validUseTime", reply.optInt("para4"));
                    registering = false;
                    sendBroadcast(new Intent("com.security.videovault.device.regist.success")
                            .setPackage("com.security.videovault"));
                    requestServerData();
                    break;
                case "GET_SETTING_INFO":
                    authorized = true;
                    PrefsHelper.putInt(VideoVaultApplication.this, "MagicalGate", "validUseTime", reply.optInt("para4"));
                    if (reply.optInt("para9") == 1) {
                        setLicensePurchased(true);
                    }
                    if (reply.optInt("para10") == 1) {
                        setAdRemoved(true);
                    }
                    sendBroadcast(new Intent("com.security.videovault.extension.of.term.status")
                            .setPackage("com.security.videovault"));
                    break;
                case "GET_PATTERN":
                    initDomainLimits();
                    initExtractors();
                    initUserAgents();
                    initEncryptedDomains();
                    initContentTypes();
                    break;
            }
        }

        @Override
        public void onFailure(String name) {
            if ("NEW_USER".equals(name)) {
                registering = false;
            }
        }
    };

    private void mergeServerParams(JSONObject reply) {
        Iterator<String> keys = reply.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            serverParams.put(key, reply.opt(key));
        }
    }

    // ---- server settings (para* values) ----

    public Map<String, Object> getServerParams() {
        return serverParams;
    }

    public int getIntSetting(String key, int defValue) {
        Object value = serverParams.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
            return defValue;
        }
    }

    public String getStringSetting(String key, String defValue) {
        Object value = serverParams.get(key);
        return value == null || value == JSONObject.NULL ? defValue : String.valueOf(value);
    }

    public JSONArray getArraySetting(String key, JSONArray defValue) {
        Object value = serverParams.get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return new JSONArray(String.valueOf(value));
        } catch (Exception e) {
            return defValue;
        }
    }

    public void putIntSetting(String key, int value) {
        serverParams.put(key, value);
    }

    // ---- session and versions ----

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /** The settings of this process were loaded from the server (GET_SETTING_INFO). */
    public boolean isAuthorized() {
        return authorized;
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public String getPlatform() {
        return "android";
    }

    /** The WebView user agent that FrameTabActivity stores in MagicalGate. */
    public String getUserAgentString() {
        return PrefsHelper.getString2(this, "MagicalGate", "userAgentString", "");
    }

    public String getUserAid() {
        return "";
    }

    public String buildRequestUserAgent(String action) {
        return getPackageName() + "/" + getVersionName() + " (" + getPlatform() + "; " + action + ")";
    }

    // ---- licence, ads, free time ----

    public boolean isLicensePurchased() {
        return licensePurchased;
    }

    public void setLicensePurchased(boolean purchased) {
        licensePurchased = purchased;
    }

    public boolean isAdRemoved() {
        return adRemoved;
    }

    public void setAdRemoved(boolean removed) {
        adRemoved = removed;
    }

    /** The free time (MagicalGate validUseTime, seconds) is used up. */
    public boolean isFreeLimitReached() {
        return PrefsHelper.getInt2(this, "MagicalGate", "validUseTime", 0) <= 0;
    }

    /** The review bonus was granted (ExtensionCallback writes MagicalGate review). */
    public boolean isRewardUsed() {
        return PrefsHelper.getBoolean2(this, "MagicalGate", "review", false);
    }

    /** Rewarded ads are available again once the play window has ended or plays are left. */
    public void reloadRewardState() {
        long now = System.currentTimeMillis() / 1000;
        long start = PrefsHelper.getInt2(this, "MagicalGate", "video_ad_play_start", 0);
        long period = PrefsHelper.getInt2(this, "MagicalGate", "video_ad_play_period", 86400);
        int limit = PrefsHelper.getInt2(this, "MagicalGate", "video_ad_play_count", 5);
        int count = PrefsHelper.getInt2(this, "MagicalGate", "video_ad_play_local_count", 0);
        hasNetwork = now > start + period || count < limit;
    }

    public boolean isAdShowing() {
        return adShowing;
    }

    /** The ad page was agreed to (AdvertisingWebviewActivity). */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** The passcode unlock screen is showing. */
    public boolean isPlayerActive() {
        return playerActive;
    }

    public void setPlayerActive(boolean active) {
        playerActive = active;
    }

    /** A push URL was opened. */
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** A push URL that arrived before there was a session. */
    public void setPlaybackUrl(String url) {
        playbackUrl = url;
    }

    /** The restore code from a vk://video_vault/?restore_code= link. */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String code) {
        userAgent = code;
    }

    // ---- open vault, bookmarks ----

    /** Name of the open vault; "" when none is open. */
    public String getUrlFilter() {
        return urlFilter;
    }

    public void setUrlFilter(String vault) {
        urlFilter = vault == null ? "" : vault;
    }

    /** Bookmark revision exchanged with SYNC_BOOKMARK (para58), kept in MagicalGate across starts. */
    public int getUserId() {
        return PrefsHelper.getInt2(this, "MagicalGate", "bookmark_revision", 0);
    }

    public void setUserId(int revision) {
        PrefsHelper.putInt(this, "MagicalGate", "bookmark_revision", revision);
    }

    public void markBookmarksChanged() {
        setUserId(getUserId() + 1);
    }

    // ---- playing ----

    /** The player's state: -1 nothing to play, 0 playing, 1 paused (the nav bar's wave runs on 0). */
    public int getPlayingState() {
        return playingState;
    }

    public void setPlayingState(int state) {
        playingState = state;
    }

    /** Where playback started, e.g. "FromPlayList####<playlist id>####<index>". */
    public String getPlayFrom() {
        return playFrom;
    }

    public void setPlayFrom(String playFrom) {
        this.playFrom = playFrom == null ? "" : playFrom;
    }

    /** The playlist id in getPlayFrom(), or "" when playback did not come from a playlist. */
    public String getPlayingPlaylistId() {
        String[] parts = playFrom.split("####");
        return parts.length > 1 && parts[0].equals("FromPlayList") ? parts[1] : "";
    }

    public MediaItem getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(MediaItem item) {
        lastPlayed = item;
    }

    /** The folder shown in the content tab; the library root (path "") to begin with. */
    public MediaItem getCurrentVideo() {
        if (currentVideo == null) {
            currentVideo = new MediaItem();
            ArrayList<String> paths = new ArrayList<>();
            paths.add("");
            currentVideo.setSubFilePaths(paths);
        }
        return currentVideo;
    }

    // ---- screens ----

    public FrameTabActivity getMainTab() {
        return mainTab;
    }

    public void setMainTab(FrameTabActivity mainTab) {
        this.mainTab = mainTab;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** A URL handed in from outside (deep link) for the browser to open. */
    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String url) {
        pendingUrl = url == null ? "" : url;
    }

    // ---- browser: patterns and prohibited domains from the server ----

    /** URL of the page whose media script last ran. */
    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentTitle(String url) {
        currentTitle = url == null ? "" : url;
    }

    /** JSON array of URL regular expressions that may not be downloaded (para62). */
    public String getProhibitedPatterns() {
        return getStringSetting("para62", "");
    }

    public String getBlockedNotice() {
        return getStringSetting("para63", "");
    }

    public boolean isYoutubeBlocked() {
        return getIntSetting("para64", 0) == 1;
    }

    /** The GET_PATTERN values (para61) per domain, as {domain: {key: value}}. */
    private JSONObject patterns() {
        Object value = serverParams.get("para61");
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject(String.valueOf(value));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The pattern domain that the URL's host belongs to, or "". */
    private String domainOf(String url, Iterable<String> domains) {
        String host;
        try {
            host = BrowserUtils.getHostName(url);
        } catch (Exception e) {
            return "";
        }
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        for (String domain : domains) {
            String bare = domain.startsWith("www.") ? domain.substring(4) : domain; // getHostName drops "www."
            if (host.equals(bare) || host.endsWith("." + bare)) {
                return domain;
            }
        }
        return "";
    }

    public void initDomainLimits() {
        domainLimits.clear();
        JSONObject patterns = patterns();
        Iterator<String> domains = patterns.keys();
        while (domains.hasNext()) {
            String domain = domains.next();
            domainLimits.put(domain, patterns.optJSONObject(domain) == null ? "" : patterns.optJSONObject(domain).toString());
        }
    }

    /** The domains whose pattern carries the extractor's switch (ExtractorKeys.ENABLE); the others only set browser values. */
    public void initExtractors() {
        extractors.clear();
        extractors.addAll(patternValues(ExtractorKeys.ENABLE).keySet());
    }

    /** The domains whose pattern sets this key, with its value. */
    private Map<String, String> patternValues(String key) {
        Map<String, String> found = new HashMap<>();
        JSONObject patterns = patterns();
        Iterator<String> domains = patterns.keys();
        while (domains.hasNext()) {
            String domain = domains.next();
            JSONObject values = patterns.optJSONObject(domain);
            if (values != null && !TextUtils.isEmpty(values.optString(key))) {
                found.put(domain, values.optString(key));
            }
        }
        return found;
    }

    public void initUserAgents() {
        userAgents.clear();
        userAgents.putAll(patternValues("UserAgent"));
    }

    public void initEncryptedDomains() {
        encryptedDomains.clear();
        encryptedDomains.putAll(patternValues("Script"));
    }

    public void initContentTypes() {
        contentTypes.clear();
        for (Map.Entry<String, String> entry : patternValues("ContentTypes").entrySet()) {
            contentTypes.put(entry.getKey(), entry.getValue().split(","));
        }
    }

    /** The pattern values (JSON) for an extractor's domain, or "". */
    public String getDomainLimit(String domain) {
        String values = domainLimits.get(domain);
        return values == null ? "" : values;
    }

    /** The extractor domain for a page URL, or "" when no extractor handles it. */
    public String getExtractorFor(String url) {
        return domainOf(url, extractors);
    }

    /** The user agent a host wants, or "". */
    public String getUserAgentFor(String host) {
        for (Map.Entry<String, String> entry : userAgents.entrySet()) {
            if (host.equals(entry.getKey()) || host.endsWith("." + entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    /** The media-detection script for a page, or "". */
    public String getEncryptedDomain(String url) {
        String script = encryptedDomains.get(domainOf(url, encryptedDomains.keySet()));
        return script == null ? "" : script;
    }

    /** Extra MIME type fragments that count as video on a site; empty when none. */
    public String[] getContentTypes(String url) {
        String[] types = contentTypes.get(domainOf(url, contentTypes.keySet()));
        return types == null ? new String[0] : types;
    }

    /** The site's pattern asks for the page URL as Referer. */
    public boolean needsReferer(String url) {
        JSONObject values = patterns().optJSONObject(domainOf(url, extractors));
        return values != null && values.optString("Referer").equals("YES");
    }

    public boolean hasCookieHeader(List<Header> headers) {
        if (headers == null) {
            return false;
        }
        for (Header header : headers) {
            if (header != null && "Cookie".equalsIgnoreCase(header.getName())) {
                return true;
            }
        }
        return false;
    }
}
