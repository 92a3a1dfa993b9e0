// Stand-in for the builder (obfuscated name zzfe) of Play Billing's internal status message zzff.
package com.google.android.gms.internal.play_billing;

public final class zzfe {
    private int responseCode;

    public zzfe zzj(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    /** Builds the message. */
    public Object zzc() {
        return new zzff(responseCode);
    }
}
