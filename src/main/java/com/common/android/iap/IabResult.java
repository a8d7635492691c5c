package com.common.android.iap;

import com.android.billingclient.api.BillingClient;

/**
 * Result of a billing operation: the billing response code and its message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
