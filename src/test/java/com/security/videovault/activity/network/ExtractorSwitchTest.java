/*
 * Checks that the server's pattern values can turn an extractor off. Before any test, the
 * DailyMotion pattern from the site server's defaults is registered again with ENABLE set to "NO".
 * The test then loads a DailyMotion video page in the browser and expects no video listed.
 */
package com.security.videovault.activity.network;

import com.security.videovault.RunningApp;

import java.util.HashMap;
import java.util.Map;

import model.ExtractorKeys;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sites.SiteServer;

/** An extractor that the app server's pattern values switch off (ENABLE = NO) finds nothing on a page with a video. */
@RunWith(RobolectricTestRunner.class)
public class ExtractorSwitchTest extends VideoSites {

    @BeforeClass
    public static void switchOffDailyMotion() {
        // A new HashMap is needed so that put changes only this copy; the site server's own
        // pattern map stays as it was.
        Map<String, String> off = new HashMap<>(SiteServer.patterns(VideoSites.site.getBaseUrl()).get("www.dailymotion.com"));
        off.put(ExtractorKeys.ENABLE, "NO");
        RunningApp.server.putPattern("www.dailymotion.com", off);
    }

    @Before
    public void setUp() {
        RunningApp.reset();
    }

    @Test
    public void aSwitchedOffExtractorFindsNothing() {
        BrowserActivity browser = NetworkTab.openBrowser();
        // The URL is a video page that an enabled extractor would list.
        VideoSites.open(browser, "https://www.dailymotion.com/video/x7ab12");
        VideoSites.assertNothingListed(browser, "https://www.dailymotion.com/video/x7ab12");
    }
}
