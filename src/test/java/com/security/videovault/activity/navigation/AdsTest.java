/*
 * Tests of ad display on the main screen against the test server. A free user gets a banner and a
 * ready interstitial, and a user with ads removed gets neither. Interstitials are spaced by the
 * server's para45 setting. Rewarded ads add free time until a count per period is used up. prefs
 * reads the int counters the app keeps in MagicalGate, and waitUntil or idle covers the
 * asynchronous ad loads and server answers.
 */
package com.security.videovault.activity.navigation;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.RunningApp.openSettingRow;
import static com.security.videovault.RunningApp.pressRow;
import static com.security.videovault.RunningApp.row;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.ads.MaxAdView;
import com.security.videovault.RunningApp;

import app.media2.PrefsHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends RunningApp {

    private static int prefs(String key, int defValue) {
        // Reads an int under key from MagicalGate, falling back to defValue when the key is
        // absent.
        return PrefsHelper.getInt2(app(), "MagicalGate", key, defValue);
    }

    @Test
    public void bannerAndInterstitialShowForAFreeUser() {
        FrameTabActivity main = RunningApp.startMainScreen();
        // The banner-loaded broadcast marks that a banner has arrived, so the checks below run
        // after it.
        waitUntil(() -> lastBroadcast("com.security.videovault.banner.ad.loaded") != null);

        assertEquals(View.VISIBLE, main.bannerContainer.getVisibility());
        assertTrue(main.bannerContainer.getChildAt(0) instanceof MaxAdView);
        assertTrue(main.interstitialAd.isReady());

        main.showFullScreenAd(false);
        // Showing uses the loaded interstitial up; the app then loads the next one.
        assertFalse(main.interstitialAd.isReady());
        // Showing the interstitial also sends the resumetimer broadcast for the web views.
        assertNotNull(lastBroadcast("com.security.videovault.resumetimer.all.webview"));
        RunningApp.idle();
        assertTrue(main.interstitialAd.isReady());
    }

    @Test
    public void noBannerOrInterstitialOnceAdsAreRemoved() {
        RunningApp.awaitSession();
        // Ads are marked removed before the main screen starts, so no ad objects are made and
        // interstitialAd stays null.
        app().setAdRemoved(true);
        FrameTabActivity main = RunningApp.startMainScreen();
        RunningApp.settle();

        assertEquals(0, main.bannerContainer.getChildCount());
        assertNull(main.interstitialAd);
        main.showFullScreenAd(true);
        // With ads removed, showFullScreenAd shows nothing and sends no broadcast.
        assertNull(lastBroadcast("com.security.videovault.resumetimer.all.webview"));
    }

    @Test
    public void interstitialShowsAtMostOnceEveryPara45Seconds() throws Exception {
        // para45 is 1 for this test only; the finally restores 600, so later tests on the same
        // server keep the longer gap.
        server.putSetting("para45", 1);
        try {
            showsAtMostOnceASecond();
        } finally {
            server.putSetting("para45", 600);
        }
    }

    private void showsAtMostOnceASecond() throws Exception {
        FrameTabActivity main = RunningApp.startMainScreen();
        waitUntil(() -> main.interstitialAd != null && main.interstitialAd.isReady());

        main.showFullScreenAd(false);
        // Showing uses up the loaded ad, and idle lets the next one load.
        assertFalse(main.interstitialAd.isReady());
        RunningApp.idle();
        assertTrue(main.interstitialAd.isReady());

        main.showFullScreenAd(false);
        // A second show within the 1-second gap is refused, so the loaded ad stays ready.
        assertTrue("second ad within para45 seconds", main.interstitialAd.isReady());

        // Both real time and the looper clock move 1.1 s, past the 1-second gap, whichever clock
        // the gap is measured on.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.showFullScreenAd(false);
        assertFalse(main.interstitialAd.isReady());
    }

    @Test
    public void rewardedAdAddsFreeTimeAndNoAdIsOfferedPastTheDailyLimit() {
        RunningApp.awaitSession();
        // Four of today's five plays (video_ad_play_count default) are used.
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_start", (int) (System.currentTimeMillis() / 1000));
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_local_count", 4);
        FrameTabActivity main = RunningApp.startMainScreen();
        waitUntil(() -> main.rewardedAd.isReady());
        // These tests read hasNetwork as the sign that rewarded plays remain: true with one left,
        // false at the limit.
        assertTrue(app().hasNetwork);
        int before = prefs("validUseTime", 0);

        Activity extend = openSettingRow(main, 4);
        // Row 24 of the extend screen behind settings row 4 plays the rewarded ad; the count
        // reaching 5 marks the reward as granted.
        pressRow(extend, 24);
        waitUntil(() -> prefs("video_ad_play_local_count", 0) == 5);

        // The server's para4 now holds para17 (600 s) more free time.
        assertTrue(prefs("validUseTime", 0) > before + 300);
        // The fifth play used up the limit, so hasNetwork is now false.
        assertFalse(app().hasNetwork);
        waitUntil(() -> main.rewardedAd.isReady());
        // At the limit the row is disabled, and pressing it anyway plays nothing: the ad stays
        // ready and validUseTime does not grow.
        assertEquals(0, row(extend, 24).getEnabled());
        int after = prefs("validUseTime", 0);
        pressRow(extend, 24);
        RunningApp.settle();
        assertTrue(main.rewardedAd.isReady());
        assertTrue(prefs("validUseTime", 0) <= after);
    }

    @Test
    public void rewardedAdLimitHoldsWithinItsPeriod() {
        RunningApp.awaitSession();
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_local_count", 5);
        // A count of 5 started 100 s ago lies inside the default period, so no rewarded ad becomes
        // ready.
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_start", (int) (System.currentTimeMillis() / 1000 - 100));
        FrameTabActivity main = RunningApp.startMainScreen();

        assertFalse(app().hasNetwork);
        assertFalse(main.rewardedAd.isReady());
    }

    @Test
    public void rewardedAdLimitEndsWithItsPeriod() {
        RunningApp.awaitSession();
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_local_count", 5);
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_start", (int) (System.currentTimeMillis() / 1000 - 100));
        // With a 60-second period, the one that began 100 s ago ended 40 s ago, so the old count
        // no longer blocks loading.
        PrefsHelper.putInt(app(), "MagicalGate", "video_ad_play_period", 60);
        FrameTabActivity main = RunningApp.startMainScreen();

        assertTrue(app().hasNetwork);
        waitUntil(() -> main.rewardedAd.isReady());
    }
}
