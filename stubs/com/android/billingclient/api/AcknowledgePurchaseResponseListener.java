// Stand-in for Google Play Billing:
// com.android.billingclient.api.AcknowledgePurchaseResponseListener (answer of BillingClient.a,
// acknowledgePurchase).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
