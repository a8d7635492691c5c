/*
 * Formats debug log lines and optional toasts that describe analytics calls (events, screen views
 * and SDK setup), all written through TLog under one tag. Each logging method first builds a
 * generic line such as "SendEvent(c:...,a:...,l:...)" and may pass it to showToast. It then
 * switches on integer platform codes, where 4, 8 and 64 produce lines labelled GoogleAnalytics,
 * Quantcast and Firebase, and any other code adds nothing. showToast posts the toast to the UI
 * thread unless toasts are switched off globally. isFirebaseReserved screens names before a
 * Firebase line is written, and every member is static, so no state is shared between calls.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;
import android.widget.Toast;

import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

public class DebugUtil {

    /**
     * Labels put in front of per-platform lines, for example "GoogleAnalytics:SendEvent(...)" or
     * "Firebase:SendScreenEvent(...)".
     */
    public static final String SDK_GA = "GoogleAnalytics";
    public static final String SDK_FIREBASE = "Firebase";
    public static final String SDK_QUANTCAST = "Quantcast";
    public static final String SDK_COMSCORE = "ComScore";
    public static final String SDK_NATIVE_NANLYTICS = "NativeAnalytics";

    /**
     * Field prefixes inside formatted lines: "a:" action, "l:" label, "v:" value, "c:" category,
     * "m:" a whole data map.
     */
    public static final String A = "a:";
    public static final String L = "l:";
    public static final String V = "v:";
    public static final String C = "c:";
    public static final String M = "m:";

    /**
     * Category substituted when a caller passes a null or empty category.
     */
    public static final String CATEGORY_USER = "UserEvent";

    public static final String SEND_SCREEN_EVENT = "SendScreenEvent";
    public static final String SEND_EVENT = "SendEvent";

    /**
     * Tag used by every TLog.d call in this class.
     */
    private static final String TAG = "AnalysticsDebug";

    /**
     * Formats one event for a list of platform codes, may toast the generic line, and writes a
     * Google Analytics line for session pause/end/resume events.
     */
    public static void logEvent(Context context, List<Integer> platformList, boolean shouldShowToast, String category, String action, String label, long value) {
        // A null or empty list returns before anything is formatted or toasted.
        if ((platformList == null) || (platformList.isEmpty())) {
            return;
        }

        // Defaults: a null or empty category becomes "UserEvent", an empty action stays "", and a
        // null action or label becomes "".
        if ((category == null) || (category.length() < 1)) {
            category = CATEGORY_USER;
        }

        if ((action == null) || (action.length() < 1)) {
            action = "";
        }
        if (label == null) {
            label = "";
        }
        // Example: category null, action "tap", label "btn" gives
        // "SendEvent(c:UserEvent,a:tap,l:btn)". In this overload that line goes to the toast but
        // not to TLog.
        StringBuffer eventLogSb = new StringBuffer();
        eventLogSb.append(SEND_EVENT).append("(").append(C + category + ",").append(A + action + ",").append(L + label).append(")");
        String eventLog = eventLogSb.toString();
        if (shouldShowToast) {
            showToast(context, eventLog);
        }
        // Codes other than 4 fall through the switch without writing anything.
        for (Integer key : platformList) {
            switch (key.intValue()) {
                case 4:
                    // Both conditions must hold, so a session "start" event or a non-session
                    // category writes nothing here.
                    if (("session".equals(category)) && (("pause".equals(action)) || ("end".equals(action)) || ("resume".equals(action)))) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(SDK_GA).append(":").append(SEND_EVENT).append("(").append(C + category + ",");
                        sb.append(A + action + ",").append(L + label);
                        // Zero counts as a value. For example, value 3 with action "pause" and an
                        // empty label gives "GoogleAnalytics:SendEvent(c:session,a:pause,l:,v:3)",
                        // and a negative value drops the ",v:" part.
                        if (value >= 0) {
                            sb.append(",").append(V + value + ")");
                        } else {
                            sb.append(")");
                        }
                        TLog.d(TAG, sb.toString());
                    }
                    break;
            }
        }
    }


    /**
     * Single-code form of the overload above, with the same defaults and formatting. No platform
     * value makes it return early, so the toast is always possible.
     */
    public static void logEvent(Context context, int platform, boolean shouldShowToast, String category, String action, String label, long value) {
        if ((category == null) || (category.length() < 1)) {
            category = CATEGORY_USER;
        }

        if ((action == null) || (action.length() < 1)) {
            action = "";
        }
        if (label == null) {
            label = "";
        }
        StringBuffer eventLogSb = new StringBuffer();
        eventLogSb.append(SEND_EVENT).append("(").append(C + category + ",").append(A + action + ",").append(L + label).append(")");
        String eventLog = eventLogSb.toString();
        if (shouldShowToast) {
            showToast(context, eventLog);
        }
        // Code 4 follows the same session pause/end/resume rule as the list form, and any other
        // code does nothing after the toast.
        switch (platform) {
            case 4:
                if (("session".equals(category)) && (("pause".equals(action)) || ("end".equals(action)) || ("resume".equals(action)))) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(SDK_GA).append(":").append(SEND_EVENT).append("(").append(C + category + ",");
                    sb.append(A + action + ",").append(L + label);
                    if (value >= 0) {
                        sb.append(",").append(V + value + ")");
                    } else {
                        sb.append(")");
                    }
                    TLog.d(TAG, sb.toString());
                }
                break;
        }
    }

    /**
     * Logs a map of action/label pairs as one line. It returns early on a null or empty platform
     * list or on null or empty data.
     */
    public static void logEvent(Context context, List<Integer> platformList, boolean shouldShowToast, String category, Map<String, String> data) {
        if ((platformList == null) || (platformList.isEmpty())) {
            return;
        }

        if ((data == null) || (data.isEmpty())) {
            return;
        }

        StringBuffer eventLogSb = new StringBuffer();
        // The line always carries CATEGORY_USER, whatever category is passed. The map text comes
        // from the map's own toString, so a HashMap holding level=3 gives
        // "SendEvent(c:UserEvent,m:{level=3})". The line is logged before the toast.
        eventLogSb.append(SEND_EVENT).append("(").append(C + CATEGORY_USER + ",").append(M + data.toString() + ")");
        String eventLog = eventLogSb.toString();
        TLog.d(TAG, eventLog);
        if (shouldShowToast) {
            showToast(context, eventLog);
        }

        Set<Map.Entry<String, String>> entrys = data.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            String action = entry.getKey();
            String label = entry.getValue();
        }

        for (Integer key : platformList) {
            switch (key.intValue()) {
                case 4:
                    break;
            }
        }
    }


    /**
     * Logs a screen view for each platform code in the list. The screen name is not checked, so
     * null is appended as the text "null".
     */
    public static void logScreenEvent(Context context, List<Integer> platformList, boolean shouldShowToast, String screenName) {
        if ((platformList == null) || (platformList.isEmpty())) {
            return;
        }
        StringBuffer screenEventLogSb = new StringBuffer();
        screenEventLogSb.append(SEND_SCREEN_EVENT).append(":").append(screenName);
        String screenLog = screenEventLogSb.toString();
        // Unlike the event overloads, this writes the generic "SendScreenEvent:name" line to TLog
        // as well as to the optional toast.
        TLog.d(TAG, screenLog);
        if (shouldShowToast) {
            showToast(context, screenLog);
        }
        for (Integer key : platformList) {
            switch (key.intValue()) {
                case 64:
                    // A reserved name replaces the Firebase line with a skip message. Quantcast
                    // and GA lines below are written for any name.
                    if (!isFirebaseReserved(screenName)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                        TLog.d(TAG, sb.toString());
                    } else {
                        TLog.d(TAG, "Event contains keywords,give up to upload to FireBase");
                    }
                    break;
                case 8:
                    StringBuffer qSb = new StringBuffer();
                    qSb.append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                    TLog.d(TAG, qSb.toString());
                    break;
                case 4:
                    StringBuffer gSb = new StringBuffer();
                    gSb.append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                    TLog.d(TAG, gSb.toString());
                    break;
            }
        }

    }

    /**
     * Logs which SDK codes are configured, one line per code, and for codes 8 and 4 adds the
     * meta-data string read through AppUtils under the shown keys.
     */
    public static void checkSdkInitInfo(Context context, List<Integer> platformList, boolean shouldShowToast) {
        if ((platformList == null) || (platformList.isEmpty())) {
            return;
        }
        // The context is needed for the meta-data lookups and the toast, so a null context returns
        // before anything is built.
        if (context == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // A list made only of unknown codes leaves the buffer empty, so an empty string is logged
        // and possibly toasted.
        for (Integer key : platformList) {
            switch (key.intValue()) {
                case 64:
                    sb.append(SDK_FIREBASE);
                    sb.append("\n");
                    break;
                case 8:
                    sb.append(SDK_QUANTCAST);
                    // For example, code 8 appends "Quantcast:" followed by the looked-up value,
                    // then a newline.
                    sb.append(":").append(AppUtils.getStringMetaData(context, "Analytics Platform4"));
                    sb.append("\n");
                    break;
                case 4:
                    sb.append(SDK_GA);
                    sb.append(":").append(AppUtils.getStringMetaData(context, "Analytics Platform2"));
                    sb.append("\n");
                    break;
            }
        }
        TLog.d(TAG, sb.toString());
        if (shouldShowToast) {
            showToast(context, sb.toString());
        }

    }

    /**
     * Single-code screen logger. Unlike the list form, it does not write the generic line to TLog
     * and does not return early on any input.
     */
    public static void logScreenEvent(Context context, int platform, boolean shouldShowToastforEvent, String screenName) {
        StringBuffer screenEventLogSb = new StringBuffer();
        screenEventLogSb.append(SEND_SCREEN_EVENT).append(":").append(screenName);

        if (shouldShowToastforEvent) {
            showToast(context, screenEventLogSb.toString());
        }
        switch (platform) {
            case 64:
                if (!isFirebaseReserved(screenName)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(SDK_FIREBASE).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                    TLog.d(TAG, sb.toString());
                } else {
                    TLog.d(TAG, "Event contains keywords,give up to upload to FireBase");
                }
                break;
            case 8:
                StringBuffer qSb = new StringBuffer();
                qSb.append(SDK_QUANTCAST).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                TLog.d(TAG, qSb.toString());
                break;
            case 4:
                StringBuffer gSb = new StringBuffer();
                gSb.append(SDK_GA).append(":").append(SEND_SCREEN_EVENT).append("(").append(screenName + ")");
                TLog.d(TAG, gSb.toString());
                break;
        }
    }

    /**
     * Shows a short toast with the message. When Utils reports that all debug toasts are disabled,
     * the message goes to the log instead.
     */
    public static void showToast(final Context context, final String msg) {
        if (Utils.isDisableAllToastInDebugMode()) {
            TLog.d(TAG, "Events Toast disabled:" + msg);
            return;
        }
        // Android toasts must be created and shown on a thread with a Looper, so the toast is
        // posted to the UI thread. This lets callers on background threads use this method.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reports whether a name contains any of three substrings. The check is by substring, not
     * equality, so "purchase_iap_done" matches "iap_" and returns true. A null name returns false.
     */
    public static boolean isFirebaseReserved(String eventName) {
        if (eventName != null) {
            String appVersion = "app_versions";
            if (eventName.contains(appVersion)) {
                return true;
            }
            String SESSION_START = "session_start";
            if (eventName.contains(SESSION_START)) {
                return true;
            }

            String firebaseIap = "iap_";
            if (eventName.contains(firebaseIap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether an event name exactly equals one entry of a fixed list of ad-related event
     * names. The match is case-sensitive, and repeated entries in the array make no difference.
     */
    public static boolean isEventContainedInToastExcludeList(String eventName) {
        String[] exIgnoreStr = new String[]{
                "ads_clicked",
                "ads_loaded",
                "ads_request",
                "ads_show_failed",
                "ads_showed",
                "auto_record",
                "banner_clicked",
                "banner_download_start",
                "banner_download_success",
                "banner_load_failed",
                "banner_loaded",
                "banner_showed",
                "call_ads_show",
                "interstitial_clicked",
                "interstitial_load_failed",
                "interstitial_showed",
                "mainapp_resume_ads_showed",
                "moregame_click",
                "moregame_impression",
                "moregame_show",
                "new_interstitial_clicked",
                "new_interstitial_closed",
                "new_interstitial_download_start",
                "new_interstitial_download_success",
                "new_interstitial_load_failed",
                "new_interstitial_loaded",
                "new_interstitial_showed",
                "new_video_clicked",
                "new_video_closed",
                "new_video_download_start",
                "new_video_download_success",
                "new_video_load_failed",
                "new_video_loaded",
                "new_video_request",
                "new_video_showed",
                "video_clicked",
                "video_closed",
                "video_download_start",
                "video_download_success",
                "video_load_failed",
                "video_loaded",
                "video_showed",
                "vitial_load_failed",
                "vitial_loaded",
                "vitial_show",
                "ads_clicked",
                "ads_loaded",
                "ads_loaded_failed",
                "ads_request",
                "ads_showed",
                "auto_record",
                "banner_ads_loaded",
                "banner_ads_loaded_failed",
                "banner_ads_request",
                "banner_ads_show_failed",
                "banner_ads_showed",
                "interstitial_ads_request",
                "interstitial_ads_loaded",
                "interstitial_ads_loaded_failed",
                "interstitial_ads_placement",
                "interstitial_ads_show_failed",
                "interstitial_ads_showed",
                "cross_ads_placement",
                "cross_ads_loaded",
                "cross_ads_loaded_failed",
                "cross_ads_request",
                "cross_ads_show_failed",
                "cross_ads_showed",
                "reward_ads_placement",
                "reward_ads_loaded",
                "reward_ads_loaded_failed",
                "reward_ads_request",
                "reward_ads_show_failed",
                "reward_ads_showed",
                "moki_banner_gif_request",
                "moki_banner_gif_download_start",
                "moki_banner_gif_download_success",
                "moki_banner_gif_load_failed",
                "moki_banner_gif_loaded",
                "moki_banner_gif_clicked",
                "moki_banner_gif_showed",
                "moki_banner_image_request",
                "moki_banner_image_download_start",
                "moki_banner_image_download_success",
                "moki_banner_image_load_failed",
                "moki_banner_image_loaded",
                "moki_banner_image_clicked",
                "moki_banner_image_showed",
                "moki_vitial_image_request",
                "moki_vitial_image_download_start",
                "moki_vitial_image_download_success",
                "moki_vitial_image_load_failed",
                "moki_vitial_image_loaded",
                "moki_vitial_image_clicked",
                "moki_vitial_image_showed",
                "moki_vitial_video_request",
                "moki_vitial_video_download_start",
                "moki_vitial_video_download_success",
                "moki_vitial_video_load_failed",
                "moki_vitial_video_loaded",
                "moki_vitial_video_clicked",
                "moki_vitial_video_closed",
                "moki_vitial_video_showed"
        };
        // The array and list are rebuilt on every call. A null name returns false because no entry
        // is null.
        List<String> filterList = Arrays.asList(exIgnoreStr);
        if (filterList.contains(eventName)) {
            return true;
        } else {
            return false;
        }

    }
}
