// Stand-in for AppLovin MAX SDK: com.applovin.sdk.AppLovinSdkConfiguration (handed to the
// initialisation listener; the app reads none of its members).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    private final String mediationProvider;

    AppLovinSdkConfiguration(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{mediationProvider=" + mediationProvider + "}";
    }
}
