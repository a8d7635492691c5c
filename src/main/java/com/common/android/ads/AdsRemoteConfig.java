/*
 * Gson maps the remote-config JSON onto these fields by their @SerializedName keys. The class has
 * only the default constructor, so Gson runs the field initializers and a missing key keeps the
 * default shown. An explicit JSON null on a list key sets that list to null instead of leaving it
 * empty. getAdsIds picks the id string for one ad type and device class, and the getters hand the
 * timings and queue-1 index lists to the ad managers.
 */
package com.common.android.ads;

import android.content.Context;

import com.common.android.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "remote_config" JSON: ad unit id lists under the manifest meta-data names they replace, queue and refresh timings.
 * Timings are in seconds; a missing timing keeps the value the SDK uses without remote config.
 */
public class AdsRemoteConfig {

    @SerializedName("APP_IDS")
    private String appIDs;

    @SerializedName("Phone Banner")
    private String phoneBannerIds;

    @SerializedName("Pad Banner")
    private String padBannerIds;

    @SerializedName("Phone Interstitial")
    private String phoneInterstitialIds;

    @SerializedName("Pad Interstitial")
    private String padInterstitialIds;

    @SerializedName("Phone House Interstitial")
    private String phoneHouseInterstitialIds;

    @SerializedName("Pad House Interstitial")
    private String padHouseInterstitialIds;

    @SerializedName("Phone Rewarded")
    private String phoneRewardedIds;

    @SerializedName("Pad Rewarded")
    private String padRewardedIds;

    /**
     * Default 15 seconds between banner refreshes when the key is absent.
     */
    @SerializedName("banner_refresh_timer")
    private int bannerRefreshTimer = 15;

    /**
     * Default 3 seconds when absent.
     */
    @SerializedName("request_time_interval")
    private int requestTimeInterval = 3;

    /**
     * Timers of request queue 1 and queue 2, each defaulting to 10 seconds.
     */
    @SerializedName("banner_queue_timer1")
    private int bannerQueueTimer1 = 10;

    @SerializedName("banner_queue_timer2")
    private int bannerQueueTimer2 = 10;

    @SerializedName("interstitial_queue_timer1")
    private int interstitalQueueTimer1 = 10;

    @SerializedName("interstitial_queue_timer2")
    private int interstitalQueueTimer2 = 10;

    /** 1-based positions of the ids that go into request queue 1; the others go into queue 2. */
    @SerializedName("banner_in_q1_indexs")
    private List<Integer> inQ1BannerIndexs = new ArrayList<>();

    /**
     * Same 1-based rule as the banner list; for example, ids "a,b,c" with [1, 3] put a and c in
     * queue 1 and b in queue 2.
     */
    @SerializedName("interstitial_in_q1_indexs")
    private List<Integer> normalInterstitialInQ1Indexs = new ArrayList<>();

    @SerializedName("house_interstitial_in_q1_indexs")
    private List<Integer> houseInterstitialInQ1Indexs = new ArrayList<>();

    @SerializedName("reward_in_q1_indexs")
    private List<Integer> rewardInQ1Indexs = new ArrayList<>();

    @SerializedName("mediation_provider")
    private String mediationProvider;

    /**
     * False when the key is absent, as a primitive default.
     */
    @SerializedName("enable_mediation_adapter_initialization")
    private boolean enableMediationAdapterInitialization;

    /**
     * @return the comma-separated ids of that type for this device (pad or phone), "" when there are none
     */
    public String getAdsIds(Context context, AdType adType) {
        // Tablet or phone is decided once here and picks the Pad or Phone field; there is no
        // fallback to the other one.
        boolean pad = AppUtils.isTablet(context);
        String ids = null;
        // AdTypeNone, AdTypeNativeAds and AdTypeRectAds match no case, so ids stays null and ""
        // comes back.
        switch (adType) {
            case AdTypeBannerAds:
                ids = pad ? padBannerIds : phoneBannerIds;
                break;
            case AdTypeInterstitialAds:
                ids = pad ? padInterstitialIds : phoneInterstitialIds;
                break;
            case AdTypeHouseInterstitialAds:
                ids = pad ? padHouseInterstitialIds : phoneHouseInterstitialIds;
                break;
            case AdTypeRewardedAds:
                ids = pad ? padRewardedIds : phoneRewardedIds;
                break;
        }
        // For example, a tablet asking for rewarded ids with "Pad Rewarded" missing gets "", even
        // if "Phone Rewarded" is set.
        return ids != null ? ids : "";
    }

    public String getAppIDs() {
        return appIDs;
    }

    public String getPhoneBannerIds() {
        return phoneBannerIds;
    }

    public String getPadBannerIds() {
        return padBannerIds;
    }

    public String getPhoneInterstitialIds() {
        return phoneInterstitialIds;
    }

    public String getPadInterstitialIds() {
        return padInterstitialIds;
    }

    public String getPhoneHouseInterstitialIds() {
        return phoneHouseInterstitialIds;
    }

    public String getPadHouseInterstitialIds() {
        return padHouseInterstitialIds;
    }

    public int getBannerRefreshTimer() {
        return bannerRefreshTimer;
    }

    public int getRequestTimeInterval() {
        return requestTimeInterval;
    }

    public int getBannerQueueTimer1() {
        return bannerQueueTimer1;
    }

    public int getBannerQueueTimer2() {
        return bannerQueueTimer2;
    }

    public int getInterstitalQueueTimer1() {
        return interstitalQueueTimer1;
    }

    public int getInterstitalQueueTimer2() {
        return interstitalQueueTimer2;
    }

    public List<Integer> getInQ1BannerIndexs() {
        return inQ1BannerIndexs;
    }

    public List<Integer> getNormalInterstitialInQ1Indexs() {
        return normalInterstitialInQ1Indexs;
    }

    public List<Integer> getHouseInterstitialInQ1Indexs() {
        return houseInterstitialInQ1Indexs;
    }

    public List<Integer> getRewardInQ1Indexs() {
        return rewardInQ1Indexs;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public boolean isEnableMediationAdapterInitialization() {
        return enableMediationAdapterInitialization;
    }
}
