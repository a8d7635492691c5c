/*
 * Loads one banner through either its plugin or a Google view, and reports each result to the game
 * listener, the manager's inner listener, analytics events and AdsManager's retry queue. Every
 * load goes through request(). It refuses while the banner cannot load, is paused, loaded,
 * loading, or ads are interrupted; otherwise it marks the banner loading and posts the load to the
 * UI thread. processAdLoaded and processAdFailed end each load and clear the loading flag. A
 * failure parks the banner in the retry queue. View moves and destruction also run on the UI
 * thread, and going on screen stamps the time that isAdExpired measures. Build through Builder:
 * build() creates the plugin, and whether it exists picks the load path and the view.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One banner ad unit managed by MkMultipleBanners: a Google banner view (DFP, ADMOB) or the banner view of the plugin
 * that the unit's prefix names. A shown banner counts as expired after the reload interval, so the manager can put
 * the next loaded one on top and reload this one.
 */
public class MkBannerAd {
    private static final String TAG = "BannerLog";
    /**
     * Start of every analytics event name sent here, e.g. "banner_ads_showed".
     */
    private static final String AD_EVENT_PREFIX = "banner_";

    private Context mContext;
    private MkMultipleBanners mManager;
    private MkInnerBannerListener mkInnerBannerListener;
    private AdsListener mAdsListener;
    private AdVendor mAdVendor;
    private String mAdUnitId;
    private String extra;
    private String mAdPrefix;
    /**
     * List shared with the manager. Only its size is read here, as the queue slot passed to
     * cacheToQueue on failure. The empty default gives slot 0 when no container was set.
     */
    private List<MkBannerAd> mContainer = new ArrayList<>();
    /**
     * Frame the banner view is added to; showAtTop and isShowing compare the view's parent with
     * it.
     */
    private MkAdContainer mAdViewParent;
    /**
     * Default of 15000 ms before a shown banner counts as expired.
     */
    private int mReloadInterval = 15000;
    /**
     * Logs print it one-based, so the unset -1 shows as Ad_0.
     */
    private int index = -1;

    /**
     * At most one of these two loads the banner. When build() created a plugin, the plugin is used
     * and this view stays null. Otherwise this view is created on the first Google load and
     * reused.
     */
    private BaseAdView mGoogleAdView;
    private MkAdBasePlugin mMkAdBasePlugin;
    /**
     * bLoaded and bLoading are read and written under this object's lock, in request, isLoad, the
     * process methods and onAdPluginBeforeToLoad.
     */
    private boolean bLoaded = false;
    private boolean bLoading = false;
    /**
     * Cleared by pause and set by resume; while false, every new request is refused.
     */
    private boolean bActive = true;
    /**
     * When the view last went into the container, or -1 while detached. isAdExpired needs a
     * positive value.
     */
    private long mShowedTime = -1;
    /**
     * Reason of the latest request, echoed in the loaded and failed logs.
     */
    private String mRequestReason = "";

    public MkBannerAd(Context context) {
        // Keeps only the application context, which the Google views are later created with.
        mContext = context.getApplicationContext();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public AdVendor getAdVendor() {
        return mAdVendor;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.mAdsListener = adsListener;
    }

    /** @param reloadInterval milliseconds a shown banner stays before it expires */
    public void setReloadInterval(int reloadInterval) {
        this.mReloadInterval = reloadInterval;
    }

    public boolean isActive() {
        return bActive;
    }

    public synchronized boolean isLoad() {
        return bLoaded;
    }

    public synchronized boolean isAdExpired() {
        // Expiry needs a loaded, shown banner that has been up for at least the interval. For
        // example, shown at t=100000 with the 15000 default, it is expired from t=115000. A
        // detached banner (-1) never expires.
        return bLoaded && mShowedTime > 0 && System.currentTimeMillis() - mShowedTime >= mReloadInterval;
    }

    public synchronized void resetLoadedStatus() {
        // Clears only the loaded flag, which request would otherwise refuse; the view stays where
        // it is.
        bLoaded = false;
    }

    public boolean isShowing() {
        View adView = getAdView();
        // The view must sit in this banner's own container, and that container must itself have a
        // parent and not be flagged removed.
        return adView != null && mAdViewParent != null && adView.getParent() == mAdViewParent
                && mAdViewParent.getParent() != null && !mAdViewParent.isRemoved();
    }

    public void preload(String reason) {
        // Goes through request, so it is dropped silently when request refuses it.
        request(reason);
    }

    /** The queue timer's request: false when it is cancelled, so the banner stays in the queue. */
    public boolean pickFromQueue(int queueIndex) {
        // The reason carries the queue slot, e.g. "queue_2", for the logs.
        return request("queue_" + queueIndex);
    }

    public void pause() {
        // Pausing blocks new requests through bActive and pauses the Google view; a plugin gets no
        // pause call here.
        bActive = false;
        setGoogleAdViewPaused(true);
    }

    public void resume() {
        bActive = true;
        setGoogleAdViewPaused(false);
        // Requests only when no ad is held; a loaded banner just resumes its view.
        if (!isLoad()) {
            request("resume");
        }
    }

    public void interruptRequests() {
        // Pauses the view but leaves bActive alone, so recoveryRequests can restore the pause
        // state the banner had before.
        setGoogleAdViewPaused(true);
    }

    public void recoveryRequests() {
        // Pause state comes back from bActive. The request is still refused if the banner is
        // paused, loaded, loading or ads are still interrupted.
        setGoogleAdViewPaused(!bActive);
        request("recovery");
    }

    private void setGoogleAdViewPaused(boolean paused) {
        // The null check sits inside the posted runnable because the view is created and destroyed
        // on the UI thread.
        BaseApplication.runOnUiThread(() -> {
            if (mGoogleAdView != null) {
                if (paused) {
                    mGoogleAdView.pause();
                } else {
                    mGoogleAdView.resume();
                }
            }
        });
    }

    /** Puts this banner's view on top of the banner container. */
    public void showAtTop(String reason) {
        BaseApplication.runOnUiThread(() -> {
            View adView = getAdView();
            if (adView == null || mAdViewParent == null) {
                return;
            }
            // Only a view not already in this container is moved and counted. It leaves any other
            // parent first, since a view has one parent. Only then is the shown time stamped and
            // the showed event sent. A view already in place is just raised, so its expiry time
            // keeps running.
            if (adView.getParent() != mAdViewParent) {
                detachAdView();
                mAdViewParent.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                mShowedTime = System.currentTimeMillis();
                TLog.d(TAG, "Ad_" + (index + 1) + " shown at top (" + reason + "), id = " + mAdUnitId);
                AdsMsg.sendAdsEvent(AD_EVENT_PREFIX + "ads_showed", mAdUnitId);
            }
            adView.bringToFront();
        });
    }

    public void removeFromParent() {
        BaseApplication.runOnUiThread(this::detachAdView);
    }

    /** Takes this banner off the container and requests a new ad for it. */
    public void removeFromParentAndReload(String reason) {
        // The detach is posted to the UI thread, while the reset and request run now. Clearing the
        // loaded flag first is what lets request go ahead.
        removeFromParent();
        resetLoadedStatus();
        request(reason);
    }

    public void destory() {
        // Views are detached and the Google view destroyed on the UI thread. The plugin is
        // destroyed and both listeners cleared on the calling thread, so later callbacks find null
        // listeners and skip them.
        BaseApplication.runOnUiThread(() -> {
            detachAdView();
            if (mGoogleAdView != null) {
                mGoogleAdView.destroy();
                mGoogleAdView = null;
            }
        });
        if (mMkAdBasePlugin != null) {
            mMkAdBasePlugin.onDestroy();
        }
        mkInnerBannerListener = null;
        mAdsListener = null;
    }

    private void detachAdView() {
        // Removes the view from whatever parent it has, not only this container, and resets the
        // shown time so the banner cannot expire. Each caller runs it on the UI thread.
        View adView = getAdView();
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        mShowedTime = -1;
    }

    private View getAdView() {
        // The plugin's view takes precedence; the Google view is null until the first Google load.
        if (mMkAdBasePlugin != null) {
            return mMkAdBasePlugin.getAdView();
        }
        return mGoogleAdView;
    }

    private synchronized boolean request(String reason) {
        // The checks and the setting of bLoading happen under one lock, so two threads cannot both
        // start a load. True means a load was posted; it runs later on the UI thread.
        if (newRequestWillCanceled()) {
            return false;
        }
        bLoading = true;
        mRequestReason = reason;
        TLog.d(TAG, "Requesting Ad_" + (index + 1) + " ==> Case: [request reason: " + reason + "]. Ad Unit id = " + mAdUnitId);
        // The request event is sent before the load actually starts.
        AdsMsg.sendAdRequestEvent(AD_EVENT_PREFIX, mAdUnitId);
        BaseApplication.runOnUiThread(() -> {
            if (mMkAdBasePlugin != null) {
                mMkAdBasePlugin.requestBannerAd();
            } else {
                loadGoogleBanner();
            }
        });
        return true;
    }

    private boolean newRequestWillCanceled() {
        String canceled = null;
        // Checks in this order and logs the first reason found. The first case covers any vendor
        // without a plugin other than DFP and ADMOB, a null vendor included.
        if (mMkAdBasePlugin == null && mAdVendor != AdVendor.DFP && mAdVendor != AdVendor.ADMOB) {
            canceled = "no banner for vendor " + mAdVendor;
        } else if (!isActive()) {
            canceled = "is paused";
        } else if (bLoaded) {
            canceled = "is loaded";
        } else if (bLoading) {
            canceled = "is loading";
        } else if (AdsManager.getInstance().isAdsInterrupted()) {
            canceled = "is interrupted";
        }
        if (canceled != null) {
            TLog.d(TAG, "Ad_" + (index + 1) + ": new request is Canceled, Reason: [" + canceled + "]. Ad id = " + mAdUnitId);
        }
        return canceled != null;
    }

    private void loadGoogleBanner() {
        // The view is built once and reused for every later load of this banner.
        if (mGoogleAdView == null) {
            mGoogleAdView = mAdVendor == AdVendor.DFP ? new AdManagerAdView(mContext) : new AdView(mContext);
            // Phones get a 320x50 dp banner. Tablets take the width and height in dp from the
            // first two entries of AppUtils.getAdjustBannerSize4Tablet.
            int[] sizeInDp = AppUtils.isTablet(mContext) ? AppUtils.getAdjustBannerSize4Tablet(mContext) : new int[]{320, 50};
            mGoogleAdView.setAdSize(new AdSize(sizeInDp[0], sizeInDp[1]));
            mGoogleAdView.setAdUnitId(mAdUnitId);
            // These callbacks feed the same process methods as the plugin listener, so both paths
            // report alike.
            mGoogleAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    processAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    processAdFailed(loadAdError.toString());
                }

                @Override
                public void onAdClicked() {
                    processAdClicked();
                }

                @Override
                public void onAdOpened() {
                    if (mkInnerBannerListener != null) {
                        mkInnerBannerListener.onBannerAdOpened(MkBannerAd.this);
                    }
                }

                @Override
                public void onAdClosed() {
                    if (mkInnerBannerListener != null) {
                        mkInnerBannerListener.onBannerAdClosed(MkBannerAd.this);
                    }
                }
            });
        }
        // DFP loads with an AdManagerAdRequest. ADMOB, the only other vendor that reaches here,
        // uses a plain AdRequest carrying every network extras bundle the application registered.
        if (mAdVendor == AdVendor.DFP) {
            mGoogleAdView.loadAd(new AdManagerAdRequest.Builder().build());
        } else {
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            for (Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
                adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
            }
            mGoogleAdView.loadAd(adBuilder.build());
        }
    }

    private void processAdLoaded() {
        // Flags change under the lock, but listeners are called outside it. The order is: game
        // listener (plus the with-info call for extended listeners), manager, loaded event, then
        // auto show.
        synchronized (this) {
            bLoaded = true;
            bLoading = false;
        }
        TLog.i(TAG, "Ad_" + (index + 1) + " Loaded ==> Case: [loaded reason: " + mRequestReason + "], Ad Unit id = " + mAdUnitId);
        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            if (mAdsListener instanceof ExtendedAdsListener) {
                ((ExtendedAdsListener) mAdsListener).onAdsLoadedWithInfo(AdType.AdTypeBannerAds, this);
            }
        }
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdLoaded(this);
        }
        AdsMsg.sendAdLoadedEvent(AD_EVENT_PREFIX, mAdUnitId);
        if (mManager != null) {
            // the container was shown before any banner was loaded: this one goes on screen
            mManager.handleAutoShow();
        }
    }

    private void processAdFailed(String error) {
        // Every failure reaches the game as NETWORK_NO_FILL whatever the error; the text itself
        // goes only to the log, the manager and the event.
        synchronized (this) {
            bLoaded = false;
            bLoading = false;
        }
        // An empty or null error gets a fixed marker, so the later startsWith and substring calls
        // always have a string.
        if (TextUtils.isEmpty(error)) {
            error = "load_failed_error_null";
        }
        TLog.i(TAG, "Ad_" + (index + 1) + " Failed ==> Case: [failed, request reason: " + mRequestReason + "], Ad Unit id = "
                + mAdUnitId + "\nerror = " + error);
        if (mAdsListener != null) {
            mAdsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            if (mAdsListener instanceof ExtendedAdsListener) {
                ((ExtendedAdsListener) mAdsListener).onAdsFailedWithInfo(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL, this);
            }
        }
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdFailedToLoad(this, error);
        }
        // Parks this banner in AdsManager's retry queue, with the container size as its slot.
        AdsManager.getInstance().cacheToQueue(mContainer.size(), this);

        Bundle params = new Bundle();
        params.putString("ads_id", mAdUnitId);
        // Errors starting with "Internal ERROR:" become "internal_error". Others keep at most
        // their first 98 characters, e.g. a 150-character message is cut to 98.
        params.putString("failed_reason", error.startsWith("Internal ERROR:") ? "internal_error"
                : error.substring(0, Math.min(error.length(), 98)));
        AdsMsg.sendAdLoadFailedEvent(AD_EVENT_PREFIX, mAdUnitId, params);
    }

    private void processAdClicked() {
        // A click goes to the game listener, then the click event, then the manager as both a
        // click and a leave.
        TLog.i(TAG, "Ad_" + (index + 1) + " Clicked, Ad Unit id = " + mAdUnitId);
        if (mAdsListener != null) {
            mAdsListener.onAdsClicked(AdType.AdTypeBannerAds);
            if (mAdsListener instanceof ExtendedAdsListener) {
                ((ExtendedAdsListener) mAdsListener).onAdsClickedWithInfo(AdType.AdTypeBannerAds, this);
            }
        }
        AdsMsg.sendAdsEvent(AD_EVENT_PREFIX + "ads_clicked", mAdUnitId);
        if (mkInnerBannerListener != null) {
            mkInnerBannerListener.onBannerAdClicked(this);
            // a banner click opens the store or the browser, outside the game
            mkInnerBannerListener.onBannerAdLeftApplication(this);
        }
    }

    /** Creates the plugin (public no-arg constructor) that the meta-data under the unit's prefix names, if any. */
    private void initMkAdAdapter() {
        // The plugin class name is looked up by the unit's prefix. With none, the banner stays on
        // the Google path.
        String adapterClassName = AdsManager.getInstance().getAdPluginName(mAdPrefix);
        if (TextUtils.isEmpty(adapterClassName)) {
            return;
        }
        try {
            // Needs a public no-arg constructor. On these failures the plugin stays null, so the
            // Google path or the vendor refusal in newRequestWillCanceled applies.
            mMkAdBasePlugin = (MkAdBasePlugin) Class.forName(adapterClassName).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            TLog.e(TAG, "Banner plugin " + adapterClassName + " not created: " + e);
            return;
        }
        AdUnitConfig.Builder adConfigBuilder = new AdUnitConfig.Builder();
        // The vendor name falls back to the raw prefix when no AdVendor matched. extra becomes the
        // ad slot.
        adConfigBuilder.setAdUnit(mAdUnitId)
                .setAdVendorName(mAdVendor != null ? mAdVendor.getVendorName() : mAdPrefix)
                .setIsFullScreenAd(false)
                .setAdSlot(extra)
                .setIsRewardAd(false)
                .setSupportAmazonAps(AdsManager.getInstance().isSupportAmazonAps())
                .setAppId(AdsManager.getInstance().parseAppIDFromConfig(mAdPrefix));
        // Setup runs before build() returns, so the plugin is ready before the first request.
        mMkAdBasePlugin.setup(adConfigBuilder.build(), new MkAdPluginListener() {
            @Override
            public void onAdPluginBeforeToLoad() {
                // The plugin can start a load on its own. Marking it loading here makes request
                // refuse a second one until it reports back.
                synchronized (MkBannerAd.this) {
                    bLoaded = false;
                    bLoading = true;
                }
            }

            @Override
            public void onAdPluginLoaded() {
                processAdLoaded();
            }

            @Override
            public void onAdPluginFailedToLoad(String error) {
                processAdFailed(error);
            }

            @Override
            public void onAdPluginClicked() {
                processAdClicked();
            }

            @Override
            public void onAdPluginOpened() {
                if (mkInnerBannerListener != null) {
                    mkInnerBannerListener.onBannerAdOpened(MkBannerAd.this);
                }
            }

            @Override
            public void onAdPluginOpenFailed(String error) {
                // An open failure is only logged; the loaded and loading flags stay as they were.
                TLog.w(TAG, "Ad_" + (index + 1) + " failed to open: " + error);
            }

            @Override
            public void onAdPluginClosed(AdCloseType closeType, String... extras) {
                if (mkInnerBannerListener != null) {
                    mkInnerBannerListener.onBannerAdClosed(MkBannerAd.this);
                }
            }
        });
    }

    /**
     * Fills a fresh banner and creates its plugin in build(). Set the prefix, vendor, unit id and
     * extra before build(), since the plugin lookup and setup read them there.
     */
    public static class Builder {

        private MkBannerAd P;

        public Builder(Context context) {
            this.P = new MkBannerAd(context);
        }

        public Builder setManager(MkMultipleBanners manager) {
            this.P.mManager = manager;
            return this;
        }

        public Builder setMkInnerBannerListener(MkInnerBannerListener mkInnerBannerListener) {
            this.P.mkInnerBannerListener = mkInnerBannerListener;
            return this;
        }

        public Builder setAdListener(AdsListener adsListener) {
            this.P.setAdsListener(adsListener);
            return this;
        }

        public Builder setAdVendor(AdVendor vendor) {
            this.P.mAdVendor = vendor;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.P.mAdUnitId = adUnitId;
            return this;
        }

        public Builder setExtra(String extra) {
            this.P.extra = extra;
            return this;
        }

        public Builder setAdPrefix(String adPrefix) {
            this.P.mAdPrefix = adPrefix;
            return this;
        }

        /**
         * Pass the manager's own list; its size becomes the retry slot on failure.
         */
        public Builder setContainer(List<MkBannerAd> container) {
            this.P.mContainer = container;
            return this;
        }

        public Builder setAdViewParent(MkAdContainer adViewParent) {
            this.P.mAdViewParent = adViewParent;
            return this;
        }

        public Builder setReloadInterval(int reloadInterval) {
            this.P.setReloadInterval(reloadInterval);
            return this;
        }

        public Builder setIndex(int index) {
            this.P.setIndex(index);
            return this;
        }

        public MkBannerAd build() {
            this.P.initMkAdAdapter();
            return this.P;
        }
    }
}
