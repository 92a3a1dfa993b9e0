package com.security.videovault.activity.navigation;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import app.media.VlcPlayer;
import app.network.ApiClient;

import org.videolan.libvlc.MediaPlayer;

/**
 * Rewarded ad callbacks for FrameTabActivity. Any hide or failure starts a new load, so an ad is
 * kept pending.
 */
class RewardListener implements MaxRewardedAdListener {

    final FrameTabActivity activity;
    
    RewardListener(FrameTabActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // A newly ready ad changes what the setting badge counts, so the reward-changed task is
        // posted.
        FrameTabActivity.getRewardHandler(activity).post(FrameTabActivity.getRewardChangedTask(activity));
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        // Rewarded ad displayed.
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // Rewarded ad closed. load a new rewarded ad immediately after closing the previous one
        activity.rewardedAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        // Rewarded ad clicked.
    }

    /**
     * Retries every 3 seconds for as long as loading keeps failing.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Rewarded ad failed to load.
        new Handler().postDelayed(this::reloadRewardedAd, 3000);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Rewarded ad failed to display.
        activity.rewardedAd.loadAd();
    }

    private void reloadRewardedAd() {
        activity.rewardedAd.loadAd();
    }

    /**
     * SDK callbacks may arrive off the UI thread, and grantReward touches the player and UI.
     */
    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        // Call the method to handle rewarding the user on the UI thread.
        activity.runOnUiThread(this::grantReward);
    }

    /**
     * Resumes playback only if showRewardedAdAndPause paused it, then asks the server for the
     * bonus.
     */
    private void grantReward() {
        if (FrameTabActivity.isPlayerPaused(activity)) {
            MediaPlayer audioPlayer = VlcPlayer.getMediaPlayer();
            audioPlayer.play();
            FrameTabActivity.setPlayerPaused(activity, false);
        }

        // Request the reward bonus from the server.
        new ApiClient(FrameTabActivity.getAppContext(activity), new ExtendTimeCallback(this)).addBonusFreeTime(3, "");
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        // Rewarded video started.
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        // Rewarded video completed.
    }
}
