// Stand-in for AppLovin MAX SDK: com.applovin.mediation.ads.MaxRewardedAd (ad service; not
// available here). It serves no ad content, but calls the listener as the ad network would:
// loadAd -> onAdLoaded; showAd -> onAdDisplayed, onRewardedVideoStarted, onRewardedVideoCompleted,
// onUserRewarded, then onAdHidden. Callbacks run on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {

    private static MaxRewardedAd instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Activity activity;
    private final MaxAd ad;
    private MaxRewardedAdListener listener;
    private boolean ready;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.ad = new MaxAd(adUnitId);
    }

    /**
     * Asking again with the same ad unit and activity gives the same ad; another pair replaces it.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        if (instance == null || !instance.adUnitId.equals(adUnitId) || instance.activity != activity) {
            instance = new MaxRewardedAd(adUnitId, activity);
        }
        return instance;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A loaded ad is used up by showing it; the video "plays" to the end, so the user is always
     * rewarded. Showing with none loaded fails.
     */
    public void showAd() {
        if (!ready) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayFailed(ad, new MaxError(-1, "No ad is loaded"));
                }
            });
            return;
        }
        ready = false;
        handler.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
                listener.onRewardedVideoStarted(ad);
                listener.onRewardedVideoCompleted(ad);
                listener.onUserRewarded(ad, new MaxReward("", 1));
                listener.onAdHidden(ad);
            }
        });
    }
}
