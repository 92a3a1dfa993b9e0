// Stand-in for Google Play Billing: com.android.billingclient.api.BillingClient (the billing
// service can't be had here). Names as the app calls them (obfuscated): e(ctx) newBuilder, Builder
// b enablePendingPurchases, c setListener, a build; h startConnection, c isReady, b endConnection,
// d launchBillingFlow, f queryProductDetailsAsync, g queryPurchasesAsync, a acknowledgePurchase.
// It answers unpaid: no purchase is owned, and a purchase flow ends cancelled by the user. Only a
// test's own call to addPurchase puts an owned purchase in its store (the app's preferences file
// "play_billing_stand_in"); a purchase flow for that product then ends "already owned" (code 7),
// and queries report the purchase. Answers are posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;
import billing.model.AcknowledgeParams;
import billing.model.BillingConnectionListener;
import billing.model.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final String STORE_NAME = "play_billing_stand_in";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences store;
    private final PurchaseUpdateListener listener;
    /** Product id of each ProductDetails this client handed out, for the purchase flow. */
    private final Map<ProductDetails, String> productIds = new HashMap<>();
    private boolean ready;

    private BillingClient(Context context, PurchaseUpdateListener listener) {
        this.store = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static Builder e(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchaseUpdateListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Pending purchases are always accepted here, so there is nothing to switch on. */
        public Builder b() {
            return this;
        }

        public Builder c(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Test hook: records an owned, not yet acknowledged one-time purchase of productId, with the
     * given signature, as if the user had bought it on another device. Nothing in the app calls it.
     */
    public static void addPurchase(Context context, String productId, String signature) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject receipt = new JSONObject();
            receipt.put("packageName", context.getPackageName());
            receipt.put("productId", productId);
            receipt.put("purchaseTime", System.currentTimeMillis());
            receipt.put("purchaseState", 0);
            receipt.put("purchaseToken", token);
            receipt.put("acknowledged", false);
            JSONObject entry = new JSONObject();
            entry.put("json", receipt.toString());
            entry.put("signature", signature);
            context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
                    .edit().putString(token, entry.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** startConnection: the service is always reachable, so setup finishes OK. */
    public void h(BillingConnectionListener connectionListener) {
        handler.post(() -> {
            ready = true;
            connectionListener.onBillingSetupFinished(new BillingResult(OK, ""));
        });
    }

    /** isReady */
    public boolean c() {
        return ready;
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /**
     * launchBillingFlow: no payment can be made, so the flow ends cancelled, or "already owned"
     * when the store holds a purchase of the product. The outcome goes to the purchases-updated
     * listener; the returned result only says whether the flow could start.
     */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Service not connected");
        }
        String productId = productIds.get(params.productDetailsParamsList.get(0).productDetails);
        BillingResult outcome = owns(productId)
                ? new BillingResult(ITEM_ALREADY_OWNED, "Item already owned")
                : new BillingResult(USER_CANCELED, "User canceled");
        handler.post(() -> listener.onPurchasesUpdated(outcome, null));
        return new BillingResult(OK, "");
    }

    /** queryProductDetailsAsync: every asked product is offered. */
    public void f(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> detailsList = new ArrayList<>();
        BillingResult result;
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = ProductDetails.newBuilder().setProductType(product.productType).build();
                productIds.put(details, product.productId);
                detailsList.add(details);
            }
            result = new BillingResult(OK, "");
        } else {
            result = new BillingResult(SERVICE_DISCONNECTED, "Service not connected");
        }
        handler.post(() -> responseListener.onProductDetailsResponse(result, detailsList));
    }

    /** queryPurchasesAsync: the owned purchases in the store (all are one-time products). */
    public void g(PurchaseQueryParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ready ? loadPurchases() : new ArrayList<>();
        BillingResult result = ready
                ? new BillingResult(OK, "")
                : new BillingResult(SERVICE_DISCONNECTED, "Service not connected");
        handler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    /** acknowledgePurchase: marks the stored purchase with that token acknowledged. */
    public void a(AcknowledgeParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result;
        String saved = store.getString(params.getPurchaseToken(), null);
        if (!ready) {
            result = new BillingResult(SERVICE_DISCONNECTED, "Service not connected");
        } else if (saved == null) {
            result = new BillingResult(ITEM_NOT_OWNED, "Item not owned");
        } else {
            try {
                JSONObject entry = new JSONObject(saved);
                JSONObject receipt = new JSONObject(entry.getString("json"));
                receipt.put("acknowledged", true);
                entry.put("json", receipt.toString());
                store.edit().putString(params.getPurchaseToken(), entry.toString()).apply();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            result = new BillingResult(OK, "");
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private boolean owns(String productId) {
        for (Purchase purchase : loadPurchases()) {
            if (purchase.b().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private List<Purchase> loadPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (Object value : store.getAll().values()) {
                JSONObject entry = new JSONObject((String) value);
                purchases.add(new Purchase(entry.getString("json"), entry.getString("signature")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return purchases;
    }
}
