package com.security.videovault.activity.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;
import com.security.videovault.customize.SearchTextView;

import java.util.ArrayList;
import java.util.List;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;

import model.Bookmark;

import org.json.JSONObject;

/**
 * The Network tab of the running app as the browser tests use it: its screens, the current tab's
 * address field and page, and the app server seen from a second device of the same user.
 */
public final class NetworkTab {

    private NetworkTab() {
    }

    static FrameTabActivity main;

    /** Fresh singletons, and no web suggestions from the search site: the tests have no internet. */
    static VideoVaultApplication reset() {
        VideoVaultApplication app = RunningApp.reset();
        PrefsHelper.putBoolean(app, "MagicalGate", "GoogleSearchSuggestions", false);
        return app;
    }

    /** The main screen, its Network tab, then the browser row (code 28673). */
    static BrowserActivity openBrowser() {
        main = RunningApp.startMainScreen();
        return (BrowserActivity) open(main, R.id.rlyt_browser);
    }

    /** The main screen's Network tab, then the row with this view id: the screen it opens. */
    public static Activity open(FrameTabActivity main, int rowId) {
        main.selectTab(2);
        RunningApp.idle();
        RunningApp.currentScreenOfTab(main, "NetworkNavActivity").findViewById(rowId).performClick();
        RunningApp.idle();
        return RunningApp.currentScreenOfTab(main, "NetworkNavActivity");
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
    public static WebView webView(Activity browser) {
        return RunningApp.webViews(browser.findViewById(R.id.vp_webview)).get(0);
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** A page has loaded in the WebView: the callbacks a real WebView makes, in their order. */
    public static void pageLoads(WebView view, String url, String title) {
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        RunningApp.idle();
    }

    static int tabCount(Activity browser) {
        return ((FrameLayout) browser.findViewById(R.id.flyt_webpage_title_container)).getChildCount();
    }

    /** The URLs of the browsing history, day by day. */
    static List<String> historyUrls() {
        MediaDatabase db = MediaDatabase.getInstance(RunningApp.app());
        List<String> urls = new ArrayList<>();
        for (String date : db.getHistoryDates()) {
            for (Bookmark b : db.getHistoryByDate(date)) {
                urls.add(b.getUrl());
            }
        }
        return urls;
    }

    /** SYNC_BOOKMARK sent to the app server as this user's other device would send it. */
    static JSONObject syncFromOtherDevice(String info, int rev) throws Exception {
        return RunningApp.otherInstall(new JSONObject().put("ACT", "SYNC_BOOKMARK").put("hid", RunningApp.app().getSessionId())
                .put("info", info).put("rev", String.valueOf(rev)));
    }
}
