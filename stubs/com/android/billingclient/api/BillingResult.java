// Stand-in for Google Play Billing: com.android.billingclient.api.BillingResult (the obfuscated
// e_2 of the first commit is this class). b() is the response code, a() the debug message.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }
}
