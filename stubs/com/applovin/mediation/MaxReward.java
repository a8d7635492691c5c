// Stand-in for AppLovin MAX's com.applovin.mediation.MaxReward (the SDK only checks that one came).
package com.applovin.mediation;

public interface MaxReward {
}
