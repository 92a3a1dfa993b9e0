/*
 * Covers the hand-over from SplashActivity to FrameTabActivity, the four tabs and switching
 * between them, and Back on a child screen and on a tab's root. Each test starts its own main
 * screen through RunningApp.startMainScreen and uses settle or a timed idle so tab switches and
 * slide animations finish before the assertions.
 */
package com.security.videovault.activity.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.content.ContentActivity;
import com.security.videovault.activity.extra.SplashActivity;
import com.security.videovault.activity.setting.SettingActivity;
import com.security.videovault.activity.setting.SettingDownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start, the four tabs, a child screen's push and pop, and Back at a tab's root. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends RunningApp {

    @Test
    public void splashOpensTheMainScreenWithFourTabsOnContent() {
        // setup runs create through resume, so the splash has already started its next screen by
        // now.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FrameTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FrameTabActivity main = RunningApp.startMainScreen();
        assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
        // Tab 2's label must come from label_menu_network, read through the tab's tab_title view.
        TextView label = main.getTabHost().getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_title);
        assertEquals(main.getString(R.string.label_menu_network), label.getText().toString());
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertTrue(RunningApp.currentScreenOfTab(main, "ContentNavActivity") instanceof ContentActivity);
        assertNotNull(main.findViewById(R.id.banner_container));
    }

    @Test
    public void tappingATabShowsIt() {
        FrameTabActivity main = RunningApp.startMainScreen();
        // The order 1, 3, 0 returns to the content tab only after visiting others, so each click
        // really changes the tab.
        for (int tab : new int[] {1, 3, 0}) {
            main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
            // settle lets the tab switch finish before the current tab is read.
            RunningApp.settle();
            assertEquals(tab, main.getTabHost().getCurrentTab());
        }
        // The settings tab, once visited, still has SettingActivity at its root.
        assertTrue(RunningApp.currentScreenOfTab(main, "SettingNavActivity") instanceof SettingActivity);
    }

    @Test
    public void aChildScreenIsPushedAndBackPopsIt() {
        FrameTabActivity main = RunningApp.startMainScreen();
        // Settings row 7 pushes the download settings screen onto the settings tab.
        Activity download = RunningApp.openSettingRow(main, 7);
        assertTrue(download instanceof SettingDownloadActivity);

        download.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // One second covers the slide-out before the popped screen is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the slide-out
        assertTrue(RunningApp.currentScreenOfTab(main, "SettingNavActivity") instanceof SettingActivity);
    }

    @Test
    public void backAtATabsRootAsksToLeaveTheApp() {
        FrameTabActivity main = RunningApp.startMainScreen();
        Activity root = RunningApp.currentScreenOfTab(main, "ContentNavActivity");
        // The key goes to the tab's root screen itself, where there is no screen below to pop to.
        root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RunningApp.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(RunningApp.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.message_finish_app)));
        // The dialog only asks; the main screen must not be finishing.
        assertTrue(!main.isFinishing());
    }
}
