package com.security.videovault.activity.content;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.lastBroadcast;
import static com.security.videovault.activity.content.ContentTab.addFile;
import static com.security.videovault.activity.content.ContentTab.edit;
import static com.security.videovault.activity.content.ContentTab.main;
import static com.security.videovault.activity.content.ContentTab.press;
import static com.security.videovault.activity.content.ContentTab.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.security.videovault.RunningApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 15, the Content tab's item actions, control panel and paste panel, driven through the
 * running app's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RunningApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        RunningApp.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        addFile("a.mp4", 10, 5, "2024-01-01 10:00:00");
        addFile("b.mp4", 20, 6, "2024-01-02 10:00:00");
        addFile("c.jpg", 30, 0, "2024-01-03 10:00:00");
        ContentTab.start();
    }

    @Test
    public void selectingItemsShowsTheControlPanelWithTheCount() {
        edit();
        assertEquals(View.VISIBLE, main.controlContainer.getVisibility());
        tap("a");
        assertEquals("1 / 3 selected", main.selectCountText.getText().toString());
        assertNotNull(lastBroadcast("com.security.videovault.select.content"));

        press(main.selectAllText);
        assertEquals("3 / 3 selected", main.selectCountText.getText().toString());
        press(main.deselectAllText);
        assertEquals("0 / 3 selected", main.selectCountText.getText().toString());

        edit();
        assertEquals(View.GONE, main.controlContainer.getVisibility());
    }
}
