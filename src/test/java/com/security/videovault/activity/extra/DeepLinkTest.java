/*
 * Checks that links opened from outside reach the right place. Each link goes to SchemeActivity as
 * a VIEW intent, which must finish and start SplashActivity, and the main screen started earlier
 * by RunningApp.startMainScreen then acts on it. Web links, and vk links with a url parameter,
 * must end up loaded in a BrowserActivity on tab 2. A restore_code parameter is kept in
 * preferences and shown in a transfer dialog. waitUntil polls because the hand-off happens
 * asynchronously.
 */
package com.security.videovault.activity.extra;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.currentScreenOfTab;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.RunningApp.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.network.BrowserActivity;
import com.security.videovault.activity.network.NetworkTab;

import java.time.Duration;

import app.media2.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends RunningApp {

    /** The system hands a VIEW link to SchemeActivity, which goes on to the launcher screen. */
    private static void openLink(String link) {
        // create is enough: SchemeActivity hands the link on and finishes within onCreate.
        Activity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(scheme.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(scheme).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean browserShows(FrameTabActivity main, String url) {
        // Only the screen on top of the network tab's stack counts; any other screen there is
        // treated as not showing the URL.
        Activity screen = currentScreenOfTab(main, "NetworkNavActivity");
        if (!(screen instanceof BrowserActivity)) {
            return false;
        }
        // Searches every WebView under the screen's decor view and compares only the last URL each
        // one was asked to load.
        for (WebView webView : webViews(screen.getWindow().getDecorView())) {
            if (url.equals(shadowOf(webView).getLastLoadedUrl())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void vkLinkWithAUrlOpensItInTheBrowserTab() {
        FrameTabActivity main = RunningApp.startMainScreen();
        // Port 9 on localhost; only the URL the WebView was asked to load is checked, not a page
        // answer.
        String url = "http://127.0.0.1:9/video/page1.html";

        openLink("vk://video_vault/?url=" + url);

        waitUntil(() -> browserShows(main, url));
        assertEquals(2, main.tabHost.getCurrentTab());
        // The pending URL is emptied once the browser has taken it, so it does not open a second
        // time.
        assertEquals("", app().getPendingUrl());
    }

    @Test
    public void webLinkOpensInTheBrowserTab() {
        FrameTabActivity main = RunningApp.startMainScreen();
        String url = "https://127.0.0.1:9/watch?v=abc";

        openLink(url);

        waitUntil(() -> browserShows(main, url));
        assertEquals(2, main.tabHost.getCurrentTab());
    }

    @Test
    public void webLinkOpensInTheBrowserTabAfterBackFromAnotherNetworkScreen() {
        FrameTabActivity main = RunningApp.startMainScreen();
        // Another network screen is opened and backed out of first, so the link must still reach
        // the browser after the tab's stack was pushed and popped.
        Activity byUrl = NetworkTab.open(main, R.id.rlyt_url);
        byUrl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RunningApp.later(Duration.ofSeconds(1)); // the slide-out
        String url = "https://127.0.0.1:9/watch?v=def";

        openLink(url);

        waitUntil(() -> browserShows(main, url));
        assertEquals(2, main.tabHost.getCurrentTab());
    }

    @Test
    public void restoreCodeLinkStartsTheTransfer() {
        RunningApp.startMainScreen();

        openLink("vk://video_vault/?restore_code=AB12CD34EF");
        RunningApp.idle();

        // The code from the link is kept under restore_code and prefilled in the dialog's et_name
        // field.
        assertEquals("AB12CD34EF", PrefsHelper.getString2(app(), "MagicalGate", "restore_code", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText code = dialog.findViewById(R.id.et_name);
        assertEquals("AB12CD34EF", code.getText().toString());

        // The server knows no purchase under this code: the app stays free and keeps the code.
        dialog.findViewById(R.id.tv_ok).performClick();
        String failed = app().getString(R.string.message_transfer_operation_failed);
        // The failure toast appears only after the server's answer, hence the wait.
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertFalse(app().isLicensePurchased());
        assertEquals("AB12CD34EF", PrefsHelper.getString2(app(), "MagicalGate", "restore_code", ""));
    }
}
