/*
 * Tracks device connectivity and drives a blocking no-network dialog flow through one lazily
 * created singleton. The singleton registers a connectivity broadcast receiver on the application
 * and records each change as an analytics user property. Availability checks run on background
 * threads and report back through a main-looper Handler with three message codes. A pre-check
 * message notifies the listener and may show a lock mask. An available result marks the pre-game
 * check finished and closes the dialog and mask, while an unavailable result shows a
 * non-cancelable dialog that offers system settings or a retry. Window-focus changes start further
 * checks until connectivity is seen again.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.R;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.listener.AnalyticsListener;
import com.common.android.view.LockMask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import me.drakeet.support.toast.ToastCompat;

/**
 * Of the lifecycle callbacks, only onActivityResumed does anything, and it only logs;
 * registerActivity and unregisterActivity maintain the activity list instead.
 */
public class NetworkUtil implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NetworkUtil";
    /**
     * Request code passed to startActivityForResult when opening a system settings screen. It
     * lives in a separate namespace from the Handler message codes below, so sharing the value
     * 1000 with MSG_PRE_CHECK does not clash.
     */
    public static final int REQ_CODE_SETTING = 1000;
    private Activity curActivity = null;
    private Dialog mDialog = null;
    /**
     * True from the moment a check is scheduled until the check thread finishes. The retry button
     * and handleWindowFocusChanged read it so they do not start a second check. It is volatile
     * because worker threads write it and the main thread reads it.
     */
    private volatile boolean bChecking = false;
    /**
     * Result of the latest background check. It starts false, so the first focus gain always
     * starts a check.
     */
    private volatile boolean bNetworkAvaliable = false;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile NetworkUtil instance = null;
    private static final int HTTP_TIME_OUT = 5000;
    private Handler mHandler = null;
    private AnalyticsListener.NetworkListener networkListener;
    /**
     * Activities registered by the host, with null and duplicate entries rejected.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * Set true by the first available result and never reset in this class. It selects which
     * branch handleWindowFocusChanged takes.
     */
    private boolean bFinishedCheckBeforeGame = false;
    /**
     * When false, handleWindowFocusChanged returns at once and starts no checks.
     */
    private boolean bAllowedToCheckNetwork = true;
    /**
     * When true, the lock mask is shown on pre-check and closed on either result.
     */
    private boolean bAllowedToShowLoadingView = false;

    private Timer mTimer;

    /**
     * Handler message codes, interpreted only by the handler built in initHandler.
     */
    private static final int MSG_PRE_CHECK = 1000;
    private static final int MSG_POST_CHECK_AVALIABLE = 1001;
    private static final int MSG_POST_CHECK_NOT_AVALIABLE = 1002;


    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private PopupWindow loadingView;
    private Application application;

    /*
     * 存放跟遊戲有關後台的URL
     * */
    private Map<String, String> mTargetUrls = new HashMap<>();
    /**
     * Points at the most recently registered activity and is nulled on any unregister.
     */
    private Context mContext = null;
    private int mCDNType = 0;


    /**
     * The receiver is registered before the handler exists. The two URL entries are added only
     * when their lookups return non-empty text, so either key may be absent from mTargetUrls.
     */
    private NetworkUtil() {
        registerReceiver();
        initHandler();

        // 從google service 的 google-service.json 裡抓目前遊戲的網址
        String updatedUrl = parseTargetFirebaseDbUrl();
        if (!TextUtils.isEmpty(updatedUrl)) {
            mTargetUrls.put("firebase_database_url", updatedUrl);
        }

        // parseCloundFlareUrl returns a fixed non-empty literal, so this entry is always stored.
        String cloundFlareUrl = parseCloundFlareUrl();
        if (!TextUtils.isEmpty(cloundFlareUrl)) {
            mTargetUrls.put("CLOUD_FLARE_URL", cloundFlareUrl);
        }
    }

    private String parseCloundFlareUrl() {
        return "https://firebase-storage.example/v0/b/YOUR_BUCKET/o/file1.txt?alt=media&token=YOUR_TOKEN";
    }


    /**
     *
     * @param context Application 或 Activity，registerActivity 會重設這個值
     */
    @Deprecated
    private NetworkUtil(Context context) {

        // An Activity is reduced to its application context so the long-lived singleton holds no
        // activity reference.
        if (context instanceof Activity)
            mContext = context.getApplicationContext();
        else
            mContext = context;

        registerReceiver();
        initHandler();

        // Unlike the no-argument constructor, this one catches and prints any failure while
        // filling the URL map.
        try {

            // 從google service 的 google-service.json 裡抓目前遊戲的網址
            String updatedUrl = parseTargetFirebaseDbUrl();
            if (!TextUtils.isEmpty(updatedUrl)) {
                mTargetUrls.put("firebase_database_url", updatedUrl);
            }

            String cloundFlareUrl = parseCloundFlareUrl();
            if (!TextUtils.isEmpty(cloundFlareUrl)) {
                mTargetUrls.put("CLOUD_FLARE_URL", cloundFlareUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores null and already-listed activities. A newly added activity also becomes mContext.
     */
    public void registerActivity(Activity activity) {
        if (activity == null) return;

        if (activities != null && !activities.contains(activity)) {
            TLog.d(TAG, "+++register activity = " + activity);
            activities.add(activity);

            mContext = activity;
        }
    }

    public int getCDNType() {
        return mCDNType;
    }

    /**
     * Removing any listed activity clears mContext, even when other activities remain registered.
     */
    public void unregisterActivity(Activity activity) {
        if (activity == null) return;

        if (!activities.isEmpty() && activities.contains(activity)) {
            TLog.d(TAG, "---unregister activity = " + activity);
            activities.remove(activity);

            mContext = null;
        }
    }

    public boolean isAllowedToCheckNetwork() {
        return bAllowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean allowedToCheckNetwork) {
        bAllowedToCheckNetwork = allowedToCheckNetwork;
    }

    public boolean isAllowedToShowLoadingView() {
        return bAllowedToShowLoadingView;
    }

    public void setAllowedToShowLoadingView(boolean allowedToShowLoadingView) {
        bAllowedToShowLoadingView = allowedToShowLoadingView;
    }

    public Activity getCurActivity() {
        return curActivity;
    }
    private void changeCurActivity(Activity cur) {
        if (curActivity == cur) return;

        if (!activities.isEmpty() && activities.contains(cur)) {
            unRegisterReceiver(curActivity);
            curActivity = cur;

            TLog.d(TAG, "current activity = " + curActivity);
            registerReceiver();
        }
    }

    /**
     * Whichever getInstance variant runs first decides which constructor builds the singleton.
     * Later calls return that instance and ignore the context argument.
     */
    @Deprecated
    public static NetworkUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil(context);
                }
            }
        }

        return instance;
    }

    /**
     * Double-checked locking means only the first caller pays for synchronization. A call after
     * destroy builds a fresh instance, which registers a new receiver.
     */
    public static NetworkUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Binding the handler to the main looper means listener callbacks, the dialog and the mask
     * always run on the UI thread, whichever worker thread sent the message. The null check makes
     * this run once per instance.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PRE_CHECK:
                            if (getNetworkListener() != null) getNetworkListener().onPreCheck(NetworkUtil.this);
                            if(isAllowedToShowLoadingView()) showLoadingView();
                            break;
                        case MSG_POST_CHECK_AVALIABLE:
                            if (getNetworkListener() != null) getNetworkListener().onPostCheck(NetworkUtil.this, true);
                            // Marking the pre-game check finished switches
                            // handleWindowFocusChanged to its second branch for all later focus
                            // gains.
                            bFinishedCheckBeforeGame = true;
                            closeAlertDlg();
                            if(isAllowedToShowLoadingView()) closeLoadingView();
                            break;
                        case MSG_POST_CHECK_NOT_AVALIABLE:
                            // The settings dialog is posted before the listener hears the
                            // unavailable result.
                            showInitFlowSettingDlg();
                            if (getNetworkListener() != null) getNetworkListener().onPostCheck(NetworkUtil.this, false);
                            if(isAllowedToShowLoadingView()) closeLoadingView();
                            break;
                    }
                }
            };


        }
    }

    public void setNetworkListener(AnalyticsListener.NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    public AnalyticsListener.NetworkListener getNetworkListener() {
        return networkListener;
    }

    /**
     * The receiver is created only once and registered on the application context from MkSDK, so
     * it outlives individual activities. Only destroy unregisters it.
     */
    private void registerReceiver() {
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            MkSDK.getInstance().getApplication().registerReceiver(networkBroadcastReceiver, filter);
        }

        isAllowedToCheckNetwork();
    }

    private void unRegisterReceiver(Activity activity) {
    }

    /**
     * Drops the receiver, activity list, handler and context, then the singleton itself. With
     * mHandler null, check threads that are still running skip their sendEmptyMessage calls.
     */
    public static void destroy() {
        if (instance != null) {
            instance.activities.clear();
            instance.mHandler = null;
            instance.mContext = null;
            if (instance.networkBroadcastReceiver != null) {
                MkSDK.getInstance().getApplication().unregisterReceiver(instance.networkBroadcastReceiver);
                instance.networkBroadcastReceiver = null;
            }
            instance = null;
        }
    }

    public void clear() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d(TAG, "onActivityResumed = " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data){
    }

    public void checkCDN(CDNCheckListener listener) {
    }

    public interface CDNCheckListener {
        void cdnChecked(int cdnType);
    }

    /**
     * Each connectivity broadcast re-tests the active network and writes "available" or
     * "unavailable" to the network_status user property. It does not update bNetworkAvaliable or
     * start a check.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        private boolean bFirst = true;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                TLog.e(TAG, "Network.....");
                boolean networkAvaliable = checkNetworkAvailable();

                // 記錄當前上網狀態到 user property 中
                String network_status = "available";
                if(networkAvaliable)
                {
                    network_status = "available";
                }else network_status = "unavailable";

                AnalyticsCenter.getInstace().setUserProperties("network_status",network_status);
            }
        }

    }

    public void closeLoadingView() {
        LockMask.getInstance().closeMask();
    }

    /**
     * The dialog's context is a wrapper, so it is unwrapped to reach the Activity underneath.
     * Dismissing is skipped when that activity is finishing or destroyed, which avoids a
     * leaked-window error. On API levels below 17 an Activity-backed dialog is not dismissed here.
     * In every case mDialog is nulled, so popupNetworkSetting can build a new dialog afterwards.
     */
    public void closeAlertDlg() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                Context baseContext = ((ContextWrapper) mDialog.getContext()).getBaseContext();
                if (baseContext instanceof Activity) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        Activity activity = (Activity) baseContext;
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            mDialog.dismiss();
                        }
                    }
                } else {
                    mDialog.dismiss();
                }
                //解決 Attempted to leak Window of Activity
            }
            mDialog = null;
        }
    }

    /**
     * The mask goes on whichever activity is currently on top. Nothing is shown when no activity
     * is tracked.
     */
    public void showLoadingView() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();

        if (activity != null) {
            LockMask.getInstance().showMask(activity, -999, 0);
        }
    }

    /**
     * Picks a settings screen from the active network type: Wi-Fi goes to Wi-Fi settings, mobile
     * goes to data roaming settings, and no active network falls back to Wi-Fi settings.
     */
    public void goOpenOrCloseNetwork() {
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) return;

        ConnectivityManager manager = (ConnectivityManager) topActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        Intent intent = new Intent();
        if (info != null) {
            int type = info.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                    break;
            }
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }

        // Launching with a request code lets the host activity see the return. A device without
        // the target settings screen gets a toast posted on the UI thread instead of a crash.
        try {
            topActivity.startActivityForResult(intent, REQ_CODE_SETTING);
        } catch (ActivityNotFoundException e) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(topActivity, topActivity.getResources().getString(R.string.launch_setting_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * String resources are read on the calling thread from the application context. Building the
     * dialog is posted to the UI thread. This method and showSettingDlg differ only in the title
     * and message resources they load.
     */
    public synchronized void showInitFlowSettingDlg() {
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        final String title = context.getResources().getString(R.string.network_dlg_title3);
        final String msg = context.getResources().getString(R.string.network_dlg_msg3);

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true, title, msg);
            }
        });
    }

    public synchronized void showSettingDlg() {
        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        final String title = context.getResources().getString(R.string.network_dlg_title2);
        final String msg = context.getResources().getString(R.string.network_dlg_msg1);

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupNetworkSetting(true, title, msg);
            }
        });
    }

    /**
     * Returns early when no activity is on top or a dialog is already showing, so repeated failed
     * checks never stack dialogs. The dialog is non-cancelable, so the user must choose settings
     * or, when needTryAgain is true, retry.
     */
    private void popupNetworkSetting(boolean needTryAgain, String title, String msg) {
        Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (topActivity == null) return;
        if (mDialog != null && mDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);

        View dlgView = LayoutInflater.from(topActivity).inflate(R.layout.dlg_layout, null);
        TextView dialog_title = (TextView) dlgView.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) dlgView.findViewById(R.id.dialog_content);
        dialog_title.setText(title);
        dialog_content.setText(msg);

        builder.setView(dlgView);

        builder.setCancelable(false);
        builder.setPositiveButton(topActivity.getResources().getString(R.string.network_dlg_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opening settings starts no new check. The next check comes from
                // handleWindowFocusChanged when the window regains focus.
                goOpenOrCloseNetwork();
                dialog.dismiss();
                mDialog = null;
            }
        });
        if (needTryAgain) {
            builder.setNegativeButton(topActivity.getResources().getString(R.string.network_dlg_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog = null;
                    // Retry does nothing while a check is still pending. Otherwise
                    // startCheckingDelay(3000) sends the pre-check at once and runs the real check
                    // about 3 s later.
                    if (bChecking) {
                        TLog.i(TAG, "Network is checking !");
                    } else {
                        startCheckingDelay(3000);
                    }
                }
            });
        }


        mDialog = builder.create();
        if (mDialog.isShowing()) return;
        mDialog.show();
        TLog.d(TAG, "pop dialog = " + mDialog);
    }

    /**
     * Reports only whether an active network exists and claims to be available. No traffic is
     * sent, so a connected network with no internet access still counts as available.
     */
    public boolean checkNetworkAvailable() {
        return isNetworkHasSingal();
    }

    /*
    * 從資源 firebase_database_url 取得網址
    * */
    private String parseTargetFirebaseDbUrl() {
        // Returns null when there is no application context. getIdentifier returns 0 for a missing
        // resource, and getString(0) then throws; the catch prints it, and null is returned.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) return null;
        String updateUrl = null;
        try {
            String packageName = context.getApplicationInfo().packageName;
            int id = context.getResources().getIdentifier("firebase_database_url", "string", packageName);
            updateUrl = context.getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateUrl;
    }

    private boolean ping() {
        final String TARGET_PING_IP = "8.8.8.8";
        String result = null;
        try {
            TLog.d(TAG, "start to ping ,ip = " + TARGET_PING_IP);
            int exitCode = Runtime.getRuntime().exec("ping -c 3 -w 100 " + TARGET_PING_IP).waitFor();
            if (exitCode == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            TLog.d(TAG, "ping result = " + result);
        }
        return false;
    }

    /**
     * Runs the check on a new thread that sends MSG_PRE_CHECK and then exactly one result message.
     * The synchronized keyword covers only starting the thread, not the check itself.
     */
    public synchronized void checkingWithUI() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "Start checking with UI .....");
                bChecking = true;
                if (mHandler != null) mHandler.sendEmptyMessage(MSG_PRE_CHECK);

                bNetworkAvaliable = checkNetworkAvailable();

                if (!bNetworkAvaliable) {
                    if (mHandler != null) mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
                } else {
                    if (mHandler != null) mHandler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
                }
                bChecking = false;
            }
        }).start();
    }

    /**
     * Same flow as checkingWithUI but without MSG_PRE_CHECK, so the listener gets no onPreCheck
     * and no mask appears. The result messages still show the dialog or close it.
     */
    public synchronized void checkingWithoutUI() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            TLog.d(TAG, "Start checking without UI .....");
            bChecking = true;

            bNetworkAvaliable = checkNetworkAvailable();

            if (!bNetworkAvaliable) {
                if (mHandler != null) mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVALIABLE);
            } else {
                if (mHandler != null) mHandler.sendEmptyMessage(MSG_POST_CHECK_AVALIABLE);
            }
            bChecking = false;
            }
        }).start();
    }

    /**
     * Sets bChecking and sends MSG_PRE_CHECK right away, then schedules the check on the shared
     * pool. When the delay ends, checkingWithUI is posted to the UI thread, and it sends
     * MSG_PRE_CHECK again. For example, startCheckingDelay(3000) reaches onPreCheck at about 0 ms
     * and again at about 3000 ms, just before the result.
     */
    public synchronized void startCheckingDelay(long aTime) {
        bChecking = true;
        if (mHandler != null) mHandler.sendEmptyMessage(MSG_PRE_CHECK);
        BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                // If another check thread finished during the delay, it has cleared bChecking, and
                // this scheduled check is skipped.
                if (bChecking) {
                    BaseApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TLog.d(TAG, "Checking when time on");
                            checkingWithUI();
                        }
                    });
                }
            }
        }, aTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Before the first success, a focus gain with no good result and no check in progress checks
     * at once. Otherwise bFinishedCheckBeforeGame copies the last result. After the first success,
     * a check starts only when the last result was unavailable and none is running. The delay is 0
     * if an active network now exists, else 3000 ms.
     */
    public void handleWindowFocusChanged(boolean hasFocus) {
        if (!isAllowedToCheckNetwork()) return;

        if (hasFocus) {
            TLog.d(TAG, "------handleWindowFocusChanged:bFinishedCheckBeforeGame = " + bFinishedCheckBeforeGame + ",bNetworkAvaliable = " + bNetworkAvaliable + ",bChecking = " + bChecking + " ---------");
            if (!bFinishedCheckBeforeGame) {
                if (!bNetworkAvaliable && !bChecking) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    startCheckingDelay(0);
                } else {
                    bFinishedCheckBeforeGame = bNetworkAvaliable;
                }
            } else {
                if (!bNetworkAvaliable && !bChecking) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    if (isNetworkHasSingal()) {
                        TLog.d(TAG, "------network has singal,try to check network right now!---------");
                        startCheckingDelay(0);
                    } else {
                        TLog.d(TAG, "------network does not have singal,try to check network after 3000 ms---------");
                        startCheckingDelay(3000);
                    }
                }
            }
        }
    }

    /**
     * True only when an active NetworkInfo exists and reports isAvailable. A null NetworkInfo,
     * meaning no active network, gives false.
     */
    private boolean isNetworkHasSingal() {
        final Context context = CustomActivityManager.getInstance().getApplicationContext();

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conn.getActiveNetworkInfo();
        if (net != null && net.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

}
