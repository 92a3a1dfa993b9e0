// Stand-in for the builder (obfuscated name zzfh) of Play Billing's internal billing-result message zzfj.
package com.google.android.gms.internal.play_billing;

public final class zzfh {
    private int responseCode;
    private String debugMessage = "";
    private int billingResponseCode;

    public zzfh zzj(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public zzfh zzi(String debugMessage) {
        this.debugMessage = debugMessage;
        return this;
    }

    public zzfh zzk(int billingResponseCode) {
        this.billingResponseCode = billingResponseCode;
        return this;
    }

    zzfj build() {
        return new zzfj(responseCode, debugMessage, billingResponseCode);
    }
}
