package com.common.android.ads.platform.multiple.videonative;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

/**
 * What MkFullScreenAd hands to DfpCustomCrossVideoInterstitialActivity (through DfpCustomCrossAdBridge, key = the
 * creative's uuid): the creative to show, its ad unit and who to tell what happens.
 */
public class DfpCustomCrossBean {
    private final String uuid;
    private final DfpCustomTemplateAdsListener listener;
    private final DfpCustomPromo dfpCustomPromo;
    private String adUnit;
    private NativeCustomFormatAd nativeCustomTemplateAd;

    public DfpCustomCrossBean(String uuid, DfpCustomTemplateAdsListener listener, DfpCustomPromo dfpCustomPromo) {
        this.uuid = uuid;
        this.listener = listener;
        this.dfpCustomPromo = dfpCustomPromo;
    }

    public String getUuid() {
        return uuid;
    }

    public DfpCustomTemplateAdsListener getListener() {
        return listener;
    }

    public DfpCustomPromo getDfpCustomPromo() {
        return dfpCustomPromo;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    /** The custom-format ad of an older cross-ad path; the promo path hands the creative instead, so it is null there. */
    public NativeCustomFormatAd getNativeCustomTemplateAd() {
        return nativeCustomTemplateAd;
    }

    @Override
    public String toString() {
        return "DfpCustomCrossBean{" + adUnit + ", " + dfpCustomPromo + "}";
    }
}
