// Part of the AppLovin MAX stand-in (ad service; not available here): what its interstitial and
// rewarded ads share. It serves no ad content: loadAd -> onAdLoaded; showAd uses the loaded ad up
// and plays it through the listener, or fails with none loaded. Callbacks run on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd<L extends MaxAdListener> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    final MaxAd ad;
    private L listener;
    private boolean ready;

    FullscreenAd(String adUnitId) {
        this.ad = new MaxAd(adUnitId);
    }

    /** The callbacks from display to hidden. */
    abstract void play(L listener);

    public void setListener(L listener) {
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

    /** The ad is no longer used: no callback reaches its listener after this. */
    public void destroy() {
        listener = null;
        ready = false;
    }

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
                play(listener);
            }
        });
    }
}
