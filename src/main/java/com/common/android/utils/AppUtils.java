/*
 * Static helpers shared across the app cover several jobs: Gson-based JSON conversion, deriving
 * file names and cache paths from URLs, density math for ad sizing, manifest meta-data lookup, a
 * network check, opening store pages, reading assets and random sampling. Several parts keep
 * process-wide static state: a lazily computed debug flag, the cached ApplicationInfo with its
 * meta-data Bundle, and two lists of registered Contexts for banner and rect ad updates. isDebug
 * reports true only after syncIsDebug has run. getString and the debug toast in fromJson need
 * CustomActivityManager to already hold the application context. The store-opening methods set
 * that manager's ignore-resume flag, with the timing described at each method.
 */
package com.common.android.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.drakeet.support.toast.ToastCompat;

public class AppUtils {
    private static String TAG = "AppUtils";
    //广告所需
    private static List<Context> contextForBannerList;
    private static List<Context> contextForRectList;

    /**
     * Tri-state: null until syncIsDebug runs, then fixed for the rest of the process, because
     * syncIsDebug only assigns while the field is still null.
     */
    private static Boolean isDebug;


    /**
     * Returns false while the flag is still null, so any call made before syncIsDebug gets false.
     */
    public static boolean isDebug() {
        if (isDebug != null && isDebug){
            return true;
        }
        return false;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info only once; later calls with other contexts
     * change nothing. A null ApplicationInfo stores false rather than null, so the lookup is not
     * retried.
     */
    public static void syncIsDebug(Context context){
        if (isDebug == null){
            isDebug = context.getApplicationInfo() != null
                    && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
    }

    /**
     * Returns an empty string, not null, when Gson throws, so callers can always concatenate the
     * result.
     */
    public static String toJson(Object object) {
        String result = "";
        try {
            result = new Gson().toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on any parse failure. When debug is on and the application context is known, it
     * also posts a toast with the offending json to the UI thread; the Runnable can capture json
     * because the parameter is effectively final.
     */
    public static <T> T fromJson(String json,Class<T> cls) {
        try{
           return new Gson().fromJson(json, cls);
        }catch (Exception e){
            e.printStackTrace();

            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = CustomActivityManager.getInstance().getApplicationContext();
                    if (context != null && AppUtils.isDebug()) {
                        ToastCompat.makeText(context,"json字符串格式可能不对哦:"+ json, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return null;
    }

    /**
     * True for any non-empty string the Gson parser accepts as some JSON element; null or empty
     * input returns false without parsing, and parse errors are swallowed.
     */
    public static boolean isJson(String json) {
        if(!TextUtils.isEmpty(json)) {
            try {
                JsonElement e = (new JsonParser()).parse(json);
                if (e != null) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    public static String getString(int resId) {
        // Falls back to an empty string when CustomActivityManager has no application context yet,
        // instead of failing.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null){
            return context.getString(resId);
        }
        return "";
    }

    /**
     * 根据url获取文件名
     * @param url
     * @return
     */
    public static String getFileNameFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole url. Example:
            // a/b/c.png gives c.png; a url ending in a slash gives an empty string.
            int index = url.lastIndexOf("/");
            url = url.substring(index + 1);
            return url;
        }
        return "";
    }

    /**
     * 根据url获取文件类型后缀
     * @param url
     * @return
     */
    public static String getFileExtFromUrl(String url) {
        String fileExt = "";
        String filename = getFileNameFromUrl(url);
        if (!TextUtils.isEmpty(filename)) {
            // The dot is searched only in the last path segment, so dots in directory names are
            // ignored. The extension keeps its leading dot and is lowercased: x/IMG.JPG gives
            // .jpg, and a name without a dot gives an empty string.
            int index = filename.lastIndexOf(".");
            if (index >= 0) {
                fileExt = filename.substring(index);
            }
        }
        TLog.d("TAG", "getFileExtFromUrl :url = " + url + ",ext = "+fileExt);


        return fileExt.toLowerCase();
    }


    /**
     * 根据url获取缓存文件存储路径
     * @param context
     * @param url
     * @return
     */
    public static String getCachedFilePathByUrl (Context context,String url) {
        // The directory always comes from BaseInternalManager.APP_FILES_DIR. The name is the MD5
        // encoding of the full url plus its lowercase extension, so the same url always maps to
        // the same path; an empty url returns null.
        String storePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();
        String locaFullPath = null;
        if (!TextUtils.isEmpty(url)) {
            String fileExt = getFileExtFromUrl(url);
            //文件名使用encode md5 + 后缀名的形式
            String filename = MD5Util.getValueEncodeByMD5(url);
            filename = filename + fileExt;
            locaFullPath = storePath + File.separator + filename;
        }

        return locaFullPath;
    }

    /**
     * 判断是否为平板设备
     * @param context
     * @return
     */
    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits of screenLayout and compares them with LARGE, so both
        // large and xlarge layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Cached after the first successful lookup and shared by the three accessors below; a failed
     * lookup leaves them null, so the next call tries again.
     */
    private static ApplicationInfo applicationInfo;
    private static Bundle applicationMetaData;

    /**
     * Re-runs initialization whenever either cached field is null. If the manifest has no
     * meta-data entries, the Bundle stays null and every call queries the PackageManager again.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        if (applicationInfo == null || applicationMetaData == null){
            try{
                initApplicationInfo(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return applicationInfo;
    }

    public static Bundle getApplicationMetaData(Context context) {
        if (applicationInfo == null || applicationMetaData == null){
            try{
                initApplicationInfo(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return applicationMetaData;
    }

    /**
     * Catches its own exceptions, so callers' catch blocks see nothing from it; it assigns the
     * fields only while either one is null.
     */
    private static void initApplicationInfo(Context context) {
        if (applicationInfo == null || applicationMetaData == null){
            try {
                applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                applicationMetaData = applicationInfo.metaData;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取mate-data中的配置值
     *
     * @param name
     *
     * @return
     */
    public static String getStringMetaData(Context context,String name) {
        // The fast path reads the cached Bundle. Any value type is returned through toString, so
        // integer meta-data 5 gives "5"; a missing key gives null.
        if (null != applicationInfo && applicationMetaData != null){
            Object object = applicationMetaData.get(name);
            return object != null ? object.toString() : null;
        }

        try {
            initApplicationInfo(context);
            // If initialization failed, applicationMetaData is still null and get() throws
            // NullPointerException, which the catch below turns into a null return.
            Object object = applicationMetaData.get(name);
            return object != null ? object.toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取设备基准尺寸
     * @param context
     * @return
     */
    public static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 根据设备尺寸，自适应Banner广告 大小
     *      宽度 >= 728dp：展示 728 * 90
     *      其余：320 * 50
     *
     * @param context
     * @return
     */
    public static int[] getAdjustBannerSize4Tablet(Context context){
        // Width in dp is computed with the system density from Resources.getSystem(), not the
        // given context. Example: 1536 px at density 2.0 is 768 dp and gets 728 by 90; 1080 px at
        // 3.0 is 360 dp and gets the 320 by 50 default.
        float dp = convertPixelsToDp(context.getResources().getDisplayMetrics().widthPixels);
        Log.d("AdsTools", "dp = " + dp);

        if (dp >= 728){
            return new int[]{728,90};
        }

        //默认320,50 Banner广告大小
        return new int[]{320,50};
    }

    /**
     * 目标设备是否适合显示 count 个 300*250的方块
     * @param context
     * @param count
     * @return
     */
    public static boolean isDeviceFit4MultipleRects(Context context,int count){
        float dp = convertPixelsToDp(context.getResources().getDisplayMetrics().widthPixels);
        Log.d("AdsTools", "dp = " + dp);

        // The comparison is strict: with count 2, a width of exactly 600 dp returns false and 601
        // dp returns true.
        if (dp > (count * 300)){
            return true;
        }
        return false;
    }

    public static float convertPixelsToDp(float px) {
        // Uses the system Resources, so the result follows the device display density and not any
        // per-context configuration. Example: 300 px at density 1.5 gives 200 dp.
        Resources resources = Resources.getSystem();
        float density =  resources.getDisplayMetrics().density;
        float realDp = px / density;
        return realDp;
    }

    // Convert density-independant pixels to pretty display pixels
    public static float convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        // Inverse of convertPixelsToDp: 50 dp at density 3.0 gives 150 px.
        float realPx = dp * resources.getDisplayMetrics().density;
        return realPx;
    }

    /**
     * 注册Context 用以banner 更新
     * @param context
     */
    public static void registerContextForBanner(Context context){
        // Null contexts are ignored, and a context already in the list is not added again, so one
        // unregister call always removes it.
        if (context != null){
            if (isContextRegisteredForBanner(context)){
                return;
            }

            if(contextForBannerList == null){
                contextForBannerList = new ArrayList<>();
            }
            contextForBannerList.add(context);
            Log.d(TAG, "++ => registerContextForBanner,context = " + context);
        }
    }

    /**
     * 反注册Context 用以banner 更新，不需要加载时，调用
     * @param context
     */
    public static void unRegisterContextForBanner(Context context){
        // Unregistering a null or unknown context, or one given before any registration, does
        // nothing; remove(Object) matches by equals.
        if (context != null && contextForBannerList != null){
            if (contextForBannerList.contains(context)){
                Log.d(TAG, "-- => unRegisterContextForBanner,context = " + context);
                contextForBannerList.remove(context);
            }
        }
    }

    public static boolean isContextRegisteredForBanner(Context context){
        // Returns false while nothing has ever been registered, because the list is still null.
        if (contextForBannerList != null && context != null){
            if (contextForBannerList.contains(context)){
                return true;
            }
        }

        return false;
    }

    /**
     * 注册Context 用以 更新信息流广告
     * @param context
     */
    public static void registerContextForRect(Context context){
        // Same rules as the banner registration, but on the separate rect list; one context can be
        // in both lists at once.
        if (context != null){
            if (isContextRegisteredForRect(context)){
                return;
            }

            if(contextForRectList == null){
                contextForRectList = new ArrayList<>();
            }
            contextForRectList.add(context);
            Log.d(TAG, "++ => registerContextForRect,context = " + context);
        }
    }

    /**
     * 反注册Context 用以 更新信息流广告，不需要加载时，调用
     * @param context
     */
    public static void unRegisterContextForRect(Context context){
        if (context != null && contextForRectList != null){
            if (contextForRectList.contains(context)){
                Log.d(TAG, "-- => unRegisterContextForRect,context = " + context);
                contextForRectList.remove(context);
            }
        }
    }

    public static boolean isContextRegisteredForRect(Context context){
        if (contextForRectList != null && context != null){
            if (contextForRectList.contains(context)){
                return true;
            }
        }

        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        if(context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which yields false;
        // isAvailable reports whether the network can be used, not whether it is connected.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isAvailable();
    }

    /**
     * 获取商店类型代码，固定为 Google Play (32)
     *
     * @param context
     * @return
     */
    public static int getStoreCode(Context context) {
        // Returns the constant regardless of the context passed; openAppStore chooses its branch
        // from this value.
        return PlatformCode.GOOGLE_PLAY;
    }

    public static boolean isTestAds(Context context) {
        return false;
    }

    public static void saveTestAdsInfo(Context context,String key,String value){
    }

    private static void openGooglePlay(Context context, String url){
        // Ignores calls that come within 1000 ms of the previous guarded call, so a double tap
        // opens the store once.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(1000L)) {
            return;
        }

        boolean success = false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = context.getPackageManager();

        // Looks through every activity that can view the url and takes the first one from the
        // com.android.vending package. setComponent then pins the intent to that activity, so no
        // chooser is shown.
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : infos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // NEW_TASK lets startActivity work from a non-Activity context such as the
                // application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                try{
                    context.startActivity(intent);
                    success =  true;
                    break;
                }catch (Exception e){
                    e.printStackTrace();
                    // A failed start also ends the loop, which leaves success false and shows the
                    // not-installed toast.
                    break;
                }
            }
        }

        if (success == false) {
            ToastCompat.makeText(context, "Google Play store is not installed!!!", Toast.LENGTH_SHORT).show();
        }

        // Set whether or not the store opened.
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
    }

    private static void openAmazonAppStore(Context context,String url) {
        try {
            // The intent is not pinned to a package, so the system resolves any handler for the
            // url. Only ActivityNotFoundException is caught, and the ignore-resume flag is set
            // only after a successful start.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);

        }catch (ActivityNotFoundException anfe) {
            ToastCompat.makeText(context, "Amazon App Store is not installed!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开商店页面，自动判断对应的商店类型，并通过该商店的pkg，加载页面
     * @param context
     * @param url
     */
    public static void openAppStore(Context context,String url) {
        // An empty url or a null context does nothing.
        if (!TextUtils.isEmpty(url) && context != null) {
            int storeCode = getStoreCode(context);
            if (PlatformCode.GOOGLE_PLAY == storeCode){
                // Google Play
                openGooglePlay(context,url);
                return;
            }else if (PlatformCode.AMAZON == storeCode){
                // Amazon
                openAmazonAppStore(context,url);
                return;
            }

            String pkgName = PlatformCode.getAppStorePkgName(context);
            String[] splits = null;
            // 45: 包名以 "|" 分隔，优先使用已安装的第一个
            if(PlatformCode.OPPO == storeCode){
                // In this branch the package string holds two names separated by |. The first is
                // used if it is installed, otherwise the second; for example a|b with only b
                // installed gives b.
                splits = pkgName.split("\\|");
                if(isAvilible(context,splits[0])){
                    pkgName = splits[0];
                }else{
                    pkgName = splits[1];
                }
            }
            launchAppDetail(context,url, pkgName);
        }
    }

    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Scans the full installed-package list on every call, so a null packageName returns
        // false.
        List<PackageInfo> packageInfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> packageNames = new ArrayList<String>();
        // 用于存储所有已安装程序的包名
        if (packageInfo != null) {
            for (int i = 0; i < packageInfo.size(); i++) {
                String name = packageInfo.get(i).packageName;
                packageNames.add(name);
            }
        }
        return packageNames.contains(packageName);// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
    }

    public static void launchAppDetail(Context mContext,String url, String marketPkg) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // A store that is not installed gets a toast posted to the UI thread instead of a
            // launch; otherwise setPackage pins the view intent to that store. Any exception is
            // swallowed, and the ignore-resume flag is set only after startActivity returns.
            if (!isAvilible(mContext, marketPkg)) {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastCompat.makeText(mContext, marketPkg + " is not installed!", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String loadLocalJsonFromAssets(Context context,String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // Reads the whole asset in a single read into a buffer sized by available(), then
            // decodes it as UTF-8; an IOException returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * 从一个list里面随机选去n个数据
     * @param listToBeSelected
     * @param n
     * @param <E>
     * @return
     */
    public static <E>List<E> randomSubList(List<E> listToBeSelected,int n){
        // A null source, or one with n or fewer elements, returns an immutable empty list that
        // callers must not add to.
        List<E> subList = Collections.emptyList();
        if(listToBeSelected!=null&&listToBeSelected.size()>n){//如果源list为空或size不大于n，返回空list
            subList = new ArrayList<E>(n);
            listToBeSelected = new ArrayList<E>(listToBeSelected); // the caller's list stays as it is
            Random random = new Random();
            // Each pick removes the chosen element from the working copy, so no element is picked
            // twice. Example: [a,b,c] with n 2 and index 1 picks b and leaves [a,c]; the next
            // index is drawn from 0 to 1.
            for(int i=0;i<n;i++){//拿出一个后下标变更，如果随机到已拿出过的下标，直接拿现在该下标对应的元素
                int index = random.nextInt(listToBeSelected.size());
                subList.add(listToBeSelected.get(index));
                listToBeSelected.remove(index);
            }
        }
        return subList;
    }
}
