/*
 * Keeps one app's backup record in step between a private SharedPreferences file and a
 * JSON-over-HTTP database whose base URL comes from app metadata. A single shared instance builds
 * the Accounts, User and ManualResotreInfo endpoint prefixes once in init. Each request then
 * appends a node id, ".json" and the optional auth query. Local state is three preference entries
 * (timestamp, content string and user id), written by updateContent and by reads from the server.
 * dataSync and dataManualRestore both end in readFromUserRef, which reports through the sync or
 * restore listener as it stands when the call is made, so listeners should be set first.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.HttpUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackupURLHelper {

    /**
     * Application context, set only by the deprecated constructor; updateContent reads it for the
     * package name in its account branch.
     */
    private Context context;
    /**
     * Process-wide singleton; destroy resets it to null so the next getInstance call builds a new
     * helper and reruns init.
     */
    private static DataBackupURLHelper instance;
    private static final String TAG = "DataBackupURLHelper";

    private String mFirebaseDatabase ;
    /**
     * Endpoint prefixes built in init from mDataBaseUrl, for example base + "Android/User/" in
     * release builds or base + "Android/ZZTest/User/" in debug builds.
     */
    private String mGPAccountsRef ;
    private String mUserRef ;
    private String mManualRestoreRef ;
    private static final String ROOT = "Android" ;
    private static final String TEST_ROOT = "Android/ZZTest" ;
    private static final String ACCOUNTS = "Accounts" ;
    private static final String USER = "User" ;
    private static final String MANUAL_RESTORE_INFO = "ManualResotreInfo";
    /**
     * Either empty or "?auth=<value>" from getAuthToken; it is appended after ".json", so it must
     * stay the last piece of every URL.
     */
    private String token = "";
    /**
     * Preference keys for the sync timestamp (a long), the content string and the user id; the
     * same keys are read back by getTimestamp, getContentValues and getUserID.
     */
    private String tKey = "t";
    private String vKey = "v";
    private String uKey = "u";
    private String mSeparator = "&&";

    /**
     * Package name of the app, taken from the application info at construction.
     */
    private String mKey = null;
    /**
     * Cached user id; getUserID overwrites it with whatever is stored, which may be null.
     */
    private String mUserID = null;
    private String mFullPath = null;
    /**
     * False while dataSync is running, and set true on every path that finishes a sync or a user
     * read.
     */
    private boolean bSynced = false;
    private String mCurrentAccount = null;

    private String mDir = null;
    private String mFileName = null;


    private static final String prefNameTest = "userSysTest";
    private static final String prefNameRelease = "userSys";
    /**
     * Name of the preferences file; init switches it to the test name in debug builds, which keeps
     * debug and release data apart.
     */
    private String prefName = prefNameRelease ;
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;
    /**
     * Default base URL, which both constructors replace with the metadata value before init runs.
     */
    private String mDataBaseUrl = "https://backup-db.example/";

    //错误码
    public static final String ERR_USER_ID_NULL = "0" ;
    /**
     * Error codes are sent as strings inside a JSON object such as {"errorCode":"5"} by
     * notifyUnityRestoreFailed.
     */
    public static final String ERR_USER_ID_NOT_FOUND = "1" ;
    public static final String ERR_USER_DATA_NOT_FOUND = "2" ;
    public static final String ERR_USER_DATA_WRONG = "3" ;
    public static final String ERR_UNKONWN = "4" ;
    public static final String ERR_BEYOND_RESTORE_TIMES = "5" ;


    /**
     * Whichever getInstance overload runs first decides how the singleton is built; later calls
     * return it and ignore the context argument.
     */
    @Deprecated
    public static DataBackupURLHelper getInstance(Context context) {
        // Double-checked creation: the outer test skips the lock once an instance exists, and the
        // inner test stops a second thread from building another one.
        if (instance == null) {
            synchronized (DataBackupURLHelper.class) {
                if (instance == null) {
                    instance = new DataBackupURLHelper(context);
                }
            }
        }
        return instance;
    }

    public static DataBackupURLHelper getInstance() {
        if (instance == null) {
            synchronized (DataBackupURLHelper.class) {
                if (instance == null) {
                    instance = new DataBackupURLHelper();
                }
            }
        }
        return instance;
    }

    @Deprecated
    private DataBackupURLHelper(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        this.mCurrentAccount = getCurrentAccount();
        // The base URL must be read before init, because init concatenates it into every endpoint
        // prefix.
        mDataBaseUrl = getCloudFlareBaseUrl();
        init(context);

    }

    private DataBackupURLHelper() {
        // Relies on CustomActivityManager already holding the application context; tmpContext is
        // used without a null check here.
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        mKey = tmpContext.getApplicationInfo().packageName;
        this.mCurrentAccount = getCurrentAccount();
        mDataBaseUrl = getCloudFlareBaseUrl();
        init(tmpContext);
    }

    /**
     * Returns "?auth=<TMP_AUTH metadata>" or an empty string. An empty value, or the text "null",
     * means no auth query is added.
     */
    private String getAuthToken(){
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        if (tmpContext == null){
            return "";
        }
        String authToken = AppUtils.getStringMetaData(tmpContext, "TMP_AUTH");
        if (checkNull(authToken)){
            authToken = "";
        }
        else{
            authToken = "?auth=" + authToken;
        }
        return authToken;
    }


    private String getFirebaseDbUrl(){
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        if (tmpContext == null){
            return null;
        }
        String packageName = tmpContext.getApplicationInfo().packageName;
        // getIdentifier looks up the string resource by name at run time and yields 0 if no such
        // resource exists.
        int resId = tmpContext.getResources().getIdentifier("firebase_database_url", "string", packageName);
        String firebaseDbUrl = tmpContext.getResources().getString(resId);
        if (!checkNull(firebaseDbUrl) && !firebaseDbUrl.endsWith("/")){
            firebaseDbUrl += "/";
        }
        return firebaseDbUrl;
    }

    /**
     * Reads the CLOUD_FLARE_URL metadata and normalises it with a trailing slash. It returns null
     * when no context is available.
     */
    private String getCloudFlareBaseUrl(){
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        if (tmpContext == null){
            return null;
        }
        String cloudFlareUrl = AppUtils.getStringMetaData(tmpContext, "CLOUD_FLARE_URL");
        if (!checkNull(cloudFlareUrl) && !cloudFlareUrl.endsWith("/")){
            cloudFlareUrl += "/";
        }
        return cloudFlareUrl;
    }


    /**
     * Builds the endpoint prefixes, picks the preferences file, loads the auth token and makes
     * sure a user id exists. The order matters: prefName must be set before getUserID reads from
     * the file.
     */
    private void init(Context context) {
        // Debug builds write under "Android/ZZTest" and use the "userSysTest" preferences, so they
        // never touch release data.
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = mDataBaseUrl + ROOT + "/" + ACCOUNTS + "/";
            mUserRef = mDataBaseUrl + ROOT + "/" + USER + "/";
            mManualRestoreRef =  mDataBaseUrl + ROOT + "/" + MANUAL_RESTORE_INFO + "/" ;
        } else {
            prefName = prefNameTest ;
            mGPAccountsRef = mDataBaseUrl + TEST_ROOT + "/" + ACCOUNTS + "/";
            mUserRef = mDataBaseUrl + TEST_ROOT + "/" + USER + "/";
            mManualRestoreRef =  mDataBaseUrl + TEST_ROOT + "/" + MANUAL_RESTORE_INFO + "/" ;
        }

        token = getAuthToken();

        mUserID = getUserID();
        // On first run no id is stored, so a random UUID is created and saved. It then serves as
        // this install's node under User/.
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        // getUserID reads the preference back; apply updates the in-memory map at once, so the
        // freshly saved UUID is returned here.
        updateUserID(getUserID());
    }


    public void setSyncListener(DataBackupSyncListener listener) {
        this.syncListener = listener;
    }

    public void setRestoreListener(RestoreListener listener) {
        this.restoreListener = listener;
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }


    /**
     * Entry point for restoring another install's data by its user id. The result is reported only
     * through the restore listener.
     */
    public void dataManualRestore(final String userID) {
        checkManualRestoreInfo(userID);
    }

    /**
     * Runs a user read that reports to the current restore listener. manualRestoreListener is
     * called only if the local copy is actually replaced.
     */
    private void doManualRestore(String userId, ManualRestoreListener manualRestoreListener) {
        readFromUserRef(userId,  null, null, restoreListener, manualRestoreListener);
    }

    /**
     * Sends {"errorCode":code} to the restore listener's onRestoreFailed. It does nothing when no
     * listener is set.
     */
    private void notifyUnityRestoreFailed(String errorCode){
        if (getRestoreListener() != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("errorCode",  errorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(result.toString());
        }
    }

    /**
     * Applies a restore quota kept on the server per user id. If a quota record exists and allows
     * a restore, it restores and then advances the count. If no record exists but user data does,
     * it creates a record with count 1 and restores. Otherwise it fails with one of the error
     * codes.
     */
    private void checkManualRestoreInfo(final String userID) {
        if (checkNull(userID)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NULL);
            return;
        }
        // The same URL is used for the GET here and for the later PATCH that writes the updated
        // quota.
        final String manualRestoreInfoRef = mManualRestoreRef + userID + ".json" + token;
        HttpUtils.doGetAsyn(manualRestoreInfoRef, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                Gson gson = new Gson();
                ManualRestroeInfo tmp = null;
                if (!checkNull(result)) {
                    tmp = AppUtils.fromJson(result, ManualRestroeInfo.class);
                }

                // A null tmp means either no body or a body AppUtils.fromJson could not parse;
                // both are treated as "no quota record yet".
                if (tmp != null) {
                    if (tmp.canRestore()) {
                        final ManualRestroeInfo manualRestroeInfo = tmp;
                        // The quota is updated only after local data has actually been
                        // overwritten. A restore where the timestamps already match does not call
                        // onManualRestoreCompleted, so it costs nothing.
                        doManualRestore(userID, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userID) {
                                // Once a week has passed, the window restarts at now with count 1.
                                // Otherwise the count goes up, for example from 2 to 3.
                                if (manualRestroeInfo.overOneWeek()) {
                                    manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                    manualRestroeInfo.setRestorecount(1);
                                } else {
                                    manualRestroeInfo.setRestorecount(manualRestroeInfo.getRestorecount() + 1);
                                }
                                try {
                                    String bodyStr = new Gson().toJson(manualRestroeInfo);
                                    // PATCH merges the serialised fields into the quota node. The
                                    // callback ignores the response, so a failed write goes
                                    // unnoticed.
                                    HttpUtils.doPatchAsyn(manualRestoreInfoRef, bodyStr, new HttpUtils.CallBack() {
                                        @Override
                                        public void onRequestComplete(String result) {

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else {
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }
                } else {
                    // No quota record yet, so the user node is checked first. An unknown id fails
                    // with ERR_USER_ID_NOT_FOUND and no quota record is created.
                    final String userUrl = mUserRef + userID + ".json" + token;
                    HttpUtils.doGetAsyn(userUrl, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                            if (checkNull(result)) {
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            }
                            else {
                                // The first restore for this id starts a window at the current
                                // time with count 1.
                                ManualRestroeInfo manualRestroeInfo = new ManualRestroeInfo();
                                manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                manualRestroeInfo.setRestorecount(1);
                                try {
                                    String bodyStr = new Gson().toJson(manualRestroeInfo);
                                    HttpUtils.doPatchAsyn(manualRestoreInfoRef, bodyStr, new HttpUtils.CallBack() {
                                        @Override
                                        public void onRequestComplete(String result) {

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The listener is null here because the count was already written
                                // as 1 above; passing one would raise it to 2.
                                doManualRestore(userID, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * True for null, the empty string, or the text "null" in any letter case. A JSON null response
     * body therefore counts as absent.
     */
    private boolean checkNull(String str) {
        return TextUtils.isEmpty(str) ? true : "null".equals(str.toLowerCase());
    }

    /**
     * Pulls the server copy into local preferences. With no stored timestamp it first looks up the
     * user id through the account mapping; otherwise it reads the stored user id's node. The sync
     * listener is called when each path ends.
     */
    public void dataSync() {
        bSynced = false;
        mCurrentAccount = getCurrentAccount();
        // Only a stored timestamp greater than 0 counts as existing local data; a missing key
        // reads as -1.
        if (!isSharePrefenceExist()) {
            // getCurrentAccount returns "NONE", so with no local timestamp the sync ends here as
            // finished, without a server call.
            if ("NONE".equals(mCurrentAccount)) {
                TLog.e(TAG, "NO account & userid info, can not sync from server");
                bSynced = true;
                if (syncListener != null) {
                    syncListener.onSyncFinished();
                }
                return;
            }
            final Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
            final String gmailHash = EncryptUtil.MD5(mCurrentAccount);
            final String appNameHash = EncryptUtil.MD5(tmpContext.getApplicationInfo().packageName);
            // Mapping node Accounts/<hash of account>/<hash of package>.json, whose value is the
            // user id stored for that app.
            final String gpAccountRef = mGPAccountsRef + gmailHash + "/" + appNameHash + ".json" + token;
            HttpUtils.doGetAsyn(gpAccountRef, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(final String result) {
                    if (!checkNull(result)) {
                        // The response body is used directly as the user id, both for analytics
                        // and for the following read.
                        updateUserID(result);
                        readFromUserRef(result, null, syncListener, null, null);
                    }
                    else {
                        TLog.i(TAG, "no gp account info,may be sync will failed ");
                        bSynced = true;
                        if (syncListener != null) {
                            syncListener.onSyncFinished();
                        }
                    }
                }
            });
        } else {
            // Re-reads the stored id so that mUserID and the analytics user id match the
            // preferences before reading.
            updateUserID(getUserID());
            readFromUserRef(mUserID, null, syncListener, null, null);
        }
    }


    /**
     * Updates mUserID and the Firebase Analytics user id together; empty, "null" and null ids are
     * ignored, and so is a missing context.
     */
    private void updateUserID(String userID) {
        Context  tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        if (!checkNull(userID) && tmpContext != null) {
            mUserID = userID;
            FirebaseAnalytics.getInstance(tmpContext).setUserId(mUserID);
        }
    }


    /**
     * GETs User/<userId> and, when the server timestamp differs from the local one, stores the
     * server timestamp, profile string and userId locally. Every finishing path sets bSynced and
     * calls dataBackupSyncListener. The restore listener hears success when a profile parsed, and
     * failure when the body is empty or unparseable.
     */
    private void readFromUserRef(final String userId,  final File file, final DataBackupSyncListener dataBackupSyncListener, final RestoreListener restoreListener, final ManualRestoreListener manualRestoreListener) {

        // Returns silently on an empty id, so no listener is called and bSynced keeps its current
        // value.
        if (checkNull(userId)) {
            return;
        }
        // The local timestamp is captured before the request, so the comparison uses the value as
        // it was when the read started.
        final Long localTimestamp = getTimestamp();
        String userRef = mUserRef + userId + ".json" + token;
        HttpUtils.doGetAsyn(userRef, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(final String result) {
                if (checkNull(result)) {
                    // The passed restoreListener acts only as a flag here; the failure is
                    // delivered through the field held by getRestoreListener.
                    if (restoreListener != null) {
                        notifyUnityRestoreFailed(ERR_USER_DATA_NOT_FOUND);
                    }
                    bSynced = true;
                    if (dataBackupSyncListener != null) {
                        dataBackupSyncListener.onSyncFinished();
                    }
                    return;
                }
                Gson gson = new Gson();
                UserProfile tmpUserProfile = AppUtils.fromJson(result, UserProfile.class);
                if (tmpUserProfile != null) {
                    if (!checkNull(userId)) {

                        Long server_t = tmpUserProfile.getTimestamp();
                        // Any difference overwrites local data, whether the server copy is newer
                        // or older. A local -1, meaning never written, always differs.
                        if (!localTimestamp.equals(server_t)) {

                            // The timestamp is stored as a Long, which keeps it readable by
                            // getLong in getTimestamp and isSharePrefenceExist.
                            saveToSharePreferences(tKey, server_t);
                            encryptContentToLocal(tmpUserProfile.getProfile());
                            // The restored id becomes this install's id, so later updateContent
                            // calls write to the restored user's node.
                            saveToSharePreferences(uKey, userId);

                            TLog.i(TAG, "local data was older than server,sync from Firebase DB ");
                            if (manualRestoreListener != null) {
                                manualRestoreListener.onManualRestoreCompleted(userId);
                            }

                        } else {
                            TLog.i(TAG, "local data was same with server,no need to sync ");
                        }
                        if (restoreListener != null) {
                            restoreListener.onRestoreSuccess();
                        }
                    }
                }
                else {
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("no data in server");
                    }
                }
                // Reached after a parsed profile or after a parse failure; only an empty body
                // returns early.
                bSynced = true;
                TLog.i(TAG, "Firebase DB sync finished");
                if (dataBackupSyncListener != null) {
                    dataBackupSyncListener.onSyncFinished();
                }
                return;
            }
        });
    }

    /**
     * Polling alternative to the sync listener. It is false from the start of dataSync until that
     * sync finishes.
     */
    public boolean isSynced() {
        return bSynced;
    }

    /**
     * Creates the directories named by mDir if a path is set. It does nothing when mDir is empty.
     */
    private void creatLocalFileDirs() {
        if (!checkNull(mDir)) {
            File dir = new File(mDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Stores the content string under vKey as given. Empty or "null" input is logged and skipped,
     * leaving the previous value in place.
     */
    private void encryptContentToLocal(final String orginData) {
        if (checkNull(orginData)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }
        saveToSharePreferences(vKey, orginData);
    }

    /**
     * Returns "NONE", so isAccountLoggedin returns false and the account-mapping branches are not
     * taken.
     */
    public String getCurrentAccount() {
        return "NONE";
    }
    public boolean isAccountLoggedin() {
        return !"NONE".equals(getCurrentAccount());
    }
    /**
     * Opens the system add-account screen limited to the "com.google" account type.
     * FLAG_ACTIVITY_NEW_TASK is required because it starts from an application context rather than
     * an activity.
     */
    public void goAccountSetting() {
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        tmpContext.startActivity(intent);
    }

    /**
     * Saves new content locally with the current time as its timestamp, then PATCHes a UserProfile
     * of that content and time to User/<id>. In the account branch it also writes the package-hash
     * to user-id mapping.
     */
    public void updateContent(String orginData) {
        // The same time value goes into preferences and into the uploaded profile, so a later
        // readFromUserRef on this install finds equal timestamps and skips the overwrite.
        Long t = System.currentTimeMillis();
        saveToSharePreferences(tKey, t);

        // If orginData is empty this stores nothing, and getContentValues below uploads the
        // previous content under the new timestamp.
        encryptContentToLocal(orginData);

        mCurrentAccount = getCurrentAccount();
        // Guards against a missing id, for example after getUserID returned null, by creating and
        // saving a new UUID before any upload.
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
        if (!"NONE".equals(mCurrentAccount)) {
            if (mUserID != null) {

                String gmailHash = EncryptUtil.MD5(mCurrentAccount);
                String appNameHash = EncryptUtil.MD5(context.getApplicationInfo().packageName);
                GPAccount gpAccount = new GPAccount(gmailHash, mUserID, appNameHash);


                // The mapping node is addressed by gpAccount.getAccount(), and the body {"<package
                // hash>":"<user id>"} adds or replaces one key under it.
                final String gpAccountRef = mGPAccountsRef + gpAccount.getAccount() + ".json" + token;
                String userRef = mUserRef + mUserID + ".json" + token;
                try {
                    HttpUtils.doPatchAsyn(gpAccountRef, "{\"" + gpAccount.getAppPkgName() + "\":\"" + gpAccount.getUserID() + "\"}", new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {

                        }
                    });
                    // The profile content is read back from preferences rather than taken from the
                    // argument.
                    UserProfile userProfile = new UserProfile(getContentValues(), t);
                    String bodyStr = new Gson().toJson(userProfile);
                    HttpUtils.doPatchAsyn(userRef, bodyStr, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Without an account, only the user node is updated, and it stays reachable only
            // through the user id.
            if (mUserID != null) {
                final String userRef = mUserRef + mUserID + ".json" + token;
                try {
                    UserProfile userProfile = new UserProfile(getContentValues(), t);
                    String bodyStr = new Gson().toJson(userProfile);
                    HttpUtils.doPatchAsyn(userRef, bodyStr, new HttpUtils.CallBack() {
                        @Override
                        public void onRequestComplete(String result) {
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the stored content string, or null when none is stored or the preferences cannot be
     * opened.
     */
    public String getContentValues() {
        String value = null;
        try {
            value = getEncryptSharePreferences().getString(vKey, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the stored sync time in milliseconds, or -1 when none is stored or reading fails.
     */
    public long getTimestamp() {
        long value = -1L;
        try {
            value = getEncryptSharePreferences().getLong(tKey, -1);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    public boolean isSharePrefenceExist() {
        CustomActivityManager.getInstance().getApplicationContext();
        long value = -1L;
        try {
            value = getEncryptSharePreferences().getLong(tKey, -1);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A timestamp of 0 counts as no local data, the same as a missing one.
        return value > 0;
    }

    /**
     * Has a side effect: mUserID is overwritten with the stored value, including null, so callers
     * that check mUserID afterwards see the stored state.
     */
    public String getUserID() {
        try {
            mUserID = getEncryptSharePreferences().getString(uKey, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mUserID;
    }

    /**
     * Opens the private preferences file chosen in init. It needs CustomActivityManager to hold a
     * context.
     */
    private SharedPreferences getEncryptSharePreferences() throws GeneralSecurityException, IOException {
        Context tmpContext = CustomActivityManager.getInstance().getApplicationContext();
        return tmpContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * True only when mFullPath is set and names a file that exists and is not empty.
     */
    public boolean isLocalFileExist() {
        if (!checkNull(mFullPath)) {
            File file = new File(mFullPath);
            if (file.exists() && file.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one value and applies asynchronously. Boolean, Float, Integer, Long and String are
     * stored; any other type reaches apply with no change. The log line calls toString, so value
     * must not be null.
     */
    private void saveToSharePreferences(String key, Object value) {

        TLog.d(TAG, "save:KEY = " + key + ",Value = " + value.toString());
        try {
            SharedPreferences.Editor editor = getEncryptSharePreferences().edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, ((String) value));
            }
            editor.apply();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the whole preferences map to dst with Java object serialisation. It returns true
     * only if the write finished without an IOException.
     */
    private boolean saveSharedPreferencesToFile(Context context, File dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // getAll returns a map of the stored values, which is serialisable as long as every
            // value is one of the standard preference types.
            output.writeObject(pref.getAll());
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Replaces the preferences with the map serialised in src. The clear and the puts share one
     * editor, so keys missing from the file are removed; if reading fails before apply, nothing
     * changes.
     */
    @SuppressWarnings({"unchecked"})
    private boolean loadSharedPreferencesFromFile(Context context, File src) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src));
            SharedPreferences.Editor prefEdit = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            prefEdit.clear();
            // Any value type other than the five handled below is dropped without a warning.
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                TLog.d(TAG, "read:KEY = " + key + ",Value = " + v.toString());

                if (v instanceof Boolean) prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float) prefEdit.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer) prefEdit.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long) prefEdit.putLong(key, ((Long) v).longValue());
                else if (v instanceof String) prefEdit.putString(key, ((String) v));
            }
            prefEdit.apply();
            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Drops the singleton and clears its endpoint fields and sync listener. A reference still held
     * by a caller keeps working, with those endpoints left null.
     */
    public static void destroy() {
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }


}
