/*
 * Acts as a pass-through launcher: onCreate restores the handled flag, sets the splash layout,
 * starts FrameTabActivity, checks the launching intent and then finishes itself. An intent with
 * the notification-open action and a "type" extra has its push fields gathered and broadcast to
 * the app's own package one second later. This is skipped when the intent was relaunched from
 * recent apps or was already handled. The consumedIntent flag is saved across recreation and reset
 * by onNewIntent, so one intent is not broadcast twice.
 */
package com.security.videovault.activity.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;

public class SplashActivity extends Activity {

    /**
     * Bundle key under which consumedIntent survives activity recreation.
     */
    private final String consumedIntentKey = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";

    /**
     * True once the current intent's notification has been dispatched; cleared whenever a new
     * intent arrives.
     */
    private boolean consumedIntent;

    /**
     * Static and routed through the application instance, so the delayed task holds no reference
     * to this activity, which has already called finish when it runs; setPackage limits delivery
     * to receivers in this app's package.
     */
    private static void sendPushBroadcast(final String type, final String message, final String purchaseFlg, final String url) {
        Intent broadcastIntent = new Intent("com.security.videovault.base.push.show");
        broadcastIntent.setPackage("com.security.videovault");
        broadcastIntent.putExtra("push_type", type);
        broadcastIntent.putExtra("push_message", message);
        broadcastIntent.putExtra("purchase_flg", purchaseFlg);
        broadcastIntent.putExtra("push_url", url);

        VideoVaultApplication.getInstance().sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent and clearing the flag lets the new notification be handled
        // even if an earlier one was.
        setIntent(intent);
        consumedIntent = false;

        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(final Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("MG_OPEN_NOTIFICATION_INTENT")) {

            // An intent relaunched from the recent-apps list carries the old notification action
            // again, so it is skipped rather than re-broadcast.
            boolean stopHandlingNotificationIntent = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

            if (stopHandlingNotificationIntent || consumedIntent)
                return;

            consumedIntent = true;

            Bundle bundle = intent.getExtras();
            // Without a "type" extra nothing is sent; absent keys keep their empty-string defaults
            // and external stays 0.
            if (bundle != null && bundle.containsKey("type")) {
                String url = "";
                String type = "";
                String message = "";
                String purchaseFlg = "";
                int external = 0;
                for (String key : bundle.keySet()) {
                    switch (key) {
                        case "url":
                            url = bundle.getString(key);
                            break;
                        case "type":
                            type = bundle.getString(key);
                            break;
                        case "message":
                            message = bundle.getString(key);
                            break;
                        case "purchase_flg":
                            purchaseFlg = bundle.getString(key);
                            break;
                        case "external":
                            external = bundle.getInt(key);
                            break;
                    }
                }
                if (external == 1) {
                    // For example a url of "page?id=5" becomes "page?id=5&target=_external"; an
                    // absent url yields just "&target=_external".
                    url += "&target=_external";
                }
                // The locals are reassigned in the loop, so the lambda needs these final copies.
                final String type2 = type;
                final String message2 = message;
                final String purchaseFlg2 = purchaseFlg;
                final String url2 = url;
                // 1秒だけDelayしてブロードキャストを送信
                new Handler(Looper.getMainLooper()).postDelayed(() -> sendPushBroadcast(type2, message2, purchaseFlg2, url2), 1000);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(consumedIntentKey, consumedIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flag stops a recreated instance, which runs openMainAndFinish again, from
        // repeating the broadcast.
        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(consumedIntentKey);
        }

        setContentView(R.layout.activity_splash);

        openMainAndFinish();
    }

    private void openMainAndFinish() {
        Intent intent = new Intent();
        intent.setClass(this, FrameTabActivity.class);
        startActivity(intent);

        // The notification is checked after the main screen is started and before finish; its
        // broadcast follows one second later.
        handleNotificationIntent(getIntent());

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is ignored on the splash screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
