// Stand-in for the builder (obfuscated name zzfa) of Play Billing's internal purchase message zzfb.
package com.google.android.gms.internal.play_billing;

public final class zzfa {
    private zzfh result = new zzfh();
    private int purchaseState;

    public zzfa zzi(zzfh result) {
        this.result = result;
        return this;
    }

    public zzfa zzk(int purchaseState) {
        this.purchaseState = purchaseState;
        return this;
    }

    /** Builds the message. */
    public Object zzc() {
        return new zzfb(result.build(), purchaseState);
    }
}
