/*
 * Callbacks for billing setup finishing and the service connection dropping.
 */
package billing.model;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
