// Stand-in for AppLovin MAX's com.applovin.mediation.MaxAd (the SDK is not served by the registry).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    double getRevenue();

    String getRevenuePrecision();

    String getPlacement();

    String getNetworkPlacement();
}
