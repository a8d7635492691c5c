/*
 * Gson maps each field to one top-level key of the config. The typed fields parse nested objects,
 * while keys such as "exclude_events" and "iap_config" are kept as raw strings for their readers
 * to parse. A key missing from the JSON leaves its field null.
 */
package com.common.android.beans;

import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.multiple.iconbanner.IconsBean;
import com.common.android.base.AdDFF;
import com.common.android.moregame.MoreGameBean;
import com.google.gson.annotations.SerializedName;

/**
 * The remote configuration JSON that China builds download from Aliyun: the same keys as the Firebase remote config.
 */
public class AliYunRemoteConfig {
    @SerializedName("tag_for_child")
    public AdDFF tagForChild;

    @SerializedName("remote_config")
    public AdsRemoteConfig remoteConfig;

    @SerializedName("enable_ads_event")
    public String enableAdsEvent;

    @SerializedName("main_app_urls")
    public MainAppUrls mainAppUrls;

    @SerializedName("disable_subscription")
    public String disableSubscription;

    @SerializedName("more_games")
    public MoreGameBean moreGames;

    @SerializedName("common_key")
    public String commonKey;

    @SerializedName("custom_icon_banner")
    public IconsBean customIconBanner;

    @SerializedName("exclude_events")
    public String excludeEvents;

    @SerializedName("iap_config")
    public String iapConfig;

    /**
     * The ten numbered keys are private and are read only through getCommonKeyByIndex.
     */
    @SerializedName("common_key1")
    private String commonKey1;
    @SerializedName("common_key2")
    private String commonKey2;
    @SerializedName("common_key3")
    private String commonKey3;
    @SerializedName("common_key4")
    private String commonKey4;
    @SerializedName("common_key5")
    private String commonKey5;
    @SerializedName("common_key6")
    private String commonKey6;
    @SerializedName("common_key7")
    private String commonKey7;
    @SerializedName("common_key8")
    private String commonKey8;
    @SerializedName("common_key9")
    private String commonKey9;
    @SerializedName("common_key10")
    private String commonKey10;

    /**
     * @param index 1 to 10
     * @return the value of "common_key&lt;index&gt;"
     */
    public String getCommonKeyByIndex(int index) {
        // The array is built on each call in key order, so index 3 reads keys[2], which is
        // commonKey3. An index of 0 or 11 throws ArrayIndexOutOfBoundsException, and a key absent
        // from the JSON returns null.
        String[] keys = {commonKey1, commonKey2, commonKey3, commonKey4, commonKey5,
                commonKey6, commonKey7, commonKey8, commonKey9, commonKey10};
        return keys[index - 1];
    }
}
