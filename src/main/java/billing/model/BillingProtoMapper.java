/*
 * Static helpers build two message objects for billing results. One holds a response code and a
 * purchase state together with values taken from a BillingResult; the other holds only a response
 * code.
 */
package billing.model;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public final class BillingProtoMapper {
	/**
	 * A nested builder is filled with two values from billingResult and the response code,
	 * attached to the outer builder, and then the purchase state is set before building.
	 */
	public static zzfb createPurchaseProto(int billingResponseCode, int purchaseState, BillingResult billingResult) {
		zzfa purchaseBuilder = zzfb.zzv();
		zzfh resultBuilder = zzfj.zzv();
		resultBuilder.zzj(billingResult.b());
		resultBuilder.zzi(billingResult.a());
		resultBuilder.zzk(billingResponseCode);
		purchaseBuilder.zzi(resultBuilder);
		purchaseBuilder.zzk(purchaseState);
		return (zzfb) purchaseBuilder.zzc();
	}

	public static zzff createStatusProto(int billingResponseCode) {
		zzfe statusBuilder = zzff.zzv();
		statusBuilder.zzj(billingResponseCode);
		return (zzff) statusBuilder.zzc();
	}
}
