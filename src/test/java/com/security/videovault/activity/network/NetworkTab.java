package com.security.videovault.activity.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.movie.encryption.DataEncryption;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.customize.SearchTextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The Network tab of the running app as the browser tests use it: its screens, the current tab's
 * address field and page, and the app server seen from a second device of the same user.
 */
final class NetworkTab {

    private NetworkTab() {
    }

    static FrameTabActivity main;

    /** The main screen, its Network tab, then the browser row (code 28673). */
    static BrowserActivity openBrowser() {
        main = RunningApp.startMainScreen();
        main.selectTab(2);
        RunningApp.idle();
        current().findViewById(R.id.rlyt_browser).performClick();
        RunningApp.idle();
        return (BrowserActivity) current();
    }

    /** The screen on top of the Network tab's stack. */
    static Activity current() {
        return RunningApp.currentScreenOfTab(main, "NetworkNavActivity");
    }

    static SearchTextView urlField(Activity browser) {
        return browser.findViewById(R.id.stv_web_url);
    }

    /** Types into the current tab's address field and presses Enter. */
    static void type(Activity browser, String text) {
        SearchTextView field = urlField(browser);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RunningApp.idle();
    }

    /** The WebView of the first tab. */
    static WebView webView(Activity browser) {
        return RunningApp.webViews(browser.findViewById(R.id.vp_webview)).get(0);
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** A page has loaded in the WebView: the callbacks a real WebView makes, in their order. */
    static void pageLoads(WebView view, String url, String title) {
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        RunningApp.idle();
    }

    static int tabCount(Activity browser) {
        return ((FrameLayout) browser.findViewById(R.id.flyt_webpage_title_container)).getChildCount();
    }

    /** SYNC_BOOKMARK sent to the app server as this user's other device would send it. */
    static JSONObject syncFromOtherDevice(String info, int rev) throws Exception {
        JSONObject request = new JSONObject().put("ACT", "SYNC_BOOKMARK").put("hid", RunningApp.app().getSessionId())
                .put("info", info).put("rev", String.valueOf(rev)).put("ver", "1.0");
        byte[] key = "EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        DataEncryption encryption = new DataEncryption();
        String param = encryption.f1(key, request.toString().getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(RunningApp.server.getApiUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(encryption.f2(key, connection.getInputStream().readAllBytes()));
    }
}
