package com.android.billingclient.api;

import java.util.List;

/**
 * Stands in for Google Play Billing's purchase callback (com.android.billingclient:billing); the stand-in never
 * calls it, as nothing is bought.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
