package com.security.videovault.activity.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.application.VideoVaultApplication;

import java.util.List;

import app.data.MediaDatabase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private VideoVaultApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        RunningApp.stopServer();
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MediaDatabase.class, "instance", null);
        app = RunningApp.app();
    }

    /** Network tab, then its browser row (code 28673). */
    private BrowserActivity openBrowser() {
        FrameTabActivity main = RunningApp.startMainScreen();
        main.selectTab(2);
        RunningApp.idle();
        RunningApp.currentScreenOfTab(main, "NetworkNavActivity").findViewById(R.id.rlyt_browser).performClick();
        RunningApp.idle();
        return (BrowserActivity) RunningApp.currentScreenOfTab(main, "NetworkNavActivity");
    }

    private static WebView currentWebView(BrowserActivity browser) {
        List<WebView> views = RunningApp.webViews(browser.findViewById(R.id.vp_webview));
        return views.get(views.size() - 1);
    }

    @Test
    public void theBrowserOpensThePendingUrl() {
        app.setPendingUrl("http://127.0.0.1:9/deep");
        BrowserActivity browser = openBrowser();
        assertNotNull(browser);
        assertEquals("http://127.0.0.1:9/deep", shadowOf(currentWebView(browser)).getLastLoadedUrl());
    }
}
