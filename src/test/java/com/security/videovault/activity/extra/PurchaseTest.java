/*
 * Tests of PurchaseActivity, with helpers that PurchaseRegistrationTest reuses. pressPurchaseRow
 * presses a premium-screen row, takes the for-result start the main screen recorded with request
 * code 28743, and builds PurchaseActivity from it with the main screen as caller. buyAndReturn
 * presses the dialog's buy button and hands off to returnResult, which waits for the screen to
 * finish and feeds its code and data to the settings tab's onActivityResult. The helpers must run
 * in that order: pressPurchaseRow first, then buyAndReturn or returnResult. The tests check that
 * unpaid purchases leave the app free, and that only a purchase reported as purchased grants
 * premium.
 */
package com.security.videovault.activity.extra;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.currentScreenOfTab;
import static com.security.videovault.RunningApp.openSettingRow;
import static com.security.videovault.RunningApp.pressRow;
import static com.security.videovault.RunningApp.row;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.security.videovault.R;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.activity.navigation.SettingNavActivity;

import app.media2.PrefsHelper;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends RunningApp {

    /**
     * Product id shared by these tests and by PurchaseRegistrationTest.
     */
    static final String PREMIUM = "com.security.magicalgate.premium";

    /** A row of the premium screen opens the purchase screen, which the system starts for the settings tab. */
    static PurchaseActivity pressPurchaseRow(FrameTabActivity main, Activity premium, int rowId) {
        pressRow(premium, rowId);
        // The start is recorded on the main screen rather than the tab's child screen; the cast
        // picks the Activity shadow.
        ShadowActivity.IntentForResult started = shadowOf((android.app.Activity) main).getNextStartedActivityForResult();
        assertEquals(28743, started.requestCode);
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started.intent);
        // The caller is set before setup, so the purchase screen already has one when it starts.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(main, FrameTabActivity.class));
        controller.setup();
        RunningApp.idle();
        return controller.get();
    }

    /** The user presses buy in the purchase dialog, and the screen ends; its result goes back to the settings tab. */
    static Intent buyAndReturn(FrameTabActivity main, PurchaseActivity purchase) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tv_button1 is the buy button of the newest dialog, so a purchase dialog must be showing
        // when this runs.
        dialog.findViewById(R.id.tv_button1).performClick();
        return returnResult(main, purchase);
    }

    static Intent returnResult(FrameTabActivity main, PurchaseActivity purchase) {
        // The screen finishes asynchronously after billing answers, so this polls instead of
        // asserting at once.
        waitUntil(purchase::isFinishing);
        int code = shadowOf(purchase).getResultCode();
        Intent data = shadowOf(purchase).getResultIntent();
        // The settings tab's activity is looked up by id in the main screen's LocalActivityManager
        // and given the result with the same request code the start used.
        SettingNavActivity settings = (SettingNavActivity) main.getLocalActivityManager().getActivity("SettingNavActivity");
        settings.onActivityResult(28743, code, data);
        RunningApp.idle();
        return data;
    }

    @Test
    public void purchaseScreensAnswerUnpaidAndTheAppStaysFree() {
        FrameTabActivity main = RunningApp.startMainScreen();
        Activity premium = openSettingRow(main, 1);

        // Premium (row 0) and ad removal (row 19) are bought in a dialog; restore (row 20) asks at once.
        for (int rowId : new int[] {0, 19, 20}) {
            PurchaseActivity purchase = pressPurchaseRow(main, premium, rowId);
            // Row 20 opens no dialog, so its result is collected directly without pressing buy.
            Intent data = rowId == 20 ? returnResult(main, purchase) : buyAndReturn(main, purchase);
            // RESULT_OK is this screen's "nothing bought" (success is RESULT_CANCELED).
            assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
            // Neither receipt extra is set when nothing was bought.
            assertNull(data.getStringExtra("IabReceiptLmitRelease"));
            assertNull(data.getStringExtra("IabReceiptHideAd"));
        }

        assertFalse(app().isLicensePurchased());
        assertFalse(app().isAdRemoved());
        assertEquals("", PrefsHelper.getString2(app(), "MagicalGate", "purchase_period_receipt", ""));
        assertNull(server.restoreCodeOf(app().getSessionId()));
        // Row 0 of the settings screen stays enabled while premium is not bought.
        assertEquals(1, row(currentScreenOfTab(main, "SettingNavActivity"), 0).getEnabled());
    }

    @Test
    public void onlyAPurchaseInStateOneCounts() throws Exception {
        // The session must exist before the purchase screen starts.
        RunningApp.awaitSession();
        // Built directly with PurchaseType 0, without the premium screen, and with
        // FrameTabActivity as caller.
        Intent intent = new Intent(app(), PurchaseActivity.class).putExtra("PurchaseType", 0);
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app(), FrameTabActivity.class));
        PurchaseActivity purchase = controller.setup().get();
        RunningApp.idle();

        // The billing service reports a pending purchase (receipt state 4): nothing is granted.
        JSONObject pending = new JSONObject().put("productId", PREMIUM).put("purchaseState", 4)
                .put("purchaseToken", "t-1").put("acknowledged", true);
        // Result code 0 is the billing library's OK, so only the purchase's own state decides the
        // outcome.
        purchase.onPurchasesUpdated(new BillingResult(0, ""),
                Collections.singletonList(new Purchase(pending.toString(), "sig")));
        RunningApp.idle();
        assertFalse(app().isLicensePurchased());
        // The screen stays open, still waiting for a real purchase.
        assertFalse(purchase.isFinishing());

        // The same purchase once purchased (receipt state 0, purchase state 1) is recorded.
        JSONObject purchased = new JSONObject(pending.toString()).put("purchaseState", 0);
        purchase.onPurchasesUpdated(new BillingResult(0, ""),
                Collections.singletonList(new Purchase(purchased.toString(), "sig")));
        RunningApp.idle();
        assertTrue(app().isLicensePurchased());
        assertTrue(purchase.isFinishing());
        // Here RESULT_CANCELED is the success code, and the receipt JSON comes back unchanged
        // under IabReceiptLmitRelease.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals(purchased.toString(), shadowOf(purchase).getResultIntent().getStringExtra("IabReceiptLmitRelease"));
    }
}
