// Not a Google type: the switches and the custom-format assets a test sets for the Google Mobile Ads stand-in, and the
// delivery its loads and shows share. Loads answer on the main thread: onAdLoaded, or with fill off (or for an ad
// unit in noFillUnits) onAdFailedToLoad; a show gives showed, impression, (rewarded: earned reward), dismissed.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GmaStandIn {
    /** Loads fill while true. */
    public static volatile boolean fill = true;
    /** Full-screen ad units whose loads fail while fill is on; only a test's own call fills it. */
    public static final Set<String> noFillUnits = ConcurrentHashMap.newKeySet();
    /** The text assets (e.g. "target_txt") that loaded custom-format ads hand back. */
    public static final Map<String, CharSequence> customFormatTexts = new ConcurrentHashMap<>();

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, T ad) {
        post(() -> {
            if (fill && !noFillUnits.contains(adUnitId)) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(noFill());
            }
        });
    }

    /** What the stand-in's full-screen ads share: their content callback and the show. */
    public abstract static class FullScreenAd {
        private FullScreenContentCallback fullScreenContentCallback;

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            fullScreenContentCallback = callback;
        }

        protected void showContent(OnUserEarnedRewardListener rewardListener) {
            post(() -> {
                fullScreenContentCallback.onAdShowedFullScreenContent();
                fullScreenContentCallback.onAdImpression();
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(new RewardItem() {
                    });
                }
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            });
        }
    }
}
