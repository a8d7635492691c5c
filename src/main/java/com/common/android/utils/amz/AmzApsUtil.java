package com.common.android.utils.amz;

import android.os.Bundle;

import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;

import java.io.Serializable;

/**
 * Amazon APS through the util that the game's APS module provides ({@link MkBaseMediationSDKInitUtil}), which gets:
 * ACTION_INIT_SDK with "APP_ID"; ACTION_CREATE_LOADER with "AD_SLOT" and "AD_TYPE" (11 banner, 12 interstitial,
 * 13 rewarded); 3 (load) with "AD_SLOT" and "CALLBACK", the {@link AmzApsLoadCallback} to answer with the bid.
 */
public class AmzApsUtil {
    public static final int ACTION_INIT_SDK = 1;
    public static final int ACTION_CREATE_LOADER = 2;
    private static final int ACTION_LOAD_AD = 3;

    private static MkBaseMediationSDKInitUtil mediationSDKInitUtil;

    /**
     * Answers an APS bid: the key and value (APS response or error) to hand to the network's ad as a local extra.
     */
    public interface AmzApsLoadCallback extends Serializable {
        void onResult(String key, Object value);
    }

    public static MkBaseMediationSDKInitUtil getMediationSDKInitUtil() {
        return mediationSDKInitUtil;
    }

    public static void setMediationSDKInitUtil(MkBaseMediationSDKInitUtil util) {
        mediationSDKInitUtil = util;
    }

    /**
     * Asks APS for a bid on the slot (its loader made by ACTION_CREATE_LOADER); the callback gets the answer.
     */
    public static void loadAd(String slot, AmzApsLoadCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACTION", ACTION_LOAD_AD);
        bundle.putString("AD_SLOT", slot);
        bundle.putSerializable("CALLBACK", callback);
        mediationSDKInitUtil.handleExtraWork(bundle);
    }
}
