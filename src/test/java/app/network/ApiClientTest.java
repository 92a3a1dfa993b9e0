/*
 * Exercises the app's calls to its API server from the user's side, through screens, dialogs,
 * toasts, preferences and broadcasts, against the local server that RunningApp starts. Other
 * installs are simulated with otherInstall, which sends encrypted requests straight to the server
 * to register a friend's phone or record a purchase. Time grants are checked in seconds against
 * the validUseTime preference, with room for the seconds that pass during the test. The last test
 * points the API URL at a closed port and restores it afterwards, so the later tests reach the
 * server again.
 */
package app.network;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.RunningApp.openSettingRow;
import static com.security.videovault.RunningApp.otherInstall;
import static com.security.videovault.RunningApp.pressRow;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.extra.SchemeActivity;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.network.NetworkTab;

import java.net.InetAddress;
import java.net.ServerSocket;

import app.media2.AppUtils;
import app.media2.PrefsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The running app and the app server (stand-in): what ApiClient's calls do for the user, and the server down. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends RunningApp {

    /**
     * The product ids used in the receipts sent to the server, one for premium and one for ad
     * removal.
     */
    private static final String PREMIUM = "com.security.magicalgate.premium";
    private static final String AD_OFF = "com.security.magicalgate.hidead";

    /**
     * The remaining time the server has granted, in seconds, as the app stores it in its
     * preferences; 0 if nothing is stored.
     */
    private static int validUseTime() {
        return PrefsHelper.getInt2(app(), "MagicalGate", "validUseTime", 0);
    }

    /**
     * The text of the message view in a dialog that shows a message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    /** Types into the input dialog on top and presses OK. */
    private static void enter(String text) {
        // The dialog most recently shown, which is the input dialog the previous press opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(text);
        // Presses OK after the text is set, so the dialog submits what was typed.
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void theFirstStartRegistersAndLoadsTheServersSettings() {
        // Waits until registration and the settings request have both finished.
        RunningApp.awaitSession();

        assertTrue(app().isFirstRun());
        assertFalse(app().getSessionId().isEmpty());
        assertEquals(app().getSessionId(), PrefsHelper.getString2(app(), "MagicalGate", "session_id", ""));
        assertFalse(PrefsHelper.getString2(app(), "MagicalGate", "session_key", "").isEmpty());
        assertNotNull(RunningApp.lastBroadcast("com.security.videovault.device.regist.success"));
        // the server's three free days, and its settings
        assertTrue(validUseTime() + " s", validUseTime() > 3 * 86400 - 60 && validUseTime() <= 3 * 86400);
        // The help page setting is the API URL with /api/ replaced by /pages/help, so it is built
        // from the server's own address.
        assertEquals(server.getApiUrl().replace("/api/", "/pages/help"), app().getStringSetting("para35", ""));
        assertFalse(app().isLicensePurchased());
    }

    @Test
    public void aFriendsInvitationIdAddsTheTimeTheServerGrants() throws Exception {
        // The friend's phone registers as a separate install; para1 of the reply is its hid.
        String friend = otherInstall(new JSONObject().put("ACT", "NEW_USER").put("uid", "friends-phone")).getString("para1");
        // para29 of the friend's settings is the invitation id that the user types in.
        String invitationId = otherInstall(new JSONObject().put("ACT", "GET_SETTING_INFO").put("hid", friend)).getString("para29");
        FrameTabActivity main = RunningApp.startMainScreen();
        // Row 4 opens the screen for extending the time; row 29 on that screen asks for an
        // invitation id.
        Activity extend = openSettingRow(main, 4);
        int before = validUseTime();

        pressRow(extend, 29);
        enter(invitationId);

        // The toast names one day, the time the server grants for an invitation, formatted by
        // AppUtils.
        String extended = app().getString(R.string.message_extend_success, AppUtils.formatDuration(86400, false));
        waitUntil(() -> extended.equals(ShadowToast.getTextOfLatestToast()));
        int gained = validUseTime() - before;
        // One day is 86400 s; the window allows up to a minute less and 5 s more than that.
        assertTrue(gained + " s", gained > 86400 - 60 && gained <= 86400 + 5);
        // The server's reply sets para33 to 0 in the app's settings.
        assertEquals(0, app().getIntSetting("para33", -1));
    }

    @Test
    public void aBuyersRestoreCodeTransfersPremiumAndNothingThatWasNotBought() throws Exception {
        // the user's old phone bought premium (no ad removal) and registered it with the server
        String oldPhone = otherInstall(new JSONObject().put("ACT", "NEW_USER").put("uid", "old-phone")).getString("para1");
        JSONObject receipt = new JSONObject().put("productId", PREMIUM).put("purchaseState", 0).put("purchaseToken", "old-phone-token");
        // Only this signature is vouched for, so the server accepts the premium receipt but not
        // the one made up below.
        server.vouch(PREMIUM, "old-phone-signature");
        // para5 of the purchase reply is the restore code the old phone would share.
        String code = otherInstall(new JSONObject().put("ACT", "BUY_KEY_RESULT_ANDROID").put("hid", oldPhone).put("item_key", PREMIUM)
                .put("receipt", receipt.toString()).put("signature", "old-phone-signature").put("restore", "0")).getString("para5");
        // and posted a made-up receipt of the ad removal, which the store never issued
        JSONObject madeUp = new JSONObject().put("productId", AD_OFF).put("purchaseState", 0).put("purchaseToken", "made-up-token");
        otherInstall(new JSONObject().put("ACT", "BUY_KEY_RESULT_ANDROID").put("hid", oldPhone).put("item_key", AD_OFF)
                .put("receipt", madeUp.toString()).put("signature", "made-up-signature").put("restore", "0"));
        // the code as a restore_code link leaves it: the settings offer the transfer
        PrefsHelper.putString(app(), "MagicalGate", "restore_code", code);
        FrameTabActivity main = RunningApp.startMainScreen();

        // Row 16 opens the transfer dialog, which is already filled with the stored code.
        openSettingRow(main, 16);
        assertEquals(code, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).getText().toString());
        enter(code);

        String done = app().getString(R.string.message_transfer_operation_success);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app().isLicensePurchased());
        // Ad removal was only made up by the old phone, so it must not come across with the
        // transfer.
        assertFalse(app().isAdRemoved());
        // The default "x" tells a stored empty value apart from a missing key; the code is set to
        // empty, not removed.
        assertEquals("", PrefsHelper.getString2(app(), "MagicalGate", "restore_code", "x"));
        // The server now links the code to this install's session.
        assertEquals(code, server.restoreCodeOf(app().getSessionId()));
    }

    @Test
    public void aSiteTheServerProhibitsIsRefusedInTheBrowser() {
        // The app learns this pattern from the server's settings, not from the test.
        server.addProhibitedPattern("/forbidden/");
        FrameTabActivity main = RunningApp.startMainScreen();
        // The browser can only refuse the site once the app has fetched the pattern.
        waitUntil(() -> app().getProhibitedPatterns().contains("forbidden"));
        WebView page = NetworkTab.webView(NetworkTab.open(main, R.id.rlyt_browser));

        // the page links a video; the user agrees to download it
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:9/forbidden/clip.mp4", "", "attachment", "video/mp4", 1000);
        idle();
        // The user agrees to the download; the refusal comes only after that.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        idle();

        assertEquals(app().getString(R.string.message_prohibit_sites), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void withTheServerDownEachCallEndsInTheAppsOwnMessage() throws Exception {
        // The main screen is started while the server is still reachable, so the session already
        // exists.
        FrameTabActivity main = RunningApp.startMainScreen();
        int port;
        // Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // Every API call from here on goes to the closed port.
        System.setProperty("videovault.api.url", "http://127.0.0.1:" + port + "/api/");
        try {
            int before = validUseTime();

            Robolectric.buildActivity(SchemeActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("vk://video_vault/?restore_code=AB12CD34EF"))).create();
            idle();
            enter("AB12CD34EF");
            String failed = app().getString(R.string.message_transfer_operation_failed);
            waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

            pressRow(openSettingRow(main, 4), 29);
            // Kept so that the wait below can tell a new message dialog apart from this input
            // dialog.
            Dialog invitation = ShadowDialog.getLatestDialog();
            enter("ABCDEFGH");
            String unknown = app().getString(R.string.invitation_id_no_exist);
            // An unreachable server ends in the same message as an invitation id that does not
            // exist.
            waitUntil(() -> ShadowDialog.getLatestDialog() != invitation && unknown.equals(message(ShadowDialog.getLatestDialog())));

            assertFalse(app().isLicensePurchased());
            // No time was granted; the value may only stay the same or shrink.
            assertTrue(validUseTime() <= before);
        } finally {
            // Restored even if an assertion fails, so the later tests reach the server again.
            System.setProperty("videovault.api.url", server.getApiUrl());
        }
    }
}
