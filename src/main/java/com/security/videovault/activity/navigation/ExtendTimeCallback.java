/*
 * Handles the server reply after a rewarded ad pays out. It stores the granted use time, counts
 * the play inside a rolling window kept in the MagicalGate preferences, and, once the play limit
 * is reached, turns rewarded ads off on FrameTabActivity until the window ends. RewardListener
 * creates it and hands it to ApiClient. It reaches the activity's handlers and state only through
 * FrameTabActivity's static accessors.
 */
package com.security.videovault.activity.navigation;

import android.text.TextUtils;
import android.widget.Toast;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import org.json.JSONObject;

import app.callback.ProgressCallback;
import app.media2.AppUtils;
import app.media2.JsonHelper;
import app.media2.PrefsHelper;

class ExtendTimeCallback implements ProgressCallback {

    final RewardListener rewardListener;

    ExtendTimeCallback(RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    @Override
    public void onProgress(String url, int rate) {
    }

    @Override
    public void onSuccess(String url, String responseBody) {
        JSONObject jsonObject;

        // A body that isn't valid JSON ends the callback here, so nothing is stored, counted or
        // shown.
        try {
            jsonObject = new JSONObject(responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int validUseTime = JsonHelper.getIntSafe(jsonObject, "para4");
        PrefsHelper.putInt(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "validUseTime", validUseTime);
        String message = "";

        long currentTime = System.currentTimeMillis() / 1000;

        long startTime = PrefsHelper.getInt2(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_start", 0);
        long periodSeconds = PrefsHelper.getInt2(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_period", 86400);
        int maxLocalCount = PrefsHelper.getInt2(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_count", 5);
        int localCount = PrefsHelper.getInt2(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_local_count", 0);
        // Times are in seconds. With start 1000, period 86400 and now 4600, elapsed is 3600, which
        // is inside the window.
        long elapsedTime = currentTime - startTime;

        if (elapsedTime <= periodSeconds) {
            // Still inside the play period: count this play.
            localCount++;
            PrefsHelper.putInt(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_local_count", localCount);
            // With the default limit 5, the fifth play counted in one window triggers the block.
            // The delayed task re-enables ads (periodSeconds - elapsedTime + 1) seconds later,
            // e.g. 86400 - 3600 + 1 = 82801 s, one second past the window end. The immediate post
            // announces the change now.
            if (localCount >= maxLocalCount) {
                // Limit reached: rewarded ads stay unavailable until the period ends.
                Runnable task = () -> {
                    FrameTabActivity.getApp(rewardListener.activity).hasNetwork = true;
                    FrameTabActivity.getRewardHandler(rewardListener.activity).post(FrameTabActivity.getRewardChangedTask(rewardListener.activity));
                };
                FrameTabActivity.getUiHandler(rewardListener.activity).postDelayed(task, (periodSeconds - elapsedTime + 1) * 1000);
                FrameTabActivity.getApp(rewardListener.activity).hasNetwork = false;
                FrameTabActivity.getRewardHandler(rewardListener.activity).post(FrameTabActivity.getRewardChangedTask(rewardListener.activity));
            }
        } else {
            // Past the window, this play opens a new one: the count restarts at 1 and the start
            // moves to now, so no limit check is made for this play.
            PrefsHelper.putInt(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_local_count", 1);
            PrefsHelper.putInt(FrameTabActivity.getAppContext(rewardListener.activity), "MagicalGate", "video_ad_play_start", (int) currentTime);
        }

        // The toast shows the para17 setting (default 600) formatted as a duration, not the para4
        // value stored above.
        message = String.format(FrameTabActivity.getApp(rewardListener.activity).getString(R.string.message_extend_success), AppUtils.formatDuration(FrameTabActivity.getApp(rewardListener.activity).getIntSetting("para17", 600), false));

        if (!TextUtils.isEmpty(message)) {
            AppUtils.showToastAtOffset(VideoVaultApplication.getInstance(), message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFailure(String url) {
    }
}
