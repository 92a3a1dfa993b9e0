// Stand-in for Google Play Billing: com.android.billingclient.api.ProductDetailsResponseListener
// (answer of BillingClient.f, queryProductDetailsAsync).
package com.android.billingclient.api;

import billing.model.ProductDetails;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
