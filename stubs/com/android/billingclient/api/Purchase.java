// Stand-in for Google Play Billing: com.android.billingclient.api.Purchase, a purchase read from
// its receipt JSON. Names as the app calls them: a original JSON, b products, c purchase state,
// d purchase token, e signature, f isAcknowledged.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject receipt;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.receipt = new JSONObject(originalJson);
    }

    public String a() {
        return originalJson;
    }

    public List<String> b() {
        List<String> products = new ArrayList<>();
        products.add(receipt.optString("productId"));
        return products;
    }

    /**
     * The receipt's purchaseState 0 means purchased, which is state 1 (PURCHASED) here; any other
     * value is state 2 (PENDING).
     */
    public int c() {
        return receipt.optInt("purchaseState", -1) == 0 ? 1 : 2;
    }

    public String d() {
        return receipt.optString("purchaseToken");
    }

    public String e() {
        return signature;
    }

    public boolean f() {
        return receipt.optBoolean("acknowledged");
    }
}
