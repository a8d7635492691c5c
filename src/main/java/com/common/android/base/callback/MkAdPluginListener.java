package com.common.android.base.callback;

import com.common.android.base.adunit.AdCloseType;

/**
 * What a plugin ({@link com.common.android.base.MkAdBasePlugin}) tells the ad that created it.
 */
public interface MkAdPluginListener {
    void onAdPluginBeforeToLoad();

    void onAdPluginLoaded();

    void onAdPluginFailedToLoad(String error);

    void onAdPluginClicked();

    void onAdPluginOpened();

    void onAdPluginOpenFailed(String error);

    void onAdPluginClosed(AdCloseType closeType, String... extras);
}
