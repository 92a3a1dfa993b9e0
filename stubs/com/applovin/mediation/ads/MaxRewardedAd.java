// Stand-in for AppLovin MAX SDK: com.applovin.mediation.ads.MaxRewardedAd (ad service; not
// available here). It serves no ad content, but calls the listener as the ad network would:
// loadAd -> onAdLoaded; showAd -> onAdDisplayed, onRewardedVideoStarted, onRewardedVideoCompleted,
// onUserRewarded, then onAdHidden (FullscreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends FullscreenAd<MaxRewardedAdListener> {

    private static MaxRewardedAd instance;

    private final String adUnitId;
    private final Activity activity;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId);
        this.adUnitId = adUnitId;
        this.activity = activity;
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

    /** A destroyed ad leaves the cache: the next getInstance makes a new one. */
    @Override
    public void destroy() {
        super.destroy();
        synchronized (MaxRewardedAd.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The video "plays" to the end, so the user is always rewarded. */
    @Override
    void play(MaxRewardedAdListener listener) {
        listener.onAdDisplayed(ad);
        listener.onRewardedVideoStarted(ad);
        listener.onRewardedVideoCompleted(ad);
        listener.onUserRewarded(ad, new MaxReward("", 1));
        listener.onAdHidden(ad);
    }
}
