/*
 * Drives the browser screen of the running app under Robolectric. Each test resets the app's
 * singletons, seeds preferences under "MagicalGate" or rows in the media database, and opens the
 * browser through the main screen's Network tab. It then checks what the first tab's WebView last
 * loaded. Input goes through the NetworkTab helpers or straight to the WebViewClient and
 * WebChromeClient that the WebView's shadow captured. Each such step is followed by idling or
 * waiting on the main looper, so posted work runs before the asserts.
 */
package com.security.videovault.activity.network;

import static com.security.videovault.activity.network.NetworkTab.loaded;
import static com.security.videovault.activity.network.NetworkTab.openBrowser;
import static com.security.videovault.activity.network.NetworkTab.pageLoads;
import static com.security.videovault.activity.network.NetworkTab.tabCount;
import static com.security.videovault.activity.network.NetworkTab.type;
import static com.security.videovault.activity.network.NetworkTab.urlField;
import static com.security.videovault.activity.network.NetworkTab.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.application.VideoVaultApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.MediaDatabase;
import app.media2.PrefsHelper;

import model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends RunningApp {

    private VideoVaultApplication app;

    @Before
    public void setUp() {
        // Runs before every test so that history rows, preferences and the pending URL from an
        // earlier test cannot decide which page the browser opens first.
        app = NetworkTab.reset();
    }

    @Test
    public void theBrowserOpensThePendingUrlFromADeepLink() {
        // Must be set before openBrowser, because the browser picks its first page while it
        // starts.
        app.setPendingUrl("http://127.0.0.1:9/deep");
        BrowserActivity browser = openBrowser();
        assertEquals("http://127.0.0.1:9/deep", loaded(webView(browser)));
        // The pending URL reads back as the empty string once the browser has used it.
        assertEquals("", app.getPendingUrl());
    }

    @Test
    public void withoutAPendingUrlTheBrowserReopensTheLastVisitedPage() {
        // With no pending URL after the reset, the newest history visit is the page the browser
        // reopens.
        MediaDatabase.getInstance(app).recordHistoryVisit("http://127.0.0.1:9/last", "Last");
        BrowserActivity browser = openBrowser();
        assertEquals("http://127.0.0.1:9/last", loaded(webView(browser)));
    }

    @Test
    public void otherwiseTheBrowserOpensTheDefaultUrlSetting() {
        // PrefsHelper takes the app, the preference file "MagicalGate", the key and the value.
        PrefsHelper.putString(app, "MagicalGate", "DefaultUrl", "http://127.0.0.1:9/home");
        BrowserActivity browser = openBrowser();
        assertEquals("http://127.0.0.1:9/home", loaded(webView(browser)));
    }

    @Test
    public void aTypedUrlLoadsAndTypedWordsGoToTheSearchUrl() {
        PrefsHelper.putString(app, "MagicalGate", "searchurl", "http://127.0.0.1:9/search?q=");
        BrowserActivity browser = openBrowser();
        type(browser, "127.0.0.1:9/typed");
        assertEquals("http://127.0.0.1:9/typed", loaded(webView(browser)));
        // The space makes this a search: the words are form-encoded and appended to the searchurl
        // setting, so "cute cats" becomes "...?q=cute+cats".
        type(browser, "cute cats");
        assertEquals("http://127.0.0.1:9/search?q=cute+cats", loaded(webView(browser)));
    }

    @Test
    public void theAddressRuleTellsUrlsFromSearchWords() {
        BrowserActivity browser = openBrowser();
        // This test never sets searchurl, so after the reset the searches expected below go to
        // this URL.
        String search = "https://www.google.com/search?q=";
        String[][] cases = {
                {"example.com", "http://example.com"},
                {"www.example.com/a", "http://www.example.com/a"},
                {"ftp.example.com", "ftp://ftp.example.com"},
                {"https://example.com/x", "https://example.com/x"},
                {"192.168.0.1", "http://192.168.0.1"},
                {"  example.org  ", "http://example.org"},
                {"kittens", search + "kittens"},
                {"two words.com", search + "two+words.com"},
                {"a&b", search + "a%26b"},
        };
        for (String[] c : cases) {
            type(browser, c[0]);
            // The input is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], c[1], loaded(webView(browser)));
        }
    }

    @Test
    public void suggestionsComeFromTheHistory() {
        MediaDatabase.getInstance(app).recordHistoryVisit("http://127.0.0.1:9/recipes", "Pasta recipes");
        // Only the first of the two visits matches "recipes", so the filter below must keep one
        // and drop the other.
        MediaDatabase.getInstance(app).recordHistoryVisit("http://127.0.0.1:9/news", "News");
        BrowserActivity browser = openBrowser();
        ListAdapter suggestions = urlField(browser).getAdapter();
        ((android.widget.Filterable) suggestions).getFilter().filter("recipes");
        // The filter runs its work off the calling thread and publishes later, so the count must
        // be polled rather than read at once.
        RunningApp.waitUntil(() -> suggestions.getCount() > 0);

        List<String> urls = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            // The adapter's items are Bookmark objects, so each one is cast to read its URL.
            urls.add(((Bookmark) suggestions.getItem(i)).getUrl());
        }
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:9/recipes"));
        assertFalse(urls.contains("http://127.0.0.1:9/news"));
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        PrefsHelper.putString(app, "MagicalGate", "DefaultUrl", "http://127.0.0.1:9/home");
        BrowserActivity browser = openBrowser();
        // The pager holds one page per tab, and its current item is the selected tab.
        androidx.viewpager.widget.ViewPager pager = browser.findViewById(R.id.vp_webview);

        browser.findViewById(R.id.fab_add).performClick();
        // The add button creates a tab and moves to it, so the pager reaches index 1, the second
        // tab.
        RunningApp.waitUntil(() -> pager.getCurrentItem() == 1);
        // tabCount counts the title views in the tab strip, and it must match the pager's page
        // count.
        assertEquals(2, tabCount(browser));
        assertEquals(2, pager.getAdapter().getCount());

        // Tab title tags count from 1 while pager indexes count from 0, so "tab1" selects item 0.
        browser.getWindow().getDecorView().findViewWithTag("tab1").performClick();
        RunningApp.idle();
        assertEquals(0, pager.getCurrentItem());

        // Closing the second tab by its close icon leaves one tab, and "tab1" must still be found
        // afterwards.
        browser.getWindow().getDecorView().findViewWithTag("tab2").findViewById(R.id.iv_close).performClick();
        RunningApp.idle();
        assertEquals(1, tabCount(browser));
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(browser.getWindow().getDecorView().findViewWithTag("tab1"));
    }

    @Test
    public void aPagesPopupWindowOpensAsANewTab() {
        BrowserActivity browser = openBrowser();
        WebView page = webView(browser);

        // onCreateWindow expects a Message whose obj is a WebViewTransport, and it hands the new
        // WebView back through that transport.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = page.new WebViewTransport();
        resultMsg.obj = transport;
        // The arguments are isDialog false and isUserGesture true.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, resultMsg);
        RunningApp.idle();
        WebView popup = transport.getWebView();
        // The popup's client returns true for its first navigation, so the popup itself does not
        // load the URL; the browser opens it in a new tab instead.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://127.0.0.1:9/popup"));
        RunningApp.idle();

        assertEquals(2, tabCount(browser));
        List<String> pages = new ArrayList<>();
        // The new tab's position is not asserted, so every tab's WebView is searched for the popup
        // URL.
        for (WebView view : RunningApp.webViews(browser.findViewById(R.id.vp_webview))) {
            pages.add(loaded(view));
        }
        assertTrue(pages.toString(), pages.contains("http://127.0.0.1:9/popup"));
    }

    @Test
    public void visitedPagesAreRecordedOnlyWhileRememberHistoryIsOn() {
        BrowserActivity browser = openBrowser();
        WebView page = webView(browser);
        pageLoads(page, "http://127.0.0.1:9/remembered", "Remembered");
        // The setting changes mid-session without reopening the browser, so the check must happen
        // on each page load.
        PrefsHelper.putBoolean(app, "MagicalGate", "RememberHistory", false);
        pageLoads(page, "http://127.0.0.1:9/private", "Private");

        List<String> urls = NetworkTab.historyUrls();
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:9/remembered"));
        assertFalse(urls.contains("http://127.0.0.1:9/private"));
    }

    @Test
    public void requestsToBlockedHostsAreNotLoaded() {
        // Set before the browser opens, as its WebViewClient is created then.
        PrefsHelper.putBoolean(app, "MagicalGate", "AdBlock", true);
        BrowserActivity browser = openBrowser();
        WebView page = webView(browser);

        // A blocked request gets a non-null response whose stream is already at its end, so the
        // first read returns -1.
        WebResourceResponse blocked = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertNotNull(blocked);
        assertEquals(-1, readOne(blocked));
        assertNotNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("http://www.doubleclick.net/ad")));
        // Returning null lets the WebView fetch the request normally.
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("http://127.0.0.1:9/page.js")));
    }

    @Test
    public void theUserAgentFollowsTheUserAgentSettings() {
        BrowserActivity browser = openBrowser();
        WebView page = webView(browser);
        // a later start of the app: the first run keeps the WebView's own agent
        ReflectionHelpers.setField(app, "firstRun", false);

        // Value 3 selects an agent string containing "Macintosh".
        PrefsHelper.putInt(app, "MagicalGate", "UserAgent", 3);
        // The agent is applied when a page starts, and the last loaded URL becomes "/a"
        // afterwards, so the started page is loaded again under the new agent.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1:9/a", null);
        // The change is posted with a delay, so the looper runs 200 ms of delayed tasks before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(page.getSettings().getUserAgentString().contains("Macintosh"));
        assertEquals("http://127.0.0.1:9/a", loaded(page));

        // Value 4 uses the CustomUserAgent text exactly as stored.
        PrefsHelper.putInt(app, "MagicalGate", "UserAgent", 4);
        PrefsHelper.putString(app, "MagicalGate", "CustomUserAgent", "MyAgent/1.0");
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1:9/b", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("MyAgent/1.0", page.getSettings().getUserAgentString());
    }

    @Test
    public void theServersPageScriptRunsOnTheSitesPages() {
        String script = "MB_App.showElement(location.href, document.title);";
        // The server's pattern for host "localhost" now carries this script.
        server.putPattern("localhost", Map.of("Script", script));
        BrowserActivity browser = openBrowser();
        // The page must not load until the app has non-empty state for this host; loading earlier
        // would leave the script lookup with nothing to find.
        RunningApp.waitUntil(() -> !app.getEncryptedDomain("http://localhost:9/watch").isEmpty());

        pageLoads(webView(browser), "http://localhost:9/watch", "Watch");
        // The script is evaluated after a delay, so two seconds of looper time pass before the
        // check.
        RunningApp.later(Duration.ofSeconds(2));

        // The WebView receives the server's script unchanged.
        assertEquals(script, shadowOf(webView(browser)).getLastEvaluatedJavascript());
    }

    /**
     * Returns the first byte, or -1 for an empty stream. An IOException becomes an AssertionError,
     * so callers need no throws clause.
     */
    private static int readOne(WebResourceResponse response) {
        try {
            return response.getData().read();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A sub-resource GET with no headers and no gesture; only the URL differs between the calls
     * above.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
