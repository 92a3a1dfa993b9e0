/*
 * Picks a video extractor for a page URL by testing the URL's host against registered substrings,
 * builds it by reflection with that URL, and routes its results to a caller's callback. A single
 * lazily created instance holds the registry, the last requested URL and a cancel flag. The flag
 * is shared by extract, cancel and the result dispatch. Calling extract clears the flag once an
 * extractor is built, so cancel affects results of an extraction already under way.
 */
package garvelia;

import android.text.TextUtils;

import com.security.videovault.urlextractor.extractors.ClaVideoExtractor;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorAnimeVideo;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorAnitube;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorBiliBili;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorDailyMotion;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorFc2;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorKakao;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorNaver;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorNicoNico;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorTikTok;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorTwitter;
import com.security.videovault.urlextractor.extractors.ClaVideoExtractorUtube;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.callback.ListCallback;
import browser.BrowserUtils;
import model.VideoItem;

public class ExtractorManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ExtractorManager instance;

    /**
     * Maps a host substring to an extractor class. Keys are tested in HashMap iteration order, so
     * when a host contains several keys, that order decides which one wins.
     */
    private Map<String, Class<?>> extractorClasses;

    private String url;

    /**
     * Set by cancel, cleared when createExtractor builds an extractor, and read by
     * dispatchResults.
     */
    private boolean cancelled = false;

    private ExtractorManager() {
        registerExtractors();
    }

    private ClaVideoExtractor createExtractor(String url) {
        String host;
        try {
            host = BrowserUtils.getHostName(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        try {
            // The first registered key contained in the host picks the extractor class
            Class<?> clazz = null;
            if(null != extractorClasses && extractorClasses.size() > 0) {
                for (String key : extractorClasses.keySet()) {
                    if (host.contains(key)) {
                        clazz = extractorClasses.get(key);
                        break;
                    }
                }
            }
            if (null == clazz) {
                return null;
            }

            try {
                // Each registered class needs a public constructor that takes the URL string.
                Constructor<?> ctor = clazz.getConstructor(String.class);
                ClaVideoExtractor extractor = (ClaVideoExtractor)ctor.newInstance(url);
                cancelled = false;
                return extractor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static ExtractorManager getInstance() {
        if (null == instance) {
            instance = new ExtractorManager();
        }
        return instance;
    }

    private void registerExtractors() {
        extractorClasses = new HashMap<>();
        extractorClasses.put("dailymotion", ClaVideoExtractorDailyMotion.class);
        extractorClasses.put("youtube", ClaVideoExtractorUtube.class);
        extractorClasses.put("bilibili", ClaVideoExtractorBiliBili.class);
        extractorClasses.put("nicovideo", ClaVideoExtractorNicoNico.class);
        extractorClasses.put("twitter", ClaVideoExtractorTwitter.class);
        extractorClasses.put("tv.kakao", ClaVideoExtractorKakao.class);
        extractorClasses.put("fc2.com", ClaVideoExtractorFc2.class);
        // Two keys share one extractor class.
        extractorClasses.put("xiaojiadianvideo.asia", ClaVideoExtractorFc2.class);
        extractorClasses.put("animevideo", ClaVideoExtractorAnimeVideo.class);
        extractorClasses.put("anitube.biz", ClaVideoExtractorAnitube.class);
        extractorClasses.put("tiktok.com", ClaVideoExtractorTikTok.class);
        extractorClasses.put("tv.naver.com", ClaVideoExtractorNaver.class);
    }

    /**
     * Reads the flag once so the branch and the callback see the same value. When not cancelled
     * and the list is non-null, it stamps each item, reports not cancelled and detaches the
     * listener. Otherwise it passes the list, possibly null, with the flag, and the listener stays
     * attached.
     */
    private void dispatchResults(final ListCallback callback, final ClaVideoExtractor extractor, final String pageUrl, ArrayList videos) {
        boolean cancelled = this.cancelled;
        if (!cancelled && videos != null) {
            for (VideoItem item : (ArrayList<VideoItem>) videos) {
                // Items get the URL the extraction was started with.
                item.setPageUrl(pageUrl);
            }
            callback.onListLoaded(videos, false);
            extractor.setListener(null);
        } else {
            callback.onListLoaded(videos, cancelled);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public String getUrl() {
        return url;
    }

    /**
     * With a null callback it returns null and never calls back. If no extractor can be made, it
     * reports (null, true) and returns null. Otherwise results arrive later through
     * dispatchResults.
     */
    public ClaVideoExtractor extract(String url, ListCallback callback) {
        if (null == callback) {
            return null;
        }
        // Stored even when extraction then fails, so getUrl reports the last request.
        this.url = url;
        ClaVideoExtractor extractor = createExtractor(url);
        if (extractor == null || cancelled) {
            callback.onListLoaded(null, true);
            return null;
        }

        try {
            // The lambda captures this call's url parameter, so a later setUrl does not change the
            // page URL stamped on items.
            extractor.setListener((ArrayList<VideoItem> videos) -> dispatchResults(callback, extractor, url, videos));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return extractor;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
