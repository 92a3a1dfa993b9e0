// Stand-in for AppLovin MAX SDK: com.applovin.mediation.ads.MaxInterstitialAd (ad service; not
// available here). It serves no ad content, but calls the listener as the ad network would:
// loadAd -> onAdLoaded; showAd -> onAdDisplayed, then onAdHidden (FullscreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd<MaxAdListener> {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    @Override
    void play(MaxAdListener listener) {
        listener.onAdDisplayed(ad);
        listener.onAdHidden(ad);
    }
}
