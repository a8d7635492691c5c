package com.android.billingclient.api;

/**
 * Stands in for Google Play Billing's connection callback (com.android.billingclient:billing).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
