/*
 * Handles incoming links: vk links with a "url=" or "restore_code=" parameter, and plain http or
 * https links. It stores the URL or restore code on the application, broadcasts a matching action
 * when a network is connected, then always opens the splash screen and finishes.
 */
package com.security.videovault.activity.extra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.security.videovault.application.VideoVaultApplication;

import app.media2.NetworkHelper;
import app.media2.PrefsHelper;

public class SchemeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    /**
     * A link delivered to a running instance goes through the same handling as a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returns early without launching the splash screen when there is no intent or no scheme.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String scheme = intent.getScheme();
        if (TextUtils.isEmpty(scheme)) return;

        String action = "";
        if ("vk".equals(scheme)) {
            Uri uri = intent.getData();
            if (uri == null) return;

            String surl = uri.toString();
            // The vk prefix must appear in the link, or no action is set.
            if (surl.contains("vk://video_vault/?")) {
                surl = surl.substring(surl.indexOf("vk://video_vault/?") + "vk://video_vault/?".length());

                if (surl.contains("url=")) {
                    // Everything after the first "url=" is taken, including any later parameters.
                    surl = surl.substring(surl.indexOf("url=") + "url=".length());

                    // An invalid URL is not stored, but the action is still set, so the broadcast
                    // still goes out.
                    if (!TextUtils.isEmpty(surl) && URLUtil.isValidUrl(surl)) {
                        VideoVaultApplication.getInstance().setPendingUrl(surl);
                    }
                    action = "com.security.videovault.url.scheme.action";
                } else if (surl.contains("restore_code=")) {
                    // Example: a link ending in "?restore_code=abc" yields "abc".
                    surl = surl.substring(surl.indexOf("restore_code=") + "restore_code=".length());

                    if (!TextUtils.isEmpty(surl)) {
                        // The code is stored both as the application's user agent and in the
                        // "MagicalGate" preferences under "restore_code".
                        VideoVaultApplication.getInstance().setUserAgent(surl);
                        PrefsHelper.putString(this, "MagicalGate", "restore_code", surl);
                    }
                    action = "com.security.videovault.restore.scheme.action";
                }
            }
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            // The whole link is taken as the URL.
            String surl = intent.getData().toString();
            if (!TextUtils.isEmpty(surl) && URLUtil.isValidUrl(surl)) {
                VideoVaultApplication.getInstance().setPendingUrl(surl);
            }
            action = "com.security.videovault.url.scheme.action";
        }

        // The broadcast is sent only when a network is connected and an action was chosen.
        if (!NetworkHelper.isNoNetworkConnected(this) && !TextUtils.isEmpty(action)) {
            sendBroadcast(new Intent(action).setPackage("com.security.videovault"));
        }

        launchSplash();
    }

    /**
     * Opens the splash screen as the launcher entry in a new task, then finishes this activity.
     */
    private void launchSplash() {
        // Start splash activity
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
