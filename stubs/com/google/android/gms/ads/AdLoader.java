// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoader: a load answers on the main thread; with fill
// on, a custom-format ad (text assets from GmaStandIn.customFormatTexts) or a native ad plus AdListener.onAdLoaded,
// else AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.HashMap;
import java.util.Map;

public class AdLoader {
    private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatAdLoadedListener;
    private AdListener adListener = new AdListener() {
    };

    public static class Builder {
        private final AdLoader loader = new AdLoader();

        /**
         * The context and ad unit id are ignored in this stub; a real loader requests ads for that
         * ad unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            loader.nativeAdLoadedListener = listener;
            return this;
        }

        /**
         * The format id and the click listener are ignored: any custom-format request fills and
         * clicks are never reported, while the real SDK serves only the named format.
         */
        public Builder forCustomFormatAd(String customFormatId,
                                         NativeCustomFormatAd.OnCustomFormatAdLoadedListener adLoadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener customClickListener) {
            loader.customFormatAdLoadedListener = adLoadedListener;
            return this;
        }

        /**
         * Options are dropped, unlike in the real builder.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }

    public void loadAd(AdRequest adRequest) {
        GmaStandIn.post(() -> {
            if (!GmaStandIn.fill) {
                adListener.onAdFailedToLoad(GmaStandIn.noFill());
                return;
            }
            if (customFormatAdLoadedListener != null) {
                Map<String, CharSequence> texts = new HashMap<>(GmaStandIn.customFormatTexts);
                customFormatAdLoadedListener.onCustomFormatAdLoaded(new NativeCustomFormatAd() {
                    public CharSequence getText(String assetName) {
                        return texts.get(assetName);
                    }

                    public void destroy() {
                        texts.clear();
                    }
                });
            } else {
                nativeAdLoadedListener.onNativeAdLoaded(new NativeAd() {
                    public void destroy() {
                    }
                });
                adListener.onAdLoaded();
            }
        });
    }
}
