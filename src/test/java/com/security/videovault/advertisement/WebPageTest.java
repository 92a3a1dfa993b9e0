package com.security.videovault.advertisement;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;

import app.media2.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends RunningApp {

    /** The page's own client, set once the page starts loading (100 ms after the screen opens). */
    private static WebViewClient pageClient(Activity page, Class<?> clientClass) {
        WebView webView = page.findViewById(R.id.wv_loading);
        // isInstance is false both for null and for any other client, so the wait ends only when
        // the page's own client is in place.
        waitUntil(() -> clientClass.isInstance(shadowOf(webView).getWebViewClient()));
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void notificationPageClosesOnCloseAndOpensExternalLinksOutside() {
        RunningApp.awaitSession();
        Intent intent = new Intent(app(), NotificationWebviewActivity.class)
                .putExtra("WebViewUrl", server.getApiUrl() + "notice");
        NotificationWebviewActivity page = Robolectric.buildActivity(NotificationWebviewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.wv_loading);
        WebViewClient client = pageClient(page, NotificationWebviewActivity.NotificationWebViewClient.class);

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/shop?item=2&target=_external"));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1/shop?item=2", outside.getDataString());
        assertFalse(page.isFinishing());

        client.shouldOverrideUrlLoading(webView, "close://about");
        assertTrue(page.isFinishing());
    }

    @Test
    public void adPageDontShowRemembersTheAgreement() {
        // The query of the ad URL, adpage_agreed, is the same name the test later reads from the
        // MagicalGate preferences.
        server.putSetting("para39", server.getApiUrl() + "ad?adpage_agreed");
        try {
            FrameTabActivity main = RunningApp.startMainScreen();
            assertTrue(main.isExtensionRequired());

            // setPackage limits the broadcast to the app's own package. idle then runs the main
            // looper so the receiver can start the ad page.
            main.sendBroadcast(new Intent("com.security.videovault.show.ad.webview").setPackage("com.security.videovault"));
            RunningApp.idle();
            // Robolectric records started activities instead of launching them, so the test builds
            // the page itself from the recorded intent, extras included.
            Intent opened = shadowOf((android.app.Activity) main).getNextStartedActivity();
            assertEquals(AdvertisingWebviewActivity.class.getName(), opened.getComponent().getClassName());
            AdvertisingWebviewActivity page = Robolectric.buildActivity(AdvertisingWebviewActivity.class, opened).setup().get();
            WebViewClient client = pageClient(page, AdvertisingWebviewActivity.AdWebViewClient.class);

            client.shouldOverrideUrlLoading(page.findViewById(R.id.wv_loading), "dontshow://about");

            assertTrue(PrefsHelper.getBoolean2(app(), "MagicalGate", "adpage_agreed", false));
            assertFalse(main.isExtensionRequired());
            client.shouldOverrideUrlLoading(page.findViewById(R.id.wv_loading), "close://about");
            assertTrue(page.isFinishing());
        } finally {
            // The reset runs even when an assertion fails, so later tests do not get the ad page.
            server.putSetting("para39", "");
        }
    }
}
