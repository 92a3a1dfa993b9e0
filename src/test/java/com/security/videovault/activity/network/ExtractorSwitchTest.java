package com.security.videovault.activity.network;

import com.security.videovault.RunningApp;

import java.util.HashMap;
import java.util.Map;

import app.data.MediaDatabase;
import model.ExtractorKeys;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sites.SiteServer;

/** An extractor that the app server's pattern values switch off (ENABLE = NO) finds nothing on a page with a video. */
@RunWith(RobolectricTestRunner.class)
public class ExtractorSwitchTest {

    @BeforeClass
    public static void startSites() throws Exception {
        VideoSites.start();
        Map<String, String> off = new HashMap<>(SiteServer.patterns(VideoSites.site.getBaseUrl()).get("www.dailymotion.com"));
        off.put(ExtractorKeys.ENABLE, "NO");
        RunningApp.server.putPattern("www.dailymotion.com", off);
    }

    @AfterClass
    public static void stopSites() {
        VideoSites.stop();
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MediaDatabase.class, "instance", null);
    }

    @Test
    public void aSwitchedOffExtractorFindsNothing() {
        BrowserActivity browser = NetworkTab.openBrowser();
        VideoSites.open(browser, "https://www.dailymotion.com/video/x7ab12");
        VideoSites.assertNothingListed(browser, "https://www.dailymotion.com/video/x7ab12");
    }
}
