/*
 * Gathers SDK-side services that need the application context, which is fetched afresh from
 * CustomActivityManager on each call; when that context is null, most methods answer false or
 * null, or do nothing. A lazily created singleton holds three flags and three game listeners.
 * userDataSync clears the synced flag and gives DataBackupURLHelper a callback that sets the flag
 * and then forwards to the game's DataBackupSyncListener. Messages to the game go as JSON strings
 * through the Unity listener when one is set; otherwise notifyDataSync falls back to the
 * DataSyncListener on the UI thread. The privacy dialog is posted to the UI thread, and icon
 * saving is handed to runOnNewSubThread.
 */
package com.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.datasync.DataBackupURLHelper;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * SDK-internal services for MkSDK: privacy dialog, store and version, user-data sync, network and data-sync
 * notices to the game, the cached common_key config, installed-app checks.
 */
public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    /** Unity game object that gets the network and data-sync messages */
    public static final String UNITY_GAME_OBJECT = "MkSDK";
    /**
     * Name inside getFilesDir() that saveAppIcon writes; FileOutputStream truncates it, so each
     * call replaces the previous icon.
     */
    public static final String APP_ICON_FILE = "app_icon.png";
    /**
     * Built by getInstance; destroy clears it, so the next getInstance returns a new object with
     * every flag false and no listeners.
     */
    private static InternalInterfaceManager instance;

    private boolean bAllowedUserDataSync = false;
    /**
     * Changed only through the public setNetworkIsReady, which this class never calls itself;
     * callers poll isNetworkIsReady.
     */
    private boolean bNetworkIsReady = false;
    /**
     * False from the start of each userDataSync until the helper's onSyncFinished callback runs.
     */
    private boolean bUserDataSynced = false;
    /**
     * When this is set, notifyDataSync sends to it and never calls dataSyncListener, even if both
     * are present.
     */
    private UnityMessageListener unityMessageListener;
    private DataSyncListener dataSyncListener;
    private DataBackupSyncListener dataBackupSyncListener;

    /**
     * Synchronized, so threads racing on the first call all get the same object.
     */
    public static synchronized InternalInterfaceManager getInstance() {
        if (instance == null) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    /**
     * Drops only the reference; the callback already given to DataBackupURLHelper still holds the
     * old object and sets its flag.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    private Context getContext() {
        return CustomActivityManager.getInstance().getApplicationContext();
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        NetworkUtil.getInstance().setAllowedToCheckNetwork(allowed);
    }

    public void setAllowedUserDataSync(boolean allowed) {
        bAllowedUserDataSync = allowed;
    }

    public boolean isAllowedUserDataSync() {
        return bAllowedUserDataSync;
    }

    public void setNetworkIsReady(boolean ready) {
        bNetworkIsReady = ready;
    }

    public boolean isNetworkIsReady() {
        return bNetworkIsReady;
    }

    public boolean isUserDataSynced() {
        return bUserDataSynced;
    }

    public void setUnityMessageListener(UnityMessageListener listener) {
        unityMessageListener = listener;
    }

    public void setDataSyncListener(DataSyncListener listener) {
        dataSyncListener = listener;
    }

    public void setDataBackupSyncListener(DataBackupSyncListener listener) {
        dataBackupSyncListener = listener;
    }

    /**
     * China channel: a store other than Google Play and Amazon.
     */
    public boolean isCN() {
        // With no context yet, every store counts as not CN.
        Context context = getContext();
        if (context == null) {
            return false;
        }
        int storeCode = PlatformCode.getStoreCode(context);
        // Any store code equal to neither constant gives true.
        return storeCode != PlatformCode.GOOGLE_PLAY && storeCode != PlatformCode.AMAZON;
    }

    public String getAppStoreName() {
        Context context = getContext();
        return context != null ? PlatformCode.getAppStoreName(context) : null;
    }

    public String getAppCurrentVersion() {
        Context context = getContext();
        // A null context makes the chained call throw inside the try, so it also ends in null,
        // like a missing package.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            TLog.e(TAG, "getAppCurrentVersion: " + e);
            return null;
        }
    }

    /**
     * @return the common_key config cached by the last remote-config fetch, null when none
     */
    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValueFromFile("common_key");
    }

    public boolean checkAppInstalled(String packageName) {
        Context context = getContext();
        // Short-circuits, so a null context or package gives false before AppUtils is asked.
        return context != null && packageName != null && AppUtils.isAvilible(context, packageName);
    }

    /**
     * Removes a value saved by {@link BaseInternalManager#saveLocalValueToSP(String, String)}.
     */
    public static void cleanLocalValuce(String key) {
        // Static, so it reaches the context directly rather than through the instance's
        // getContext; apply() writes the removal asynchronously.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            context.getSharedPreferences("Local", Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    /**
     * Shows the privacy dialog on the top activity; it closes only through one of its two buttons.
     */
    public void showPrivacyDialog(final View.OnClickListener disagreeListener, final View.OnClickListener agreeListener) {
        // The top activity is read when the posted task runs on the UI thread, not when this
        // method is called.
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getTopActivity();
            // The request is dropped here and neither listener is ever called.
            if (activity == null || activity.isFinishing()) {
                TLog.e(TAG, "showPrivacyDialog: no activity to show it on");
                return;
            }
            // Inflated with a null root, so the layout's root attributes are not applied against
            // any parent; the dialog's setView supplies the container.
            View view = LayoutInflater.from(activity).inflate(R.layout.dlg_layout, null);
            ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.privacy_dlg_title);
            ((TextView) view.findViewById(R.id.dialog_content)).setText(R.string.privacy_dlg_msg);
            // AlertDialog dismisses itself after either button, and both buttons go through
            // onPrivacyClick, so a null listener just closes the dialog.
            new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.privacy_dlg_disagree, (dialog, which) -> onPrivacyClick(dialog, which, disagreeListener))
                    .setPositiveButton(R.string.privacy_dlg_agree, (dialog, which) -> onPrivacyClick(dialog, which, agreeListener))
                    .show();
        });
    }

    /**
     * which is the button constant of the click (positive or negative); getButton maps it to that
     * Button, which becomes the View the game's listener receives.
     */
    private void onPrivacyClick(DialogInterface dialog, int which, View.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(((AlertDialog) dialog).getButton(which));
        }
    }

    /**
     * Syncs the user's saved data with the backup database; the DataBackupSyncListener is told when it is done.
     */
    public void userDataSync() {
        // Reset first, so a second sync reads as unfinished until its own callback arrives.
        bUserDataSynced = false;
        DataBackupURLHelper helper = DataBackupURLHelper.getInstance();
        helper.setSyncListener(new DataBackupSyncListener() {
            @Override
            public void onSyncFinished() {
                // Set before the game's listener runs, so a game that checks isUserDataSynced
                // inside its callback sees true.
                bUserDataSynced = true;
                if (dataBackupSyncListener != null) {
                    dataBackupSyncListener.onSyncFinished();
                }
            }
        });
        // Started after the listener is installed, so a sync that finishes at once still reaches
        // the callback.
        helper.dataSync();
    }

    public String getUserData() {
        return DataBackupURLHelper.getInstance().getContentValues();
    }

    /**
     * Hands the synced user data to the game: Unity "OnDataSynced" {"data": ...}, else the DataSyncListener
     * (on the main thread).
     */
    public void notifyDataSync(final String data) {
        if (unityMessageListener != null) {
            // Sent on the caller's thread, unlike the DataSyncListener branch, which is posted to
            // the UI thread.
            sendUnityMessage("OnDataSynced", "data", data);
        } else if (dataSyncListener != null) {
            BaseApplication.runOnUiThread(() -> dataSyncListener.onDataSynced(data));
        }
    }

    /**
     * Tells the game whether the network is there: Unity "OnNetworkStatus" {"available": "1"|"0"}.
     */
    public void notifyNetworkStatus(boolean available) {
        TLog.d(TAG, "network available = " + available);
        if (unityMessageListener != null) {
            // A game with no Unity listener gets no network notice from this method.
            sendUnityMessage("OnNetworkStatus", "available", available ? "1" : "0");
        }
    }

    /**
     * Builds a one-key JSON object; e.g. ("OnNetworkStatus", "available", "1") sends
     * {"available":"1"} to the MkSDK object. org.json's put drops the key for a null value, so
     * notifyDataSync(null) sends {}. Callers check that unityMessageListener is non-null first.
     */
    private void sendUnityMessage(String method, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unityMessageListener.sendMessage(UNITY_GAME_OBJECT, method, json.toString());
    }

    /**
     * Saves the app's icon as a PNG in the app's files dir ({@link #APP_ICON_FILE}), for the engine side.
     */
    public void saveAppIcon() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Drawing and PNG encoding run off the calling thread, and any failure there is only
        // logged.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), APP_ICON_FILE))) {
                Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
                // A drawable without an intrinsic size (for example, a ColorDrawable reports -1)
                // gets 192 px per side, because createBitmap rejects sizes of 0 or less.
                int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 192;
                int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 192;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Drawables paint into their bounds; left at the default empty bounds, draw would
                // leave the bitmap blank.
                icon.setBounds(0, 0, width, height);
                icon.draw(new Canvas(bitmap));
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                TLog.e(TAG, "saveAppIcon: " + e);
            }
        });
    }

    /**
     * Hands Activity.onActivityResult on to the network check (back from the network settings).
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        NetworkUtil.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The native Android game's listener for the synced user data.
     */
    public interface DataSyncListener {
        /**
         * Called on the UI thread, from notifyDataSync.
         */
        void onDataSynced(String data);
    }

    /**
     * The game's listener for the network check.
     */
    public interface NetworkCheckLister {
    }
}
