/*
 * Runs in-app purchase flows for two one-time products and reports the outcome to the calling
 * activity. The "PurchaseType" extra chooses the mode. With 0 or 1, the first onResume shows
 * PurchaseDialog, and the user's choice goes through startPurchase and queryProductDetails to the
 * billing flow. With 2, the purchase query runs once billing connects. Results arrive in
 * onPurchasesUpdated or onPurchasesQueried and are sorted by product id; purchases whose f() is
 * false go through acknowledgePurchase first. Receipts, signatures and the restored and pending
 * flags are shared fields that finishWithResult packs into the result intent.
 */
package com.security.videovault.activity.extra;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import billing.model.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import app.dialog.PurchaseDialog;
import app.media2.AppUtils;
import app.media2.ImageUtils;

import billing.model.AcknowledgeParams;
import billing.model.BillingConnectionListener;
import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity implements PurchaseUpdateListener {
    /**
     * Set to this in onCreate. Used as the dialog context and as the host of the billing flow.
     */
    private Activity activity;
    private PurchaseDialog purchaseDialog;
    /**
     * Read from the extra, -1 when it is absent. 0 and 1 map to the two product ids in
     * finishWithResult; 2 triggers the purchase query.
     */
    private int purchaseType = -1;
    /**
     * Lets onResume show the dialog once only, not after every return from the billing screen.
     */
    boolean firstResume = true;

    /**
     * Matched as substrings against the strings returned by b() on each purchase.
     */
    private static final String ITEM_LIMIT_RELEASE = "com.security.magicalgate.premium";
    private static final String ITEM_HIDE_ADVERTISEMENT = "com.security.magicalgate.hidead";

    private BillingClient billingClient;
    /**
     * Set true only by connectThenRun when setup gives b() == 0, and false on disconnect.
     * runWhenConnected reads it to skip reconnecting.
     */
    private boolean billingReady;

    /**
     * Filled by recordPurchase from a() and e(). Each is put into the result only when non-empty.
     */
    private String premiumReceipt = null;
    private String premiumSignature = null;
    private String hidePurchaseReceipt = null;
    private String hidePurchaseSignature = null;

    /**
     * Set when handlePurchases finds a product whose f() is already true. They choose the toast
     * wording and are passed back as the "IabRestore" extras.
     */
    private boolean premiumRestored = false;
    private boolean hideAdRestored = false;
    /**
     * Set while an acknowledgement is outstanding and cleared in onAcknowledged. Finishing waits
     * until both are false.
     */
    private boolean premiumPending = false;
    private boolean hideAdPending = false;

    /**
     * Bound to the main looper, so toasts posted from billing callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Picks the purchased or restored wording from premiumRestored, then marks the license as
     * purchased on the application.
     */
    private void showLimitReleaseMessage() {
        if (!premiumRestored) {
            AppUtils.showToastAtOffset(activity, VideoVaultApplication.getInstance().getString(R.string.message_purchased_limit_release), Toast.LENGTH_SHORT);
        } else {
            AppUtils.showToastAtOffset(activity, VideoVaultApplication.getInstance().getString(R.string.message_restored_limit_release), Toast.LENGTH_SHORT);
        }

        // Set after the toast, on every call, whichever wording was shown.
        VideoVaultApplication.getInstance().setLicensePurchased(true);
    }

    /**
     * Same pattern as the premium message, driven by hideAdRestored and setting the ad-removed
     * flag.
     */
    private void showHideAdMessage() {
        if (!hideAdRestored) {
            AppUtils.showToastAtOffset(activity, VideoVaultApplication.getInstance().getString(R.string.message_purchased_hide_ad), Toast.LENGTH_SHORT);
        } else {
            AppUtils.showToastAtOffset(activity, VideoVaultApplication.getInstance().getString(R.string.message_restored_hide_ad), Toast.LENGTH_SHORT);
        }

        VideoVaultApplication.getInstance().setAdRemoved(true);
    }

    /**
     * Dialog answer 1 buys type 0 and answer 2 buys type 1; any other answer finishes with -1.
     * onResume passes the type plus one as the preselected choice.
     */
    private void onPurchaseDialogChoice(int which) {
        switch (which) {
            case 1:
                startPurchase(0);
                break;
            case 2:
                startPurchase(1);
                break;
            default:
                finishWithResult(purchaseType, -1);
                break;
        }
    }

    /**
     * Does nothing when no client exists. Otherwise it asks for "inapp" purchases and hands the
     * result to onPurchasesQueried.
     */
    private void queryInappPurchases() {
        if (billingClient == null) return;

        PurchaseQueryParams params = PurchaseQueryParams.newBuilder().
                setProductType("inapp").
                build();

        // Results arrive in onPurchasesQueried.
        billingClient.g(params, this::onPurchasesQueried);
    }

    /**
     * The premium id is checked first. A purchase whose b() contains neither id is ignored and its
     * receipt fields stay unchanged.
     */
    private void recordPurchase(Purchase purchase) {
        if (purchase.b().contains(ITEM_LIMIT_RELEASE)) {
            handler.post(() -> showLimitReleaseMessage());
            premiumReceipt = purchase.a();
            premiumSignature = purchase.e();
        } else if (purchase.b().contains(ITEM_HIDE_ADVERTISEMENT)) {
            handler.post(() -> showHideAdMessage());
            hidePurchaseReceipt = purchase.a();
            hidePurchaseSignature = purchase.e();
        }
    }

    /**
     * Builds the dialog with the given preselected choice, sized to the screen width.
     */
    private void showPurchaseDialog(int choice) {
        try {
            // No second dialog while one is already showing.
            if (purchaseDialog != null && purchaseDialog.isShowing()) return;
            purchaseDialog = new PurchaseDialog(activity.getParent() == null ?
                    activity : activity.getParent(), R.style.Theme_Dialog, choice,
                    answer -> onPurchaseDialogChoice(answer));
            purchaseDialog.show();

            Window window = purchaseDialog.getWindow();
            // Without a window, the dialog stays shown at its default size.
            if (window == null) return;

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes((android.view.WindowManager.LayoutParams) params);
            window.setGravity(Gravity.CENTER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs onReady only when setup returns b() == 0. On any other result nothing runs and the
     * activity stays open.
     */
    private void connectThenRun(Runnable onReady) {
        billingClient.h(new BillingConnectionListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // billingReady becomes true before the action runs, so calls made inside the
                // action skip reconnecting.
                if (billingResult.b() == 0) {
                    billingReady = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }
        });
    }

    /**
     * Defers acknowledgement until billing is connected.
     */
    private void acknowledgeLater(Purchase purchase) {
        runWhenConnected(() -> acknowledgePurchase(purchase));
    }

    /**
     * Called from onCreate. When c() is false, it connects and then runs retryInappQuery.
     */
    private void reconnectIfNeeded() {
        if (!billingClient.c()) {
            connectThenRun(this::retryInappQuery);
        }
    }

    /**
     * With billingReady true the action runs immediately; otherwise it runs after a fresh
     * connection succeeds.
     */
    private void runWhenConnected(Runnable action) {
        if (billingReady) {
            action.run();
        } else {
            connectThenRun(action);
        }
    }

    /**
     * Puts the result data on the activity's own launch intent, so the original extras travel back
     * along with the purchase fields.
     */
    private void finishWithResult(int type, int ret) {
        // The result is set only for a caller whose package is com.security.videovault. Otherwise
        // the activity finishes with the result set in onCreate.
        if(getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.security.videovault")) {
            Intent intent = getIntent();
            intent.putExtra("PurchaseType", type);

            if (!TextUtils.isEmpty(premiumReceipt))
                intent.putExtra("IabReceiptLmitRelease", premiumReceipt);

            if (!TextUtils.isEmpty(premiumSignature))
                intent.putExtra("IabSignLmitRelease", premiumSignature);

            intent.putExtra("IabRestoreLmitRelease", premiumRestored);

            if (!TextUtils.isEmpty(hidePurchaseReceipt))
                intent.putExtra("IabReceiptHideAd", hidePurchaseReceipt);

            if (!TextUtils.isEmpty(hidePurchaseSignature))
                intent.putExtra("IabSignHideAd", hidePurchaseSignature);

            intent.putExtra("IabRestoreHideAd", hideAdRestored);

            // The SKU comes from the field purchaseType, not from the type argument, so the caller
            // gets the product id of the mode this activity was started in.
            if (purchaseType == 0) {
                intent.putExtra("IabSKU", ITEM_LIMIT_RELEASE);
            } else if (purchaseType == 1) {
                intent.putExtra("IabSKU", ITEM_HIDE_ADVERTISEMENT);
            }

            // On API 26 and above, the URI read and write grant flags are cleared from the
            // returned intent.
            if (Build.VERSION.SDK_INT >= 26) {
                intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // ret is passed as the result code, for example -1 from the back key or 0 after a
            // recorded purchase.
            setResult(ret, intent);
        }

        // Runs whether or not a result was set.
        finish();
    }

    /**
     * Example: a premium purchase with f() true and a hide-ad purchase with f() false set
     * premiumRestored and hideAdPending. No finish happens here; onAcknowledged finishes once the
     * hide-ad acknowledgement succeeds.
     */
    private void handlePurchases(List<Purchase> purchases) {
        int purchaseRet = -1;
        for (Purchase purchase : purchases) {
            // handle only Limit release/Hide ad purchases
            if (purchase.b().contains(ITEM_LIMIT_RELEASE)) {
                // Only purchases whose c() is 1 are handled; others are skipped.
                if (purchase.c() != 1) continue;

                // When f() is false, the purchase is marked pending and acknowledged before it is
                // recorded.
                if (!purchase.f()) {
                    premiumPending = true;
                    acknowledgeLater(purchase);
                } else {
                    recordPurchase(purchase);
                    premiumRestored = true;
                    purchaseRet = 0;
                }
            } else if (purchase.b().contains(ITEM_HIDE_ADVERTISEMENT)) {
                if (purchase.c() != 1) continue;

                if (!purchase.f()) {
                    hideAdPending = true;
                    acknowledgeLater(purchase);
                } else {
                    recordPurchase(purchase);
                    hideAdRestored = true;
                    purchaseRet = 0;
                }
            }
        }

        // Posted to the main looper, because it reaches into the main tab's views.
        if (premiumRestored || hideAdRestored) {
            handler.post(() -> notifyPurchaseRestored());
        }

        // Finishes with type 2 when nothing is pending. purchaseRet stays -1 unless at least one
        // purchase was recorded.
        if (!premiumPending && !hideAdPending)
            finishWithResult(2, purchaseRet);
    }

    /**
     * Handles results from the billing flow. Unlike handlePurchases, it keeps no pending flags and
     * finishes after each purchase it records.
     */
    private void handleRestoredPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // handle only Limit release/Hide ad purchases
            if (purchase.b().contains(ITEM_LIMIT_RELEASE) ||
                    purchase.b().contains(ITEM_HIDE_ADVERTISEMENT)) {
                // Same c() == 1 filter as handlePurchases.
                if (purchase.c() != 1) continue;

                if (!purchase.f()) {
                    acknowledgeLater(purchase);
                } else {
                    recordPurchase(purchase);
                    // Finishes with the activity's own purchaseType and 0.
                    finishWithResult(purchaseType, 0);
                }
            }
        }
    }

    private void dismissPurchaseDialog() {
        if (purchaseDialog != null) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
    }

    /* Query the one-time product that the buyer is trying to purchase */
    private void queryProductDetails(int purchaseType) {
        // productId stays empty for any type other than 0 or 1.
        String productId = "";
        if (purchaseType == 0) {
            productId = ITEM_LIMIT_RELEASE;
        } else if (purchaseType == 1){
            productId = ITEM_HIDE_ADVERTISEMENT;
        }

        // A one-element list holding the chosen id, with product type "inapp".
        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        productList.add(QueryProductDetailsParams.Product.a().b(productId).c("inapp").a()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a().b(productList).a();

        billingClient.f(queryProductDetailsParams, this::onProductDetails);
    }

    /**
     * Acts only when ackResult.b() is 0. On any other value, the pending flag stays set and the
     * activity stays open.
     */
    private void onAcknowledged(Purchase purchase, BillingResult ackResult) {
        // The purchase is recorded only after acknowledgement, so its receipt and toast come
        // through recordPurchase here.
        if (ackResult.b() == 0) {
            recordPurchase(purchase); // mark entitlement locally
            if (purchase.b().contains(ITEM_LIMIT_RELEASE)) 
                premiumPending = false;
            else if (purchase.b().contains(ITEM_HIDE_ADVERTISEMENT))
                hideAdPending = false;

            // Finishes only once both products are no longer pending.
            if (!premiumPending && !hideAdPending)
                finishWithResult(purchaseType, 0);
        }
    }

    /**
     * The token from d() identifies the purchase to acknowledge.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgeParams acknowledgePurchaseParams =
                AcknowledgeParams.newBuilder()
                        .setPurchaseToken(purchase.d())
                        .build();
        billingClient.a(acknowledgePurchaseParams,
                ackResult ->
                    onAcknowledged(purchase, ackResult)
        );
    }

    /**
     * Only type 2 queries existing purchases on connection; types 0 and 1 wait for the dialog.
     */
    private void retryInappQuery() {
        if (purchaseType == 2)
            queryInappPurchases();

    }

    /**
     * Static because it touches only the application's main tab; it refreshes the badge count
     * there.
     */
    private static void notifyPurchaseRestored() {
        VideoVaultApplication.getInstance().getMainTab().refreshBadgeCount();
    }

    /**
     * Launches the billing flow for the first returned product only.
     */
    private void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Process the result.
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            // An empty list or an error code is only logged; the activity stays open until back is
            // pressed.
            if (productDetailsList != null && productDetailsList.size() > 0) {
                List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
                productParams.add(BillingFlowParams.ProductDetailsParams.a()
                        .b(productDetailsList.get(0))
                        .a()
                );
                // launch billing flow
                BillingFlowParams billingFlowParams = BillingFlowParams.a()
                        .b(productParams)
                        .a();

                // The purchase outcome comes back through onPurchasesUpdated.
                billingClient.d(activity, billingFlowParams);
            } else {
                Log.d("InappBilling", "Purchase Item not Found");
            }
        } else {
            Log.d("InappBilling", " Error " + billingResult.a());
        }

    }

    /**
     * A non-empty list goes to handlePurchases. An empty list finishes with -1.
     */
    private void onPurchasesQueried(BillingResult billingResult, List purchases) {
        if(purchases.size() > 0 ) {
            handlePurchases(purchases);
        } else {
            finishWithResult(purchaseType, -1);
        }
    }

    /**
     * When c() is true, product details are queried at once. Otherwise a new client is built with
     * this activity as listener and connected, and the query runs only when setup gives b() == 0.
     */
    public void startPurchase(int choice) {
        if (billingClient.c()) {
            //is ready; run purchase
            queryProductDetails(choice);
        } else {
            // Replaces the current client.
            billingClient = BillingClient.e(this).
                    b().
                    c(this).
                    a();

            billingClient.h(new BillingConnectionListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.b() == 0) {
                        queryProductDetails(choice);
                    } else {
                        Log.d("InappBilling", "Error " + billingResult.a());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * b() == 0 with a list goes to handleRestoredPurchases. b() == 7 re-queries existing
     * purchases. Every other outcome finishes with -1.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        if (billingResult.b() == 0
                && purchases != null) {
            handleRestoredPurchases(purchases);
        } else if (billingResult.b() == 7) {
            queryInappPurchases();
        }  else {
            // Handle any other error codes.
            finishWithResult(purchaseType, -1);
        }
    }

    /**
     * Sets a default result before anything can fail, then builds the client and connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_OK);

        activity = this;

        // A transparent LinearLayout as content, so only the dialogs and the billing screen are
        // visible.
        LinearLayout linear = new LinearLayout(this);
        linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        setContentView(linear);

        Intent intent = getIntent();
        if (intent != null) {
            purchaseType = intent.getIntExtra("PurchaseType", -1);
        }

        // This activity is registered as the purchase listener, which receives onPurchasesUpdated.
        billingClient = BillingClient.e(this).
                b().
                c(this).
                a();

        // For type 2, this is what starts the purchase query.
        reconnectIfNeeded();
    }

    /**
     * Calls b() on the client when one exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null)
            billingClient.b();
    }

    /**
     * Back dismisses the dialog and finishes with -1; returning true keeps the default back
     * handling from running as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissPurchaseDialog();
            finishWithResult(purchaseType, -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first resume shows the dialog, so returning from the billing screen does not reopen
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Type 0 preselects choice 1 and type 1 preselects choice 2; other types show nothing.
        if (firstResume) {
            switch (purchaseType) {
                case 0: showPurchaseDialog(1);break;
                case 1: showPurchaseDialog(2);break;
            }

            firstResume = false;
        }
    }
}
