package com.common.android.ads.platform;

import android.content.Context;
import android.os.Handler;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkFullScreenAd;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the full-screen ad managers (interstitial, house interstitial, rewarded): the game's listener, the auto-show
 * flag and the handler that posts delayed reloads.
 */
public abstract class BaseInterstitial {
    protected AdsListener adsListener;
    protected boolean isAutoShow;
    protected Handler mReloadHandler;

    public BaseInterstitial() {
    }

    /**
     * @deprecated the managers take the application context from CustomActivityManager
     */
    @Deprecated
    public BaseInterstitial(Context context) {
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    /**
     * @return the unit id of the first ad ready to show, null when none is
     */
    public String getAdId() {
        for (MkFullScreenAd ad : getAdItemList()) {
            if (ad.isLoaded() && !ad.isAdExpired()) {
                return ad.getAdUnitId();
            }
        }
        return null;
    }

    public abstract List<MkFullScreenAd> getAdItemList();

    public abstract void initInterstitial();

    public abstract void preload();

    public abstract boolean isPreloaded();

    public abstract boolean isLoad();

    public abstract boolean show();

    public abstract boolean showWithInfo(HashMap<String, String> params);

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean isAutoShow();

    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    public abstract void onDestroy();
}
