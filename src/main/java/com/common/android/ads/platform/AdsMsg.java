/*
 * Sends ad analytics events through AnalyticsCenter behind one static on/off switch, and defines
 * the event names and Bundle keys that callers and the helpers use. The helper methods each build
 * a Bundle with an ad count, often an ad id, and the milliseconds since app start, then pass it to
 * sendAdsEventWithExtra, which forwards it to sendEvent2Firebase. The loaded, load-failed and
 * request helpers number repeated events per ad id with three concurrent counter maps. Until
 * enableAdsEvent is called, every send method returns without doing anything, because the switch
 * starts off.
 */
package com.common.android.ads.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告模块的Event信息管理类
 */
public class AdsMsg {
    public static final String AD_LOG_FROM_INIT = "initiate";
    public static final String AD_LOG_FROM_RECOVERY = "recovery";
    public static final String AD_LOG_FROM_RESUME = "resume";
    public static final String AD_LOG_FROM_QUEUE = "queue_";
    public static final String AD_LOG_FROM_OPEN = "ads_opened";
    /**
     * Format pattern with an integer placeholder, so callers pass the number of seconds through
     * String.format to get names such as ads_showed_12s.
     */
    public static final String AD_LOG_FROM_SHOW12 = "ads_showed_%ds";
    public static final String AD_LOG_FROM_SHOW15 = "ads_showed_15s";
    public static final String AD_LOG_FROM_CLICKED = "ads_clicked";
    public static final String AD_LOG_FROM_CLOSE = "ads_closed";
    public static final String AD_LOG_TAG_INTERSTITIAL = "InterstitialLog";
    public static final String AD_LOG_TAG_RECT = "RectLog";
    public static final String AD_LOG_TAG_BANNER = "BannerLog";
    public static final String AD_LOG_TAG_REWARDED = "RewardedLog";
    public static final String AD_LOG_TAG_HOUSE_INTERSTITIAL = "HouseLog";

    public static final String ADS_SHOWED_TIMES = "ads_showed_times";
    public static final String ADS_NUMBER = "ads_number";
    public static final String KEY_DOWNLOAD_TIME = "download_time";
    public static final String KEY_IMAGE_NAME = "image_name";
    public static final String KEY_VIDEO_NAME = "video_name";
    public static final String IS_NEW_CREATIVE_KEY = "is_new_creative";

    public static final String AD_REWARDED = "ad_rewarded";

    /**
     * Values for a failure-reason field; this class does not read them itself.
     */
    public static final String FAILD_REASON_1 = "download_failed";
    public static final String FAILD_REASON_2 = "request_failed";
    public static final String VIDEO_FAILD_REASON_3 = "others";

    //收集广告数据时用到的事件（第1组）。
    public static final String AD_EVENT_PLACEMENT = "ads_placement";
    public static final String AD_EVENT_LOADED = "ads_loaded";
    public static final String AD_EVENT_LOAD_FAILED = "ads_loaded_failed";
    public static final String AD_EVENT_SHOWED = "ads_showed";
    public static final String AD_EVENT_SHOW_FAILED = "ads_show_failed";
    public static final String AD_EVENT_REQUEST = "ads_request";
    public static final String AD_EVENT_CLOSED = "ads_closed";
    public static final String AD_EVENT_CLICKED = "ads_clicked";
    public static final String AD_EVENT_SHOW_TIMEOUT = "ads_show_timeout";
    public static final String RC_EVENT_TIMEOUT = "rc_timeout";  // App communicate with RC timeout.
    public static final String RC_EVENT_COMPLETE = "rc_complete";
    /**
     * Parameter keys for the start and end times of a remote-config event; this class does not
     * fill them.
     */
    public static final String RC_PARAM_START_TIME = "start_time";
    public static final String RC_PARAM_END_TIME = "end_time";

    //Moki的Vitial类广告上报使用：
    public static final String AD_EVENT_MK_VITIAL_SHOWED = "vitial_show";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_SHOWED = "moki_vitial_video_showed";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_REQUEST = "moki_vitial_video_request";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_CLICKED = "moki_vitial_video_clicked";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_CLOSED = "moki_vitial_video_closed";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_DOWNLOAD_START = "moki_vitial_video_download_start";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_DOWNLOAD_SUCCESS = "moki_vitial_video_download_success";
    public static final String AD_EVENT_MK_VITIAL_VIDEO_LOADED = "moki_vitial_video_loaded"; //视频下载完成后的LOAD事件
    public static final String AD_EVENT_MK_VITIAL_VIDEO_CLOSE_TO_STORE = "moki_vitial_video_close_to_store"; //关闭到广场事件
    public static final String AD_EVENT_MK_VITIAL_VIDEO_LOAD_FAILED = "moki_vitial_video_load_failed";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_SHOWED = "moki_vitial_image_showed";    //图片展示
    public static final String AD_EVENT_MK_VITIAL_IMAGE_REQUEST = "moki_vitial_image_request";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_CLICKED = "moki_vitial_image_clicked";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_CLOSED = "moki_vitial_image_closed";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_DOWNLOAD_START = "moki_vitial_image_download_start";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_DOWNLOAD_SUCCESS = "moki_vitial_image_download_success";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_LOADED = "moki_vitial_image_loaded";
    public static final String AD_EVENT_MK_VITIAL_IMAGE_LOAD_FAILED = "moki_vitial_image_load_failed";  //广告信息下载失败。并不是广告请求失败。

    //Moki的BannerGif广告
    public static final String AD_EVENT_MK_BANNER_GIF_SHOWED = "moki_banner_gif_showed";
    public static final String AD_EVENT_MK_BANNER_GIF_REQUEST = "moki_banner_gif_request";
    public static final String AD_EVENT_MK_BANNER_GIF_CLICKED = "moki_banner_gif_clicked";
    public static final String AD_EVENT_MK_BANNER_GIF_DOWNLOAD_START = "moki_banner_gif_download_start";
    public static final String AD_EVENT_MK_BANNER_GIF_DOWNLOAD_SUCCESS = "moki_banner_gif_download_success";
    public static final String AD_EVENT_MK_BANNER_GIF_LOADED = "moki_banner_gif_loaded";
    public static final String AD_EVENT_MK_BANNER_GIF_LOAD_FAILED = "moki_banner_gif_load_failed";  //广告信息下载失败。并不是广告请求失败。

    //Moki的BannerPic广告
    public static final String AD_EVENT_MK_BANNER_IMG_SHOWED = "moki_banner_image_showed";
    public static final String AD_EVENT_MK_BANNER_IMG_REQUEST = "moki_banner_image_request";
    public static final String AD_EVENT_MK_BANNER_IMG_CLICKED = "moki_banner_image_clicked";
    public static final String AD_EVENT_MK_BANNER_IMG_DOWNLOAD_START = "moki_banner_image_download_start";
    public static final String AD_EVENT_MK_BANNER_IMG_DOWNLOAD_SUCCESS = "moki_banner_image_download_success";
    public static final String AD_EVENT_MK_BANNER_IMG_LOADED = "moki_banner_image_loaded";
    public static final String AD_EVENT_MK_BANNER_IMG_LOAD_FAILED = "moki_banner_image_load_failed";  //广告信息下载失败。并不是广告请求失败。

    public static final String AD_EVENT_MK_VITIAL_CREATIVE_NAME = "creative_name";  //可选，可不传。

    //收集广告数据时用到的事件（第2组）。
    public static final String AD_EVENT_IMAGE_LOADED = "image_loaded";
    public static final String AD_EVENT_IMAGE_SHOWED = "image_showed"; //横幅的图片展示
    public static final String AD_EVENT_IMAGE_REQUEST = "image_request"; //request横幅的图片
    public static final String AD_EVENT_IMAGE_CLICKED = "image_clicked";
    public static final String AD_EVENT_IMAGE_CLOSED = "image_closed";
    public static final String AD_EVENT_IMAGE_LOAD_FAILED = "image_load_failed";
    public static final String AD_EVENT_IMAGE_DOWNLOAD_START = "image_download_start";
    public static final String AD_EVENT_IMAGE_DOWNLOAD_SUCCESS = "image_download_success";

    //Other event name.
    public static final String BACK_TO_APP_AD_EVENT = "back_to_game_after_ads_out_app";


    /**
     * Bundle keys. TIME_INTERVAL holds milliseconds since app start, and KEY_FAILD_REASON is added
     * only when a reason is non-empty.
     */
    public static final String TIME_INTERVAL = "time_interval";
    public static final String KEY_VIEW_TIME = "view_time";
    public static final String KEY_FAILD_REASON = "failed_reason";
    /**
     * Values for the show-failed reason, passed by callers as faildReason to the show-status
     * helpers.
     */
    public static final String AD_SHOW_FAILED_REASON_LOAD_FAILED = "loaded_failed";
    public static final String AD_SHOW_FAILED_REASON_SHOW_ERR = "render_error";
    public static final String AD_SHOW_FAILED_REASON_EXIST = "show_exist";
    public static final String AD_SHOW_FAILED_REASON_MULTIPLE_CALL = "multiple_call_in_short_time";
    public static final String AD_ID_KEY = "ads_id";
    public static final String SUB_APP_ID_KEY = "subapp_id";


    //用于记录同一广告id重复调用请求的次数。
    public static ConcurrentHashMap<String, Integer> LOADED_EVENT_COUNT_MAP = new ConcurrentHashMap();
    public static ConcurrentHashMap<String, Integer> LOAD_FAILED_EVENT_COUNT_MAP = new ConcurrentHashMap();
    public static ConcurrentHashMap<String, Integer> REQUEST_EVENT_COUNT_MAP = new ConcurrentHashMap();

    //记录插屏广告、原生铺满展示的次数
    public static int INTERSTITIAL_AD_SHOWED_COUNT = 0;
    public static int CROSS_AD_SHOWED_COUNT = 0;
    public static int CALL_SHOW_INTERSTITIAL_COUNT = 0;
    public static int CALL_SHOW_REWARD_COUNT = 0;
    public static int REWARD_AD_SHOWED_COUNT = 0;

    /**
     * Starts false, so every send call is dropped until enableAdsEvent is called. Both toggles can
     * be called at any time, and each send checks the flag when it runs.
     */
    private static boolean bAdsEvent = false;

    public static void disableAdsEvent() {
        bAdsEvent = false;
    }

    public static void enableAdsEvent() {
        bAdsEvent = true;
    }

    /**
     * Sends the event name and ad id only. Unlike the two Bundle variants, it skips the debug-mode
     * suppression check, so it still sends in that mode.
     */
    public static void sendAdsEvent(String eventName, String adid) {
        if (!bAdsEvent) {
            return;
        }
        AnalyticsCenter.getInstace().sendAdsEvents(eventName, adid);
    }

    public static void sendAdsEventWithIdAndExtra(String eventName, String adid, Bundle data) {
        if (!bAdsEvent) {
            return;
        }
        // In a debug build with the ads-event toast flag turned off, the event is written to TLog
        // and not sent. Release builds always go on to send, as long as the switch is on.
        if (AppUtils.isDebug() && Utils.isDisableAdsEventToastInDebugMode()) {
            // Disable ads event runtime toast
            TLog.i("TAG", "AdsEventToast Disabled: eventName = " + eventName
                    + ", data:" + (data == null ? "null" : data));
            return;
        }
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(eventName, adid, data);
    }

    /**
     * Does not add the ad id here; any id must already be in data, as the helpers below put it
     * under AD_ID_KEY.
     */
    public static void sendAdsEventWithExtra(String eventName, Bundle data) {
        if (!bAdsEvent) {
            return;
        }
        if (AppUtils.isDebug() && Utils.isDisableAdsEventToastInDebugMode()) {
            // Disable ads event runtime toast
            TLog.i("TAG", "AdsEventToast Disabled: eventName = " + eventName
                    + ", data:" + (data == null ? "null" : data));
            return;
        }
        // All of this class's Bundle-building helpers end up at this call, so the switch and the
        // debug check here apply to them.
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, data);
    }

    /**
     * 几个状态的广告信息事件发送组合函数
     */
    public static void sendAdsShowStatusEvent(String eventName, String faildReason, int adCount) {
        // Checks nothing itself; the switch check happens in sendAdsEventWithExtra, after the
        // Bundle has been built.
        Bundle bundle = new Bundle();
        // TextUtils.isEmpty treats both null and "" as empty, so the failed_reason key is simply
        // missing when there is no reason.
        if (!TextUtils.isEmpty(faildReason)) {
            bundle.putString(KEY_FAILD_REASON, faildReason);
        }
        bundle.putInt(ADS_NUMBER, adCount);
        bundle.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(eventName, bundle);
    }

    /**
     * 几个状态的广告信息事件发送组合函数
     */
    public static void sendAdsShowStatusEventWithExtra(String eventName, String faildReason, int adCount, String adId, HashMap<String, String> extraInfo) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(faildReason)) {
            bundle.putString(KEY_FAILD_REASON, faildReason);
        }
        bundle.putInt(ADS_NUMBER, adCount);
        bundle.putString(AdsMsg.AD_ID_KEY, adId);
        bundle.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());

        // Extra entries are written after the fixed keys. An extra key such as ads_number
        // therefore replaces the fixed value with a String, because Bundle keeps one value per
        // key.
        if (extraInfo != null && !extraInfo.isEmpty()) {
            for (String key : extraInfo.keySet()) {
                bundle.putString(key, extraInfo.get(key));
            }
        }
        sendAdsEventWithExtra(eventName, bundle);
    }

    /**
     * 收集广告数据时用到的事件（第1组）。
     */

    public static void sendAdPlacementEvent(String adType, int adsCount) {
        // The event name joins the parts with an underscore: adType "banner" gives
        // "banner_ads_placement". The loaded, load-failed and request helpers below concatenate
        // without one.
        Bundle bundle = new Bundle();
        bundle.putInt(ADS_NUMBER, adsCount);
        bundle.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adType + "_" + AD_EVENT_PLACEMENT, bundle);
    }

    public static void sendAdLoadedEvent(String adType, String adId) {
        Bundle bundle = new Bundle();
        // merge stores 1 the first time an id is seen and otherwise adds 1 atomically, returning
        // the new total. For example, the third loaded event for id "x" sends ads_number 3. A null
        // adId makes ConcurrentHashMap throw NullPointerException.
        int count = LOADED_EVENT_COUNT_MAP.merge(adId, 1, Integer::sum);
        bundle.putInt(ADS_NUMBER, count);
        bundle.putString(AD_ID_KEY, adId);
        bundle.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        // No separator is inserted, so adType must include its own: adType "banner_" gives
        // "banner_ads_loaded".
        sendAdsEventWithExtra(adType + AD_EVENT_LOADED, bundle);
    }

    public static void sendAdLoadFailedEvent(String adType, String adId, Bundle bundle) {
        // The caller's Bundle is filled in place, so it must not be null. Unlike the loaded and
        // request helpers, it does not add the ad id, so the caller must supply that if it is
        // needed.
        int count = LOAD_FAILED_EVENT_COUNT_MAP.merge(adId, 1, Integer::sum);
        bundle.putInt(ADS_NUMBER, count);
        bundle.putLong(AdsMsg.TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adType + AD_EVENT_LOAD_FAILED, bundle);
    }

    public static void sendAdRequestEvent(String adType, String adId) {
        Bundle bundle = new Bundle();
        // Request counts are kept in their own map, so requests, loads and failures for the same
        // id are numbered separately: two requests and one load give 2 and 1.
        int count = REQUEST_EVENT_COUNT_MAP.merge(adId, 1, Integer::sum);
        bundle.putInt(ADS_NUMBER, count);
        bundle.putString(AdsMsg.AD_ID_KEY, adId);
        bundle.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adType + AD_EVENT_REQUEST, bundle);
    }

    public static long getTimeIntervalFromAppStart() {
        // Wall-clock difference in milliseconds: a start of 1000 and a current time of 4500 give
        // 3500. It can be skewed if the system clock changes after startup.
        return System.currentTimeMillis() - BaseApplication.appStartTime;
    }
}
