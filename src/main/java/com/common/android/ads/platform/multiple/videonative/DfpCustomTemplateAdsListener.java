package com.common.android.ads.platform.multiple.videonative;

import android.os.Bundle;

/**
 * Told by DfpCustomCrossVideoInterstitialActivity what happens to the cross-promo ad it shows.
 */
public interface DfpCustomTemplateAdsListener {

    void onCustomCrossAdsImpression(String adId);

    void onCustomCrossAdsClick(String adId);

    /** @param closeParams "clickClose": true when a click on the ad closed it */
    void onCustomCrossAdsClose(String adId, Bundle closeParams);
}
