// Stand-in for AppLovin MAX SDK: com.applovin.mediation.MaxReward (passed to onUserRewarded;
// the app reads none of its members).
package com.applovin.mediation;

public class MaxReward {

    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "MaxReward{label=" + label + ", amount=" + amount + "}";
    }
}
