/*
 * Receives the billing connection result when SSCIAPHelper.initIAP's setup finishes.
 */
package com.common.android.iap;

public interface OnCustomIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
