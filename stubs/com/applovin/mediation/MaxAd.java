// Stand-in for AppLovin MAX SDK: com.applovin.mediation.MaxAd (the ad handed to listener
// callbacks; the app reads none of its members).
package com.applovin.mediation;

public class MaxAd {

    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + "}";
    }
}
