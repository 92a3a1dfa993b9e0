// Stand-in for Play Billing's internal billing-result message (obfuscated name zzfj), which
// billing/model/BillingProtoMapper builds: response code, debug message and billing response code.
package com.google.android.gms.internal.play_billing;

public final class zzfj {
    final int responseCode;
    final String debugMessage;
    final int billingResponseCode;

    zzfj(int responseCode, String debugMessage, int billingResponseCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.billingResponseCode = billingResponseCode;
    }

    /** A new builder. */
    public static zzfh zzv() {
        return new zzfh();
    }
}
