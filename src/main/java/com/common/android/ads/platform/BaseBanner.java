/*
 * Holds what every banner manager shares: the game's AdsListener, the container and layout params
 * subclasses place banners with, and a debug flag read once from AppUtils at construction.
 * Subclasses supply loading, showing, layout and request control through the abstract methods.
 * setBannerViewLifecycleCallback connects application-wide activity lifecycle events to one
 * callback. It forwards pause, resume and destroy only for activities that AppUtils reports as
 * registered for banners.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

/**
 * Base of the banner managers: the game's listener, where and how the banners sit on screen, and the pause/resume/destroy
 * of the activities the game registered for banners ({@link AppUtils#registerContextForBanner}).
 */
public abstract class BaseBanner {

    public interface BannerViewLifecycleCallback {
        void onBannerViewPause(Activity activity);

        void onBannerViewResume(Activity activity);

        void onBannerViewDestory(Activity activity);
    }

    protected AdsListener adsListener;
    protected ViewGroup adViewContainer;
    protected FrameLayout.LayoutParams adViewLayoutParams;
    /**
     * Read once when the banner is built, so later changes to AppUtils' debug state do not reach
     * this object.
     */
    protected boolean isDebug = AppUtils.isDebug();

    /**
     * Null when the no-arg constructor is used; setBannerViewLifecycleCallback then falls back to
     * CustomActivityManager's application context.
     */
    private final Context context;
    private BannerViewLifecycleCallback bannerViewLifecycleCallback;
    /**
     * Non-null exactly while this object has a listener registered with the Application, so it is
     * registered at most once.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    public BaseBanner() {
        this(null);
    }

    public BaseBanner(Context context) {
        this.context = context;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    /**
     * The callback hears the pause, resume and destroy of every activity registered for banners; null stops that.
     */
    public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback) {
        // With no Application (no context, or an application context that is not an Application),
        // nothing is registered or unregistered, but the callback is still stored at the end.
        Context ctx = context != null ? context : CustomActivityManager.getInstance().getApplicationContext();
        Application app = ctx != null && ctx.getApplicationContext() instanceof Application
                ? (Application) ctx.getApplicationContext() : null;
        // Passing null unregisters only if a listener was registered; otherwise it just clears the
        // stored callback.
        if (callback == null && activityLifecycleCallbacks != null && app != null) {
            app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            activityLifecycleCallbacks = null;
        } else if (callback != null && activityLifecycleCallbacks == null && app != null) {
            // Only the first non-null callback registers; later ones skip this branch and just
            // replace the field, which this listener reads again at each event.
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Activities not registered through AppUtils.registerContextForBanner are
                    // ignored, as are the lifecycle events left empty here.
                    if (AppUtils.isContextRegisteredForBanner(activity)) {
                        bannerViewLifecycleCallback.onBannerViewResume(activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (AppUtils.isContextRegisteredForBanner(activity)) {
                        bannerViewLifecycleCallback.onBannerViewPause(activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (AppUtils.isContextRegisteredForBanner(activity)) {
                        bannerViewLifecycleCallback.onBannerViewDestory(activity);
                    }
                }
            };
            app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        bannerViewLifecycleCallback = callback;
    }

    /**
     * @return the id of the banner on screen; the base shows none
     */
    public String getAdId() {
        return null;
    }

    /**
     * @return whether a banner is loaded; the base loads none
     */
    public boolean isLoad() {
        return false;
    }

    protected abstract void initBanner();

    public abstract void preload();

    public abstract void show();

    public abstract boolean isShowing();

    public abstract void remove();

    public abstract void setLayout(FrameLayout.LayoutParams params);

    public abstract View getAdView();

    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    public abstract void destory();
}
