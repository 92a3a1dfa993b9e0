/*
 * A single test of a completed premium purchase. BillingClient.addPurchase makes the billing test
 * double report the product with a signature, and the test server is told to vouch for it. The
 * purchase is then made from the premium screen behind settings row 1, through PurchaseTest's
 * helpers. The test checks the SKU and signature in the result, then waits until the server holds
 * a restore code for the session and the stored receipt is empty; the default "x" there keeps a
 * missing key from ending the wait.
 */
package com.security.videovault.activity.extra;

import static com.security.videovault.RunningApp.app;
import static com.security.videovault.RunningApp.openSettingRow;
import static com.security.videovault.RunningApp.server;
import static com.security.videovault.RunningApp.waitUntil;
import static com.security.videovault.activity.extra.PurchaseTest.PREMIUM;
import static com.security.videovault.activity.extra.PurchaseTest.buyAndReturn;
import static com.security.videovault.activity.extra.PurchaseTest.pressPurchaseRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.security.videovault.RunningApp;
import com.security.videovault.activity.navigation.FrameTabActivity;

import app.media2.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On its own server: the purchase it registers must not reach the other purchase tests' users. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRegistrationTest extends RunningApp {

    @Test
    public void aPurchaseMadeByTheTestUnlocksPremiumAndIsRegistered() {
        FrameTabActivity main = RunningApp.startMainScreen();
        BillingClient.addPurchase(app(), PREMIUM, "test-signature");
        server.vouch(PREMIUM, "test-signature");

        // Row 0 of the premium screen is the premium purchase.
        Intent data = buyAndReturn(main, pressPurchaseRow(main, openSettingRow(main, 1), 0));

        // The result intent carries the same SKU and signature the billing double was given.
        assertEquals(PREMIUM, data.getStringExtra("IabSKU"));
        assertEquals("test-signature", data.getStringExtra("IabSignLmitRelease"));
        // The receipt is kept until the server has registered it.
        waitUntil(() -> server.restoreCodeOf(app().getSessionId()) != null
                && PrefsHelper.getString2(app(), "MagicalGate", "purchase_period_receipt", "x").isEmpty());
        // Premium alone does not remove ads, so isAdRemoved stays false.
        assertTrue(app().isLicensePurchased());
        assertFalse(app().isAdRemoved());
    }

}
