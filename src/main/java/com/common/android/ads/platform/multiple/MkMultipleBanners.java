/*
 * Keeps one bottom banner slot filled from several MkBannerAd units that share a single
 * MkAdContainer and the list mContainer, and rotates which unit is on top. On the first preload
 * the units are built from a comma-separated id list, then one preload per unit is posted a second
 * apart through a main-looper Handler. show attaches the container to the top activity's content
 * view and starts turns. Each turn is a one-shot task on a shared thread pool that posts a message
 * to the Handler, which shows the next ready unit and schedules the next turn. Clicks, remove,
 * interruption and activity pause/resume pause, resume or swap units, with mLastBannerIndex,
 * needAutoShow and bResumedAfterClicked carrying state between these paths.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that receives the activity lifecycle callbacks from BaseBanner and the load, click and
 * other events from every unit it builds, since each unit is given this object as manager and
 * inner listener.
 */
public class MkMultipleBanners extends BaseBanner implements BaseBanner.BannerViewLifecycleCallback, MkInnerBannerListener {
    /**
     * Ordered banner units; after initBannerIds each unit's index equals its list position, which
     * mContainer.get(mLastBannerIndex) depends on. The same list is handed to every unit through
     * setContainer and serves as the lock in showAdAtTop and showAdRightNow.
     */
    private List<MkBannerAd> mContainer = new ArrayList<>();
    /**
     * Single parent view that holds whichever unit is on top; a child count of zero tells
     * startCheckTurns that nothing is on screen yet. It stays null if creatAdsViewParent bails
     * out, and then startCheckTurns returns early and show does nothing.
     */
    private MkAdContainer mAdviewsParent;
    /**
     * Main-looper handler built in initHandler and set to null by destory, after which
     * startCheckTurns returns early.
     */
    private Handler mHandler;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile MkMultipleBanners instance = null;
    private static String TAG = "BannerLog";

    private Timer mCheckTurnTimer;
    /**
     * Running total in seconds: each fired turn adds mTurnInterval, so with 15 s it reads 45 after
     * three turns; interruptRequests sets it back to 0.
     */
    private long mTimeCounter = 0;
    /**
     * Default turn length in seconds, used when no remote config is available.
     */
    private static final int TURN_INTERVAL = 15;

    /**
     * Turn length in seconds, multiplied by 1000 for both the unit reload interval and the turn
     * delay; remote config or setRefreshInterval can change it.
     */
    private int mTurnInterval = TURN_INTERVAL;
    // 当前banner显示的下表
    private int mLastBannerIndex = -1;

    // 当back to前台的时，是否需要继续之前自动广告具体逻辑的标识
    private boolean needAutoShow = false;
    /**
     * Ensures initBannerIds runs only on the first preload of this instance, so repeated preloads
     * do not rebuild the unit list.
     */
    private boolean bInited = false;

    // 广告被点击后，恢复时是否需要显示下一个广告
    private boolean bResumedAfterClicked = false;
    /**
     * Only ever incremented, once per handled preload message; because it rises one step at a time
     * it equals the list size exactly once, so the queue timer starts on the first full pass only.
     */
    private int mInitPreloadFinishedCounter = 0;

    // 定时刷新
    ScheduledFuture<?> mScheduledFuture = null;

    /**
     * initBanner builds the parent view and the handler before this object registers as its own
     * lifecycle callback.
     */
    protected MkMultipleBanners() {
        super();

        initBanner();

        setBannerViewLifecycleCallback(this);
    }

    protected MkMultipleBanners(Context context) {
        super(context);

        initBanner();

        setBannerViewLifecycleCallback(this);
    }

    /**
     * Lazily builds the instance under a class lock; the second null check stops two threads that
     * both passed the first check from creating two instances.
     */
    public static MkMultipleBanners getInstance() {
        if (instance == null) {
            synchronized (MkMultipleBanners.class) {
                if (instance == null) {
                    instance = new MkMultipleBanners();
                }
            }
        }
        return instance;
    }

    /**
     * @deprecated Use {@link #getInstance()}
     */
    @Deprecated
    public static MkMultipleBanners getInstance(Context context) {
        // If an instance already exists the given context is ignored and the existing one is
        // returned.
        if (instance == null) {
            instance = new MkMultipleBanners(context);
        }
        return instance;
    }

    /**
     * Sizes the slot at 320x50 dp, or at the tablet size from AppUtils, but only the height is
     * applied: the params use MATCH_PARENT width and the converted height, anchored bottom-centre.
     * With no context or no tablet size it returns before creating the view.
     */
    private void creatAdsViewParent() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            TLog.e(TAG, "Banner inited error!!!!!");
            return;
        }

        // adaptive banners on different devices
        int width = 320;
        int height = 50;
        if (AppUtils.isTablet(context)) {
            // size array contains width and height.
            int sizeInDp[] = AppUtils.getAdjustBannerSize4Tablet(context);
            if (sizeInDp == null) {
                TLog.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }
            width = sizeInDp[0];
            height = sizeInDp[1];
        }
        AppUtils.convertDpToPixel(width);
        float bannerHeight = AppUtils.convertDpToPixel(height);

        mAdviewsParent = new MkAdContainer(context);

        adViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) bannerHeight, Gravity.BOTTOM | Gravity.CENTER);
        mAdviewsParent.setLayoutParams(adViewLayoutParams);
        mAdviewsParent.setBackgroundColor(0xFF000000);
        // The view starts hidden and detached; show makes it visible when it attaches it.
        mAdviewsParent.setVisibility(View.GONE);
    }

    // Inited Banner count!!!!
    private int getAdsCount() {
        return mContainer.size();
    }

    /**
     * Collects the unit ids and the turn length. In test-ads mode bannerIds stays null, so no
     * units are created and every later loop sees an empty list.
     */
    private void initBannerIds() {

        String bannerIds = null;

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // 判断是否是测试状态
        if (AppUtils.isTestAds(context)) {
            bannerIds = null;
        } else {
            getAdsCount();
            String key = (AppUtils.isTablet(context)) ? "Pad Banner" : "Phone Banner";
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            // Manifest metadata keyed by device kind is read first, but any available remote
            // config replaces it, even when the config value is null.
            bannerIds = AppUtils.getStringMetaData(context, key);
            if (adsRemoteConfig != null) {
                bannerIds = (AppUtils.isTablet(context)) ?
                        adsRemoteConfig.getPadBannerIds() : adsRemoteConfig.getPhoneBannerIds();
            }
            if (adsRemoteConfig != null) {
                mTurnInterval = adsRemoteConfig.getBannerRefreshTimer();
            } else {
                mTurnInterval = TURN_INTERVAL;
            }
        }

        if (bannerIds == null) {
            return;
        }

        // For "a, ,b" the split gives three parts; the blank middle part is skipped after
        // trimming, so two units are built with indexes 0 and 2.
        String[] idsArray = bannerIds.split(",");
        if (idsArray == null) {
            return;
        }

        for (int i = 0; i < idsArray.length; i++) {
            String id = idsArray[i].trim();
            TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + id);
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            // AdUnitEntry splits each id into vendor, unit id, extra and prefix; every unit also
            // gets the shared list and parent view, and a reload interval in milliseconds.
            AdUnitEntry adEntry = AdUnitEntry.createAdUnitEntry(id);
            MkBannerAd bannerAd = new MkBannerAd.Builder(context).setManager(this).setMkInnerBannerListener(this)
                    .setAdListener(adsListener).setAdVendor(adEntry.getVendor()).setAdUnitId(adEntry.getAdUnitId())
                    .setExtra(adEntry.getExtra()).setAdPrefix(adEntry.getPrefix()).setContainer(mContainer)
                    .setAdViewParent(mAdviewsParent).setReloadInterval(mTurnInterval * 1000).setIndex(i).build();
            // Duplicate units, as judged by MkBannerAd equality, are not added twice.
            if (mContainer != null && !mContainer.contains(bannerAd)) {
                mContainer.add(bannerAd);
            }
        }

        // When any id was skipped, indexes are renumbered to list positions, so the "a, ,b"
        // example ends with indexes 0 and 1.
        if (mContainer.size() != idsArray.length) {
            int count = mContainer.size();
            for (int j = 0; j < count; j++) {
                MkBannerAd bannerAd = mContainer.get(j);
                if (bannerAd != null) {
                    bannerAd.setIndex(j);
                }
            }
        }
    }

    @Override
    public void setAdsListener(AdsListener adsListener) {
        // Units built later get the listener through the builder in initBannerIds; this loop
        // updates units that already exist.
        super.setAdsListener(adsListener);
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd mkBannerAd : mContainer) {
                mkBannerAd.setAdsListener(adsListener);
            }
        }
    }

    @Override
    protected void initBanner() {
        // 创建广告辅助视图
        if (mAdviewsParent == null) {
            creatAdsViewParent();
        }

        initHandler();
    }

    @Override
    public boolean isLoad() {
        if (mContainer == null || mContainer.isEmpty()) {
            return super.isLoad();
        }
        for (MkBannerAd mkBannerAd : mContainer) {
            if (mkBannerAd.isLoad() && !mkBannerAd.isAdExpired()) {
                return true;
            }
        }
        return super.isLoad();
    }

    @Override
    public void preload() {
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }
        BaseApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mContainer == null || mContainer.isEmpty()) {
                    return;
                }
                List<MkBannerAd> sortedBannerList = new ArrayList<>();
                List<MkBannerAd> promoBannerList = new ArrayList<>();
                List<MkBannerAd> otherBannerList = new ArrayList<>();
                for (int i = 0; i < mContainer.size(); i++) {
                    MkBannerAd bannerAd = mContainer.get(i);
                    if (bannerAd.getAdVendor() == AdVendor.DFP) {
                        sortedBannerList.add(bannerAd);
                    } else if (bannerAd.getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                        promoBannerList.add(bannerAd);
                    } else {
                        otherBannerList.add(bannerAd);
                    }
                }
                if (!promoBannerList.isEmpty()) {
                    sortedBannerList.addAll(promoBannerList);
                }
                if (!otherBannerList.isEmpty()) {
                    sortedBannerList.addAll(otherBannerList);
                }

                // preload one ad per second, in the order sorted above
                for (int i = 0; i < sortedBannerList.size(); i++) {
                    Message message = mHandler.obtainMessage();
                    message.obj = sortedBannerList.get(i);
                    message.what = 60005;
                    mHandler.sendMessageDelayed(message, i * 1000);
                }
            }
        });
    }

    @Override
    public synchronized void show() {
        BaseApplication.runOnUiThread(() -> {
            if (isDebug) {
                TLog.i(TAG, "JavaLog show Banner Ads.");
            }
            if (mAdviewsParent != null && mAdviewsParent.getParent() == null) {
                mAdviewsParent.setLayoutParams(adViewLayoutParams);
                mAdviewsParent.setVisibility(View.VISIBLE);
                mAdviewsParent.setRemoved(false);
                if (adViewContainer == null) {
                    Activity activity = CustomActivityManager.getInstance().getTopActivity();
                    if (activity != null) {
                        adViewContainer = activity.findViewById(android.R.id.content);
                    }
                }
                if (adViewContainer != null) {
                    adViewContainer.addView(mAdviewsParent);
                    // Inactive units are resumed before startCheckTurns because it only picks
                    // units that report isActive.
                    if (mContainer != null && !mContainer.isEmpty()) {
                        int size = mContainer.size();
                        for (int i = 0; i < size; i++) {
                            MkBannerAd bannerAd = mContainer.get(i);
                            if (bannerAd != null && !bannerAd.isActive()) {
                                bannerAd.resume();
                            }
                        }
                    }
                    // start check turns, so it can auto turn
                    startCheckTurns();
                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                }
            } else if (mAdviewsParent != null) {
                mAdviewsParent.setVisibility(View.VISIBLE);
                mAdviewsParent.setRemoved(false);
                if (adsListener != null) {
                    adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                }
                if (mScheduledFuture == null) {
                    startCheckTurns();
                }
                if (mContainer != null && !mContainer.isEmpty()) {
                    int size = mContainer.size();
                    for (int i = 0; i < size; i++) {
                        MkBannerAd bannerAd = mContainer.get(i);
                        if (bannerAd != null && !bannerAd.isActive()) {
                            bannerAd.resume();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void destory() {
        cancelTurnsTimer();
        remove();
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.destory();
            }
            mContainer.clear();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        setBannerViewLifecycleCallback(null);
        instance = null;
    }

    @Override
    public void remove() {
        if (isDebug) {
            TLog.i(TAG, "JavaLog remove Banner Ads.");
        }
        synchronized (this) {
            // 移除banner
            if (mAdviewsParent != null && mAdviewsParent.getParent() != null) {
                BaseApplication.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        cancelTurnsTimer();

                        if (mContainer != null && !mContainer.isEmpty()) {
                            int size = mContainer.size();
                            for (int i = 0; i < size; i++) {
                                MkBannerAd bannerAd = mContainer.get(i);
                                if (bannerAd != null) {
                                    bannerAd.pause();
                                }
                            }
                        }
                        adViewContainer.removeView(mAdviewsParent);
                        // 隐藏banner
                        mAdviewsParent.setVisibility(View.GONE);
                        mAdviewsParent.setRemoved(true);
                        if (adsListener != null) {
                            adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void setLayout(final FrameLayout.LayoutParams params) {
        if (params == null) {
            return;
        }
        BaseApplication.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adViewLayoutParams = params;
                adViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                if (mAdviewsParent != null) {
                    mAdviewsParent.setLayoutParams(adViewLayoutParams);
                }
            }
        });

    }

    /**
     * Takes seconds; 30 gives units a 30000 ms reload interval. A turn already scheduled keeps its
     * old delay, and the new length applies from the next resetTurnsTimer.
     */
    public void setRefreshInterval(int seconds) {
        mTurnInterval = seconds;
        for (MkBannerAd bannerAd : mContainer) {
            bannerAd.setReloadInterval(seconds * 1000);
        }
    }

    @Override
    public View getAdView() {
        return mAdviewsParent;
    }

    @Override
    public void recoveryRequests() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.recoveryRequests();
            }
        }
    }

    @Override
    public void interruptRequests() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.interruptRequests();
            }
        }
        cancelTurnsTimer();
        mTimeCounter = 0;
    }

    /**
     * Bound to the main looper so work posted from the thread-pool turn task and from preload runs
     * on the UI thread.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // turn timer fired
                        case 60002:
                            // Shows the next ready unit, then schedules the following turn, which
                            // keeps the rotation going one turn at a time.
                            showAdAtTop();
                            startCheckTurns();
                            break;
                        // initial preload of one ad
                        case 60005:
                            // Each preload message carries the unit to load; once the counter
                            // reaches the list size the AdsManager queue timer is started.
                            if (msg.obj instanceof MkBannerAd) {
                                ((MkBannerAd) msg.obj).preload("initiate");
                                mInitPreloadFinishedCounter++;
                                if (mContainer != null && mInitPreloadFinishedCounter == mContainer.size()) {
                                    // start banner queue timer
                                    TLog.d(TAG, "Start Banner queue timer");
                                    AdsManager.getInstance().startQueueTimer(1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * One turn under the list lock. getNextBanner returns null while mLastBannerIndex is -1, so no
     * turn shows anything until a unit has been put on top elsewhere. The earlier unit is removed
     * and reloaded only when a different unit wins. If unit 0 still reports loaded it wins again,
     * since the scan always starts at position 0.
     */
    private void showAdAtTop() {
        synchronized (mContainer) {
            if (mContainer == null || mContainer.isEmpty()) {
                return;
            }
            MkBannerAd bannerAd = getNextBanner(mLastBannerIndex);
            if (bannerAd == null || !bannerAd.isActive()) {
                return;
            }
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            if (adsRemoteConfig != null) {
                adsRemoteConfig.getBannerRefreshTimer();
            }
            if (mLastBannerIndex > -1) {
                MkBannerAd lastBannerAd = mContainer.get(mLastBannerIndex);
                if (lastBannerAd != null && bannerAd.getIndex() != lastBannerAd.getIndex()) {
                    lastBannerAd.removeFromParentAndReload("ads_showed_15s");
                }
            }
            bannerAd.showAtTop("MSG_BANNER_CHECK_TURN");
            mLastBannerIndex = bannerAd.getIndex();
            // After each swap, units whose loaded ad has expired are sent to reload.
            handleExpiredAds();
        }
    }

    /**
     * startIndex only gates the search (-1 gives null) and serves as the fallback; the scan always
     * starts at position 0 and returns the first loaded, unexpired, active unit. If none
     * qualifies, the unit at startIndex is returned even if unloaded, unless a click is pending,
     * in which case the result is null.
     */
    private MkBannerAd getNextBanner(int startIndex) {
        if (startIndex < 0) {
            return null;
        }
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null && bannerAd.isLoad() && !bannerAd.isAdExpired() && bannerAd.isActive()) {
                    return bannerAd;
                }
            }
            if (!bResumedAfterClicked) {
                return mContainer.get(startIndex);
            }
        }
        return null;
    }

    /**
     * Active units that hold an expired ad have their loaded state reset and are preloaded again
     * with the reason "Expired".
     */
    private void handleExpiredAds() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null && bannerAd.isLoad() && bannerAd.isAdExpired() && bannerAd.isActive()) {
                    bannerAd.resetLoadedStatus();
                    bannerAd.preload("Expired");
                }
            }
        }
    }

    /**
     * cancel(false) does not interrupt a turn task that is already running, so such a task can
     * still post its message.
     */
    private synchronized void cancelTurnsTimer() {
        if (mCheckTurnTimer != null) {
            mCheckTurnTimer.purge();
            mCheckTurnTimer.cancel();
            mCheckTurnTimer = null;
        }
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(false);
            mScheduledFuture = null;
        }
    }

    /**
     * Shows another unit at once and restarts turns on every path, including both early returns.
     * When no unit holds a loaded, unexpired ad, the index is reset to -1, so getNextBanner
     * returns null and startCheckTurns may put the first loaded active unit on top instead.
     */
    private void showAdRightNow() {
        cancelTurnsTimer();
        TLog.e(TAG, "Show at top:call showAdRightNow");
        synchronized (mContainer) {
            if (mContainer == null || mContainer.isEmpty()) {
                startCheckTurns();
                return;
            }
            boolean isLoaded = false;
            for (MkBannerAd mkBannerAd : mContainer) {
                if (mkBannerAd.isLoad() && !mkBannerAd.isAdExpired()) {
                    isLoaded = true;
                    break;
                }
            }
            if (!isLoaded) {
                mLastBannerIndex = -1;
            }

            MkBannerAd bannerAd = getNextBanner(mLastBannerIndex);
            if (bannerAd == null || !bannerAd.isActive()) {
                startCheckTurns();
                return;
            }
            // 移除上一个banner并重新加载
            if (mLastBannerIndex > -1) {
                MkBannerAd lastBannerAd = mContainer.get(mLastBannerIndex);
                if (lastBannerAd != null && bannerAd.getIndex() != lastBannerAd.getIndex()) {
                    lastBannerAd.removeFromParentAndReload("ads_clicked");
                }
            }
            bannerAd.showAtTop("showAdRightNow");
            mLastBannerIndex = bannerAd.getIndex();
            handleExpiredAds();
        }
        startCheckTurns();
    }

    // 重设时间的同步方法
    protected synchronized void resetTurnsTimer(int delayMillisecond) {
        cancelTurnsTimer();
        mScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool()
                .schedule(new Runnable() {

                    @Override
                    public void run() {
                        mTimeCounter += mTurnInterval;
                        Message message = Message.obtain();
                        message.what = 60002;
                        message.obj = 60003;
                        mHandler.sendMessage(message);
                    }
                }, delayMillisecond, TimeUnit.MILLISECONDS);
    }

    /**
     * 开始轮换检查
     */
    private void startCheckTurns() {
        // When nothing is scheduled or shown, the first loaded, active unit is put on top. If the
        // parent view is still empty, no turn is scheduled; needAutoShow is set instead so
        // handleAutoShow can retry. Otherwise the next turn is due mTurnInterval seconds from now.
        TLog.e(TAG, "Banner startCheckTurns--------");
        if (mHandler == null || mAdviewsParent == null) {
            return;
        }
        if (mScheduledFuture == null && mLastBannerIndex < 0) {
            if (mContainer != null && !mContainer.isEmpty()) {
                int size = mContainer.size();
                for (int i = 0; i < size; i++) {
                    MkBannerAd bannerAd = mContainer.get(i);
                    if (bannerAd != null && bannerAd.isLoad() && bannerAd.isActive()) {
                        bannerAd.showAtTop("startCheckTurns");
                        mLastBannerIndex = bannerAd.getIndex();
                        break;
                    }
                }
            }
        }
        if (mAdviewsParent.getChildCount() == 0) {
            needAutoShow = true;
        } else {
            resetTurnsTimer(mTurnInterval * 1000);
        }
    }

    /**
     * Does nothing unless startCheckTurns left needAutoShow set. If the view is still empty it
     * shows the first loaded, active unit, then clears the flag and calls startCheckTurns, which
     * either schedules a turn or sets the flag again.
     */
    public synchronized void handleAutoShow() {
        if (needAutoShow) {
            if (mAdviewsParent != null) {
                if (mAdviewsParent.getChildCount() == 0) {
                    if (mContainer != null && !mContainer.isEmpty()) {
                        int size = mContainer.size();
                        for (int i = 0; i < size; i++) {
                            MkBannerAd bannerAd = mContainer.get(i);
                            if (bannerAd != null && bannerAd.isLoad() && bannerAd.isActive()) {
                                bannerAd.showAtTop("handleAutoShow");
                                mLastBannerIndex = bannerAd.getIndex();
                                break;
                            }
                        }
                    }
                }
            }
            needAutoShow = false;
            startCheckTurns();
        }
    }

    /**
     * Any unit that reports loaded counts here; unlike getNextBanner it ignores expiry and whether
     * the unit is active.
     */
    private boolean hasAvailableAds() {
        boolean ret = false;
        int index = 0;
        int count = mContainer.size();
        MkBannerAd bannerAd;
        while (index < count) {
            bannerAd = mContainer.get(index);
            if (bannerAd != null && bannerAd.isLoad()) {
                ret = true;
                break;
            }
            index++;
        }
        return ret;
    }

    @Override
    public void onBannerViewDestory(Activity activity) {
    }

    @Override
    public void onBannerViewPause(Activity activity) {
        if (mContainer != null && !mContainer.isEmpty()) {
            int size = mContainer.size();
            for (int i = 0; i < size; i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null) {
                    bannerAd.pause();
                }
            }
        }
    }

    @Override
    public synchronized void onBannerViewResume(Activity activity) {
        if (AdsManager.getInstance().isAdsInterrupted()) {
            // reset clicked flag
            bResumedAfterClicked = false;
            return;
        }

        if (mContainer == null || mContainer.isEmpty()) {
            return;
        }

        int size = mContainer.size();
        for (int i = 0; i < size; i++) {
            MkBannerAd bannerAd = mContainer.get(i);
            if (bannerAd != null) {
                bannerAd.resume();
            }
        }

        if (hasAvailableAds() && bResumedAfterClicked) {
            TLog.d(TAG, "Show at top: Show next ads after current ad clicked!");
            showAdRightNow();
            // reset clicked flag
            bResumedAfterClicked = false;
        }
    }

    @Override
    public void onBannerAdLoaded(MkBannerAd mkBannerAd) {
        if (bResumedAfterClicked && mkBannerAd.isActive()
                && mkBannerAd.getAdVendor() != AdVendor.DFP_CUSTOM_PROMO) {
            TLog.d(TAG, "Show at top:Show next ads after current ad clicked! ====>in loaded callback");
            bResumedAfterClicked = false;
            showAdRightNow();
        }
    }

    @Override
    public void onBannerAdOpened(MkBannerAd mkBannerAd) {
    }

    @Override
    public void onBannerAdFailedToLoad(MkBannerAd mkBannerAd, String error) {
    }

    @Override
    public void onBannerAdClosed(MkBannerAd mkBannerAd) {
    }

    @Override
    public void onBannerAdLeftApplication(MkBannerAd mkBannerAd) {
    }

    @Override
    public void onBannerAdClicked(MkBannerAd mkBannerAd) {
        if (mkBannerAd != null) {
            mkBannerAd.resetLoadedStatus();
            mkBannerAd.removeFromParent();
            bResumedAfterClicked = true;
        }
    }

    @Override
    public boolean isShowing() {
        boolean ret = false;
        if (mContainer == null || mContainer.isEmpty()) {
            return ret;
        }
        int size = mContainer.size();
        for (int i = 0; i < size; i++) {
            MkBannerAd bannerAd = mContainer.get(i);
            if (bannerAd != null && bannerAd.isShowing()) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
