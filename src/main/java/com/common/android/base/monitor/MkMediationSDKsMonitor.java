/*
 * A lazily created singleton. setup passes each enabled vendor name to initSpecifiedAdsSDK, which
 * looks up the initializer class name in the manifest meta-data, creates the class by reflection,
 * gives it the vendor name and sends it an ACTION_INIT_SDK Bundle. A vendor is recorded only after
 * handleExtraWork returns without throwing, so a later call can retry it.
 */
package com.common.android.base.monitor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sets up mediation networks' SDKs, once each: through the {@link MkBaseMediationSDKInitUtil} that the meta-data
 * "&lt;vendor name&gt;InitializerClassName" names.
 */
public class MkMediationSDKsMonitor {
    private static final String TAG = "MkMediationSDKsMonitor";
    private static MkMediationSDKsMonitor instance;

    /**
     * Only read and written inside the synchronized initSpecifiedAdsSDK, so two threads cannot
     * both set up the same vendor.
     */
    private final Set<String> initedSDKs = new HashSet<>();

    public static synchronized MkMediationSDKsMonitor getInstance() {
        if (instance == null) {
            instance = new MkMediationSDKsMonitor();
        }
        return instance;
    }

    /**
     * @param sdkAliases vendor names of the networks that the mediation enabled
     */
    public void setup(List<String> sdkAliases) {
        for (String alias : sdkAliases) {
            initSpecifiedAdsSDK(alias);
        }
    }

    public synchronized void initSpecifiedAdsSDK(String vendorName) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Without an application context the vendor is skipped and not recorded, so it can be set
        // up on a later call.
        if (context == null || initedSDKs.contains(vendorName)) {
            return;
        }
        // For example, the vendor name "Amazon" is looked up under the meta-data key
        // "AmazonInitializerClassName".
        String clsName = AppUtils.getStringMetaData(context, vendorName + "InitializerClassName");
        if (TextUtils.isEmpty(clsName)) {
            TLog.w(TAG, "No initializer for " + vendorName);
            return;
        }
        try {
            // The class must be a MkBaseMediationSDKInitUtil subclass with a public no-arg
            // constructor; otherwise the exception is logged and the vendor stays unrecorded.
            MkBaseMediationSDKInitUtil util = (MkBaseMediationSDKInitUtil) Class.forName(clsName).newInstance();
            util.setKey(vendorName);
            Bundle bundle = new Bundle();
            bundle.putInt("ACTION", AmzApsUtil.ACTION_INIT_SDK);
            util.handleExtraWork(bundle);
            initedSDKs.add(vendorName);
        } catch (Exception e) {
            TLog.e(TAG, "initSpecifiedAdsSDK " + vendorName + ": " + e);
        }
    }
}
