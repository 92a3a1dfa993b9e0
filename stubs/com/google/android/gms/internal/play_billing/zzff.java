// Stand-in for Play Billing's internal status message (obfuscated name zzff), which
// billing/model/BillingProtoMapper builds with a response code only.
package com.google.android.gms.internal.play_billing;

public final class zzff {
    final int responseCode;

    zzff(int responseCode) {
        this.responseCode = responseCode;
    }

    /** A new builder. */
    public static zzfe zzv() {
        return new zzfe();
    }
}
