package com.android.billingclient.api;

/**
 * Stands in for Google Play Billing's purchase (com.android.billingclient:billing); none is ever made here.
 */
public class Purchase {
}
