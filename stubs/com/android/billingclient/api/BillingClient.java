package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Google Play Billing's client (com.android.billingclient:billing), which no registry serves:
 * the connection is set up (answered on the main thread, as the real client does); nothing is ever bought.
 */
public class BillingClient {
    private boolean ready = false;

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }
}
