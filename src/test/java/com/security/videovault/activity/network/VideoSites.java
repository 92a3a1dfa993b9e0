package com.security.videovault.activity.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import sites.SiteServer;

/**
 * The content sites as the extractor tests reach them: the stand-in site server on this machine's
 * ports 80 and 443 (the test JVM's hosts file, stubs/sites/hosts, sends the sites' fixed names
 * here), the app server handing out the server's pattern values, and the site's certificate as the
 * trust store of the https requests the extractors make themselves.
 */
final class VideoSites {

    private VideoSites() {
    }

    static SiteServer site;

    /** From @BeforeClass, before the app starts and fetches its patterns (GET_PATTERN). */
    static void start() throws Exception {
        site = SiteServer.start(80, 443);
        RunningApp.startServer();
        for (Map.Entry<String, Map<String, String>> pattern : SiteServer.patterns(site.getBaseUrl()).entrySet()) {
            RunningApp.server.putPattern(pattern.getKey(), pattern.getValue());
        }
        System.setProperty("javax.net.ssl.trustStore", SiteServer.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static void stop() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        RunningApp.stopServer();
        site.stop();
    }

    /**
     * Types the page URL into the browser, then makes the callbacks a real WebView makes while it
     * loads the page (the page itself is not fetched: Robolectric's WebView loads nothing).
     */
    static void open(BrowserActivity browser, String url) {
        RunningApp.waitUntil(() -> !RunningApp.app().getExtractorFor(url).isEmpty());
        NetworkTab.type(browser, url);
        WebView view = NetworkTab.webView(browser);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onLoadResource(view, url);
        client.onPageFinished(view, url);
        RunningApp.idle();
    }

    /** The download list that the download button opens: its title, then its rows. */
    static List<String> downloadList(BrowserActivity browser) {
        RunningApp.waitUntil(browser::isDownloadEnabled);
        browser.findViewById(R.id.r_layout_download_video).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ListView rows = dialog.findViewById(R.id.lv_buttons);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add((String) rows.getAdapter().getItem(i));
        }
        return shown;
    }

    /**
     * Extraction has ended with nothing: the browser hands the page to its media script instead
     * (BrowserTab.scheduleScript notes the page as the one the script runs for), the download
     * button stays off and pressing it opens no list.
     */
    static void assertNothingListed(BrowserActivity browser, String url) {
        RunningApp.waitUntil(() -> url.equals(RunningApp.app().getCurrentTitle()));
        assertFalse(browser.isDownloadEnabled());
        Dialog before = ShadowDialog.getLatestDialog();
        browser.findViewById(R.id.r_layout_download_video).performClick();
        RunningApp.idle();
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
