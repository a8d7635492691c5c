/*
 * Loads a list of promoted apps from a JSON value stored on the device, caches their button image
 * and icons in the app files directory under MD5-of-URL names, and reports paths and show, close
 * and click events to a listener, the unityMessageListener and analytics. download(int) is the
 * entry point: in remote mode each image goes to downLoadImage on a pool of ten threads, and the
 * onSuccess/onFail callbacks fill the shared moreGamesReultBean. Once the button image and every
 * deduplicated icon have a path, notifyUpdateUI runs on the UI thread and the bean is saved as the
 * last good JSON. On failure, exceptionNotify loads that saved JSON or a bundled asset through
 * parseWithLocal, which trusts its paths without downloading. The deprecated init, DownloadThread
 * and downloadCallback path fetches JSON and images over HTTPS by itself.
 */
package com.common.android.moregame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that is also the ImageLoadListener handed to every downLoadImage task, so
 * all download results come back to onSuccess or onFail on this object.
 */
public class MoreGames implements ImageLoadListener {
    public static final String STR_DOMIN = "ServerBaseUrl";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_BMP = "bmp";
    public static final String TYPE_GIF = "gif";
    public static final String TYPE_JPG = "jpg";
    public static final String TYPE_PNG = "png";
    public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
    public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
    public static final String TAG_APP = "app";
    public static final String TAG_BTN_IMG = "btn_img";
    public static final String MORE_GAME_EVENT_SHOW = "moregame_show";
    public static final String MORE_GAME_EVENT_PARAM_SHOW = "show";
    public static final String MORE_GAME_EVENT_CLICK = "moregame_click";
    public static final String MORE_GAME_EVENT_IMPRESSION = "moregame_impression";
    public static final String MORE_GAME_EVENT_PARAM_ICON = "icon";
    public static final String MORE_GAME_EVENT_PARAM_STORE_ID = "store_id";
    private static final String TAG = "MoreGames";
    public static final String KEY_LAST_MOREGAME_JSON = "LastMoreGameJson";
    /**
     * Created by the getInstance overloads that take a Context and cleared by destroy, after which
     * getInstance() returns null until one of them runs again.
     */
    protected static MoreGames instance;
    /**
     * Static, so it is shared by every instance; the platform-taking constructor and setPlatform
     * both overwrite it.
     */
    protected static int mPlatform = PlatformCode.GOOGLE_PLAY;
    protected static StringBuilder Cache_StringBuilder = new StringBuilder();
    protected Context mContext;
    public static final int LOAD_LOCAL = 1;
    public static final int LOAD_REMOTE = 2;
    /**
     * URL-encoded referrer suffix added to the store link; clickedMoreGameButton appends the app's
     * icon_name as the campaign value, e.g. icon_name "abc" gives "...utm_campaign%3Dabc".
     */
    private static final String extMoreGameUrl1 = "&referrer=utm_source%3Dmoregame%26utm_medium%3Dmoregame%26utm_campaign%3D";
    private static final String extMoreGameUrl2 = "%26utm_campaign%3D";
    private String extMoreGameUrl = null;
    protected int downloadFlag;
    /**
     * Decides how the path getters behave: LOAD_LOCAL returns stored paths as they are, while
     * LOAD_REMOTE returns a path only if the file exists on disk; parseWithLocal forces
     * LOAD_LOCAL.
     */
    private int mLoadType = LOAD_REMOTE;
    protected MoreGameListener listener = null;
    private String gameObjName;
    private UnityMessageListener unityMessageListener;
    private String testUrl = "http://10.0.18.5:6789/more/android_amazon_magicalpony_paid/?platform=33&top=";
    private String testIosUrl = "https://services.vendor.example/more/princessnewmommybaby/en-US/00000000-0000-0000-0000-000000000000/?model=iPhone_Simulator&sysVer=9.0&bundleVer=1.4&bundleID=com.vendor.princessnewmommybaby&title=&v=2&top=&landscape=1";
    /**
     * Last parsed JSON; IconsPath keys are positions in its full apps list, while
     * DownloadedIconsPath keys are positions in getDeduplicatedApps().
     */
    protected MoreGameBean moreGameBean = null;
    /**
     * Replaced by a fresh bean at the start of each parse or remote download, so paths from an
     * earlier run never count toward completion; pool threads write to it through the synchronized
     * onSuccess.
     */
    protected MoreGamesReultBean moreGamesReultBean = new MoreGamesReultBean();
    private File dirFile = null;
    private final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
    private final String JSON = "json";
    private SharedPreferences sharedPreferences = null;
    /**
     * Created lazily by downLoadImage, then shut down and set to null when all icons finish or on
     * destroy, so the next download builds a new pool.
     */
    private ExecutorService fixedThreadPool = null;
    private String mUrl = null;
    private boolean bBackFromGP = false;
    /**
     * Stamped with the current time each time download starts.
     */
    long time = 0L;
    /**
     * Raised to 1 by exceptionNotify while it loads fallback JSON and lowered afterwards, so a
     * fallback is not started again while one is in progress.
     */
    private Integer mExceptionIndex = 0;

    /**
     * Stores the application context in place of an Activity so that the long-lived singleton does
     * not keep an Activity alive.
     */
    protected MoreGames(final Context context) {
        if (context instanceof Activity) {
            this.mContext = context.getApplicationContext();
        } else {
            this.mContext = context;
        }

        // Only a starting value; parseUrlToFilePath reads APP_FILES_DIR again on every call and
        // falls back to getFilesDir() when it is null.
        dirFile = BaseInternalManager.APP_FILES_DIR;
    }

    protected MoreGames(final Context context, int platform) {
        if (context instanceof Activity) {
            this.mContext = context.getApplicationContext();
        } else {
            this.mContext = context;
        }

        dirFile = BaseInternalManager.APP_FILES_DIR;

        // Changes the static platform for the whole process, not just for this instance.
        mPlatform = platform;
    }

    /**
     * Double-checked locking; the context is used only on the first call, and later calls return
     * the existing instance and ignore their argument.
     */
    public static MoreGames getInstance(Context context) {
        if (instance == null) {
            synchronized (MoreGames.class) {
                if (instance == null) {
                    instance = new MoreGames(context);
                }
            }
        }
        return instance;
    }

    public static MoreGames getInstance() {
        if (instance == null) {
            TLog.e(TAG, "MoreGames is not inited");
            return null;
        }
        return instance;
    }

    /**
     * The platform argument is applied only when this call creates the instance; if an instance
     * already exists, it is returned and mPlatform stays as it was.
     */
    public static MoreGames getInstance(Context context, int platform) {
        if (instance == null) {
            instance = new MoreGames(context, platform);
        }

        return instance;
    }

    public static int getPlatform() {
        return mPlatform;
    }

    public static void setPlatform(int platform) {
        mPlatform = platform;
    }

    public boolean isBackFromGP() {
        return bBackFromGP;
    }

    public void setBackFromGP(boolean backFromGP) {
        bBackFromGP = backFromGP;
    }

    /**
     * Only impression and click events carry the icon name and store id; any other type is sent
     * with an empty parameter map.
     */
    private void sendMoreGameEvent(String type, AppsBean appsBean) {
        HashMap<String, String> param = new HashMap<>();
        if (MORE_GAME_EVENT_IMPRESSION.equals(type)
                || MORE_GAME_EVENT_CLICK.equals(type)) {
            param.put(MORE_GAME_EVENT_PARAM_ICON, appsBean.icon_name);
            param.put(MORE_GAME_EVENT_PARAM_STORE_ID, appsBean.bundle_id);
        }
        AnalyticsManager.getInstance().sendEventByMap(type, param);
    }

    /**
     * index selects from the full apps list, not the deduplicated one, and must lie within its
     * bounds; with no loaded apps the click is ignored.
     */
    public void clickedMoreGameButton(int index) {
        if (moreGameBean == null || moreGameBean.apps == null || moreGameBean.apps.isEmpty()) {
            return;
        }
        AppsBean appsBean = moreGameBean.apps.get(index);
        sendMoreGameEvent(MORE_GAME_EVENT_CLICK, appsBean);
        extMoreGameUrl = extMoreGameUrl1 + appsBean.icon_name;
        String btn_img_url = moreGameBean.btn_img;
        if (!TextUtils.isEmpty(btn_img_url)) {
            // Takes the file name after the last slash and appends its part before the first
            // underscore, e.g. btn_img ".../blue_btn.png" turns the suffix into
            // "...utm_campaign%3Dabc-blue".
            btn_img_url = btn_img_url.substring(btn_img_url.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(btn_img_url)) {
                String[] split = btn_img_url.split("_");
                if (split.length > 0) {
                    extMoreGameUrl += "-" + split[0];
                }
            }
        }
        TLog.d(TAG, "More game ext = " + extMoreGameUrl);
        if (TextUtils.isEmpty(appsBean.icon_name)) {
            Log.e(TAG, "icon index = " + index + " icon_name is null");
        }
        // The store link uses the market scheme with bundle_id as the package id, followed by the
        // referrer suffix built above.
        String url = "market://details?id=" + appsBean.bundle_id;
        url += extMoreGameUrl;
        TLog.d(TAG, "Clicked TO Martket, url = " + url);
        AppUtils.openAppStore(mContext, url);
        // A click also fires the "shown" notifications and the cross_promotion analytics event.
        notifyMoreGamesShowed();
    }

    @Deprecated
    public void show(int which, HashMap<String, String> options) {
        // Extras use short keys: "or" holds orientation 0 and "an" holds which; options is not
        // passed on.
        Intent intent = new Intent(mContext, MoreGamesActivityForJNI.class);
        intent.putExtra("or", 0);//"orientation"
        intent.putExtra("an", which);//"which"
        // NEW_TASK is needed because mContext is the application context, and Android refuses
        // startActivity from a non-Activity context without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        notifyMoreGamesShowed();
    }

    @Deprecated
    public void show(int which) {
        show(which, null);
    }

    /**
     * Complete means a non-empty button path and exactly one DownloadedIconsPath entry per
     * deduplicated app, e.g. 5 apps of which 2 repeat give 3 deduplicated apps, so 3 entries are
     * needed.
     */
    private boolean isFinishedIconDownload() {
        return moreGamesReultBean != null
                && moreGameBean != null
                && !TextUtils.isEmpty(moreGamesReultBean.buttonImagePath)
                && moreGamesReultBean.DownloadedIconsPath != null
                && !moreGamesReultBean.DownloadedIconsPath.isEmpty()
                && moreGamesReultBean.DownloadedIconsPath.size() == moreGameBean.getDeduplicatedApps().size();
    }

    /**
     * Builds paths straight from JSON that needs no download, such as the last saved JSON or a
     * bundled asset, and sets LOAD_LOCAL so the getters return those paths without checking the
     * disk.
     */
    private void parseWithLocal(String localMoreGamesJson) {
        if (TextUtils.isEmpty(localMoreGamesJson)) {
            return;
        }
        moreGameBean = AppUtils.fromJson(localMoreGamesJson, MoreGameBean.class);
        if (moreGameBean == null) {
            return;
        }
        moreGameBean.deDuplicatedApps();
        moreGamesReultBean = new MoreGamesReultBean();
        //Local Success
        mLoadType = LOAD_LOCAL;
        // http URLs map to their cache file path; any other value is used unchanged as a path.
        if (moreGameBean.btn_img.startsWith("http")) {
            moreGamesReultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
        } else {
            moreGamesReultBean.buttonImagePath = moreGameBean.btn_img;
        }
        // The two maps are filled from different lists, so duplicates get an IconsPath entry but
        // not a DownloadedIconsPath entry.
        moreGamesReultBean.IconsPath.clear();
        moreGamesReultBean.DownloadedIconsPath.clear();
        for (int i = 0; i < moreGameBean.apps.size(); i++) {
            AppsBean appsBean = moreGameBean.apps.get(i);
            if (appsBean.icon.startsWith("http")) {
                moreGamesReultBean.IconsPath.put(i, parseUrlToFilePath(appsBean.icon));
            } else {
                moreGamesReultBean.IconsPath.put(i, appsBean.icon);
            }
        }

        for (int i = 0; i < moreGameBean.getDeduplicatedApps().size(); i++) {
            AppsBean appsBean = moreGameBean.getDeduplicatedApps().get(i);
            if (appsBean.icon.startsWith("http")) {
                moreGamesReultBean.DownloadedIconsPath.put(i, parseUrlToFilePath(appsBean.icon));
            } else {
                moreGamesReultBean.DownloadedIconsPath.put(i, appsBean.icon);
            }
        }

        // Since every path is filled in directly, this holds whenever btn_img is non-empty and at
        // least one deduplicated app exists; the JSON is then stored as the last good copy.
        if (isFinishedIconDownload()) {
            notifyUpdateUI();
            //保存最新的MoreGame信息缓存到本地
            TLog.i(TAG, "UPDATE LAST JSON = " + localMoreGamesJson);
            BaseInternalManager.saveLocalValueToFile(KEY_LAST_MOREGAME_JSON, localMoreGamesJson);
        }
    }

    /**
     * Reads the JSON stored under "more_games"; an empty value goes straight to the fallback,
     * LOAD_LOCAL parses without downloading, and any other load type downloads every image.
     */
    public void download(int loadType) {
        mLoadType = loadType;

        time = System.currentTimeMillis();
        String localMoreGamesJson = BaseInternalManager.getLocalValueFromFile("more_games");
        if (TextUtils.isEmpty(localMoreGamesJson))//Local Fail.
        {
            exceptionNotify();
        } else {
            moreGameBean = AppUtils.fromJson(localMoreGamesJson, MoreGameBean.class);
            // When parsing yields null, it returns with no fallback and no listener call.
            if (moreGameBean == null) {
                return;
            }
            //移除重复App
            moreGameBean.deDuplicatedApps();
            if (mLoadType == LOAD_LOCAL) {
                parseWithLocal(localMoreGamesJson);
            } else {
                // A fresh result bean means isFinishedIconDownload sees only images reported in
                // this run.
                moreGamesReultBean = new MoreGamesReultBean();
                moreGamesReultBean.DownloadedIconsPath.clear();
                moreGamesReultBean.IconsPath.clear();
                for (int i = 0; i < moreGameBean.apps.size(); i++) {
                    AppsBean appsBean = moreGameBean.apps.get(i);
                    // Null app entries get no IconsPath entry, so that position has no key.
                    if (appsBean != null) {
                        if (appsBean.icon.startsWith("http")) {
                            moreGamesReultBean.IconsPath.put(i, parseUrlToFilePath(appsBean.icon));
                        } else {
                            moreGamesReultBean.IconsPath.put(i, appsBean.icon);
                        }
                    }
                }
                // The button image is reported with index -1; icons use their deduplicated index
                // so that onSuccess keys line up with the size isFinishedIconDownload compares
                // against.
                downLoadImage(mContext, moreGameBean.btn_img, TAG_BTN_IMG, -1, this);
                for (int i = 0; i < moreGameBean.getDeduplicatedApps().size(); i++) {
                    AppsBean appsBean = moreGameBean.getDeduplicatedApps().get(i);
                    downLoadImage(mContext, appsBean.icon, TAG_APP, i, this);
                }
            }
        }
    }

    /**
     * Synchronized so two callers cannot each create a pool. Each task first reuses a cached file
     * whose header matches its extension, otherwise deletes it, downloads through Glide and copies
     * the result to the MD5-named path.
     */
    private synchronized void downLoadImage(final Context context, final String url, final String tag, final int fileIndex, final ImageLoadListener imageLoadListener) {
        if (fixedThreadPool == null) {
            fixedThreadPool = Executors.newFixedThreadPool(10);
        }
        fixedThreadPool.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        TLog.e(TAG, Thread.currentThread().getName());
                        // The same URL always maps to the same file, so later runs find images
                        // cached by earlier ones.
                        File pngFile = new File(parseUrlToFilePath(url));
                        if (pngFile.exists()) {
                            boolean result = isPicFormatRight(pngFile.getAbsolutePath());
                            if (result) {
                                imageLoadListener.onSuccess(tag, fileIndex, pngFile);
                                TLog.e(TAG, "file already exists:" + pngFile.getAbsolutePath());
                                return;
                            } else {
                                TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                                pngFile.delete();
                            }
                        }
                        try {
                            // submit().get() blocks this pool thread until Glide has the file,
                            // which is why it runs on the pool and not on the caller's thread.
                            File downloadedFile = Glide.with(context).asFile().load(url).submit().get();
                            boolean success = Utils.copyFile(downloadedFile, pngFile);
                            if (success && imageLoadListener != null) {
                                imageLoadListener.onSuccess(tag, fileIndex, pngFile);
                                TLog.e(TAG, "download success:" + pngFile.getAbsolutePath());
                            } else if (imageLoadListener != null) {
                                // A failed copy is reported through onFail, which starts the JSON
                                // fallback.
                                imageLoadListener.onFail(new IOException("Copy failed: " + pngFile.getAbsolutePath()));
                            }
                        } catch (Exception e) {
                            if (imageLoadListener != null) {
                                TLog.e(TAG, "download failed:" + e.getMessage());
                                imageLoadListener.onFail(e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Matches by prefix so that text after the extension is dropped: ".PNG?v=2" becomes ".png",
     * and ".webp" becomes "", leaving no extension.
     */
    private String getExt(String resExt) {
        if (TextUtils.isEmpty(resExt)) {
            return "";
        }
        resExt = resExt.toLowerCase();
        if (resExt.startsWith(".png")) {
            return ".png";
        } else if (resExt.startsWith(".jpeg")) {
            return ".jpeg";
        } else if (resExt.startsWith(".jpg")) {
            return ".jpg";
        }
        return "";
    }

    /**
     * Returns the cache path as the directory plus the MD5 of the whole URL plus a normalized
     * extension, or null for an empty URL or when no directory is available.
     */
    private String parseUrlToFilePath(String url) {
        String path = null;

        dirFile = BaseInternalManager.APP_FILES_DIR;
        if (dirFile == null) {
            dirFile = mContext.getFilesDir();
        }
        if (TextUtils.isEmpty(url) || dirFile == null) {
            return path;
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        String md5 = MD5Util.getValueEncodeByMD5(url);
        int index = url.lastIndexOf('.');
        String ext = "";
        if (index != -1) {
            ext = url.substring(index);
            ext = getExt(ext);
            path = dirFile.getAbsolutePath() + File.separator + md5 + ext;
        } else {
            path = dirFile.getAbsolutePath() + File.separator + md5;
        }

        return path;
    }

    /**
     * Listener callbacks are posted to the UI thread because this is reached from pool threads
     * through onSuccess.
     */
    private void notifyUpdateUI() {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "MoreGameIconDowloaded 下载完成");
                if (listener != null) {
                    listener.onMoreGameIconDowloaded();
                }
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    //通知Unity下载完成
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDownloadImagesFinished", "icons download finished");
                }
            }
        });
    }

    public void moreGameIconChanged(int gameIndex) {

    }

    /**
     * Walks keys 0 to size-1; in remote mode icons not yet on disk are skipped, so the list can be
     * shorter than apps, and duplicate apps repeat the same path.
     */
    public ArrayList<String> getIconsPath() {
        TLog.d(TAG, "getIconsPath is call ");
        ArrayList<String> iconsPaths = new ArrayList<String>();
        if (moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() > 0) {
            iconsPaths = new ArrayList<String>();
            for (int i = 0; i < moreGamesReultBean.IconsPath.size(); i++) {
                String path = moreGamesReultBean.IconsPath.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (mLoadType == LOAD_LOCAL) {
                        iconsPaths.add(path);
                    } else {
                        File file = new File(path);
                        if (file.exists()) {
                            iconsPaths.add(path);
                        }
                    }
                }
            }
        }
        TLog.i(TAG, "IconsPaths:" + iconsPaths);
        return iconsPaths;
    }

    public void setListener(MoreGameListener listener) {
        this.listener = listener;
    }

    /**
     * Returns "" rather than null when no usable path exists.
     */
    public String getButtonImagePath() {
        String btnImgPath = moreGamesReultBean.buttonImagePath;
        TLog.d(TAG, "getButtonImagePath is called , value: " + btnImgPath);
        String path = "";
        if (!TextUtils.isEmpty(btnImgPath)) {
            if (mLoadType == LOAD_LOCAL) {
                path = btnImgPath;
            } else {
                File file = new File(btnImgPath);
                if (file.exists()) {
                    path = btnImgPath;
                }
            }
        }
        return path;
    }

    @Deprecated
    public String getDefaultAppIconPath() {
        String defaultIconPath = moreGamesReultBean.defaultAppIconPath;
        TLog.d(TAG, "getDefaultAppIconPath is called , value: " + defaultIconPath);
        String path = "";
        if (!TextUtils.isEmpty(defaultIconPath)) {
            if (mLoadType == LOAD_LOCAL) {
                path = defaultIconPath;
            } else {
                File file = new File(defaultIconPath);
                if (file.exists()) {
                    path = defaultIconPath;
                }
            }
        }
        return path;
    }

    @Deprecated
    public String getFirstAppIconPath() {
        String firstAppIconPath = null;
        if (moreGamesReultBean.IconsPath != null && moreGamesReultBean.IconsPath.size() > 0) {
            firstAppIconPath = moreGamesReultBean.IconsPath.get(0);
        }
        TLog.d(TAG, "getFirstAppIconPath is called , value: " + firstAppIconPath);
        String path = "";
        if (!TextUtils.isEmpty(firstAppIconPath)) {
            if (mLoadType == LOAD_LOCAL) {
                path = firstAppIconPath;
            } else {
                File file = new File(firstAppIconPath);
                if (file.exists()) {
                    path = firstAppIconPath;
                }
            }
        }
        return path;
    }

    @Deprecated
    public String getSmallButtonImagePath() {
        String smallBtnImgPath = moreGamesReultBean.smallButtonImagePath;
        TLog.d(TAG, "getSmallButtonImagePath is called , value: " + smallBtnImgPath);
        String path = "";
        if (!TextUtils.isEmpty(smallBtnImgPath)) {
            if (mLoadType == LOAD_LOCAL) {
                path = smallBtnImgPath;
            } else {
                File file = new File(smallBtnImgPath);
                if (file.exists()) {
                    path = smallBtnImgPath;
                }
            }
        }
        return path;
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    /**
     * Joins the icon paths with commas and removes the trailing comma, e.g. ["a","b"] gives "a,b";
     * no icons gives "".
     */
    public String getIconsPathForUntiy3D() {
        StringBuilder iconsPath = new StringBuilder();
        ArrayList<String> iconsPaths = getIconsPath();
        if (iconsPaths != null && !iconsPaths.isEmpty()) {
            for (String path : iconsPaths) {
                iconsPath.append(path).append(",");
            }
            String iconsPathStr = iconsPath.toString();
            if (iconsPathStr.endsWith(",")) {
                iconsPathStr = iconsPathStr.substring(0, iconsPathStr.lastIndexOf(","));
            }
            return iconsPathStr;
        }
        return "";
    }

    /**
     * 获取圆角矩形图片方法
     *
     * @param bitmap 需要转化成圆角的图片
     * @param pixels 圆角的度数，数值越大，圆角越大
     * @return 处理后的圆角图片
     */
    public Bitmap getRoundRectBitmap(Bitmap bitmap, int pixels) {
        Bitmap roundRectBitmap = null;
        try {
            // Draws an opaque rounded rectangle, then draws the source with SRC_IN so its pixels
            // survive only inside that shape and the corners stay transparent; on any exception
            // the original bitmap is returned.
            roundRectBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundRectBitmap);
            // Only the alpha of this color matters, because SRC_IN keeps the source colors
            // wherever the mask is opaque.
            final int color = 0xff000000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            final float roundPx = pixels;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
        return roundRectBitmap;
    }

    /**
     * 根据文件流判断图片类型
     */
    public static String getPicType(FileInputStream fis) {
        // 魔数字节数
        byte[] byteCount = new byte[4];
        // Reads up to the first four bytes and compares their upper-case hex against the
        // signatures below; the read count is not checked, so unread positions stay zero.
        String str = "";
        try {
            // 读取文件流中一定byte位
            fis.read(byteCount, 0, 4);
            // 转化为大写字符串
            str = bytesToHexString(byteCount).toUpperCase();

            // contains() accepts a signature at any position in the eight hex characters, not only
            // at the start.
            if (str.contains("FFD8FF")) {
                return TYPE_JPG;
            } else if (str.contains("89504E47")) {
                return TYPE_PNG;
            } else if (str.contains("47494638")) {
                return TYPE_GIF;
            } else if (str.contains("424D")) {
                return TYPE_BMP;
            } else {
                return TYPE_UNKNOWN;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, so the caller must not use fis again afterwards.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * 根据每个字节的int值转为16进制字符串
     * 例如：传入的是一个字节数组，该数组包括的数据是【255,215,255】,
     * 返回的字符串是FFD7FF；
     */
    public static String bytesToHexString(byte[] src) {
        // null or empty input returns null; getPicType always passes a four-byte array, so it
        // never gets null here.
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // 将每个字节与0xFF进行与运算,然后转化为10进制，然后借助于Integer再转化为16进制
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2) {//如果十六进制只有一位，前面补0
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * True only when the detected type name ends the path, e.g. a PNG header in "x.png"; a PNG
     * header in "x.jpg" or a missing file gives false, and downLoadImage then deletes the file and
     * downloads again.
     */
    public static boolean isPicFormatRight(String picPath) {
        try {
            //文件流
            FileInputStream fis = new FileInputStream(new File(picPath));
            String picType = getPicType(fis);
            if (picType != null && !picType.equals(TYPE_UNKNOWN)) {
                if (picPath.endsWith(picType)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Notifies in this order: unityMessageListener, then listener, then the cross_promotion
     * analytics event.
     */
    public void notifyMoreGamesShowed() {

        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
        }

        if (listener != null) {
            listener.onMoreGameDidAppeared();
        }

        TLog.d(TAG, "show more game web page and send event by analytics");
        AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1L);
    }

    public void notifyMoreGamesClosed() {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");
        }
        if (listener != null) {
            listener.onMoreGameDidDisappeared();
        }
    }

    /**
     * shutdown lets queued image tasks finish, and clearing instance makes getInstance() return
     * null until a Context-taking overload creates a new one.
     */
    public void destroy() {
        if (fixedThreadPool != null) {
            fixedThreadPool.shutdown();
        }
        fixedThreadPool = null;
        instance = null;
    }

    @Override
    public synchronized void onSuccess(String tag, int fileIndex, File file) {
        String filePath = file.getAbsolutePath();
        if (tag.equals(TAG_BTN_IMG)) {
            moreGamesReultBean.buttonImagePath = filePath;
        }

        if (tag.equals(TAG_DEFAULT_APP_ICON)) {
            moreGamesReultBean.defaultAppIconPath = filePath;
        }

        if (tag.equals(TAG_SECONDARY_BTN_IMG)) {
            moreGamesReultBean.smallButtonImagePath = filePath;
        }

        if (tag.equals(TAG_APP)) {
            // The map is recreated if it is null, so the first icon result always has somewhere to
            // go.
            if (moreGamesReultBean.DownloadedIconsPath == null) {
                moreGamesReultBean.DownloadedIconsPath = new ConcurrentHashMap<Integer, String>();
            }
            moreGamesReultBean.DownloadedIconsPath.put(fileIndex, filePath);
        }
        if (isFinishedIconDownload()) {
            notifyUpdateUI();
            // Serializes the bean after deDuplicatedApps, so the saved JSON is the deduplicated
            // form.
            String jsonString = new GsonBuilder().create().toJson(moreGameBean);
            //保存最新的MoreGame信息缓存到本地
            TLog.i(TAG, "UPDATE LAST JSON = " + jsonString);
            BaseInternalManager.saveLocalValueToFile(KEY_LAST_MOREGAME_JSON, jsonString);
            if (fixedThreadPool != null) {
                fixedThreadPool.shutdown();
            }
            fixedThreadPool = null;
        }
    }

    @Override
    public void onFail(Exception e) {
        exceptionNotify();
    }

    /**
     * The fallback tries the JSON saved after the last complete load first, then a bundled asset
     * chosen by store: "moregames.json" for Google Play, otherwise "moregames-" plus the store
     * name plus ".json".
     */
    private void exceptionNotify() {
        synchronized (mExceptionIndex) {
            if (mExceptionIndex == 0) {
                mExceptionIndex++;
                String lastJsonString = BaseInternalManager.getLocalValueFromFile(KEY_LAST_MOREGAME_JSON);
                //判断更多游戏信息缓存是否有效
                if (TextUtils.isEmpty(lastJsonString)) {//若缓存更多游戏信息缓存无效则取本地默认的
                    String localMoreGameJsonFileName = null;
                    //根据应用商店选择本地配置
                    if (mContext != null) {
                        int platformCode = PlatformCode.getStoreCode(mContext);
                        if (platformCode != PlatformCode.GOOGLE_PLAY) {
                            String storeName = PlatformCode.getAppStoreName(mContext);
                            localMoreGameJsonFileName = "moregames-" + storeName + ".json";
                        } else {
                            localMoreGameJsonFileName = "moregames.json";
                        }
                    }
                    if (!TextUtils.isEmpty(localMoreGameJsonFileName)) {
                        TLog.i(TAG, "localMoreGameJsonFileName:" + localMoreGameJsonFileName);
                        String localMoreGameJson = MkSDK.getInstance().loadLocalJsonFromAssets(localMoreGameJsonFileName);
                        parseWithLocal(localMoreGameJson);
                    }
                } else {
                    parseWithLocal(lastJsonString);
                }
                // Lowered only after parseWithLocal returns, so later failures can run the
                // fallback again.
                mExceptionIndex--;
            }

        }
    }

    @Deprecated
    private void registerMoreGamesActionReceiver() {
        MoreGameActionBroadcastReceiver moreGameActionBroadcastReceiver = new MoreGameActionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISMISS);
        filter.addAction(MoreGameActionBroadcastReceiver.ACTION_MOREAPPS_DISPLAY);
        if (mContext != null) {
            mContext.registerReceiver(moreGameActionBroadcastReceiver, filter);
        }
    }

    @Deprecated
    private synchronized String requestMoreGameData() {
        StringBuilder result = new StringBuilder();
        if (TextUtils.isEmpty(mUrl)) {
            return null;
        }
        BufferedReader br = null;
        try {
            TLog.d(TAG, "icon url:" + mUrl);
            URL url = new URL(mUrl);// get IconsURLObject
            HttpsURLConnection conecter = (HttpsURLConnection) url.openConnection();// open HTTPConnection
            conecter.setDoOutput(true);
            conecter.setRequestMethod("GET");
            int code = conecter.getResponseCode();
            if (HttpsURLConnection.HTTP_OK == code) {
                br = new BufferedReader(new InputStreamReader(conecter.getInputStream()));
                String data = null;
                while ((data = br.readLine()) != null) {
                    result.append(data);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result.toString();
    }

    @Deprecated
    public void init() {
        sharedPreferences = mContext.getSharedPreferences(MOREGAME_PICTURE_CONFIG, Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String httpResponse = requestMoreGameData();
                String json = sharedPreferences.getString(JSON, "");
                // A fresh response is used only when it is non-empty and differs from the stored
                // JSON, or when nothing is stored yet.
                if (!TextUtils.isEmpty(httpResponse) && (!httpResponse.equals(json) || TextUtils.isEmpty(json))) {
                    TLog.d(TAG, "new json:" + httpResponse);
                    sharedPreferences.edit().putString(JSON, httpResponse).apply();
                    moreGameBean = parseJson(httpResponse);
                } else {
                    TLog.d(TAG, "old json:" + json);
                    moreGameBean = parseJson(json);
                }
                downLoadIcon(moreGameBean);
            }
        }).start();
    }

    @Deprecated
    private MoreGameBean parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MoreGameBean moreGameBean = new MoreGameBean();
        try {
            JSONObject jsonObject = new JSONObject(json);
            String btnImg = jsonObject.getString("btn_img");
            moreGameBean.btn_img = btnImg;
            TLog.i("parseJson------>", "btn_img: " + btnImg);
            JSONArray jsonArray = jsonObject.getJSONArray("apps");
            ArrayList<AppsBean> appList = parseJsonAppBean(jsonArray);
            moreGameBean.apps = appList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moreGameBean;
    }

    @Deprecated
    private MoreGamesReultBean parseToReult(MoreGameBean moreGameBean) {
        MoreGamesReultBean moreGamesReultBean = new MoreGamesReultBean();
        moreGamesReultBean.buttonImagePath = parseUrlToFilePath(moreGameBean.btn_img);
        if (moreGameBean.apps != null) {
            int count = moreGameBean.apps.size();
            for (int i = 0; i < count; i++) {
                String appIcon = parseUrlToFilePath(moreGameBean.apps.get(i).icon);
                moreGamesReultBean.IconsPath.put(i, appIcon);
            }
        }
        return moreGamesReultBean;
    }

    @Deprecated
    private ArrayList<AppsBean> parseJsonAppBean(JSONArray jsonArray) {
        ArrayList<AppsBean> appList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject appJsonObject = jsonArray.getJSONObject(i);
                AppsBean appsBean = new AppsBean();
                String bundle_id = appJsonObject.getString("bundle_id");
                appsBean.bundle_id = bundle_id;
                String icon = appJsonObject.getString("icon");
                appsBean.icon = icon;
                appList.add(appsBean);
                TLog.i("parseJson-app----->", "bundle_id: " + appsBean.bundle_id);
                TLog.i("parseJson-app----->", "icon: " + appsBean.icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appList;
    }

    @Deprecated
    private void downLoadIcon(MoreGameBean moreGameBean) {
        if (moreGameBean == null) {
            return;
        }
        if (!TextUtils.isEmpty(moreGameBean.btn_img)) {
            new Thread(new DownloadThread(moreGameBean.btn_img, TAG_BTN_IMG, -1)).start();
        }
        int appCount = moreGameBean.apps.size();
        for (int i = 0; i < appCount; i++) {
            AppsBean appsBean = moreGameBean.apps.get(i);
            if (appsBean != null && !TextUtils.isEmpty(appsBean.icon)) {
                new Thread(new DownloadThread(appsBean.icon, TAG_APP, i)).start();
            }
        }
    }

    @Deprecated
    private void downloadCallback(boolean isSuccess, String localUrl, String tag, int index) {
        synchronized (MoreGames.this) {
            synchronized (this) {
                TLog.d(TAG, "isSuccess: " + isSuccess + " tag: " + tag + " localPath: " + localUrl + " index:" + index);
                if (isSuccess) {
                    if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(localUrl)) {
                        if (tag.equals(TAG_BTN_IMG) && index < 0) {
                            moreGamesReultBean.buttonImagePath = localUrl;
                        }

                        if (tag.equals(TAG_DEFAULT_APP_ICON) && index < 0) {
                            moreGamesReultBean.defaultAppIconPath = localUrl;
                        }

                        if (tag.equals(TAG_SECONDARY_BTN_IMG) && index < 0) {
                            moreGamesReultBean.smallButtonImagePath = localUrl;
                        }

                        if (tag.equals(TAG_APP) && index >= 0) {
                            if (moreGamesReultBean.IconsPath == null) {
                                moreGamesReultBean.IconsPath = new ConcurrentHashMap<Integer, String>();
                            }
                            moreGamesReultBean.IconsPath.put(index, localUrl);
                        }
                    }
                }

                // The size check must hold before the values are scanned; the loop then requires
                // every stored path to be non-empty.
                if (!TextUtils.isEmpty(moreGamesReultBean.buttonImagePath)
                        && moreGamesReultBean.IconsPath != null
                        && moreGamesReultBean.IconsPath.size() == moreGameBean.apps.size()) {
                    Iterator<Map.Entry<Integer, String>> it = moreGamesReultBean.IconsPath.entrySet().iterator();
                    boolean result = false;
                    while (it.hasNext()) {
                        Map.Entry<Integer, String> entry = it.next();
                        if (TextUtils.isEmpty(entry.getValue())) {
                            result = false;
                            break;
                        } else {
                            result = true;
                        }
                    }
                    if (result) {
                        notifyUpdateUI();
                    }
                }
            }
        }
    }

    @Deprecated
    protected static void cleanStringCache() {
        Cache_StringBuilder.delete(0, Cache_StringBuilder.length());
    }

    @Deprecated
    public void refreshIcons() {
    }

    @Deprecated
    class DownloadThread implements Runnable {
        public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
        public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
        public static final String TAG_APP = "app";
        public static final String TAG_BTN_IMG = "btn_img";
        private String url = "";
        private String tag = "";
        private int index = -1;

        public DownloadThread(String url, String tag, int index) {
            this.url = url;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public void run() {
            InputStream is = null;
            HttpsURLConnection conn = null;

            File pngFile = new File(parseUrlToFilePath(url));
            if (pngFile.exists()) {
                boolean result = isPicFormatRight(pngFile.getAbsolutePath());
                if (result) {
                    TLog.i(TAG, "file : " + pngFile.getName() + ", has been downloaded, return.");
                    downloadCallback(true, pngFile.getAbsolutePath(), tag, index);
                    return;
                } else {
                    TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                    pngFile.delete();
                }
            }

            try {
                if (this.url == null && this.url.length() <= 0) {
                    downloadCallback(false, null, tag, index);
                    TLog.w(TAG, "run: DownloadThread error url is null");
                    return;
                }

                URL imageUrl = new URL(this.url);
                conn = (HttpsURLConnection) imageUrl.openConnection();

                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                if (code == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    downloadCallback(false, null, tag, index);
                    TLog.w(TAG, "run: DownloadThread exception errorCode : " + code);
                    return;
                }
            } catch (Exception e) {
                downloadCallback(false, null, tag, index);
                TLog.w(TAG, "run: DownloadThread Exception : " + e.getMessage());
                e.printStackTrace();
                return;
            }

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pngFile));
                    // A name ending in neither png nor jpg gets no compress call, so the file
                    // stays empty and the final callback reports failure.
                    if (pngFile.getName().endsWith("png")) {
                        TLog.d(TAG, pngFile.getName() + ">>pic will be saved as png ");
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                    } else if (pngFile.getName().endsWith("jpg")) {
                        TLog.d(TAG, pngFile.getName() + ">>pic will be saved as jpg ");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

                    }
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e) {
                downloadCallback(false, null, tag, index);
                TLog.w(TAG, "run: DownloadThread save file IOException : " + e.getMessage());
                e.printStackTrace();
                return;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }
            // Success is judged by the saved file having a length above zero.
            downloadCallback(pngFile.length() > 0, pngFile.getAbsolutePath(), tag, index);
        }
    }

    @Deprecated
    private class MoreGameActionBroadcastReceiver extends BroadcastReceiver {
        public static final String ACTION_MOREAPPS_DISMISS = "com.chartboost.MORE_APPS.DISMISS";
        public static final String ACTION_MOREAPPS_DISPLAY = "com.chartboost.MORE_APPS.DISPLAY";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_MOREAPPS_DISMISS.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidDisappear", "more game disappeared");
                }
                if (listener != null) {
                    listener.onMoreGameDidDisappeared();
                }
            } else if (ACTION_MOREAPPS_DISPLAY.equals(intent.getAction())) {
                if (AppPlateform.isUnity3D() && unityMessageListener != null) {
                    unityMessageListener.sendMessage(getGameObjName(), "OnMoreGameDidAppear", "more game appeared");
                }
                if (listener != null) {
                    listener.onMoreGameDidAppeared();
                }

                TLog.d(TAG, "show more game web page and send event by analytics");
                AnalyticsCenter.getInstace().sendEvent("cross_promotion", "moregame", null, -1L);
            }
        }
    }
}
