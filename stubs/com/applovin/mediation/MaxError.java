// Stand-in for AppLovin MAX SDK: com.applovin.mediation.MaxError (passed to the failure
// callbacks; the app reads none of its members).
package com.applovin.mediation;

public class MaxError {

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
