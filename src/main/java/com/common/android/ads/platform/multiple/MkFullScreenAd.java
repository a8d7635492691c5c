/*
 * Wraps one full-screen ad slot (interstitial, house or rewarded) and takes it through request,
 * load, show and close across several sources: Google interstitial, rewarded and native formats, a
 * custom-template promo path backed by PromoAdCreativeManager, and a reflectively created
 * MkAdBasePlugin adapter for other vendors. preload() filters each request through
 * newRequestWillCanceled(), then posts a vendor-specific loader to the UI thread. The loaders'
 * callbacks end in processAdLoaded() or processAdFailed(), which set bLoaded, balance
 * mLoadingCount and send analytics. show() dispatches by vendor; the Google paths arm a show
 * timeout with a screen mask that processAdOpened() or processAdClosed() cancel. SDK,
 * native-activity and plugin callbacks all funnel into the same process methods, and the Builder
 * must set vendor, type, id and prefix before build() creates the adapter.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdsListener;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBean;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBridge;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.DfpCustomTemplateAdsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.common.android.view.LockMask;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds the state of a single ad unit. It implements AppEventListener for DFP app
 * events and the two native listener interfaces, so the native and promo interstitial activities
 * can report impression, click and close back to it. The flags bLoaded, bShowing and bActive,
 * together with mLoadingCount, decide whether a new request may start.
 */
public class MkFullScreenAd implements AppEventListener, AdmobNativeAdsListener, DfpCustomTemplateAdsListener {

	private static final long AD_VALID_INTERVAL = 1800; // SECONDS

	private Context mContext;
	/**
	 * Log tag; Builder.build() replaces it with getLogTag() so house and rewarded slots log under
	 * their own tag.
	 */
	private String TAG = "InterstitialLog";
	
	/**
	 * Adapter plugin created by initMkAdAdapter(); it is non-null only when the configured class
	 * was found and instantiated.
	 */
	private MkAdBasePlugin mMkAdBasePlugin = null;
	private boolean bLoaded = false;

	/**
	 * Main-looper handler that receives the reload message codes 60100 and 70001.
	 * interruptRequests() and destroy() set it to null, which makes a pending reload timer drop
	 * its message; resume() and recoveryRequests() create it again.
	 */
	protected Handler mReloadHandler = null;
	/**
	 * Delay in milliseconds (10 s) used to re-arm the 70001 check while the slot is paused.
	 */
	protected int mReloadInterval = 10000;
	protected Timer mTimer = null;
	/**
	 * Number of requests in flight. Each loader raises it just before starting a load, and
	 * processAdLoaded() or processAdFailed() lower it. While it is above zero,
	 * newRequestWillCanceled() rejects new requests.
	 */
	protected int mLoadingCount = 0;
	private String mAdID = null;
	private AdVendor mAdVendor = null;
	private String extra = null;
	/**
	 * Config key used to look up the adapter class name and the app id in AdsManager.
	 */
	private String mAdPrefix = null;
	/**
	 * Set by processAdOpened() and cleared on close; while true no new request is allowed.
	 */
	private boolean bShowing = false;
	/**
	 * Priority position in the waterfall; logs print it as Ad_(index + 1), so index 0 appears as
	 * Ad_1.
	 */
	private int index = -1;
	private AdType adType = AdType.AdTypeInterstitialAds;
	private MkInnerInterstitialListener mkInnerInterstitialListener;
	private AdsListener mAdsListener;
	private BaseInterstitial mFullScreenAdManager;
	/**
	 * Sibling list of ads; only its size is read, in cache2Queue(), to pick the queue slot for a
	 * failed ad.
	 */
	private List<MkFullScreenAd> mInterstitialContainer = new ArrayList<>();
	/**
	 * Created lazily by getGoogleAdsListener() and shared by the Google full-screen formats this
	 * instance loads.
	 */
	private FullScreenContentCallback googleAdsListener;
	/**
	 * Promo creative chosen for display. isLoaded() and the promo state listener refresh it, and
	 * dfpCustomPromoShow() requires it to be non-null.
	 */
	private DfpCustomPromo mCurrentDfpCustomPromo;
	private PromoAdCreative mPromoAdCreative;
	private RewardedAd mAdmobRewardAd;
	/**
	 * Starts true before each rewarded show and flips to false only when the SDK reports an earned
	 * reward, so a dismiss without a reward is reported as SKIPPED.
	 */
	private boolean bSkippedRewardAd = true;
	////////////////////
	private long mValidCounter = -1;
	/**
	 * Time allowed between starting a show and the ad opening before the task in
	 * createShowVideoTimeoutTimer() fires.
	 */
	private int mAdsShowTimeout = 6000; // ms
	/**
	 * Cleared by pause(). While false, newRequestWillCanceled() rejects requests and the 70001
	 * handler keeps re-arming instead of reloading. Closing an ad sets it back to true.
	 */
	private boolean bActive = true;
	private String mRequestCase = "";//请求的事件
	private String mUUID = UUID.randomUUID().toString();
	/**
	 * Game-supplied parameters passed to show(). They are copied into the showed and closed game
	 * events and emptied after the closed event.
	 */
	private HashMap<String, String> mGameEventParams = new HashMap<>();
	/**
	 * Counts resume() calls so that the first call does not trigger a request.
	 */
	private int resumeCounter = 0;
	public static final int TYPE_NORMAL = -1;
	public static final int TYPE_HOUSE_ADS = 1;
	public static final int TYPE_REWARD_ADS = 2;
	/**
	 * Placement number set by setAdsNumForEvent() and reported as ads_number in show, close and
	 * show-failed events.
	 */
	private int numForAdsPlacement = 0;
	private PromoAdStateListener mPromoAdStateListener = null;
	/**
	 * Pending show-timeout task; cancelShowVideoTimeoutTimer() cancels it when the ad opens or
	 * closes.
	 */
	private ScheduledFuture<?> mShowVideoTimeoutScheduledFuture;
	private Timer mShowVideoTimeoutTimer;

	/**
	 * Makes checkIfNeedInitPromoAdCreativeManager() parse the promo JSON only once per instance;
	 * this class only ever sets it to true.
	 */
	private boolean bHandledPromoAdCreativeJson = false;

	/**
	 * Keeps only the application context, and creates the reload handler at once so reload
	 * messages have somewhere to go from the start.
	 */
	public MkFullScreenAd(Context ctx) {
		mContext = ctx.getApplicationContext();
		initReloadHandler();
	}

	/**
	 * 暂停当前AD
	 */
	public void pause() {
		// Only blocks future requests; an ad that is already loaded or showing is not touched.
		bActive = false;
	}

	/**
	 * 恢复当前AD，首次调用不发起请求
	 */
	synchronized public void resume() {
		bActive = true;
		// Promo slots return before the counter is touched, so resume() never reloads them; their
		// creatives are refreshed through the creative manager instead.
		if(getVendor() == AdVendor.DFP_CUSTOM_PROMO)
			return;
		long current = System.currentTimeMillis();
		// The first call only records the resume. Later calls rebuild the handler that
		// interruptRequests() may have released and ask for a new ad, which preload() still drops
		// if the slot is loaded, loading or showing.
		if (resumeCounter > 0) {
			initReloadHandler();
			preload("resume");
			// recovery all processors from pause status
		}
		long time = System.currentTimeMillis() - current;
		TLog.d(TAG, "resume time = " + time);
		++resumeCounter;
	}

	/**
	 * vendor为DFP_CUSTOM_PROMO时，通知更新广告数据
	 */
	public void notifyUpdatePromoAd() {
		// Only the promo vendor has creatives to refresh; the manager is addressed by ad unit id,
		// and the event prefix is passed along with it.
		if(getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
			PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(getAdUnitId(), getAdEventPrefix());
		}
	}

	public boolean isActive() {
		return bActive;
	}

	/***
	 * @param ad
	 * @return LOG TAG get from AdType
	 */
	public static String getLogTag(MkFullScreenAd ad) {
		// Maps the ad type to a log tag: house interstitials log as HouseLog, rewarded ads as
		// RewardedLog, and any other type keeps InterstitialLog.
		String tag = "InterstitialLog";
		if(ad.getAdType() == AdType.AdTypeHouseInterstitialAds) {
			tag = "HouseLog";
		}
		if(ad.getAdType() == AdType.AdTypeRewardedAds) {
			tag = "RewardedLog";
		}
		return tag;
	}

	/**
	 * Restarts the reload handler and asks for an ad at once with the reason recovery.
	 */
	public void recoveryRequests() {
		initReloadHandler();
		preload("recovery");
	}

	public void interruptRequests() {
		// Drops the reload handler and any queued reload messages; a Timer that fires afterwards
		// finds no handler and does nothing.
		releaseHandler();
	}


	/**
	 * 这里如果请求被取消 返回false
	 *
	 * @param queueIndex
	 * @return
	 */
	public boolean pickFromQueue(int queueIndex) {
		// The reason is tagged with the queue slot, for example queue_2, and the result is false
		// whenever newRequestWillCanceled() rejects the request.
		return preload("queue_" + queueIndex);
	}

	/**
	 * @param mkInnerInterstitialListener
	 */
	public void setMkInnerInterstitialListener(MkInnerInterstitialListener mkInnerInterstitialListener) {
		this.mkInnerInterstitialListener = mkInnerInterstitialListener;
	}

	/**
	 * @param adsListener
	 */
	public void setAdsListener(AdsListener adsListener) {
		this.mAdsListener = adsListener;
	}

	public String getAdPrefix() {
		return mAdPrefix;
	}

	/**
	 * @param adPrefix
	 */
	public void setAdPrefix(String adPrefix) {
		this.mAdPrefix = adPrefix;
	}

	/**
	 * @param adVendor must be {@link AdVendor}
	 */
	public void setAdVendor(AdVendor adVendor) {
		this.mAdVendor = adVendor;
	}

	/**
	 * @param adid
	 */
	public void setAdUnitID(String adid) {
		this.mAdID = adid;
	}

	public String getAdUnitId() {
		return this.mAdID;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public BaseInterstitial getFullScreenAdManager() {
		return mFullScreenAdManager;
	}

	/**
	 * @param mFullScreenAdManager
	 */
	public void setFullScreenAdManager(BaseInterstitial mFullScreenAdManager) {
		this.mFullScreenAdManager = mFullScreenAdManager;
	}

	public List<MkFullScreenAd> getInterstitialContainer() {
		return mInterstitialContainer;
	}

	/**
	 * @param mInterstitialContainer
	 */
	public void setInterstitialContainer(List<MkFullScreenAd> mInterstitialContainer) {
		this.mInterstitialContainer = mInterstitialContainer;
	}

	/**
	 * @return must be {@link AdVendor}
	 */
	public AdVendor getVendor() {
		return this.mAdVendor;
	}


	/**
	 * @param adType must be {@link AdType}
	 */
	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public AdType getAdType() {
		return this.adType;
	}

	public String getExtra() {
		return extra;
	}

	/**
	 * @param extra
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * 从TYPE获取事件前缀
	 *
	 * @return
	 */
	public String getAdEventPrefix() {
		// Banner maps to banner_, both interstitial kinds to interstitial_, and rewarded to
		// reward_. Any other type yields an empty prefix, so its event names carry no prefix.
		String adEventPrefix = "";
		switch (getAdType()) {
			case AdTypeBannerAds:
				adEventPrefix = "banner_";
				break;
			case AdTypeInterstitialAds:
			case AdTypeHouseInterstitialAds:
				adEventPrefix = "interstitial_";
				break;
			case AdTypeRewardedAds:
				adEventPrefix = "reward_";
				break;
		}
		return adEventPrefix;
	}

	public void updateAdShowedCountForGameEventParams() {
		// Increments the static counter in AdsMsg for this ad type, which is shared by every
		// instance of the same type.
		switch (getAdType()) {
			case AdTypeInterstitialAds:
				AdsMsg.INTERSTITIAL_AD_SHOWED_COUNT += 1;
				break;
			case AdTypeHouseInterstitialAds:
				AdsMsg.CROSS_AD_SHOWED_COUNT += 1;
				break;
			case AdTypeRewardedAds:
				AdsMsg.REWARD_AD_SHOWED_COUNT += 1;
				break;
		}
	}

	public int getAdShowedCountForGameEventParams() {
		// Reads the same static counters and returns 0 for types without one; the value is sent as
		// ads_showed_times in game events.
		int ret = 0;
		switch (getAdType()) {
			case AdTypeInterstitialAds:
				ret = AdsMsg.INTERSTITIAL_AD_SHOWED_COUNT;
				break;
			case AdTypeHouseInterstitialAds:
				ret = AdsMsg.CROSS_AD_SHOWED_COUNT;
				break;
			case AdTypeRewardedAds:
				ret = AdsMsg.REWARD_AD_SHOWED_COUNT;
				break;
		}
		return ret;
	}

	public boolean preload(String reason) {
		// Runs synchronously up to the cancellation check so the return value reflects it. It then
		// records the reason and sends the request event before the actual load is posted to the
		// UI thread. Once destroy() has cleared the context, it returns true without requesting
		// anything.
		if (mContext == null) {
			return true;
		}
		if (this.newRequestWillCanceled()) {
			return false;
		}
		this.setRequestReason(reason);
		this.sendAdRequestEvent();
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// DFP_VIDEO_NATIVE, DFP_IMAGE_NATIVE and any other vendor not listed here fall to
				// the default branch and load through the MkAdBasePlugin adapter.
				switch (getVendor()) {
					case DFP:
						dfpFullScreenAdPreload();
						break;
					case ADMOB:
						admobFullScreenAdPreload();
						break;
					case ADMOB_NATIVE:
						admobNativeInterstitialPreload();
						break;
					case DFP_CUSTOM_PROMO:
						dfpCustomPromoPreload();
						break;
					default:
						preloadMkAdapterInterstitialAd();
						break;
				}
			}
		});

		return true;
	}

	private String getRequestReason() {
		// Promo slots keep the reason in the PromoAdCreativeManager singleton, so all promo
		// instances read and overwrite one shared value; other vendors keep it per instance.
		if (getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
			return PromoAdCreativeManager.getInstance().getAdRequestReason();
		} else {
			return mRequestCase;
		}
	}

	/**
	 * @param reason
	 */
	private void setRequestReason(String reason) {
		if (getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
			PromoAdCreativeManager.getInstance().setAdRequestReason(reason);
		} else {
			mRequestCase = reason;
		}
	}

	/**
	 * @param numForAds
	 */
	public void setAdsNumForEvent(int numForAds) {
		this.numForAdsPlacement = numForAds;
	}

	private int getNumForAdsPlacement() {
		return this.numForAdsPlacement;
	}

	/**
	 * 展示
	 *
	 * @param event_params
	 * @return
	 */
	synchronized public boolean show(HashMap<String, String> event_params) {

		// A null map keeps the previous game parameters, which may already have been emptied after
		// the last close.
		if(event_params != null) {
			mGameEventParams = event_params;
		}
		boolean ret = false;
		// A true result means the show was started, not that the ad appeared. The Google paths
		// post the SDK show call to the UI thread and report the outcome later through callbacks.
		switch (getVendor()) {
			case DFP:
				ret = dfpFullScreenAdShow();
				break;
			case ADMOB:
				ret = admobFullScreenAdShow();
				break;
			case DFP_CUSTOM_PROMO:
				ret = dfpCustomPromoShow();
				break;
			case ADMOB_NATIVE:
				ret = admobNativeInterstitialShow();
				break;
			case DFP_VIDEO_NATIVE:
				ret = dfpCustomCrossVideoInterstitialShow();
				break;
			case DFP_IMAGE_NATIVE:
				ret = dfpCustomCrossImageInterstitialShow();
				break;
			default:
				ret = showMkAdapterInterstitialAd();
				break;
		}
		return ret;
	}

	/**
	 * 是否在显示
	 *
	 * @return
	 */
	synchronized public boolean isShowing() {
		return bShowing;
	}

	public void destroy() {

		// Order matters here. The timeout cancel runs while mContext is still set, so it can still
		// close the screen mask on the UI thread. The context is cleared last, and after that
		// preload() returns without doing any work.
		cancelReloadTimer();
		cancelShowVideoTimeoutTimer();

		if (mReloadHandler != null) {
			mReloadHandler.removeCallbacksAndMessages(null);
			mReloadHandler = null;
		}

		switch (getVendor()) {
			case DFP:
				dfpInterstitialAd = null;
				break;
			case ADMOB:
				admobInterstitialAd = null;
				break;
		}

		PromoAdCreativeManager.releasePromoAdCreative(getAdUnitId());

		if (mMkAdBasePlugin != null) {
			mMkAdBasePlugin.onDestroy();
		}

		this.mkInnerInterstitialListener = null;
		this.mAdsListener = null;
		this.googleAdsListener = null;
		this.mContext = null;
	}

	/**
	 * Forces the loaded flag; for UNITY, IRON_SOURCE and the promo vendor, the next isLoaded()
	 * call overwrites it from the plugin or the creative manager.
	 */
	public void setLoaded() {
		bLoaded = true;
	}

	/**
	 * 检测广告是否准备完毕可以展示
	 *
	 * @return
	 */
	synchronized public boolean isLoaded() {
		// For most vendors this returns the flag set by processAdLoaded() and cleared on close.
		// UNITY and IRON_SOURCE ask the plugin. The promo vendor asks the creative manager and
		// also stores its current promo in mCurrentDfpCustomPromo, which dfpCustomPromoShow()
		// depends on.
		switch (getVendor()) {
			case UNITY:
			case IRON_SOURCE:
				if (mMkAdBasePlugin != null) {
					bLoaded = mMkAdBasePlugin.isAdLoaded();
				}
				break;
			case DFP_CUSTOM_PROMO:
				PromoAdCreative promoAdCreative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(getAdUnitId());
				if (promoAdCreative != null) {
					bLoaded = promoAdCreative.isAvailable();
					mCurrentDfpCustomPromo = promoAdCreative.getCurrentDfpCustomPromo();
				}
				break;
		}
		return bLoaded;
	}



	//--------------------------------------------------
	// util methods
	//--------------------------------------------------

	private void cancelShowVideoTimeoutTimer() {
		// Stops both timeout mechanisms. cancel(false) lets a timeout task that is already running
		// finish instead of interrupting it. The mask is closed on the UI thread only while a
		// context exists, so that step is skipped after destroy().
		if (mShowVideoTimeoutTimer != null) {
			mShowVideoTimeoutTimer.purge();
			mShowVideoTimeoutTimer.cancel();
			mShowVideoTimeoutTimer = null;
		}

		if(mShowVideoTimeoutScheduledFuture != null) {
			mShowVideoTimeoutScheduledFuture.cancel(false);
			mShowVideoTimeoutScheduledFuture = null;
		}

		if(mContext != null) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LockMask.getInstance().closeMask();
				}
			});
		}
	}

	/**
	 * 展示超时后重新请求并上报展示失败，同时在展示期间显示遮罩
	 */
	private void createShowVideoTimeoutTimer() {
		// If the ad has neither opened nor closed within mAdsShowTimeout (6000 ms), the task marks
		// the slot unloaded, requests a new ad and tells the inner listener the open failed. It
		// also reports a show failure with the reason show ad timeout. The task runs on the shared
		// scheduled pool, not the UI thread.
		mShowVideoTimeoutScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool()
				.schedule(new Runnable() {
																@Override
																public void run() {
																	bLoaded = false;
																	preload("show time out");
																	TLog.d(TAG, getVendor().getVendorName() + " Ad_" + (getIndex() + 1)
																			+ " showing-time-out error occured,ad unit id = " + getAdUnitId());
																	if (mkInnerInterstitialListener != null)
																		mkInnerInterstitialListener.onInterstitialAdOpenedFailed(MkFullScreenAd.this);
																	sendAdShowFailedEventWithReason("show ad timeout");

																}
															}, mAdsShowTimeout, TimeUnit.MILLISECONDS);
		// The mask is shown over the current top activity while the ad is expected to open;
		// cancelShowVideoTimeoutTimer() closes it.
		if(mContext != null) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = CustomActivityManager.getInstance().getTopActivity();
					if(activity != null) {
						LockMask.getInstance().showMask(activity, -1000, 153);
					}
				}
			});
		}
	}

	public void cancelReloadTimer() {
		// Also called from processAdLoaded() so a pending reload timer does not fire once the ad
		// is ready.
		if (mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 *
	 * @param delayMillis
	 * @param what
	 */
	@Deprecated
	synchronized protected void resetReloadTimer(int delayMillis, final int what) {
		// The previous timer is cancelled first, so at most one reload timer is pending; when ads
		// are interrupted, no timer is armed at all.
		cancelReloadTimer();

		if (AdsManager.getInstance().isAdsInterrupted()) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + " timer was interrupted,(id = " + getAdUnitId() + ")");
			return;
		}

		mTimer = new Timer();
		// The Timer thread only posts the message code, and the handler runs the reload on the
		// main looper. If the handler was released in the meantime, the message is dropped.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mReloadHandler != null) {
					mReloadHandler.sendEmptyMessage(what);
				}
			}
		}, delayMillis);
	}

	private void releaseHandler() {
		if (mReloadHandler != null) {
			mReloadHandler.removeCallbacksAndMessages(null);
			mReloadHandler = null;
		}
	}

	private void initReloadHandler() {
		if (mReloadHandler == null) {
			mReloadHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					// Both codes lower mLoadingCount before calling preload(), because
					// newRequestWillCanceled() rejects requests while the count is above zero; a
					// count of 1 drops to 0 and the reload goes ahead. For 70001 while paused, the
					// check is re-armed every mReloadInterval (10 s) until the slot is active
					// again.
					if (message.what == 60100) {
						mLoadingCount--;
						preload("MSG_RELOAD_INTERSTITIAL");
					} else if (message.what == 70001) {
						if (isActive()) {
							mLoadingCount--;
							preload("MSG_CHECK_TO_RESUME");
						} else {
							resetReloadTimer(mReloadInterval, 70001);
						}
					}
				}

			};
		}
	}

	private boolean newRequestWillCanceled() {

		// Checks run in a fixed order and the first match is logged as the reason: paused, loaded,
		// loading, showing, globally interrupted, and finally a rewarded promo slot whose ad unit
		// id is shared. isLoaded() is called here, so for promo and plugin vendors this check also
		// refreshes the loaded state.
		if (!isActive()) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is paused]. Ad id = " + getAdUnitId());
			return true;
		}

		if (isLoaded()) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is loaded]. Ad id = " + getAdUnitId());
			return true;
		}

		// 加载中/重试中
		if (mLoadingCount > 0) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is loading/re-loading]. Ad id = " + getAdUnitId());
			return true;
		}

		// 显示中不能请求
		if(isShowing()) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is showing]. Ad id = " + getAdUnitId());
			return true;
		}

		if(AdsManager.getInstance().isAdsInterrupted()) {
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is interrupted]. Ad id = " + getAdUnitId());
			return true;
		}

		// 重复ID，互斥
		if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && isRewardAd() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())) {
			// A rewarded promo slot that shares its id never gets past this check. Its creative
			// data is filled when the interstitial slot with the same id parses the JSON in
			// checkIfNeedInitPromoAdCreativeManager().
			TLog.d(TAG, "Ad_" + (getIndex() + 1) + ": new request is Canceled, Reason: [is is repeated]. Ad id = " + getAdUnitId());
			return true;
		}

		return false;
	}

	private void updateAdValidCounter() {
		// Stores the load time in whole seconds; processAdFailed() and processAdClosed() reset it
		// to -1.
		mValidCounter = System.currentTimeMillis() / 1000;
	}

	private void resetAdVaildCounter() {
		mValidCounter = -1;
	}

	public boolean isAdExpired() {
		return false;
	}

	/**
	 * 检测可用性
	 *
	 * @return
	 */
	private boolean isAdVaild() {
		long current = System.currentTimeMillis() / 1000;
		if (mValidCounter > 0 && (current - mValidCounter) < AD_VALID_INTERVAL) {
			return true;
		}
		return false;
	}


	/*---------------------------------------------------------------------------------------*/

	//--------------------------------------------------
	// ADS-REQUESTING
	// includes: [AdTypeInterstitialAds, AdTypeHouseInterstitialAds, AdTypeRewardedAds]
	//--------------------------------------------------
	private void admobFullScreenAdPreload() {
		// The rewarded type selects the RewardedAd format; every other type loads a plain
		// interstitial.
		if (isRewardAd()) {
			admobRewardPreload();
		} else {
			admobInterstitialPreload();
		}
	}

	private InterstitialAd admobInterstitialAd;

	private void admobInterstitialPreload() {

		AdRequest.Builder adBuilder = new AdRequest.Builder();
		// Each network extras bundle registered on BaseApplication is attached to the request, so
		// mediation adapters receive their settings.
		for (Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
			if (pairInfo != null) {
				adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
			}
		}
		AdRequest adRequest = adBuilder.build();

		Activity activity = CustomActivityManager.getInstance().getMainActivity();
		// Without a main activity, the method returns before mLoadingCount is raised and without
		// any failure callback, so the slot stays unloaded until the next preload().
		if(activity == null) {
			return;
		}

		++mLoadingCount;

        TLog.d(TAG, "Current thread:" + Thread.currentThread().getName());
		// On success, the ad is stored and wired to the shared full-screen callback before
		// processAdLoaded() marks the slot loaded. On failure, processAdFailed() runs first and
		// the reference is cleared afterwards.
		InterstitialAd.load(activity, getAdUnitId(), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						admobInterstitialAd = interstitialAd;
						admobInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
						processAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError e) {
						super.onAdFailedToLoad(e);
						processAdFailed(e.toString());
						admobInterstitialAd = null;
					}
	});
	}

	private void admobRewardPreload() {
		AdRequest.Builder adBuilder = new AdRequest.Builder();
		for (Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
			if (pairInfo != null) {
				adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
			}
		}
		AdRequest adRequest = adBuilder.build();

		Activity activity = CustomActivityManager.getInstance().getMainActivity();
		if(activity == null) {
			return;
		}

		++mLoadingCount;

		// Same flow as the interstitial loader, except the result is stored in mAdmobRewardAd,
		// which admobRewardShow() requires.
		RewardedAd.load(activity, this.getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
						mAdmobRewardAd = rewardedAd;
						mAdmobRewardAd.setFullScreenContentCallback(getGoogleAdsListener());
						processAdLoaded();

					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError e) {
						super.onAdFailedToLoad(e);
						processAdFailed(e.toString());
						mAdmobRewardAd = null;
					}
				});
	}

	private RewardedAd mDFPRewardAd;

	private void dfpFullScreenAdPreload() {
		if (isRewardAd()) {
			dfpRewardPreload();
		} else {
			dfpInterstitialPreload();
		}
	}

	private void dfpRewardPreload() {
		// Builds an Ad Manager request with the same extras; the loaded RewardedAd goes to
		// mDFPRewardAd for dfpRewardShow().
		AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();
		for (Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
			if (pairInfo != null) {
				adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
			}
		}
		AdManagerAdRequest adRequest = adBuilder.build();

		Activity activity = CustomActivityManager.getInstance().getMainActivity();

		if(activity == null) {
			return;
		}
		++mLoadingCount;

		RewardedAd.load(activity, this.getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
						mDFPRewardAd = rewardedAd;
						mDFPRewardAd.setFullScreenContentCallback(getGoogleAdsListener());
						processAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError e) {
						super.onAdFailedToLoad(e);
						processAdFailed(e.toString());
						mDFPRewardAd = null;
					}
				});
	}

	private RewardedInterstitialAd mDfpRewardedInterstitialAd;
	private void dfpRewardInterstitialPreload() {

		AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();
		for (Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
			if (pairInfo != null) {
				adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
			}
		}
		AdManagerAdRequest adRequest = adBuilder.build();

		Activity activity = CustomActivityManager.getInstance().getMainActivity();
		if(activity == null) {
			return;
		}
		++mLoadingCount;
		RewardedInterstitialAd.load(activity, this.getAdUnitId(),
				adRequest, new RewardedInterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
						mDfpRewardedInterstitialAd = rewardedInterstitialAd;
						mDfpRewardedInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
						processAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError e) {
						super.onAdFailedToLoad(e);
						processAdFailed(e.toString());
						mDfpRewardedInterstitialAd = null;
					}
				});
	}

	private AdManagerInterstitialAd dfpInterstitialAd;
	private NativeCustomFormatAd dfpNativeCustomTemplateAd;

	private void dfpInterstitialPreload() {
		if (mContext == null) {
			// Without a context the failure is reported with the Internal ERROR prefix, which
			// processAdFailed() sends as failed_reason internal_error.
			processAdFailed("Internal ERROR: context is null");
			return;
		}

		try {
			AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();
			// Adds a fixed custom targeting key-value pair to every DFP interstitial request.
			adBuilder.addCustomTargeting("openInStore", "_yes");
			AdManagerAdRequest adRequest = adBuilder.build();

			// Raised before load() so that the decrement in either callback, or in the catch
			// block's processAdFailed(), balances it.
			++mLoadingCount;

			AdManagerInterstitialAd.load(mContext, this.getAdUnitId(), adRequest, new AdManagerInterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(@NonNull AdManagerInterstitialAd adManagerInterstitialAd) {
							super.onAdLoaded(adManagerInterstitialAd);
							dfpInterstitialAd = adManagerInterstitialAd;
							// Registering this instance as AppEventListener sends the creative's
							// app events to onAppEvent(), which handles the click event.
							dfpInterstitialAd.setAppEventListener(MkFullScreenAd.this);
							dfpInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
							processAdLoaded();
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							super.onAdFailedToLoad(loadAdError);
							processAdFailed(loadAdError.toString());
							dfpInterstitialAd = null;
						}
					});
		} catch (Exception e) {
			processAdFailed("Internal ERROR: Unknown error");
		}
	}

	//***********************************************************************************
	//+++++++++++++++++++++++++++++++ DFP CUSTOM TEMPLATE AD ++++++++++++++++++++++++++++++
	//+++++++++++++++++++++++++++++++ DFP CUSTOM TEMPLATE AD ++++++++++++++++++++++++++++++
	//+++++++++++++++++++++++++++++++ DFP CUSTOM TEMPLATE AD ++++++++++++++++++++++++++++++
	//***********************************************************************************

	private NativeAd admobNativeAd;
	private NativeAdView admobNativeAdView;

	private void admobNativeInterstitialPreload() {
		// Only fetches the native ad and publishes it through AdmobNativeBridge; display happens
		// later, when admobNativeInterstitialShow() starts AdmobNativeInterstitialActivity.
		AdLoader.Builder builder = new AdLoader.Builder(mContext, this.getAdUnitId());
		builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
			@Override
			public void onNativeAdLoaded(NativeAd nativeAd) {
				// A newer native ad replaces the previous one, which is destroyed first. The bean
				// pairs the ad unit id with this instance and the native ad.
				if (admobNativeAd != null) {
					admobNativeAd.destroy();
				}
				admobNativeAd = nativeAd;

				AdmobNativeBridge.getInstance().addNativeBean(new AdmobNativeBean(
						getAdUnitId(),
						MkFullScreenAd.this,
						admobNativeAd
				));
			}
		});

		// Video assets start muted.
		VideoOptions videoOptions = new VideoOptions.Builder()
				.setStartMuted(true)
				.build();

		NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setVideoOptions(videoOptions)
				.build();

		builder.withNativeAdOptions(adOptions);

		// This AdListener, not the native callback, marks the slot loaded and reports clicks.
		// Impression and close reach this class through onAdmobNativeAdsImpression() and
		// onAdmobNatvieAdsClose() instead.
		AdLoader adLoader = builder.withAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				processAdFailed(loadAdError.toString() + "");
			}

			@Override
			public void onAdClicked() {
				super.onAdClicked();
				processAdClicked();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				processAdLoaded();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}
		}).build();

		// Counted as in flight before the request goes out.
		++mLoadingCount;

		AdRequest.Builder adBuilder = new AdRequest.Builder();
		for(Map.Entry<Class<?>, Bundle> pairInfo : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
			if(pairInfo != null) {
				adBuilder.addNetworkExtrasBundle(pairInfo.getKey(), pairInfo.getValue());
			}
		}

		adLoader.loadAd(adBuilder.build());
	}

	/**
	 * get file name from native ad network url
	 * url -> e.g. .../abc/xxxx.mp4
	 *
	 * @param url is network url address
	 * @return xxxx.mp4
	 */
	private String getAdFileNameFromUrl(String url) {
		String fileName = "";
		if(!TextUtils.isEmpty(url)) {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		}
		TLog.d(TAG, "getCustomCrossAdFileName = " + fileName);
		return fileName;
	}

	/**
	 * get file extend from file name
	 * e.g. abc.mp4
	 *
	 * @param url
	 * @return .mp4
	 */
	private String getAdFileExtFromUrl(String url) {
		String fileExt = "";
		String adFileName = getAdFileNameFromUrl(url);
		if(!TextUtils.isEmpty(adFileName)) {
			fileExt = adFileName.substring(adFileName.lastIndexOf("."));
		}
		TLog.d(TAG, "getCustomCrossAdFileExt = " + fileExt);
		return fileExt;
	}

	/**
	 *
	 * @param adFlag
	 * @param crossAdBean
	 * @return
	 */
	private String getCustomCrossAdFileUrl(int adFlag, NativeCustomFormatAd crossAdBean) {
		String key = "";

		switch (adFlag) {
			case 1:
				key = "image_url";
				break;
			case 2:
				key = "image_url";
				break;
			case 3:
				key = "video_url";
				break;
			case 4:
				key = "image_url";
				break;
		}

		String url = "";
		if(!TextUtils.isEmpty(key)) {
			CharSequence sqValue = crossAdBean.getText(key);
			if(sqValue != null) {
				url = sqValue.toString();
			}
		}

		TLog.d(TAG, "getCustomCrossAdFileUrl = " + url);
		return url;
	}

	/**
	 *
	 * @param crossAdBean is parse from server json data
	 * @param key is video_url or image_url
	 * @return
	 */
	private boolean isCrossAdsFileAvailable(NativeCustomFormatAd crossAdBean, String key) {

		// 容错
		if(crossAdBean == null || crossAdBean.getText(key) == null) {
			return false;
		}

		String fileUrl = crossAdBean.getText(key).toString();
		if (TextUtils.isEmpty(fileUrl)) {
			return false;
		}

		String fileName = MD5Util.getValueEncodeByMD5(fileUrl) + getAdFileExtFromUrl(fileUrl);
		String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() + File.separator + fileName;
		File file = new File(filePath);
		if(file.exists()) {
			return true;
		}

		return false;
	}


	/**
	 * 检测交叉广告的视频或图片文件是否已缓存在本地
	 */
	private boolean checkCrossAds() {
		DfpCustomCrossBean crossAdBean = DfpCustomCrossAdBridge.getInstance().getNativeBean(getAdUnitId());
		if(crossAdBean == null) {
			return false;
		}

		// this place has two return cases is true
		if(isCrossAdsFileAvailable(crossAdBean.getNativeCustomTemplateAd(), "video_url")
				|| isCrossAdsFileAvailable(crossAdBean.getNativeCustomTemplateAd(), "image_url")) {
			return true;
		}

		// this place return case is false
		return false;
	}


	private interface DfpCrossFileDownloadCallback {
		void DfpCrossFileDownloaded(boolean success);
	}

	private void downloadCustomCrossAdFile(final int adFlag, final NativeCustomFormatAd crossAdBean, final DfpCrossFileDownloadCallback downloadCallback) {

		if(crossAdBean == null) {
			processAdFailed("Internal ERROR: Unexcepted Exception >>download_failed");
			return;
		}

		if(mContext == null) {
			return;
		}

		String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();
		String url = getCustomCrossAdFileUrl(adFlag, crossAdBean);
		if(!TextUtils.isEmpty(url)) {
			final String fileName = MD5Util.getValueEncodeByMD5(url) + getAdFileExtFromUrl(url);
			final String finalFilePath = filePath + File.separator + fileName;

			File localCacheFile = new File(finalFilePath);
			if (localCacheFile.exists() && localCacheFile.length() == 0) {
				Log.e(TAG, getCustomCrossAdLog(adFlag) + "is empty, deleted");
				localCacheFile.delete();
			}

			final String adFileName = getAdFileNameFromUrl(url);
			if (!localCacheFile.exists()) {

				TLog.d(TAG, getCustomCrossAdLog(adFlag) + " is downloading,url:" + url);
				final long start = System.currentTimeMillis();
				PRDownloader.download(url, filePath, fileName)
						.build()
						.start(new OnDownloadListener() {
							@Override
							public void onDownloadComplete() {
								switch (adFlag) {
									case 1:
									case 2:
										if(!Utils.isValidBitmap(finalFilePath)) {
											if(downloadCallback != null) {
												downloadCallback.DfpCrossFileDownloaded(false);
											}
											return;
										}

										Bundle paramImg = new Bundle();
										paramImg.putString("ads_id", getAdUnitId());
										paramImg.putString("image_name", adFileName);
										paramImg.putString("download_time", "" + (System.currentTimeMillis() - start) / 1000.0f);
										AdsMsg.sendAdsEventWithExtra("image_download_success", paramImg);
										break;
									case 3:
										// video
										Bundle paramVideo = new Bundle();
										paramVideo.putString("ads_id", getAdUnitId());
										paramVideo.putString("video_name", adFileName);
										paramVideo.putString("download_time", "" + (System.currentTimeMillis() / 1000 - start / 1000));
										AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", paramVideo);
										break;
									case 4:
										// video_interstitial_card
										if(!Utils.isValidBitmap(finalFilePath)) {
											if(downloadCallback != null) {
												downloadCallback.DfpCrossFileDownloaded(false);
											}
											return;
										}

										Bundle paramCards = new Bundle();
										paramCards.putString("ads_id", getAdUnitId());
										paramCards.putString("image_name", adFileName);
										paramCards.putString("download_time", "" + (System.currentTimeMillis() - start) / 1000.0f);
										AdsMsg.sendAdsEventWithExtra("moki_vitial_image_download_success", paramCards);
										break;
								}

								TLog.d(TAG, getCustomCrossAdLog(adFlag) + " is downloaded,url:" + url);

								if(downloadCallback != null) {
									downloadCallback.DfpCrossFileDownloaded(true);
								}
							}
							@Override
							public void onError(com.downloader.Error error) {
								if(downloadCallback != null) {
									downloadCallback.DfpCrossFileDownloaded(false);
								}
							}
						});

				// use base adapter report children file download event
				switch (adFlag) {
					case 1:
					case 2:
						// image_background_card
						Bundle paramBun = new Bundle();
						paramBun.putString("ads_id", getAdUnitId());
						paramBun.putString("image_name", adFileName);
						AdsMsg.sendAdsEventWithExtra("image_download_start", paramBun);
						break;
					case 3:
						// video
						Bundle paramVideo = new Bundle();
						paramVideo.putString("ads_id", getAdUnitId());
						paramVideo.putString("video_name", adFileName);
						AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_start", paramVideo);
						break;
					case 4:
						// video_interstitial_card
						Bundle paramStart = new Bundle();
						paramStart.putString("ads_id", getAdUnitId());
						paramStart.putString("image_name", adFileName);
						AdsMsg.sendAdsEventWithExtra("moki_vitial_image_download_start", paramStart);
						break;
				}

			} else {
				//缓存在本地
				this.setRequestReason("Cached Resource");
				if(downloadCallback != null) {
					downloadCallback.DfpCrossFileDownloaded(true);
				}
			}
		}
	}

	/**
	 * 监听推广广告的状态：当前广告更新、素材下载完成
	 */
	private void initPromoAdStateListener() {
		// Created once and reused. The marker is this slot's event prefix. For promo slots, the
		// asset-downloaded notification, whether from network or cache, is what calls
		// processAdLoaded().
		if(mPromoAdStateListener == null) {
			mPromoAdStateListener = new PromoAdStateListener() {

				@Override
				public String getAdMarker() {
					return getAdEventPrefix();
				}

				@Override
				public void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo, String adMarker) {
					mCurrentDfpCustomPromo = dfpCustomPromo;
				}

				@Override
				public void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo, String adMarker, boolean fromCache) {
					processAdLoaded();
					BaseApplication.logTimelineWithInfo("Vitial assets downloaded");
				}
			};
		}
	}

	/**
	 * 解析推广广告JSON（只处理一次），notify为true时通知更新推广广告
	 * @param notify
	 */
	public void checkIfNeedInitPromoAdCreativeManager(final boolean notify, final String promoAdJson) {

		// The listener is created before the background work so handlePromoAdCreativeJson()
		// receives a non-null listener.
		initPromoAdStateListener();

		// Runs on a new background thread. JSON given by the caller is used first; if it is empty,
		// the JSON stored by the manager for this ad unit is read instead. After a successful
		// parse, the flag stops later calls from parsing again, but a notify request is still
		// honoured once the JSON has been handled.
		BaseInternalManager.getInstance().runOnNewSubThread(() -> {

			String adJson = promoAdJson;

			if(!bHandledPromoAdCreativeJson) {
				if(TextUtils.isEmpty(adJson)) {
					adJson = PromoAdCreativeManager.getInstance().getPromoAdJson(getAdUnitId());
				}
				if (!TextUtils.isEmpty(adJson)) {
					long current = System.currentTimeMillis();
					PromoAdCreativeManager.getInstance().handlePromoAdCreativeJson(getAdEventPrefix(), getAdUnitId(), adJson, mPromoAdStateListener);
					bHandledPromoAdCreativeJson = true;
					String time = "Promo ads json, handle json cost: " + (System.currentTimeMillis() - current) + " ms";
					TLog.i(TAG, time);

					// 同步ID
					if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && AdsManager.getInstance().isAdIdRepeat(getAdUnitId()) && !isRewardAd()) {
						// When a promo interstitial shares its id with rewarded slots, each
						// rewarded instance with the same id is initialised from the stored JSON
						// with notify false. Those instances are blocked by
						// newRequestWillCanceled() from loading on their own.
						if(!MkMultipleRewards.getInstance().isAdsIdInited())
							MkMultipleRewards.getInstance().initAdsId();
						List<MkFullScreenAd> rewardAds = MkMultipleRewards.getInstance().getAdItemList();
						if(rewardAds != null && !rewardAds.isEmpty()) {
							for (int i=0; i<rewardAds.size(); i++) {
								MkFullScreenAd ad = rewardAds.get(i);
								if(getAdUnitId().equals(ad.getAdUnitId())) {
									ad.checkIfNeedInitPromoAdCreativeManager(false, null);
								}
							}
						}
					}
				}
			}
			if(notify && bHandledPromoAdCreativeJson) {
				notifyUpdatePromoAd();
			}

		});
	}

	private void syncCachedPromoJsonData() {
	}

	/**
	 * 这里只保留接口，不做其他处理
	 */
	private void initAdmobInterstitial() {

	}

	/**
	 * 这里只保留接口，不做其他处理
	 */
	private void initDfpInterstitial() {

	}



	//*******************************************************************************
	//++++++++++++++++++++++++++++++ MKAPTER-ADS-LOAD +++++++++++++++++++++++++++++++
	//++++++++++++++++++++++++++++++ MKAPTER-ADS-LOAD +++++++++++++++++++++++++++++++
	//++++++++++++++++++++++++++++++ MKAPTER-ADS-LOAD +++++++++++++++++++++++++++++++
	//*******************************************************************************

	/**
	 * 加载开启广告
	 */
	private void preloadMkAdapterInterstitialAd() {
		if (mMkAdBasePlugin != null) {
			// With a plugin present, its onAdPluginBeforeToLoad() callback clears the loaded flag
			// and counts the request.
			mMkAdBasePlugin.requestFullScreenAd();
		} else {
			// Without a plugin, the count is raised and lowered again at once by
			// processAdFailed(), which keeps it balanced while reporting an internal error.
			++mLoadingCount;
			processAdFailed("Internal ERROR: no ad adapter for " + getVendor());
		}
	}

	/**
	 * @return 是否展示
	 */
	private boolean showMkAdapterInterstitialAd() {
		if (mMkAdBasePlugin != null) {
			// Returns whatever the plugin reports; without a plugin the show returns false and
			// sends no event.
			return mMkAdBasePlugin.showInterstitialOrRewardAd();
		}
		return false;
	}

	/**
	 * 获取自定义插页广告名字
	 */
	private String getAdapterClassName() {
		// The adapter class name is looked up in AdsManager by the slot's ad prefix.
		return AdsManager.getInstance().getAdPluginName(getAdPrefix());
	}

	/**
	 * 初始化广告提供商
	 */
	public void initMkAdAdapter() {
		// Creates the plugin once, by reflection from the configured class name. It is given an
		// AdUnitConfig built from this slot's id, vendor, extra (as the ad slot), reward flag and
		// app id. If the name is empty or the class cannot be loaded or instantiated,
		// mMkAdBasePlugin stays null and preload() reports that no adapter exists.
		String adapterClassName = getAdapterClassName();
		if (!TextUtils.isEmpty(adapterClassName)) {
			TLog.i(TAG, "adapterClassName : " + adapterClassName);
			if (mMkAdBasePlugin == null) {

				try {
					// 实例化广告提供商
					mMkAdBasePlugin = (MkAdBasePlugin) Class.forName(adapterClassName).newInstance();
					AdUnitConfig.Builder adConfigBuilder = new AdUnitConfig.Builder();
					adConfigBuilder.setAdUnit(getAdUnitId())
							.setAdVendorName(getVendor().getVendorName())
							.setIsFullScreenAd(true)//use full screen
							.setAdSlot(getExtra())
							.setIsRewardAd(isRewardAd())
							.setSupportAmazonAps(AdsManager.getInstance().isSupportAmazonAps())
							.setAppId(AdsManager.getInstance().parseAppIDFromConfig(getAdPrefix()))
					;

					// Plugin callbacks are mapped onto the shared process methods. A failed open
					// closes the slot as ERROR, which suppresses the closed event, and then
					// reports the plugin's error as a show failure.
					mMkAdBasePlugin.setup(adConfigBuilder.build(), new MkAdPluginListener() {

						@Override
						public void onAdPluginBeforeToLoad() {
							// Loading starts inside the plugin, so the loaded flag is cleared and
							// the request is counted here rather than in
							// preloadMkAdapterInterstitialAd().
							bLoaded = false;
							mLoadingCount++;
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
							processAdOpened();
						}

						@Override
						public void onAdPluginOpenFailed(String error) {
							processAdClosed(AdCloseType.ERROR);
							sendAdShowFailedEventWithReason(error);
						}

						@Override
						public void onAdPluginClosed(AdCloseType closeType, String... extras) {
							processAdClosed(closeType);
						}
					});

				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * preload ad for dfp custom template ad
	 */
	private void dfpCustomPromoPreload() {

		// Only one load per ad unit id runs at a time. While the unit is locked, this instance
		// only attaches its state listener to the existing creative, so it still receives
		// processAdLoaded() when the assets arrive.
		if(PromoAdCreativeManager.getInstance().isLocked(getAdUnitId())) {
			//正在进行相关的工作，就不应该再重复进行
			TLog.w(TAG, "Custom Promo Preload is canceled, because the same ad unit is already doing jobs by other object. ID = " + getAdUnitId());
			//但是监听一定要加上，因为一些静态资源的加载需要让外部可以感知
			initPromoAdStateListener();
			PromoAdCreative promoAdCreative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(getAdUnitId());
			if(promoAdCreative != null) {
				promoAdCreative.addPromoAdStateListener(mPromoAdStateListener);
			}
			return;
		}

		// The previous custom-format ad is destroyed before a new one replaces it.
		if(dfpNativeCustomTemplateAd != null) {
			dfpNativeCustomTemplateAd.destroy();
			dfpNativeCustomTemplateAd = null;
		}

		PromoAdCreativeManager.getInstance().lock(getAdUnitId());

		BaseInternalManager.getInstance().runOnNewSubThread(() -> {
			// The template id comes from extra. Without one, the lock is released and nothing is
			// requested, which leaves mLoadingCount unchanged.
			AdLoader.Builder builder = new AdLoader.Builder(mContext, getAdUnitId());
			String extra = getExtra();
			if(extra == null) {
				PromoAdCreativeManager.getInstance().unLock(getAdUnitId());
				return;
			}

			BaseApplication.logTimelineWithInfo("DFP: Start to request");
			final long requestStartTime = System.currentTimeMillis();

			// On load, the lock is released and the JSON in the target_txt asset is parsed with
			// notify true. processAdLoaded() is not called here but later, through the promo state
			// listener, once the assets are ready. A missing or empty asset is reported as an
			// internal error.
			builder.forCustomFormatAd(extra, new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
				@Override
				public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
					PromoAdCreativeManager.getInstance().unLock(getAdUnitId());

					BaseApplication.logTimelineWithInfo("DFP: Ad is loaded, start to parse json template");

					dfpNativeCustomTemplateAd = ad;
					String promoAdJson = null;
					try {
						promoAdJson = dfpNativeCustomTemplateAd.getText("target_txt").toString();
					} catch (Exception e) {
						TLog.e(TAG, e.getMessage());
					}
					if (TextUtils.isEmpty(promoAdJson)) {
						processAdFailed("Internal ERROR: promo ads json is empty");
						return;
					}
					TLog.i(TAG, "Promo ads json: " + promoAdJson);
					String time = "Promo ads json, get data from server cost: " + (System.currentTimeMillis() - requestStartTime) + " ms";
					TLog.i(TAG, time);
					checkIfNeedInitPromoAdCreativeManager(true, promoAdJson); // need to inflate data and preload all assist files
				}
			}, new NativeCustomFormatAd.OnCustomClickListener() {
				@Override
				public void onCustomClick(NativeCustomFormatAd nativeCustomFormatAd, String assetName) {
				}
			});

			AdListener adListener = new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					processAdFailed(loadAdError + "");
					PromoAdCreativeManager.getInstance().unLock(getAdUnitId());
				}
			};
			AdLoader adLoader = builder.withAdListener(adListener).build();

			// Counted just before the request. The matching decrement comes either from
			// processAdLoaded() through the asset listener or from processAdFailed().
			++mLoadingCount;

			adLoader.loadAd(new AdManagerAdRequest.Builder().build());
		});
	}

	private boolean dfpCustomCrossImageInterstitialShow() {

		return false;
	}

	private boolean dfpCustomCrossVideoInterstitialShow() {

		return false;
	}

	/**
	 *
	 * @param adFlag
	 * @return
	 */
	private String getCustomCrossAdLog(int adFlag) {
		String crossLog = "";

		switch (adFlag) {
			case -1:
				break;
			case 1:
				crossLog = "Banner custom image ";
				break;
			case 2:
				crossLog = "Interstitial custom image ";
				break;
			case 3:
				crossLog = "Video custom image ";
				break;
			case 4:
				//video interstitial card
				crossLog = "Video Interstitial Card custom image ";
				break;
		}
		return crossLog;
	}
	//***********************************************************************************
	//------------------------------- DFP CUSTOM TEMPLATE AD ------------------------------
	//------------------------------- DFP CUSTOM TEMPLATE AD ------------------------------
	//------------------------------- DFP CUSTOM TEMPLATE AD ------------------------------
	//***********************************************************************************

	/**
	 * show interstitial ad
	 */
	private boolean dfpInterstitialShow() {

		final Activity activity = CustomActivityManager.getInstance().getMainActivity();

		// Requires the main activity, a loaded ad object and isLoaded(). The timeout and mask are
		// armed on the UI thread right before the SDK show call.
		if (activity != null && dfpInterstitialAd != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createShowVideoTimeoutTimer();
					dfpInterstitialAd.show(activity);
				}
			});
			return true;
		}
		return false;
	}

	private boolean admobFullScreenAdShow() {
		if (isRewardAd()) {
			return admobRewardShow();
		} else {
			return admobInterstitialShow();
		}
	}

	private boolean admobInterstitialShow() {
		final Activity activity = CustomActivityManager.getInstance().getMainActivity();

		// Same pattern for the AdMob interstitial; a true result only means the show was posted to
		// the UI thread.
		if (activity != null && admobInterstitialAd != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createShowVideoTimeoutTimer();
					admobInterstitialAd.show(activity);
				}
			});

			return true;
		}
		return false;
	}

	private boolean admobRewardShow() {
		final Activity activity = CustomActivityManager.getInstance().getMainActivity();

		if (activity != null && mAdmobRewardAd != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createShowVideoTimeoutTimer();
					// Reset before every show, so only an earned-reward callback during this show
					// marks the reward as completed.
					bSkippedRewardAd = true;
					mAdmobRewardAd.show(activity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
							// Handle the reward.
							bSkippedRewardAd = false;
						}
					});

				}
			});
			return true;
		}
		return false;
	}

	private boolean dfpFullScreenAdShow() {
		if (isRewardAd()) {
			return dfpRewardShow();
		} else {
			return dfpInterstitialShow();
		}
	}

	private boolean dfpRewardShow() {
		final Activity activity = CustomActivityManager.getInstance().getMainActivity();

		// Same pattern as admobRewardShow(), but using mDFPRewardAd; the shared callback reads
		// bSkippedRewardAd on dismiss.
		if (activity != null && mDFPRewardAd != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createShowVideoTimeoutTimer();
					bSkippedRewardAd = true;
					mDFPRewardAd.show(activity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
							// Handle the reward.
							bSkippedRewardAd = false;
						}
					});
				}
			});
			return true;
		}
		return false;
	}

	private boolean dfpRewardInterstitialShow() {
		final Activity activity = CustomActivityManager.getInstance().getMainActivity();

		if (activity != null && mDfpRewardedInterstitialAd != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createShowVideoTimeoutTimer();
					bSkippedRewardAd = true;
					mDfpRewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
							// Handle the reward.
							bSkippedRewardAd = false;
						}
					});
				}
			});
			return true;
		}
		return false;
	}

	private boolean admobNativeInterstitialShow() {
		// Uses the top activity rather than the main one and arms no show timeout. bLoaded is
		// cleared as soon as the activity is launched, and the activity receives only the ad unit
		// id.
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();

		if (activity != null && isLoaded()) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bLoaded = false;

					Intent intent = new Intent(activity, AdmobNativeInterstitialActivity.class);
					intent.putExtra("UNIT_ID", getAdUnitId());
					activity.startActivity(intent);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * @param mCurrentDfpCustomPromo
	 */
	public void setCurrentDfpCustomPromo(DfpCustomPromo mCurrentDfpCustomPromo) {
		this.mCurrentDfpCustomPromo = mCurrentDfpCustomPromo;
	}

	/**
	 * call please after the method isLoaded() return true
	 * @return
	 */
	private boolean dfpCustomPromoShow() {
		// Depends on isLoaded() having refreshed mCurrentDfpCustomPromo. A successful show counts
		// the display and saves it to the manager's cache. It then publishes a DfpCustomCrossBean
		// keyed by the promo's uuid and starts the video interstitial activity with that uuid, the
		// event prefix and the placement number.
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();

		String errorCase = "unknown";
		if(activity != null && mCurrentDfpCustomPromo != null && mCurrentDfpCustomPromo.isAvailableForShow()) {
			mCurrentDfpCustomPromo.updateShowedCounter();
			PromoAdCreativeManager.getInstance().updateCachedData(getAdUnitId(), mCurrentDfpCustomPromo);
			TLog.i(TAG, "handlePromoAdCreativeJson,DfpCustomPromo OBJ:" + mCurrentDfpCustomPromo.toString());
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//把创意资源放到全局
					DfpCustomCrossBean crossBean = new DfpCustomCrossBean(
							mCurrentDfpCustomPromo.getUuid(),
							MkFullScreenAd.this,
							mCurrentDfpCustomPromo
					);
					crossBean.setAdUnit(getAdUnitId());

					TLog.e(TAG, crossBean.toString());

					DfpCustomCrossAdBridge.getInstance().addNativeBean(crossBean);

					Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
					intent.putExtra("UNIT_ID", mCurrentDfpCustomPromo.getUuid());
					intent.putExtra("AD_EVENT_PREFIX", getAdEventPrefix());
					intent.putExtra("AD_PLACEMENT_NUM_KEY", getNumForAdsPlacement());
					activity.startActivity(intent);
				}
			});
			return true;
		} else {
			// The first failing condition is reported as render_err_case with the reason
			// context_is_null, obj_is_null or obj_can_not_show, followed by a show failure with
			// the reason render_error.
			if(activity == null) {
				errorCase = "context_is_null";
			} else if(mCurrentDfpCustomPromo == null){
				errorCase = "obj_is_null";
			} else if(!mCurrentDfpCustomPromo.isAvailableForShow()){
				errorCase = "obj_can_not_show";
			}
		}

		Bundle params = new Bundle();
		params.putString("ads_id", getAdUnitId());
		params.putString("reason", errorCase);
		AdsMsg.sendAdsEventWithExtra("render_err_case", params);

		this.sendAdShowFailedEventWithReason("render_error");
		return false;
	}


	/**
	 * Built once per instance. A failure to show closes the slot as ERROR (no closed event) and
	 * reports the SDK message. When shown or dismissed, the AdMob interstitial and rewarded
	 * references are cleared. Dismissing a rewarded ad closes as SKIPPED unless a reward was
	 * earned. The impression callback, not the shown callback, triggers processAdOpened() and so
	 * cancels the timeout.
	 */
	private FullScreenContentCallback getGoogleAdsListener() {
		if(googleAdsListener == null) {
			googleAdsListener = new FullScreenContentCallback() {
				@Override
				public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
					// Called when ad fails to show.
					super.onAdFailedToShowFullScreenContent(adError);
					processAdClosed(AdCloseType.ERROR);
					sendAdShowFailedEventWithReason(adError.getMessage());
					//show错误以后清理掉Ad
					admobInterstitialAd = null;
					mAdmobRewardAd = null;
				}

				@Override
				public void onAdShowedFullScreenContent() {
					// Called when ad is shown.
					super.onAdShowedFullScreenContent();
					admobInterstitialAd = null;
					mAdmobRewardAd = null;
				}

				@Override
				public void onAdDismissedFullScreenContent() {
					// Called when ad is dismissed.
					super.onAdDismissedFullScreenContent();
					admobInterstitialAd = null;
					mAdmobRewardAd = null;
					if(!isRewardAd()) {
						processAdClosed(AdCloseType.COMPLETED);
					} else {
						processAdClosed(bSkippedRewardAd ? AdCloseType.SKIPPED : AdCloseType.COMPLETED);
					}
				}

				@Override
				public void onAdImpression() {
					super.onAdImpression();
					TLog.d(TAG, "GMA callback: " + "onAdImpression, " + getAdUnitId());
					processAdOpened();
				}
			};
		}

		TLog.d(TAG, "googleAdsListener:" + googleAdsListener);
		return googleAdsListener;
	}

	private boolean isRewardAd() {
		return (getAdType() == AdType.AdTypeRewardedAds);
	}

	//***********************************************************************************
	//***************************** ADMOB     CALLBACKS  ******************************
	//***************************** DFP       CALLBACKS ****************************
	//***************************** MOKI      CALLBACKS ****************************
	//***********************************************************************************

	@Override
	public void onAppEvent(String name, String data) {
		// Only the app event named click is handled. Its data goes to the store opener, a click
		// event is sent and the global clicked flag is set, as in processAdClicked(), but
		// mAdsListener is not notified.
		if (!TextUtils.isEmpty(name) && name.equals("click")) {
			// Handle the app event.
			AppUtils.openAppStore(mContext, data);
			AdsMsg.sendAdsEvent(getAdEventPrefix() + "ads_clicked", getAdUnitId());
			BaseApplication.bClickedFullScreenAd = true;
		}
	}

	private void cache2Queue() {
		// The queue index is the container size, so with three ads in the container this slot is
		// cached at index 3.
		int realIndex = mInterstitialContainer.size();
		AdsManager.getInstance().cacheToQueue(realIndex, this);
	}

	private void sendAdRequestEvent() {

		// The logged reason is the one just stored by setRequestReason().
		TLog.d(TAG, "Requesting Ad_" + (getIndex() + 1) + ". time_interval = " + AdsMsg.getTimeIntervalFromAppStart()  + " ==> Case: [request reason: " + getRequestReason() + "]. Ad Unit id =" + getAdUnitId());

		AdsMsg.sendAdRequestEvent(getAdEventPrefix(), getAdUnitId());
	}

	/**
	 * send ad show failed event
	 */
	private void sendAdShowFailedEventWithReason(String reason) {

		// Null or empty reasons get a placeholder. Reasons of 100 characters or more are cut to
		// their first 98, so a 150-character SDK message is sent as 98 characters while a
		// 99-character one is kept whole. Two events follow: a prefixed one without game
		// parameters, and a plain ads_show_failed that carries them.
		if (TextUtils.isEmpty(reason)) {
			reason = "show_failed_error_null";
		}

		if (!TextUtils.isEmpty(reason) && reason.length() >= 100) {
			reason = reason.substring(0, 98);
		}

		// default prefix event
		AdsMsg.sendAdsShowStatusEventWithExtra(
				getAdEventPrefix()+ "ads_show_failed", reason, getNumForAdsPlacement(), getAdUnitId(), null);

		// additional prefix event
		AdsMsg.sendAdsShowStatusEventWithExtra(
				"ads_show_failed", reason, getNumForAdsPlacement(), getAdUnitId(), mGameEventParams);
	}

	/**
	 * @param error
	 */
	private void processAdFailed(String error) {
		// Listeners are told first; then the in-flight count is lowered and the slot is handed to
		// the queue. The public listener always receives NETWORK_NO_FILL, whatever the error text.
		resetAdVaildCounter();

		TLog.i(TAG, "Ad_" + (getIndex() + 1) + " Failed, time_interval =" + AdsMsg.getTimeIntervalFromAppStart()
						+ " ==> Case: [failed, request reason: " + getRequestReason() + "], Ad Unit id = " + getAdUnitId()
						+ "\nerror = " + error + ", priority = " + (getIndex() + 1));

		if (mAdsListener != null) {
			mAdsListener.onAdsFailed(getAdType(), AdsErrorCode.NETWORK_NO_FILL);
		}

		if (mkInnerInterstitialListener != null) {
			mkInnerInterstitialListener.onInterstitialAdFailedToLoad(this, error);
		}

		// 如果错误，减去已经请求次数，然后走缓存
		mLoadingCount--;
		cache2Queue();

		Bundle params = new Bundle();
		params.putString("ads_id", getAdUnitId());
		// Errors raised by this class start with Internal ERROR: and are reported as
		// internal_error. SDK errors get the same placeholder and the same 98-character cut as
		// show failures.
		if (error.startsWith("Internal ERROR:")) {
			params.putString("failed_reason", "internal_error");
		} else {
			if(TextUtils.isEmpty(error)) {
				error = "show_failed_error_null";
			}

			if(!TextUtils.isEmpty(error) && error.length() >= 100) {
				error = error.substring(0, 98);
			}

			params.putString("failed_reason", error);
		}
		AdsMsg.sendAdLoadFailedEvent(getAdEventPrefix(), getAdUnitId(), params);
	}

	/**
	 * process ad reward
	 * @param amount
	 * @param skipped user skip reward ad will be true, completed watched is false
	 */
	private void processAdReward(int amount, boolean skipped) {
		if(skipped) {
			TLog.i(TAG, "用户跳过了Reward Ad:" + getAdUnitId());
		}
		// Only an ExtendedAdsListener receives onRewarded; a plain AdsListener gets no reward
		// callback.
		if(mAdsListener != null && mAdsListener instanceof ExtendedAdsListener) {
			((ExtendedAdsListener) mAdsListener).onRewarded(getAdUnitId(), amount, skipped);
			TLog.i(TAG, "用户获奖状态：skipped == " + skipped);
		}
	}

	private void processAdLoaded() {
		TLog.i(TAG, "Ad_" + (getIndex() + 1) + " Loaded. time_interval =" + AdsMsg.getTimeIntervalFromAppStart()
				+ "==> Case: [loaded reason:  " + getRequestReason() + "], priority = " + (getIndex() + 1) + ", Ad Unit id = " + getAdUnitId());

		// Marks the slot loaded and stamps the time before notifying. A rewarded promo slot with a
		// shared id reports its load under interstitial_, since only the interstitial slot
		// requests for that id. Cancelling the reload timer and lowering mLoadingCount come last.
		bLoaded = true;
		updateAdValidCounter();

		if (mAdsListener != null) {
			mAdsListener.onAdsLoaded(getAdType());
		}

		// 重复ID的激励推广广告，按插页前缀上报加载事件
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && isRewardAd() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())) {
			AdsMsg.sendAdLoadedEvent("interstitial_", getAdUnitId());
        } else {
			AdsMsg.sendAdLoadedEvent(getAdEventPrefix(), getAdUnitId());
		}

		cancelReloadTimer();

		--mLoadingCount;
	}

	private void processAdClicked() {
		// Click handling shared by the native, promo and plugin paths; the global flag records
		// that a full-screen ad was clicked.
		TLog.i(TAG, "Ad_" + (getIndex() + 1) + " Clicked. priority = " + (getIndex() + 1) + ", Ad Unit id = " + getAdUnitId());
		if (mAdsListener != null) {
			mAdsListener.onAdsClicked(getAdType());
		}
		AdsMsg.sendAdsEvent(getAdEventPrefix() + "ads_clicked", getAdUnitId());

		BaseApplication.bClickedFullScreenAd = true;
	}

	/**
	 * send analystics ad show events
	 */
	private void processAdOpened() {
		TLog.i(TAG, "Ad_" + (getIndex() + 1) + " Opened. priority = " + (getIndex() + 1) + ", Ad Unit id= " + getAdUnitId());

		// bShowing is set first so new requests are refused while the ad is up. The static show
		// counter is raised before the game event so ads_showed_times includes this show; the
		// first interstitial, for example, reports 1. The timeout is cancelled last, which also
		// closes the mask.
		this.bShowing = true;
		if (mkInnerInterstitialListener != null) {
			mkInnerInterstitialListener.onInterstitialAdOpened(this);
		}

		if(mAdsListener != null && mAdsListener instanceof ExtendedAdsListener) {
			((ExtendedAdsListener)mAdsListener).onAdsExpandedWithInfo(getAdType(), this);
		}

		// send event params
		Bundle params = new Bundle();
		params.putInt("ads_number", getNumForAdsPlacement());
		params.putLong("time_interval", AdsMsg.getTimeIntervalFromAppStart());
		AdsMsg.sendAdsEventWithIdAndExtra(getAdEventPrefix() + "ads_showed", getAdUnitId(), params);

		// send game event params
		updateAdShowedCountForGameEventParams();

		HashMap<String, String> showParam = new HashMap<>();
		showParam.put("ads_number", "" + getNumForAdsPlacement());
		showParam.put("time_interval", "" + AdsMsg.getTimeIntervalFromAppStart());
		sendGameAdEventParams("showed", showParam);

		cancelShowVideoTimeoutTimer();
	}

	/**
	 * @param suffix
	 * @param extra
	 */
	private void sendGameAdEventParams(String suffix, HashMap<String, String> extra) {
		// Sends nothing unless show() supplied game parameters. Keys from extra overwrite game
		// keys of the same name because they are written later, and the bundle is also stored on
		// BaseApplication. After a closed event the map is emptied, so a later show without
		// parameters sends no game events.
		if(mGameEventParams != null && !mGameEventParams.isEmpty() && suffix != null) {
			Bundle params = new Bundle();

			for (String key : mGameEventParams.keySet()) {
				params.putString(key, mGameEventParams.get(key));
			}

			params.putString("ads_showed_times", Integer.toString(getAdShowedCountForGameEventParams()));
			params.putString("ads_id", getAdUnitId());

			if(extra != null && !extra.isEmpty()) {
				for (String key : extra.keySet()) {
					params.putString(key, extra.get(key));
				}
			}

			BaseApplication.mGameEventParamsWrapper = params;

			if(AnalyticsCenter.getInstace() != null) {
				String eventName = "ads_" + suffix;
				AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, params);
			}

			// 关闭后清理游戏事件参数
			if(suffix.equals("closed")) {
				mGameEventParams.clear();
			}
		}

	}

	/**
	 * reset state once the ads has been closed.
	 */
	public void resetLoadedStatus() {
		// Clears only the loaded flag; the ad object and the timers are not touched.
		bLoaded = false;
	}

	/**
	 * reset state once the ads has been closed.
	 */
	private void processAdClosed(final AdCloseType closeType, Bundle... params) {

		// Closing reactivates a paused slot and clears the loaded, valid-time and showing state
		// before anything is reported.
		if (!isActive()) {
			bActive = true;
		}

		bLoaded = false;
		resetAdVaildCounter();
		bShowing = false;

		TLog.i(TAG, "Ad_" + (getIndex() + 1) + " closed. priority = " + (getIndex() + 1) + ", Ad Unit id = " + getAdUnitId() + ",bLoaded = " + bLoaded);

		// Only COMPLETED pays out: it gives amount 1 with skipped false, while any other close
		// type gives amount 0 with skipped true.
		if(isRewardAd()) {
			processAdReward(closeType == AdCloseType.COMPLETED ? 1 : 0, closeType != AdCloseType.COMPLETED);
		}
		// Listener close callbacks are delayed 300 ms on the main looper, while the timeout and
		// mask are cancelled at once.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mkInnerInterstitialListener != null) {
					mkInnerInterstitialListener.onInterstitialAdClosed(MkFullScreenAd.this);
				}
				if (mAdsListener != null) {
					mAdsListener.onAdsCollapsed(getAdType());
				}
			}
		}, 300);

		cancelShowVideoTimeoutTimer();

		// The first bundle that contains clickClose decides its value. An ERROR close or a click
		// close suppresses the ads_closed and game closed events; for rewarded slots, the game
		// event carries ad_rewarded as yes or no.
		Boolean clickClose = false;
		if(params != null) {
			for(Bundle b : params) {
				if(b != null && b.containsKey("clickClose")) {
					clickClose = b.getBoolean("clickClose");
					break;
				}
			}
		}

		final boolean needClosedEvent = !(closeType == AdCloseType.ERROR || clickClose);

		if(needClosedEvent) {
			AdsMsg.sendAdsEvent(getAdEventPrefix() + "ads_closed", getAdUnitId());

			HashMap<String, String> closeParam = new HashMap<>();
			closeParam.put("ads_number", "" + getNumForAdsPlacement());
			closeParam.put("time_interval", "" + AdsMsg.getTimeIntervalFromAppStart());
			if(isRewardAd()) {
				closeParam.put("ad_rewarded", closeType == AdCloseType.COMPLETED ? "yes" : "no");
			}


			sendGameAdEventParams("closed", closeParam);
		}
	}

	//*****************************************************************
	//-----------------------------------------------------------------
	// ADMOB NATIVE INTERSTITIAL CALLBACK
	// ADMOB NATIVE INTERSTITIAL CALLBACK
	// ADMOB NATIVE INTERSTITIAL CALLBACK
	//-----------------------------------------------------------------
	//*****************************************************************
	@Override
	public void onAdmobNativeAdsImpression(String adId) {
		// An impression from the native activity counts as the open event.
		processAdOpened();
	}

	@Override
	public void onAdmobNatvieAdsClose(String adId) {
		// A native close always counts as COMPLETED, and the bean is then removed from the bridge.
		processAdClosed(AdCloseType.COMPLETED);
		AdmobNativeBridge.getInstance().removeNativeBean(adId);
	}

	//*****************************************************************
	//-----------------------------------------------------------------
	// DFP CUSTOM TEMPLATE CALLBACK
	// DFP CUSTOM TEMPLATE CALLBACK
	// DFP CUSTOM TEMPLATE CALLBACK
	//-----------------------------------------------------------------
	//*****************************************************************
	@Override
	public void onCustomCrossAdsImpression(String adId) {
		TLog.d(TAG, "Cross Promo callback: " + "onCustomCrossAdsImpression," + adId);
		processAdOpened();
	}

	@Override
	public void onCustomCrossAdsClick(String adId) {
		processAdClicked();
	}

	@Override
	public void onCustomCrossAdsClose(String adId, Bundle closeParams) {
		// For a promo slot with a current promo, the close is handled inline instead of by
		// processAdClosed(). bLoaded is left alone because isLoaded() re-derives it from the
		// creative manager. A rewarded slot always gets amount 1, not skipped, and the bean stays
		// in the bridge. A clickClose of true suppresses the closed events.
		if(getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
			// 点击关闭时不上报关闭事件
			boolean needClosedEvent = true;
			if(closeParams != null) {
				needClosedEvent = !closeParams.getBoolean("clickClose", false);
			}
			if(mCurrentDfpCustomPromo != null) {

				if (!isActive()) {
					bActive = true;
				}

				bShowing = false;

				TLog.i(TAG, "onCustomCrossAdsClose: " + "Ad_" + (getIndex() + 1) + " closed . priority = " + (getIndex() + 1) + ", Ad Unit id = " + getAdUnitId());

				if(isRewardAd()) {
					processAdReward(1, false);// 这儿只认为完整看完
				}
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mkInnerInterstitialListener != null) {
							mkInnerInterstitialListener.onInterstitialAdClosed(MkFullScreenAd.this);
						}
						if (mAdsListener != null) {
							mAdsListener.onAdsCollapsed(getAdType());
						}
					}
				}, 300);

				cancelShowVideoTimeoutTimer();

				Bundle extra = new Bundle();
				extra.putInt("ads_number", getNumForAdsPlacement());
				extra.putLong("time_interval", AdsMsg.getTimeIntervalFromAppStart());

				if(needClosedEvent) {
					// game event params
					HashMap<String, String> closedParam = new HashMap<>();
					closedParam.put("ads_number", "" + getNumForAdsPlacement());
					closedParam.put("time_interval", "" + AdsMsg.getTimeIntervalFromAppStart());
					if(isRewardAd()) {
						closedParam.put("ad_rewarded", "yes");
					}
					sendGameAdEventParams("closed", closedParam);
					// default event
					AdsMsg.sendAdsEvent(getAdEventPrefix() + "ads_closed", getAdUnitId());
				}

			} else {
				// Without a current promo, or for any other vendor, the generic close runs as
				// COMPLETED and the bean is removed from the bridge.
				processAdClosed(AdCloseType.COMPLETED, closeParams);
				DfpCustomCrossAdBridge.getInstance().removeNativeBean(adId);
			}
		} else {
			processAdClosed(AdCloseType.COMPLETED);
			DfpCustomCrossAdBridge.getInstance().removeNativeBean(adId);
		}
	}



	/*---------------------------------------------------------------------------------------*/

	public static class Builder {

		private MkFullScreenAd P;

		public Builder(Context context) {
			// Creates the instance at once; each setter writes straight into it.
			this.P = new MkFullScreenAd(context);
		}

		public Builder setAdListener(AdsListener adsListener) {
			this.P.setAdsListener(adsListener);
			return this;
		}

		public Builder setMkCustomInterstitialListener(MkInnerInterstitialListener mkInnerInterstitialListener) {
			this.P.setMkInnerInterstitialListener(mkInnerInterstitialListener);
			return this;
		}

		public Builder setAdVendor(AdVendor vendor) {
			this.P.setAdVendor(vendor);
			return this;
		}

		public Builder setAdID(String adid) {
			this.P.setAdUnitID(adid);
			return this;
		}

		public Builder setExtra(String extra) {
			this.P.setExtra(extra);
			return this;
		}

		public Builder setIndex(int index) {
			this.P.setIndex(index);
			return this;
		}

		public Builder setContainer(List<MkFullScreenAd> container) {
			this.P.setInterstitialContainer(container);
			return this;
		}

		public Builder setAdType(AdType adType) {
			this.P.setAdType(adType);
			return this;
		}

		public Builder setAdPrefix(String adPrefix) {
			this.P.setAdPrefix(adPrefix);
			return this;
		}

		public Builder setManager(BaseInterstitial interstitial) {
			this.P.setFullScreenAdManager(interstitial);
			return this;
		}

		public MkFullScreenAd build() {

			// Applies the type-based log tag and then creates the adapter plugin, which reads the
			// id, vendor, extra, type and prefix, so those setters must be called before build().
			this.P.TAG = getLogTag(P);

			this.P.initMkAdAdapter();

			return this.P;
		}
	}

}
