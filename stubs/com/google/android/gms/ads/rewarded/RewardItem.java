// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardItem (the SDK only notes that one came).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
