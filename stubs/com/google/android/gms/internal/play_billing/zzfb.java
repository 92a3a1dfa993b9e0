// Stand-in for Play Billing's internal purchase message (obfuscated name zzfb), which
// billing/model/BillingProtoMapper builds: the billing result and the purchase state.
package com.google.android.gms.internal.play_billing;

public final class zzfb {
    final zzfj result;
    final int purchaseState;

    zzfb(zzfj result, int purchaseState) {
        this.result = result;
        this.purchaseState = purchaseState;
    }

    /** A new builder. */
    public static zzfa zzv() {
        return new zzfa();
    }
}
