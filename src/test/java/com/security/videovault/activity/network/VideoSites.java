package com.security.videovault.activity.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import sites.SiteServer;

/**
 * The content sites as the extractor tests reach them: the stand-in site server on ports 80 and 443
 * of a loopback address of this test JVM's own (so that two test runs on one machine don't meet),
 * the JVM's hosts file (jdk.net.hosts.file) written from stubs/sites/hosts with that address, the
 * app server handing out the site server's pattern values, and the site's certificate as the trust
 * store of the https requests the extractors make themselves. The extractor tests extend it for
 * the servers around their tests.
 */
public class VideoSites extends RunningApp {

    VideoSites() {
    }

    static SiteServer site;

    /** Before the class's tests, once the app server runs: before the app starts and fetches its patterns (GET_PATTERN). */
    @BeforeClass
    public static void startSites() throws Exception {
        // One address for the JVM: resolved names stay cached for a while.
        String address = System.getProperty("videovault.sites.address");
        if (address != null) {
            site = SiteServer.start(address, 80, 443);
        } else {
            Random random = new Random();
            for (int tries = 1; site == null; tries++) {
                address = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
                try {
                    site = SiteServer.start(address, 80, 443);
                } catch (BindException e) {
                    if (tries == 20) {
                        throw e;
                    }
                }
            }
            System.setProperty("videovault.sites.address", address);
        }
        assertNotNull("the test JVM runs with -Djdk.net.hosts.file", System.getProperty("jdk.net.hosts.file"));
        StringBuilder hosts = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/sites/hosts"))) {
            hosts.append(line.endsWith(" localhost") ? line : line.replace("127.0.0.1", address)).append('\n');
        }
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), hosts.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, Map<String, String>> pattern : SiteServer.patterns(site.getBaseUrl()).entrySet()) {
            RunningApp.server.putPattern(pattern.getKey(), pattern.getValue());
        }
        System.setProperty("javax.net.ssl.trustStore", SiteServer.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void stopSites() {
        site.stop();
        site = null;
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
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
