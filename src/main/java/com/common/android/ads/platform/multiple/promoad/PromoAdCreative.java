/*
 * Keeps the promo creatives of one ad slot, picks which one to show, and downloads their asset
 * files ahead of time. initDataFromJson parses a JSON array of DfpCustomPromo items and, while a
 * disk copy is under 24 hours old, merges it with that copy; it then groups the items by rank into
 * mDfpCustomPromoMap, sorts the ranks into mRankList, and collects items that are already showable
 * into mAssetsPreCachedList. updatePreloadAds fills mPreloadList with up to three items on the
 * first batch and one afterwards, then downloads them one after another on worker threads through
 * PRDownloader. When the last one finishes, it picks a random showable item from the lowest rank
 * and notifies the registered listeners. initDataFromJson must run with non-empty JSON before the
 * other methods, since it creates the map, the listener list and the main-thread handler; release
 * drops the handler and its pending messages.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoAdCreative {

    /**
     * Not final: initDataFromJson appends "_id:" plus the id on each call, so a second call adds a
     * second suffix to every later log line.
     */
    private String TAG = PromoAdCreative.class.getSimpleName();
    /**
     * Caps mPreloadList: preparePreloadList uses it on a new session, while
     * checkIfCanRemoveFromFullPreloadList and loopProcessPreloadAdsList treat a list of exactly
     * this size as full.
     */
    private static final int MAX_PRELOAD_COUNT = 3;

    /**
     * Rank to promos. Each bucket is created and filled in processData. Every picker walks the
     * ranks in ascending order, so a lower rank value is tried first.
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap;
    /**
     * Flat list of all known promos. saveSerializationJson writes it to disk inside a
     * CachedCreativeData wrapper, and updateCachedList replaces entries in it by unique key.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> cachedDfpCustomPromoList = null;
    /**
     * Ascending copy of the map's keys. It is rebuilt only by reSortRankKeyList at the end of
     * processData, so preparePreloadList and initAssetsPreCachedList see the ranks that existed at
     * that moment.
     */
    private ArrayList<Integer> mRankList = null;
    /**
     * Message codes for mPromoAdHandler. MSG_RETRY retries the current item, MSG_RETRY_OBJ and
     * MSG_BATCH_PRELOAD download the item carried in msg.obj, and loaded or failed messages
     * advance the batch counter.
     */
    private static final int MSG_RETRY = 1000;
    private static final int MSG_UPDATE = 1001;
    private static final int MSG_RETRY_OBJ = 1002;
    private static final int MSG_ASSET_LOADED = 1003;
    private static final int MSG_ASSET_LOAD_FAILED = 1004;
    private static final int MSG_BATCH_PRELOAD = 1005;

    /**
     * Codes returned by getFileTypeFromUrl, which returns -1 for any other extension. With -1, the
     * analytics switches in downloadPromoAdFileAssetFromUrl match no case.
     */
    private static final int FILE_IMG = 0x001;
    private static final int FILE_VIDEO = 0x002;
    private static final int FILE_GIF = 0x003;

    /**
     * Created in initDataFromJson. A CopyOnWriteArrayList iterates over a snapshot, so a listener
     * added while a notification loop runs on another thread does not disturb that loop.
     */
    private CopyOnWriteArrayList<PromoAdStateListener> mPromoAdStateListeners;
    /**
     * The item chosen for display. The batch path sets it in tryBatchDownloadAssets when there is
     * nothing to download, and in checkNextDownloadTurn after the last download; the deprecated
     * changeCurrentPromoAd also sets it.
     */
    private DfpCustomPromo mCurrentDfpCustomPromo;
    /**
     * Passed unchanged to every listener callback as the ad type.
     */
    private String mAdType;
    /**
     * Sent as "ads_id" in every download analytics bundle.
     */
    private String mAdCreativeId;
    /**
     * Set by checkCurrentPromoAdIsChanged. Only a listener whose getAdMarker() equals it receives
     * onPromoAdAssetDownloaded; with a null trigger, no listener does.
     */
    private String mTrigger;

    /**
     * Key of the disk cache: the JSON is stored in a file named by it, and the save time in shared
     * preferences under it plus "_TIME". It is set from the id passed to initDataFromJson, and an
     * empty id leaves it unchanged.
     */
    private String mUUID;

    /**
     * Created lazily by initGsonBuilder and used only for the CachedCreativeData wrapper. Incoming
     * JSON arrays are parsed with a fresh Gson each time.
     */
    private Gson mGson = null;
    /**
     * Items queued for the current batch download. preparePreloadList fills it, and the
     * batch-finished callback in updatePreloadAds clears it so the next batch starts empty.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mPreloadList = new CopyOnWriteArrayList<>();

    /**
     * Items whose assets count as ready: those showable at init and those whose batch download
     * succeeded. pickAvailableFromPreCachedAdsList chooses only from here, and preparePreloadList
     * skips anything already in it.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mAssetsPreCachedList = new CopyOnWriteArrayList<>();

    /**
     * Counts non-forced, non-VITIAL calls to cacheJsonInfoToDisk between disk saves.
     */
    int showedCounter = 0;

    public DfpCustomPromo getCurrentDfpCustomPromo() {
        return mCurrentDfpCustomPromo;
    }

    public boolean isAvailable() {
        if (mCurrentDfpCustomPromo != null) {
            return mCurrentDfpCustomPromo.isAvailableForShow();
        }
        return false;
    }

    /**
     * Check if 24h expired
     *
     * @return
     */
    public boolean isExpired() {

        boolean bExpired = false;

        // Reads the millisecond timestamp written by updateCachedTime. A missing value leaves the
        // result false, so processData then relies on the empty-cache test to choose the fresh
        // path.
        String cachedTime = BaseInternalManager.getLocalValueFromSP(mUUID + "_TIME");
        if (!TextUtils.isEmpty(cachedTime)) {

            long time = Long.parseLong(cachedTime);

            long tmpNow = System.currentTimeMillis();
            // Integer division truncates to whole hours. For example, 86,340,000 ms (23 h 59 min)
            // becomes 86,340 s and then 23 h, which is not expired; exactly 24 h gives 24, which
            // is. A clock set backwards gives a negative delta, which never expires.
            long tmpDelta = tmpNow - time;
            tmpDelta /= 1000;
            tmpDelta /= 3600;
            TLog.i(TAG, "check expired: delta =  " + tmpDelta + " hour(s)");
            if (tmpDelta >= 24) {
                bExpired = true;
            }
        }

        return bExpired;
    }

    /**
     * Remember the cached time
     */
    public void updateCachedTime() {
        // Stored as a decimal string because the preference helper takes strings; isExpired parses
        // it back with Long.parseLong.
        BaseInternalManager.saveLocalValueToSP(mUUID + "_TIME", "" + System.currentTimeMillis());
    }

    /**
     * Read back by initDataFromJson through getLocalValueFromFile under the same mUUID key.
     */
    public void updateCachedJson(String json) {
        BaseInternalManager.saveLocalValueToFile(mUUID, json);
    }

    private boolean bSorted = false;
    /**
     * The handler increments this on each loaded or failed message. Once it reaches
     * maxBatchDownloadCounter, both reset to 0 and mBatchPreloadAssetsListener fires.
     * tryBatchDownloadAssets and the batch-finished callback also reset them.
     */
    private int downloadCounter = 0;
    private int maxBatchDownloadCounter = 0; // Max counter

    /**
     * Built in initHandler as an anonymous subclass bound to the main looper; release sets it back
     * to null.
     */
    @SuppressLint("HandlerLeak")
    private Handler mPromoAdHandler;


    /**
     * Receives mPreloadList itself, not a copy, once preparePreloadList has filled it.
     */
    private interface MkPreloadAssetsListener{
        void onPreloadAssets(List<DfpCustomPromo> preloadList);
    }

    /**
     * Fired by checkNextDownloadTurn after the last position, and by the handler when the download
     * counter reaches its maximum.
     */
    private interface MkBatchPreloadAssetsListener {
        void onBatchPreloadFinished();
    }

    /**
     * imageFromLocal is true only when the file already existed on disk and no download was
     * started.
     */
    private interface MkPromoAdsFileDownloadCallback {
        void onComplete(boolean isSuccessful, boolean imageFromLocal);
    }

    /**
     * load data from json, can be new or cache
     *
     * @param json
     */
    public void initDataFromJson(String type, final String json, String id) {

        // An empty json returns before anything is created, so the map, the listener list and the
        // handler stay null. addPromoAdStateListener reads mPromoAdStateListeners without a null
        // check, so it needs an earlier call with non-empty json.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        if (!TextUtils.isEmpty(id)) {
            mAdCreativeId = id;
        }

        if (!TextUtils.isEmpty(id)) {
            mUUID = id;
        }

        mAdType = type;

        TAG = TAG + "_id:" + id;


        // These collections are created once and reused, so a later call merges into the existing
        // buckets instead of replacing them.
        if (mPromoAdStateListeners == null) {
            mPromoAdStateListeners = new CopyOnWriteArrayList<>();
        }


        if (mDfpCustomPromoMap == null) {
            mDfpCustomPromoMap = new ConcurrentHashMap<>();
        }

        if (mRankList == null) {
            mRankList = new ArrayList<>();
        }

        // Built before processData, so any retry message posted during loading has a handler to go
        // to.
        initHandler();

        // The cached file is read before processing; processData ignores it when the stored time
        // is 24 hours old or more.
        String cache = BaseInternalManager.getLocalValueFromFile(mUUID);
        processData(cache, json, mAdType);
    }

    private void initGsonBuilder() {
        if (mGson == null) {
            mGson = new GsonBuilder().create();
        }
    }

    /**
     * true until the first tryBatchDownloadAssets call finishes its synchronous part.
     * preparePreloadList queues MAX_PRELOAD_COUNT items while it is true and one item afterwards.
     */
    private boolean bNewSession = true;

    /**
     * Process json data
     *
     * @param cacheJson
     */
    private void processData(String cacheJson, String newJson, String type) {

        //No cache or expired cache
        if (isExpired() || TextUtils.isEmpty(cacheJson)) {

            // Fresh path. Each array element becomes a DfpCustomPromo; the host app's own bundle
            // is skipped, the installed state is refreshed, and the item goes into both its rank
            // bucket and the flat list that gets persisted.
            TLog.i(TAG, type + "--> new data:" + newJson);
            // JSON
            try {
                JsonParser parser = new JsonParser();
                // getAsJsonArray throws for a non-array document. The catch below then logs it,
                // leaving whatever was parsed so far in the map, and the timestamp and cache file
                // are not written.
                JsonArray array = parser.parse(newJson).getAsJsonArray();

                Gson gson = new Gson();
                long innerStart = System.currentTimeMillis();
                for (JsonElement obj : array) {
                    DfpCustomPromo dfpCustomPromo = gson.fromJson(obj, DfpCustomPromo.class);

                    if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                        continue;
                    }

                    boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
                    //Check if installed next line
                    dfpCustomPromo.setAppInstalled(installed);

                    List<DfpCustomPromo> dfpCustomPromoList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
                    if (dfpCustomPromoList == null) {
                        dfpCustomPromoList = new ArrayList<>();
                    }
                    // The duplicate check relies on DfpCustomPromo.equals; the bucket is put back
                    // with put so that a newly created list is stored in the map.
                    if (!dfpCustomPromoList.contains(dfpCustomPromo)) {
                        dfpCustomPromoList.add(dfpCustomPromo);
                    }

                    mDfpCustomPromoMap.put(dfpCustomPromo.getRank(), dfpCustomPromoList);


                    if (cachedDfpCustomPromoList == null) {
                        cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
                    }
                    if (!cachedDfpCustomPromoList.contains(dfpCustomPromo)) {
                        cachedDfpCustomPromoList.add(dfpCustomPromo);
                    }
                }
                long innerEnd = System.currentTimeMillis();
                TLog.i(TAG, "Promo ads json, parse json (loop json array) total cost:" + (innerEnd - innerStart) + " ms");

                long lcStart = System.currentTimeMillis();
                // Both writes run only when the whole loop finished without an exception. Writing
                // the time resets the 24-hour window to now.
                updateCachedTime();
                saveSerializationJson();
                long lcEnd = System.currentTimeMillis();
                TLog.i(TAG, "Promo ads json, save json cost:" + (lcEnd - lcStart) + " ms");
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

        }
        // Cache still valid
        else {
            // Cached path: the disk copy is still within 24 hours, so it is compared with the new
            // JSON by key and merged.
            TLog.i(TAG, "数据在24小时有效期内，开始相关处理逻辑---->>>");

            /**
             * Compare new objects difference with old objects, history or cached files
             */
            CopyOnWriteArrayList<DfpCustomPromo> cachedList = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<DfpCustomPromo> newList = new CopyOnWriteArrayList<>();

            // Created here only when null. If it already holds items from an earlier call, the
            // merge below appends to it.
            if (cachedDfpCustomPromoList == null) {
                cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
            }

            System.out.println(type + "--> cached data:" + cacheJson);

            CachedCreativeData cachedCreativeData = null;
            // For cached json
            try {
                initGsonBuilder();
                // The file holds the CachedCreativeData JSON written by saveSerializationJson. If
                // parsing fails, the error is logged and cachedList stays empty.
                cachedCreativeData = mGson.fromJson(cacheJson, CachedCreativeData.class);
                if (cachedCreativeData != null) {
                    cachedList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                }
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

            // For NEW json
            try {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(newJson).getAsJsonArray();
                Gson gson = new Gson();

                List<DfpCustomPromo> newCustomPromoList = new ArrayList<>();


                for (JsonElement obj : array) {
                    // New items get the same self-bundle skip and installed-state refresh as on
                    // the fresh path, but they do not touch the map yet.
                    DfpCustomPromo dfpCustomPromo = gson.fromJson(obj, DfpCustomPromo.class);

                    if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                        continue;
                    }
                    //Check if installed next line
                    boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
                    dfpCustomPromo.setAppInstalled(installed);
                    if (!newCustomPromoList.contains(dfpCustomPromo)) {
                        newCustomPromoList.add(dfpCustomPromo);
                    }
                }
                newList.addAll(newCustomPromoList);
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

            // Each key list holds unique keys in first-seen order, and each mixed key is the MD5
            // of their concatenation. Equal hashes therefore mean the same keys in the same order;
            // the same items in a new order count as a change.
            List<String> oldKeyList = getKeyListFromDataList(cachedList);
            List<String> newKeyList = getKeyListFromDataList(newList);
            String oldMixedKey = getAppendedKey(oldKeyList);
            TLog.i(TAG, "oldMixedKey:" + oldMixedKey);
            String newMixedKey = getAppendedKey(newKeyList);
            TLog.i(TAG, "newMixedKey:" + newMixedKey);
            boolean bUpdate = false;
            // Only when both hashes are non-empty does anything reach cachedDfpCustomPromoList or
            // the map. Otherwise this call adds no items, and reSortRankKeyList runs on whatever
            // the map already held.
            if (!TextUtils.isEmpty(oldMixedKey) && !TextUtils.isEmpty(newMixedKey)) {
                //Have no any changing
                if (oldMixedKey.equals(newMixedKey)) {
                    bUpdate = false;
                }
                //Updated or New Data is coming
                else {
                    bUpdate = true;
                    // Worked example: old keys [A,B,C] and new keys [B,D] give the intersection
                    // [B] and then [B,D]. C is dropped, B is taken from the cache and D from the
                    // new JSON.
                    List<String> mixedList = mixList(oldKeyList, newKeyList);
                    // Keys kept from the cache first, then the new ones
                    List<String> differenceList = unionListWithoutRepeat(mixedList, newKeyList);

                    if (differenceList != null && !differenceList.isEmpty()) {
                        for (String key : differenceList) {
                            // The cached object is preferred, so any state serialized with it
                            // survives the update; only keys missing from the cache take the
                            // freshly parsed object.
                            DfpCustomPromo dfpCustomPromo = getItemFromListByKey(cachedList, key);
                            if (dfpCustomPromo == null) {
                                dfpCustomPromo = getItemFromListByKey(newList, key);
                            }

                            if (dfpCustomPromo != null) {
                                cachedDfpCustomPromoList.add(dfpCustomPromo);
                            }
                        }
                    }
                }

                if (!bUpdate) {
                    // Unchanged data reloads the cached items as they were saved, without a
                    // duplicate check against the list's current contents.
                    cachedDfpCustomPromoList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                }

                // Rebuilds the rank buckets from the merged flat list and refreshes each item's
                // installed state, since the disk copy may be stale.
                for (int i = 0; i < cachedDfpCustomPromoList.size(); i++) {

                    DfpCustomPromo dfpCustomPromo = cachedDfpCustomPromoList.get(i);
                    if (dfpCustomPromo != null) {

                        boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
                        dfpCustomPromo.setAppInstalled(installed);

                        List<DfpCustomPromo> dfpCustomPromoList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
                        if (dfpCustomPromoList == null) {
                            dfpCustomPromoList = new ArrayList<>();
                        }
                        if (!dfpCustomPromoList.contains(dfpCustomPromo)) {
                            dfpCustomPromoList.add(dfpCustomPromo);
                        }

                        mDfpCustomPromoMap.put(dfpCustomPromo.getRank(), dfpCustomPromoList);
                    }

                }

                // The file is rewritten only when the keys changed. The timestamp is not touched
                // here, so expiry still counts from the last fresh parse.
                if (bUpdate) {

                    TLog.i(TAG, "To Update CacheJson");
                    saveSerializationJson();
                }
            }
        }

        TLog.i(TAG, "mDfpCustomPromoMap size = " + mDfpCustomPromoMap.size());
        // Must run before initAssetsPreCachedList, which walks mRankList in order.
        reSortRankKeyList();

        initAssetsPreCachedList();
    }


    /**
     * Persists only the flat list, wrapped in CachedCreativeData, under mUUID. Callers are
     * processData and the pool thread started by cacheJsonInfoToDisk.
     */
    private void saveSerializationJson() {
        initGsonBuilder();
        CachedCreativeData cachedCreativeData = new CachedCreativeData();
        cachedCreativeData.cachedDfpCustomPromoList = cachedDfpCustomPromoList;
        String info = mGson.toJson(cachedCreativeData);
        updateCachedJson(info);
    }

    /**
     * A null key list counts as not containing the key.
     */
    private boolean isKeyContainedInList(List<String> keyList, String key) {
        if (keyList != null) {
            return keyList.contains(key);
        }
        return false;
    }

    /**
     * Returns unique keys from getCalculatedUniqueKey in first-seen order; a null or empty source
     * gives an empty list.
     */
    private List<String> getKeyListFromDataList(List<DfpCustomPromo> srcList) {

        List<String> keyList = new ArrayList<>();

        if (srcList != null) {
            if (!srcList.isEmpty()) {
                for (DfpCustomPromo item : srcList) {
                    String key = item.getCalculatedUniqueKey();
                    if (!keyList.contains(key)) {
                        keyList.add(key);
                    }
                }
            }
        }

        return keyList;
    }

    /**
     * Concatenates the keys in order without a separator and hashes the result. Order matters, so
     * [A,B] and [B,A] give different hashes.
     */
    private String getAppendedKey(List<String> srcList) {
        StringBuilder sb = new StringBuilder();
        if (srcList != null) {
            for (String item : srcList) {
                sb.append(item);
            }
        }
        return MD5Util.getValueEncodeByMD5(sb.toString());
    }

    /**
     * Intersection in old-list order, built on copies so neither argument changes. For example,
     * old [A,B,C] and new [C,A] give [A,C].
     */
    public List<String> mixList(List<String> oldKeyList, List<String> newKeyList) {
        List<String> mixedList = new ArrayList<>(oldKeyList);

        ArrayList<String> tmpNewKeyList = new ArrayList<>(newKeyList);
        mixedList.retainAll(tmpNewKeyList);
        return mixedList;
    }

    //JOIN
    public List<String> unionList(List<String> oldKeyList, List<String> newKeyList) {
        // Plain concatenation that keeps duplicates: [A,B] and [B,C] give [A,B,B,C].
        List<String> mixedList = new ArrayList<String>(oldKeyList);
        ArrayList list2 = new ArrayList(newKeyList);
        mixedList.addAll(list2);
        return mixedList;
    }

    //JOIN without duplicates
    public List<String> unionListWithoutRepeat(List<String> oldKeyList, List<String> newKeyList) {
        // removeAll drops every key from the second list that is already present, so [A,B] and
        // [B,C] give [A,B,C]. Duplicates inside the first list are kept.
        List<String> result = new ArrayList<String>(oldKeyList);
        List<String> list2 = new ArrayList<String>(newKeyList);
        list2.removeAll(result);
        result.addAll(list2);
        return result;
    }

    /**
     * Linear search that returns the first item whose unique key equals key, or null when there is
     * none or the list is null or empty.
     */
    private DfpCustomPromo getItemFromListByKey(List<DfpCustomPromo> srcList, String key) {
        if (srcList != null) {
            if (!srcList.isEmpty()) {
                for (DfpCustomPromo item : srcList) {
                    String uniqueKey = item.getCalculatedUniqueKey();
                    if (uniqueKey.equals(key)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps both lists in step: each replaces the entry with the same unique key or appends the
     * item. The disk write that follows may be deferred by the counter.
     */
    public void updateCachedList(DfpCustomPromo dfpCustomPromo) {


        updateList(mAssetsPreCachedList, dfpCustomPromo);

        updateList(cachedDfpCustomPromoList, dfpCustomPromo);

        cacheJsonInfoToDisk(dfpCustomPromo, false);
    }

    public void cacheJsonInfoToDisk(DfpCustomPromo dfpCustomPromo, boolean bForce) {

        if (dfpCustomPromo == null) {
            return;
        }
        boolean bNeedSave = false;

        // A VITIAL item or bForce always saves and resets the counter. Otherwise the
        // post-increment compares before adding, so calls 1 to 5 see 0 to 4, and the sixth call
        // sees 5, saves and resets to 0.
        if (DfpCustomPromo.FLAG_VITIAL.equals(dfpCustomPromo.getType()) || bForce) {
            bNeedSave = true;
            showedCounter = 0;
        } else {
            //Cache it to disk once the counter has reached 5
            if (showedCounter++ == 5) {
                showedCounter = 0;
                bNeedSave = true;
            }
        }

        if (bNeedSave) {
            // The serialization and file write run on the shared thread pool, so the caller does
            // not wait for the disk.
            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    saveSerializationJson();
                }
            });
        }
    }

    private void updateList(CopyOnWriteArrayList<DfpCustomPromo> list, DfpCustomPromo
            dfpCustomPromo) {
        // Searches by unique key, not by equals, so a fresh object describing the same creative
        // replaces the stored one at its position.
        int updatePos = -1;
        for (int i = 0; i < list.size(); i++) {
            String tmpMixedKey = list.get(i).getCalculatedUniqueKey();
            String itemMixedKey = dfpCustomPromo.getCalculatedUniqueKey();
            if (tmpMixedKey.equals(itemMixedKey)) {
                updatePos = i;
                break;
            }
        }

        if (updatePos != -1) {
            list.set(updatePos, dfpCustomPromo);
        } else {
            list.add(dfpCustomPromo);
        }
    }

    public void addPromoAdStateListener(PromoAdStateListener promoAdStateListener) {
        if (promoAdStateListener != null) {
            // Null listeners are ignored, and a listener already present according to equals is
            // not added again.
            if (!mPromoAdStateListeners.contains(promoAdStateListener)) {
                mPromoAdStateListeners.add(promoAdStateListener);
            }
        }
    }

    private boolean isInited() {

        // True once at least one rank bucket exists.
        return mDfpCustomPromoMap != null && mDfpCustomPromoMap.size() > 0;
    }

    /**
     * Init Handler
     */
    private void initHandler() {

        if (mPromoAdHandler == null) {
            // Bound to the main looper, so retries and batch counting run one message at a time on
            // the UI thread, whichever worker thread posted them.
            mPromoAdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case MSG_RETRY:
                            tryDownloadAssets();
                            break;

                        case MSG_RETRY_OBJ:
                            DfpCustomPromo item = (DfpCustomPromo) msg.obj;
                            tryDownloadAssets(item);
                            // falls through to the download counter

                        case MSG_ASSET_LOADED:
                        case MSG_ASSET_LOAD_FAILED:
                            // Retry, loaded and failed messages all count toward the batch size
                            // here.
                            downloadCounter++;
                            if (downloadCounter >= maxBatchDownloadCounter) {
                                downloadCounter = 0; // Reset
                                maxBatchDownloadCounter = 0;
                                if (mBatchPreloadAssetsListener != null) {
                                    mBatchPreloadAssetsListener.onBatchPreloadFinished();
                                }
                            }
                            break;

                        case MSG_BATCH_PRELOAD:
                            TLog.i(TAG, "-------MSG_BATCH_PRELOAD-------");
                            DfpCustomPromo batchItem = (DfpCustomPromo) msg.obj;
                            // Starts the per-item download path for the item in msg.obj.
                            tryDownloadAssets(batchItem);
                            break;
                    }
                }
            };
        }
    }

    /**
     * 刷新所有Dfp广告的安装状态
     * <p>
     * Refresh installed state of all promos
     */
    public void updateAppInstalledState() {

        // Only a change from not installed to installed is applied. Once an item is marked
        // installed, this method never sets it back to false.
        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return;
        }

        // Iterators over a ConcurrentHashMap key set are weakly consistent, so other threads may
        // change the map during the walk without an exception.
        Set<Integer> ranks = mDfpCustomPromoMap.keySet();
        Iterator iterator = ranks.iterator();
        while (iterator.hasNext()) {
            int key = (int) iterator.next();
            List<DfpCustomPromo> tmpList = mDfpCustomPromoMap.get(key);
            if (tmpList != null && !tmpList.isEmpty()) {

                for (DfpCustomPromo dfpCustomPromo : tmpList) {

                    String bundleId = dfpCustomPromo.getBundleId();
                    if (!TextUtils.isEmpty(bundleId)) {
                        boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(bundleId);

                        boolean oldInstalled = dfpCustomPromo.isAppInstalled();
                        if (!oldInstalled) {
                            dfpCustomPromo.setAppInstalled(installed);
                            if (installed) {
                                updateCachedList(dfpCustomPromo);
                                // A newly installed app is persisted through updateCachedList, and
                                // the manager is told to refresh the creative for this mUUID and
                                // trigger.
                                PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mUUID, mTrigger);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Scans every rank and returns the first item whose non-empty uuid equals the argument; an
     * empty argument always gives null.
     */
    private DfpCustomPromo getDfpCustomPromoByUUId(String uuid) {

        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return null;
        }

        Set<Integer> ranks = mDfpCustomPromoMap.keySet();
        Iterator iterator = ranks.iterator();
        while (iterator.hasNext()) {
            int key = (int) iterator.next();
            List<DfpCustomPromo> tmpList = mDfpCustomPromoMap.get(key);
            if (tmpList != null && !tmpList.isEmpty()) {

                for (DfpCustomPromo dfpCustomPromo : tmpList) {

                    String localUUId = dfpCustomPromo.getUuid();
                    if (!TextUtils.isEmpty(localUUId)) {

                        if (!TextUtils.isEmpty(uuid)) {
                            if (localUUId.equals(uuid)) {
                                return dfpCustomPromo;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Switch to NEXT Campaign to show
     */
    @Deprecated
    private void changeCurrentPromoAd() {
        if (mCurrentDfpCustomPromo != null) {

            // Restarts the rank search at the current item's rank, which includes that rank's
            // other items, and leaves the current item null when nothing is found.
            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromoByRank(mCurrentDfpCustomPromo.getRank());
            if (mCurrentDfpCustomPromo == null) {
                TLog.i(TAG, "递归查找没有找到可用的 DfpCustomPromo, 已没有可用显示的广告");
            }
        } else {
            TLog.i(TAG, "正在尝试调用pickAvailableDfpCustomPromo()获取可用对象");
            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromo();
        }

        if (mCurrentDfpCustomPromo != null) {
            tryDownloadAssets();
        }
    }

    private MkBatchPreloadAssetsListener mBatchPreloadAssetsListener = null;

    /**
     * Uses the same filter as calculateDownloadList: the item may still retry and its files are
     * not yet available.
     */
    private int calculateDownloadCount(List<DfpCustomPromo> list) {
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            DfpCustomPromo dfpCustomPromo = list.get(i);
            if (dfpCustomPromo.canRetryDownload()) {
                if (!dfpCustomPromo.checkAdFilesAvailable()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 计算出所有可用的去下载广告资源对象(去除已经缓存的)
     * <p>
     * Need pre-load, exclude those has cached assets
     *
     * @param list original source
     * @return result list
     */
    private List<DfpCustomPromo> calculateDownloadList(List<DfpCustomPromo> list) {

        List<DfpCustomPromo> reList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            DfpCustomPromo dfpCustomPromo = list.get(i);
            if (dfpCustomPromo.canRetryDownload()) {
                if (!dfpCustomPromo.checkAdFilesAvailable()) {
                    TLog.i(TAG, "[[TJL]]>>>Batch to load item:" + dfpCustomPromo + ",rank = " + dfpCustomPromo.getRank() + ",frequency = " + dfpCustomPromo.getFrequency());
                    reList.add(dfpCustomPromo);
                }
            }
        }

        return reList;
    }

    /**
     * 更新批量资源列表的预加载
     * <p>
     * Update Batch Preload
     *
     * @return
     */
    public boolean updatePreloadAds() {
        // Runs on a new worker thread: it builds the preload list and starts the batch. The finish
        // callback resets the counters and clears mPreloadList, so the next call starts empty.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            TLog.e(TAG, "CALL updatePreloadAds() on thread:" + Thread.currentThread().getName());
            cachePreloadAdsList(preloadAssets -> tryBatchDownloadAssets(preloadAssets, () -> {
                TLog.i(TAG, "onBatchPreloadFinished------");
                downloadCounter = 0;
                maxBatchDownloadCounter = 0;
                if (mPreloadList != null) {
                    mPreloadList.clear();
                }
            }));
        });
        // The work is only scheduled at this point, so the return value carries no result.
        return false;
    }

    public void checkCurrentPromoAdIsChanged(String trigger) {
        // Stored before the batch starts, so listener filtering by getAdMarker during this batch
        // uses the new trigger.
        mTrigger = trigger;
        updatePreloadAds();
    }


    /**
     * Check assets availability
     *
     * @return
     */
    public boolean isAdAssetsAvailable() {

        if (mCurrentDfpCustomPromo != null) {
            return mCurrentDfpCustomPromo.isAvailableForShow();
        }

        return false;
    }

    /**
     * Return a map of DfpCustomPromo objects
     *
     * @param json
     * @return
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String json) {

        // Builds a standalone map without touching instance state. Unlike processData, it does not
        // skip the host app's bundle and does not catch parse errors, which reach the caller.
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> dfpCustomPromoMap = new ConcurrentHashMap<>();

        if (TextUtils.isEmpty(json)) {
            return dfpCustomPromoMap;
        }

        JsonParser parser = new JsonParser();
        JsonArray array = parser.parse(json).getAsJsonArray();
        Gson gson = new Gson();
        for (JsonElement obj : array) {
            DfpCustomPromo dfpCustomPromo = gson.fromJson(obj, DfpCustomPromo.class);
            boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
            dfpCustomPromo.setAppInstalled(installed);

            List<DfpCustomPromo> dfpCustomPromoList = dfpCustomPromoMap.get(dfpCustomPromo.getRank());
            if (dfpCustomPromoList == null) {
                dfpCustomPromoList = new ArrayList<>();
            }
            if (!dfpCustomPromoList.contains(dfpCustomPromo)) {
                dfpCustomPromoList.add(dfpCustomPromo);
            }

            dfpCustomPromoMap.put(dfpCustomPromo.getRank(), dfpCustomPromoList);
        }

        return dfpCustomPromoMap;
    }


    /**
     * Synchronized. It matches by bundle id only inside the item's own rank bucket, replaces the
     * first match, and notifies every listener regardless of trigger. A missing bucket or no match
     * changes nothing.
     */
    public synchronized void updateCache(DfpCustomPromo dfpCustomPromo) {

        if (mDfpCustomPromoMap != null && dfpCustomPromo != null) {
            List<DfpCustomPromo> dfpCustomPromoList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
            if (dfpCustomPromoList == null) {
                return;
            }

            for (int i = 0; i < dfpCustomPromoList.size(); i++) {
                if (dfpCustomPromoList.get(i).getBundleId().equals(dfpCustomPromo.getBundleId())) {
                    dfpCustomPromoList.set(i, dfpCustomPromo);

                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        if (listener != null) {
                            listener.onCurrentPromoAdUpdated(dfpCustomPromo, mAdType);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the smallest existing rank greater than currentRank. For example, with ranks
     * {1,3,7}, 3 gives 7 and 7 gives -1.
     */
    public int getNextRank(int currentRank) {

        ArrayList<Integer> keySet = new ArrayList<>(mDfpCustomPromoMap.keySet());
        //SORT ASC
        Collections.sort(keySet, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (o1 > o2) ? 1 : -1;
            }
        });

        for (int i = 0; i < keySet.size(); i++) {
            int tmpRank = keySet.get(i);
            if (tmpRank > currentRank) {
                return tmpRank;
            }
        }

        return -1;

    }

    private boolean checkIsSelfAppBundleId(String bundleId) {

        // false when there is no application context or the bundle id is empty, so such items are
        // never skipped as the host app.
        boolean bSame = false;

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null && !TextUtils.isEmpty(bundleId)) {
            String packageName = context.getApplicationInfo().packageName;
            bSame = bundleId.equals(packageName);
        }

        return bSame;
    }

    /**
     * @param rank
     * @return
     */
    @Deprecated
    public DfpCustomPromo pickAvailableDfpCustomPromoByRank(int rank, String... excludedBundles) {
        if (mDfpCustomPromoMap == null) {
            return null;
        }

        // A rank missing from the map ends the recursion with null, which is the only way it stops
        // without a pick.
        if (!mDfpCustomPromoMap.containsKey(rank)) {
            return null;
        }
        TLog.i(TAG, "===>>>Pick Available DfpCustomPromo in level:" + rank);
        List<DfpCustomPromo> list = mDfpCustomPromoMap.get(rank);
        if (list != null) {
            List<DfpCustomPromo> tmpList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                DfpCustomPromo item = list.get(i);
                if (item != null) {
                    boolean bResult = true;
                    if (excludedBundles != null) {
                        // With no excluded bundles the varargs array is empty, not null, so the
                        // check runs but excludes nothing.
                        List<String> excludeList = Arrays.asList(excludedBundles);
                        if (excludeList.contains(item.getBundleId())) {
                            bResult = false;
                        }
                    }

                    if (bResult && item.isAvailableForPick()) {
                        tmpList.add(item);
                    }
                }
            }

            if (!tmpList.isEmpty()) {
                // Picks uniformly at random among the eligible items of this rank.
                int index = new Random().nextInt(tmpList.size());
                DfpCustomPromo tmp = tmpList.get(index);
                TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + rank);
                return tmp;
            } else {
                TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + rank);
            }
        }

        // Tries the next rank. If rank + 1 does not exist, it scans up to the largest rank for the
        // next one that does. For example, with ranks [1,4,6], a failure at 1 jumps to 4, while a
        // failure at 6 tries 7, which is absent, so the result is null.
        int index = rank + 1;
        TLog.i(TAG, "递归开始,index = " + index);
        if (mRankList == null || mRankList.isEmpty()) {
            return pickAvailableDfpCustomPromoByRank(index, excludedBundles);
        }

        ConcurrentHashMap<Integer, Integer> map = new ConcurrentHashMap<>();
        for (Integer item : mRankList) {
            map.put(item, item);
        }
        //Is exist
        Integer existValue = map.get(index);

        if (null == existValue) {

            int tmpValue = index;

            int maxValue = mRankList.get(mRankList.size() - 1);
            for (int i = tmpValue; i <= maxValue; i++) {

                existValue = map.get(i);
                if (existValue == null) {
                    continue;
                }

                if (index != existValue) {
                    index = existValue;
                    TLog.i(TAG, "递归index递增没有找到，直接跳到下一个index = " + index);
                    break;
                }
            }
        }

        return pickAvailableDfpCustomPromoByRank(index, excludedBundles);
    }

    /**
     * Tries random items. Each one that is not showable is removed from tmpList itself, so the
     * caller's list shrinks, and an emptied list gives null.
     */
    public DfpCustomPromo findItemToShow(List<DfpCustomPromo> tmpList) {

        if (tmpList != null) {
            if (!tmpList.isEmpty()) {
                int tmpIndex = new Random().nextInt(tmpList.size());
                DfpCustomPromo item = tmpList.get(tmpIndex);
                if (item != null) {
                    TLog.i(TAG, "     ===>>> try to pickAvailableFromPreloadAdsList For next show: in level: " + item.getRank() + ", index = " + tmpIndex + ", showed times = " + item.getShowedCounter() + ",frequency = " + item.getFrequency());
                    if (item.isAvailableForShow()) {
                        TLog.i(TAG, "     ===>>> pickAvailableFromPreloadAdsList For next show: [SUCCESSFULLY] in level: " + item.getRank() + ", index = " + tmpIndex + ", showed times = " + item.getShowedCounter() + ",frequency = " + item.getFrequency() + ",random item =" + item);
                        return item;
                    } else {
                        tmpList.remove(item);
                    }
                }
                return findItemToShow(tmpList);
            }
        }
        return null;
    }

    /**
     * Pick from available assets, which can be shown, is random
     *
     * @return
     */
    public DfpCustomPromo pickAvailableFromPreCachedAdsList(String caller) {

        TLog.e(TAG, "[[TJL]]>>>pickAvailableFromPreCachedAdsList:" + caller);

        // Groups the ready items by rank into temporary buckets. findItemToShow prunes only those
        // copies, so mAssetsPreCachedList keeps its non-showable items.
        if (!mAssetsPreCachedList.isEmpty()) {
            ConcurrentHashMap<Integer, List<DfpCustomPromo>> tmpMap = new ConcurrentHashMap<>();
            for (int i = 0; i < mAssetsPreCachedList.size(); i++) {
                DfpCustomPromo item = mAssetsPreCachedList.get(i);
                TLog.i(TAG, "[[TJL]]>>>mAssetsPreCachedList item = " + item);
                Integer rank = item.getRank();
                List<DfpCustomPromo> value = null;
                if (!tmpMap.containsKey(rank)) {
                    value = new ArrayList<>();
                    value.add(item);
                    tmpMap.put(rank, value);
                } else {
                    tmpMap.get(rank).add(item);
                }
            }


            if (!tmpMap.isEmpty()) {

                List<Integer> mapKeys = new ArrayList<>(tmpMap.keySet());
                //SORT ASC
                Collections.sort(mapKeys, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return (o1 > o2) ? 1 : -1;
                    }
                });

                // Ranks are tried in ascending order; the first rank with a showable item wins,
                // and every listener is told of the new current item.
                for (int i = 0; i < mapKeys.size(); i++) {
                    Integer key = mapKeys.get(i);
                    TLog.e(TAG, "[[TJL]]>>>pickAvailableFromPreCachedAdsList,mapKeys size = " + mapKeys.size() + ",current key = " + key);
                    List<DfpCustomPromo> value = tmpMap.get(key);
                    if (value != null) {
                        DfpCustomPromo item = findItemToShow(value);

                        if (item != null) {
                            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                                if (listener != null) {
                                    listener.onCurrentPromoAdUpdated(item, mAdType);
                                }
                            }
                            return item;
                        }
                    }
                }
            }
        }

        return null;
    }

    private void reSortRankKeyList() {

        if (mDfpCustomPromoMap == null) {
            return;
        }
        // Replaces the list object rather than sorting in place, so any older reference keeps its
        // previous contents.
        mRankList = new ArrayList<>(mDfpCustomPromoMap.keySet());

        Collections.sort(mRankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (o1 > o2) ? 1 : -1;
            }
        });
    }

    private void initAssetsPreCachedList() {

        if (mDfpCustomPromoMap == null) {
            return;
        }

        // Adds showable items in rank order, with duplicates judged by isEquals. Items are never
        // removed from the pre-cached list here.
        for (int i = 0; i < mRankList.size(); i++) {
            int rank = mRankList.get(i);
            List<DfpCustomPromo> dfpCustomPromoList = mDfpCustomPromoMap.get(rank);
            if (dfpCustomPromoList != null) {
                for (int j = 0; j < dfpCustomPromoList.size(); j++) {
                    DfpCustomPromo item = dfpCustomPromoList.get(j);
                    if (item != null && item.isAvailableForShow()) {

                        if (!isContained(mAssetsPreCachedList, item)) {
                            mAssetsPreCachedList.add(item);
                        }
                    }
                }
            }
        }


        if (mAssetsPreCachedList != null) {
            TLog.e(TAG,"initAssetsPreCachedList: size = " + mAssetsPreCachedList.size());
        }

    }

    /**
     * Compares with DfpCustomPromo.isEquals rather than equals; a null newItem always gives false.
     */
    private boolean isContained(List<DfpCustomPromo> srcList, DfpCustomPromo newItem) {

        boolean bContained = false;

        for (int i = 0; i < srcList.size(); i++) {
            DfpCustomPromo dfpCustomPromo = srcList.get(i);
            if (newItem != null) {
                if (dfpCustomPromo.isEquals(newItem)) {
                    bContained = true;
                    break;
                }
            }
        }

        return bContained;
    }


    /**
     * 检查是否可以移除预加载列表（mPreloadList）满载的元素
     * <p>
     * Check if mPreloadList can remove one object
     */
    private synchronized boolean checkIfCanRemoveFromFullPreloadList() {

        boolean bRemoved = false;
        // Acts only when the list is exactly full. It removes the first item whose files exist and
        // that was shown at least once, otherwise the oldest entry at index 0, and returns true
        // whenever it removed something.
        if (mPreloadList != null && mPreloadList.size() == MAX_PRELOAD_COUNT) {
            for (int i = 0; i < MAX_PRELOAD_COUNT; i++) {
                DfpCustomPromo item = mPreloadList.get(i);
                if (item.checkAdFilesAvailable()) {
                    if (item.getShowedCounter() > 0) {
                        mPreloadList.remove(i);
                        bRemoved = true;
                        break;
                    }
                }
            }

            if (!bRemoved) {
                mPreloadList.remove(0);
                bRemoved = true;
            }
        }

        return bRemoved;
    }

    @Deprecated
    private void refreshPreloadList() {

        if (mPreloadList != null && !mPreloadList.isEmpty()) {

            CopyOnWriteArrayList<DfpCustomPromo> tmpList = new CopyOnWriteArrayList<>();
            for (int i = 0; i < mPreloadList.size(); i++) {
                DfpCustomPromo preloadItem = mPreloadList.get(i);
                TLog.i(TAG, "mPreloadList, preloadItem = " + preloadItem);
                if (preloadItem.isAvailableForShow()) {
                    tmpList.add(preloadItem);
                }
            }
            TLog.i(TAG, "----cachePreloadAdsList--tmpList size=" + tmpList.size());
            // If no item is showable, the old list is kept rather than replaced with an empty one.
            if (tmpList.size() > 0) {
                mPreloadList = tmpList;
            }

            try {
                checkIfCanRemoveFromFullPreloadList();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Fills mPreloadList rank by rank (ascending, items shuffled within a rank) with pickable
     * items whose assets are not pre-cached yet: up to 3 on a new session, 1 afterwards.
     *
     * @return true when the list is full
     */
    private boolean preparePreloadList() {

        // On a new session up to 3 items are queued, later only 1. Items already in mPreloadList
        // count toward the limit, because the list is not cleared here.
        int maxPreloadCount = bNewSession ? MAX_PRELOAD_COUNT : 1;
        if (mDfpCustomPromoMap != null) {
            for (int rankIndex = 0; rankIndex < mRankList.size(); rankIndex++) {
                Integer key = mRankList.get(rankIndex);

                TLog.e(TAG, "[[TJL]]>>>preparePreloadList: rank = " + key + ",mRankList size =" + mRankList.size() + ", index in mRankList = " + rankIndex);

                List<DfpCustomPromo> rankItemList = mDfpCustomPromoMap.get(key);
                if (rankItemList != null) {

                    TLog.e(TAG, "[[TJL]]>>>preparePreloadList: rankItemList size =" + rankItemList.size());
                    if (rankItemList.size() > 1) {
                        // Shuffles the map's own bucket in place, which changes the order other
                        // methods see for this rank.
                        Collections.shuffle(rankItemList);
                    }


                    if (mPreloadList == null) {
                        mPreloadList = new CopyOnWriteArrayList<>();
                    }


                    for (int i = 0; i < rankItemList.size(); i++) {
                        // The limit is checked before each item, so the method returns true only
                        // when it reaches another item after the list filled.
                        if (mPreloadList.size() >= maxPreloadCount) {
                            return true;
                        }

                        DfpCustomPromo dfpCustomPromo = rankItemList.get(i);

                        boolean isAvailableForPick = false;

                        boolean isContained = isContained(mAssetsPreCachedList, dfpCustomPromo);

                        if (dfpCustomPromo != null) {
                            isAvailableForPick = dfpCustomPromo.isAvailableForPick();
                        }

                        if (dfpCustomPromo != null && isAvailableForPick && !isContained) {

                            TLog.d(TAG, "[[TJL]]>>>preparePreloadList:mAssetsPreCachedList size = " + mAssetsPreCachedList.size() + ", contains: " + dfpCustomPromo + "? " + isContained);
                            TLog.d(TAG, "[[TJL]]>>>preparePreloadList:Insert to List: " + dfpCustomPromo + ", from rank " + key);
                            mPreloadList.add(dfpCustomPromo);
                        }
                    }
                }
            }
        }
        return false;
    }

    private void cachePreloadAdsList(MkPreloadAssetsListener listener) {

        // The boolean result is ignored, and the listener receives the live mPreloadList, so the
        // batch walks the same list that the finish callback clears.
        preparePreloadList();

        if (listener != null) {
            listener.onPreloadAssets(mPreloadList);
        }
    }

    /**
     * Picks up to the given count of random items, removing each picked one from the source list
     *
     * @param list 源列表
     * @param rate 最多选取的个数
     * @param <E>  元素泛型
     * @return 结果列表
     */
    public static <E> List<E> randomSubList(List<E> list, int rate) {
        // Each picked element is removed from the source list. For example, a 5-item list with
        // rate 3 returns 3 items and leaves 2. A null or empty source returns the immutable empty
        // list.
        List<E> subList = Collections.emptyList();
        if (list == null || list.isEmpty()) {
            return subList;
        }
        int size = Math.min(list.size(), rate);
        subList = new ArrayList<>(size);
        Random rnd = new Random();
        for (int i = 0; i < size; i++) {
            int index = rnd.nextInt(list.size());
            subList.add(list.get(index));
            list.remove(index);
        }
        return subList;
    }

    private int getRateIndex(List<Float> rates, float rate) {

        // Returns the first index i where rate is at most rates[i] and at least rates[i-1], or at
        // least 0 when i is 0. For example, rates [0.2,0.5,1.0] with 0.3 give 1. Values past the
        // last bound, or negative ones, fall back to 0.
        for (int i = 0; i < rates.size(); i++) {

            if (rate > rates.get(i)) {
                continue;
            }

            if (i > 0) {
                if (rate >= rates.get(i - 1)) {
                    return i;
                }
            } else if (rate >= 0.0f) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 添加项到预加载列表中
     * <p>
     * Add item[s] to preloadList
     *
     * @param dfpCustomPromo
     */
    private boolean checkItemAddToPreloadList(DfpCustomPromo dfpCustomPromo) {

        if (mPreloadList == null) {
            mPreloadList = new CopyOnWriteArrayList<>();
        }

        int existCounter = 0;
        for (int i = 0; i < mPreloadList.size(); i++) {
            DfpCustomPromo item = mPreloadList.get(i);
            // Counts by reference, not equals, so copies of the same object are limited by its
            // frequency. With frequency 2, the same object can appear twice.
            if (item == dfpCustomPromo) {
                existCounter++;
            }
        }

        if (existCounter < dfpCustomPromo.getFrequency()) {
            // Not cached yet need add
            if (!dfpCustomPromo.checkAdFilesAvailable()) {
                mPreloadList.add(dfpCustomPromo);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills mPreloadList with random items of one rank, recursing while slots remain
     *
     * @param srcList
     */
    @Deprecated
    private void loopProcessPreloadAdsList(List<DfpCustomPromo> srcList, int rank) {

        TLog.d(TAG, "loopProcessPreloadAdsList: rank:" + rank);
        if (srcList == null || srcList.isEmpty()) {
            return;
        }

        TLog.i(TAG, "loopProcessPreloadAdsList, rank" + rank + " srcList size =" + srcList.size());

        int totalFrequency = 0;
        int totalShowedCount = 0;
        for (int i = 0; i < srcList.size(); i++) {
            DfpCustomPromo item = srcList.get(i);
            totalFrequency += item.getFrequency();
            totalShowedCount += item.getShowedCounter();
        }

        // Slots left are capped by the total frequency. For example, with 1 item queued and
        // frequencies summing to 4, counter = min(3 - 1, 4) = 2.
        int counter = Math.min(MAX_PRELOAD_COUNT - mPreloadList.size(), totalFrequency);
        if (counter > 0) {
            TLog.i(TAG, "loopProcessPreloadAdsList, loopTimes = " + counter);

            //Shuffle
            Collections.shuffle(srcList);

            for (int i = 0; i < counter; i++) {
                if (mPreloadList.size() < MAX_PRELOAD_COUNT) {
                    if (!srcList.isEmpty()) {
                        int tmpIndex = new Random().nextInt(srcList.size());
                        DfpCustomPromo tmp = srcList.get(tmpIndex);
                        TLog.i(TAG, "loopProcessPreloadAdsList, randomItem  = " + tmp);
                        if (!checkItemAddToPreloadList(tmp)) {
                            // A rejected item is removed from srcList, which belongs to the
                            // caller, so later rounds and recursion cannot pick it again.
                            srcList.remove(tmp);
                        }
                        // not contained
                        else {
                            boolean isContained = isContained(mAssetsPreCachedList, tmp);
                            if (!isContained) {
                                // Accepted items go into the pre-cached list when they are queued,
                                // before any download has run.
                                mAssetsPreCachedList.add(tmp);
                            }
                        }
                    }
                }
            }

            TLog.i(TAG, "loopProcessPreloadAdsList, mPreloadList size = " + mPreloadList.size());
            int LeftCount = MAX_PRELOAD_COUNT - mPreloadList.size();
            // Recurses only while slots remain and that number is below the frequency not yet used
            // by shows.
            if (LeftCount > 0 && LeftCount < (totalFrequency - totalShowedCount)) {
                loopProcessPreloadAdsList(srcList, rank);
            } else {
                TLog.w(TAG, "loopProcessPreloadAdsList, rank" + rank + " 跳出递归");
            }
        } else {
            TLog.w(TAG, "loopProcessPreloadAdsList, rank" + rank + " mPreloadList is full，skip！");
            return;
        }
    }

    /**
     * 挑选可用资源对象
     * <p>
     * Do find available ad obj
     *
     * @return
     */
    @Deprecated
    public DfpCustomPromo pickAvailableDfpCustomPromo() {

        // Returns a random pickable item from the lowest rank that has one, or null when no rank
        // does.
        if (mDfpCustomPromoMap == null) {
            return null;
        }

        List<Integer> mapKeys = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(mapKeys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (o1 > o2) ? 1 : -1;
            }
        });

        for (int i = 0; i < mapKeys.size(); i++) {
            Integer key = mapKeys.get(i);

            List<DfpCustomPromo> list = mDfpCustomPromoMap.get(key);
            if (list != null) {
                List<DfpCustomPromo> tmpList = new ArrayList<>();
                boolean isAllNull = true;
                for (int j = 0; j < list.size(); j++) {
                    DfpCustomPromo item = list.get(j);
                    if (item != null) {
                        isAllNull = false;
                        if(item.isAvailableForPick()) {
                            tmpList.add(item);
                        }
                    }
                }

                if (!tmpList.isEmpty() && !isAllNull) {
                    int index = new Random().nextInt(tmpList.size());
                    DfpCustomPromo tmp = tmpList.get(index);
                    TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + key);
                    return tmp;
                } else {
                    TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + key);
                }

            }
        }

        return null;
    }

    /**
     * Synchronized only while the request is set up: PRDownloader runs the transfer asynchronously
     * and calls back later. Without an application context it returns without calling the
     * callback.
     */
    private synchronized void downloadPromoAdFileAssetFromUrl(String creativeType, String
            url, MkPromoAdsFileDownloadCallback crossFileDownloadCallback) {

        Context context = CustomActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            return;
        }

        String appFilesDir = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();

        if (TextUtils.isEmpty(url)) {
            if (crossFileDownloadCallback != null) {
                crossFileDownloadCallback.onComplete(false, false);
            }
            return;
        }

        // Cached file name: MD5 of the url plus its extension
        String md5FileName = MD5Util.getValueEncodeByMD5(url);
        md5FileName += AppUtils.getFileExtFromUrl(url);

        String fullFilePath = appFilesDir + File.separator + md5FileName;

        final File file = new File(fullFilePath);

        // A zero-length file is deleted, so it is downloaded again instead of counting as cached.
        if (file.exists() && file.length() == 0) {
            Log.e(TAG, "File is empty, deleted");
            file.delete();
        }

        String fileName = AppUtils.getFileNameFromUrl(url);
        final int fileType = getFileTypeFromUrl(url);

        final String cachedId = md5FileName;


        boolean isAlreadyCached = file.exists();


        // A file already on disk reports (true, true) at once and sends no analytics events.
        if (isAlreadyCached) {
            if (crossFileDownloadCallback != null) {
                crossFileDownloadCallback.onComplete(true, true);
            }
            return;
        }

        TLog.d(TAG, "File downloading,url:" + url);

        long start = System.currentTimeMillis();

        // Saves into appFilesDir under cachedId, which is exactly the fullFilePath checked above.
        PRDownloader.download(url, appFilesDir, cachedId)
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        long end = System.currentTimeMillis();

                        switch (fileType) {
                            case FILE_IMG: {
                                // Downloaded images are decoded as a check. An invalid one is
                                // deleted and reported as a failure, so the next attempt downloads
                                // it again.
                                boolean available = Utils.isValidBitmap(fullFilePath);
                                if (!available) {
                                    file.delete();
                                    if (crossFileDownloadCallback != null) {
                                        crossFileDownloadCallback.onComplete(false, false);
                                    }
                                    return;
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("ads_id", mAdCreativeId);
                                bundle.putString("image_name", fileName);
                                // Seconds with a fraction: for example, 2,500 ms gives 2.5.
                                float cost = ((float) (end - start)) / 1000;
                                bundle.putString("download_time", "" + cost);
                                String dlSuccessString = "";
                                if (DfpCustomPromo.FLAG_VITIAL.equals(creativeType)) {
                                    dlSuccessString = "moki_vitial_image_download_success";
                                } else {
                                    dlSuccessString = "moki_banner_image_download_success";
                                }
                                AdsMsg.sendAdsEventWithExtra(dlSuccessString, bundle);
                            }
                            break;

                            case FILE_VIDEO: {

                                Bundle bundle = new Bundle();
                                bundle.putString("ads_id", mAdCreativeId);
                                bundle.putString("video_name", fileName);

                                // Whole seconds of truncated timestamps: a start at 1,999 ms and
                                // an end at 3,001 ms give 3 - 1 = 2.
                                long cost = (end / 1000) - (start / 1000);
                                bundle.putString("download_time", "" + cost);
                                AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", bundle);
                            }
                            break;

                            case FILE_GIF: {
                                Bundle bundle = new Bundle();
                                bundle.putString("ads_id", mAdCreativeId);
                                bundle.putString("image_name", fileName);
                                float cost = ((float) (end - start)) / 1000;
                                bundle.putString("download_time", "" + cost);
                                AdsMsg.sendAdsEventWithExtra("moki_banner_gif_download_success", bundle);
                            }
                            break;
                        }

                        TLog.d(TAG, "file is downloaded,url:" + url);


                        if (crossFileDownloadCallback != null) {
                            crossFileDownloadCallback.onComplete(true, false);
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        if (crossFileDownloadCallback != null) {
                            crossFileDownloadCallback.onComplete(false, false);
                        }
                        return;
                    }

                });

        // The start event is chosen by file type and creative type, and is sent after the
        // asynchronous download has been queued.
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdCreativeId);

        String dlStartString = "";
        switch (fileType) {
            case FILE_IMG: {
                bundle.putString("image_name", fileName);
                if (DfpCustomPromo.FLAG_VITIAL.equals(creativeType)) {
                    dlStartString = "moki_vitial_image_download_start";
                } else {
                    dlStartString = "moki_banner_image_download_start";
                }
            }
            break;

            case FILE_VIDEO: {
                bundle.putString("video_name", fileName);
                if (DfpCustomPromo.FLAG_VITIAL.equals(creativeType)) {
                    dlStartString = "moki_vitial_video_download_start";
                }
            }
            break;

            case FILE_GIF: {
                bundle.putString("image_name", fileName);
                if (DfpCustomPromo.FLAG_VITIAL.equals(creativeType)) {
                    dlStartString = "";
                } else {
                    dlStartString = "moki_banner_gif_download_start";
                }
            }
            break;
        }

        AdsMsg.sendAdsEventWithExtra(dlStartString, bundle);
    }

    private int getFileTypeFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        String fileExt = AppUtils.getFileExtFromUrl(url);

        if (TextUtils.isEmpty(fileExt)) {
            return -1;
        }

        // The extension is compared in lower case, so ".PNG" counts as an image, while ".webp"
        // gives -1.
        if (".mp4".equals(fileExt.toLowerCase())) {
            return FILE_VIDEO;
        } else if (".png".equals(fileExt.toLowerCase())
                || ".jpg".equals(fileExt.toLowerCase())
                || ".jpeg".equals(fileExt.toLowerCase())) {
            return FILE_IMG;
        } else if (".gif".equals(fileExt.toLowerCase())) {
            return FILE_GIF;
        }
        return -1;
    }

    /**
     * 尝试下载资源文件
     * <p>
     * Try to download assets
     */
    @Deprecated
    public void tryDownloadAssets() {

        if (mCurrentDfpCustomPromo == null) {
            return;
        }

        String logTag = mCurrentDfpCustomPromo.getType() + ": Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
        // Assets already loaded: only the listener whose marker matches the trigger hears about
        // it, with true for the cached flag.
        if (mCurrentDfpCustomPromo.isAssetsLoaded()) {

            TLog.i(TAG, logTag + " 广告资源已经下载。");
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                    }
                }

            }
            return;
        }

        if (!mCurrentDfpCustomPromo.canRetryDownload()) {
            TLog.e(TAG, logTag + " 广告资源下载重试次数已经超过3次。return");
            // Once retries are used up, the item is dropped and a new batch preload starts for the
            // same trigger.
            checkCurrentPromoAdIsChanged(mTrigger);
            return;
        }

        if (DfpCustomPromo.FLAG_BANNER.equals(mCurrentDfpCustomPromo.getType())) {
            // The banner fetches only its GIF, on a new worker thread.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                String gifDownloadUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifDownloadUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean isSuccessful, boolean imageFromLocal) {
                        retryDownloadAssets(!isSuccessful);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(mCurrentDfpCustomPromo.getType())) {

            //Download
            //1.logo
            //2.pic

            String iconUrl = mCurrentDfpCustomPromo.getIconDownloadUrl();
            String gifUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
            // The icon and then the GIF are fetched on the calling thread, and the item fails only
            // when both downloads fail.
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {
                @Override
                public void onComplete(boolean iconLoaded, boolean imageFromLocal) {

                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                        @Override
                        public void onComplete(boolean gifLoaded, boolean gifFromLocal) {
                            retryDownloadAssets(iconLoaded == false && gifLoaded == false);
                        }
                    });
                }
            });

        } else {

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                final String videoUrl = mCurrentDfpCustomPromo.getVideoDownloadUrl();
                String imageUrl = mCurrentDfpCustomPromo.getImageDownloadUrl();

                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean imageLoaded, boolean imageFromLocal) {

                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean videoLoaded, boolean videoFromLocal) {
                                // Image then video; a retry is posted only when both fail.
                                retryDownloadAssets(imageLoaded == false && videoLoaded == false);

                            }
                        });
                    }
                });
            });

        }
    }

    public void tryBatchDownloadAssets(List<DfpCustomPromo> preloadList, MkBatchPreloadAssetsListener callback) {

        // Starts from a zero counter and stores the callback, which checkNextDownloadTurn and the
        // handler read later.
        downloadCounter = 0;

        mBatchPreloadAssetsListener = callback;

        if (!preloadList.isEmpty()) {
            TLog.i(TAG, "[[TJL]]>>>Batch to download " + preloadList.size() + " objects");
            // Downloads run one after another: each item's callback calls checkNextDownloadTurn,
            // which starts the next position.
            downloadAssetsByTurn(preloadList, 0);
        } else {
            TLog.w(TAG, "[[TJL]]>>>Batch to download is not need! mPreloadList size = " + preloadList.size());

            mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch to download is not need");
            if (mCurrentDfpCustomPromo != null && mCurrentDfpCustomPromo.isAvailableForShow()) {
                TLog.w(TAG, "[[TJL]]>>>Batch to download is not need!mCurrentDfpCustomPromo != null");

                // Each listener hears onCurrentPromoAdUpdated from the pick call and again here;
                // the downloaded callback goes only to the listener matching the trigger.
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                        }
                    }
                    if (listener != null) {
                        listener.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                    }
                }
            }
        }

        // Cleared as soon as the downloads have been started, so the next preparePreloadList
        // queues only one item.
        bNewSession = false;
    }

    private void checkNextDownloadTurn(List<DfpCustomPromo> preloadList, int position, boolean isSuccess) {
        if (preloadList == null || preloadList.isEmpty()) {
            TLog.d(TAG, "[[TJL]]>>>checkNextDownloadTurn:return------1 ");
            return;
        }

        if (!(preloadList.size() > position)) {
            TLog.d(TAG, "[[TJL]]>>>checkNextDownloadTurn:return------1 ");
            return;
        }

        DfpCustomPromo currentItem = preloadList.get(position);

        if (currentItem == null) {
            TLog.d(TAG, "[[TJL]]>>>checkNextDownloadTurn:return----2 ");
            return;
        }

        // Success marks the item loaded and ready to pick; failure raises its failure counter,
        // which canRetryDownload later checks.
        if (isSuccess) {
            currentItem.setAssetsLoaded(true);

            if (!isContained(mAssetsPreCachedList, currentItem)) {
                mAssetsPreCachedList.add(currentItem);
            }
        } else {
            currentItem.updateDownloadFailedCounter();
        }

        // For example, with 3 items, positions 0 and 1 start the next turn, while position 2 fires
        // the finish callback and then picks the item to show.
        if (position == preloadList.size() - 1) {
            if (mBatchPreloadAssetsListener != null) {
                mBatchPreloadAssetsListener.onBatchPreloadFinished();
            }

            mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch pre load");
            if (mCurrentDfpCustomPromo != null) {

                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        listener.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                    }

                    if (listener != null) {
                        if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                        }
                    }

                }
            }
        } else {
            // Passes the next position; preloadList must still hold an element there, because
            // downloadAssetsByTurn reads it without a range check.
            downloadAssetsByTurn(preloadList, ++position);
        }
    }

    public void downloadAssetsByTurn(List<DfpCustomPromo> preloadList, int position) {

        DfpCustomPromo item = preloadList.get(position);

        if (item == null) {
            return;
        }

        if (DfpCustomPromo.FLAG_BANNER.equals(item.getType())) {

            TLog.i(TAG, "[[TJL]]>>>Call runOnCurrentSubThread: fuck thread = " + Thread.currentThread().getName());

            // Banner: only the GIF is fetched, and its result decides success.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifDownloadUrl = item.getGifDownloadUrl();

                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifDownloadUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean isSuccessful, boolean imageFromLocal) {
                        checkNextDownloadTurn(preloadList, position, isSuccessful);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(item.getType())) {

            //Download
            //1.logo
            //2.pic

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                String iconUrl = item.getIconDownloadUrl();
                String gifUrl = item.getGifDownloadUrl();

                TLog.i(TAG, "[[TJL]]>>>Call runOnCurrentSubThread: fuck2 thread = " + Thread.currentThread().getName());

                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean isSuccessful, boolean imageFromLocal) {

                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean isSuccessful, boolean imageFromLocal) {
                                // For scrolling banners, the turn's result comes from the GIF
                                // download alone; the icon result is not used.
                                checkNextDownloadTurn(preloadList, position, isSuccessful);
                            }
                        });
                    }
                });
            });

        } else {

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                final String videoUrl = item.getVideoDownloadUrl();
                String imageUrl = item.getImageDownloadUrl();

                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean imageLoaded, boolean imageFromLocal) {

                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean videoLoaded, boolean videoFromLocal) {
                                // For other types, either the image or the video succeeding counts
                                // as success for the turn.
                                checkNextDownloadTurn(preloadList, position, imageLoaded || videoLoaded);
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * 尝试下载资源文件
     * <p>
     * Try to download assets
     *
     * @param dfpCustomPromo
     */
    @Deprecated
    public void tryDownloadAssets(DfpCustomPromo dfpCustomPromo) {

        if (dfpCustomPromo == null) {
            return;
        }

        String logTag = dfpCustomPromo.getType() + ": Level-" + dfpCustomPromo.getRank() + ":" + dfpCustomPromo.getBundleId() + "[" + dfpCustomPromo.getUuid() + "]";
        if (dfpCustomPromo.isAssetsLoaded()) {

            TLog.i(TAG, logTag + " 广告资源已经下载。");
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, true);
                    }
                }

            }
            return;
        }

        if (!dfpCustomPromo.canRetryDownload()) {
            TLog.e(TAG, logTag + " 广告资源下载重试次数已经超过3次。return");
            // Retries used up: the failure is counted toward the batch through the handler instead
            // of another attempt.
            if (mPromoAdHandler != null) {
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_ASSET_LOAD_FAILED;
                mPromoAdHandler.sendMessage(msg);
            }
            return;
        }

        if (DfpCustomPromo.FLAG_BANNER.equals(dfpCustomPromo.getType())) {

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                String gifDownloadUrl = dfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifDownloadUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean isSuccessful, boolean imageFromLocal) {
                        checkRetryDownloadAssets(dfpCustomPromo, !isSuccessful);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(dfpCustomPromo.getType())) {

            //Download
            //1.logo
            //2.pic

            String iconUrl = dfpCustomPromo.getIconDownloadUrl();
            String gifUrl = dfpCustomPromo.getGifDownloadUrl();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {
                @Override
                public void onComplete(boolean iconLoaded, boolean imageFromLocal) {

                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                        @Override
                        public void onComplete(boolean gifLoaded, boolean gifFromLocal) {
                            // The item is retried only when both the icon and the GIF failed.
                            checkRetryDownloadAssets(dfpCustomPromo, iconLoaded == false && gifLoaded == false);
                        }
                    });
                }
            });

        } else {

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                final String videoUrl = dfpCustomPromo.getVideoDownloadUrl();
                String imageUrl = dfpCustomPromo.getImageDownloadUrl();

                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean imageLoaded, boolean imageFromLocal) {

                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean videoLoaded, boolean videoFromLocal) {
                                checkRetryDownloadAssets(dfpCustomPromo, imageLoaded == false && videoLoaded == false);
                            }
                        });
                    }
                });
            });

        }
    }

    /**
     * 下载失败重试
     * <p>
     * Do Retry to download
     *
     * @param isFailed
     */
    @Deprecated
    private void retryDownloadAssets(boolean isFailed) {

        if (mCurrentDfpCustomPromo == null) {
            return;
        }

        String logTag = mCurrentDfpCustomPromo.getType() + ": Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";

        // A failure raises the counter and posts MSG_RETRY, which calls tryDownloadAssets again on
        // the main thread. The loop ends when canRetryDownload turns false, which then starts a
        // new batch.
        if (isFailed) {
            mCurrentDfpCustomPromo.updateDownloadFailedCounter();
            mCurrentDfpCustomPromo.setAssetsLoaded(false);
            if (mPromoAdHandler != null) {
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_RETRY;
                mPromoAdHandler.sendMessage(msg);
            }
            TLog.i(TAG, logTag + " 广告资源下载失败，重试:" + mCurrentDfpCustomPromo.getDownloadFailedCounter());
        } else {
            int counter = mCurrentDfpCustomPromo.getDownloadFailedCounter();
            String rec = logTag;
            // A counter of 0 means the first attempt succeeded; otherwise it is the number of
            // failed attempts before this success.
            if (counter == 0)
                rec += " --->>广告资源在第1次请求下载成功。";
            else
                rec += " --->>广告资源在第" + counter + "次重试请求下载成功。";
            TLog.i(TAG, rec);

            mCurrentDfpCustomPromo.setAssetsLoaded(true);

            //Update UI
            if (mCurrentDfpCustomPromo != null) {
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    TLog.w(TAG, "PromoAdStateListener ,mTrigger : " + mTrigger + ", listener =" + listener);
                    if (listener != null) {
                        if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                        }
                    }
                }
            }
        }
    }

    @Deprecated
    private void checkRetryDownloadAssets(DfpCustomPromo item, boolean isFailed) {

        if (item == null) {
            return;
        }

        String logTag = item.getType() + ": Level-" + item.getRank() + ":" + item.getBundleId() + "[" + item.getUuid() + "]";

        // A failure posts MSG_RETRY_OBJ with the item. The handler retries it and also counts the
        // message toward the batch.
        if (isFailed) {
            item.updateDownloadFailedCounter();
            item.setAssetsLoaded(false);
            if (mPromoAdHandler != null) {
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_RETRY_OBJ;
                msg.obj = item;
                mPromoAdHandler.sendMessage(msg);
            }
            TLog.i(TAG, logTag + " 广告资源下载失败，重试:" + item.getDownloadFailedCounter());
        } else {

            int counter = item.getDownloadFailedCounter();
            String rec = logTag;
            if (counter == 0) {
                rec += " --->>广告资源在第1次请求下载成功。";
            } else {
                rec += " --->>广告资源在第" + counter + "次重试请求下载成功。";
            }
            TLog.i(TAG, rec);

            //Update UI
            if (mPromoAdHandler != null) {
                // Success is counted toward the batch through the handler before the listener
                // matching the trigger is told.
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_ASSET_LOADED;
                msg.obj = item;
                mPromoAdHandler.sendMessage(msg);
            }

            item.setAssetsLoaded(true);
            if (item != null) {
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(item, mAdType, false);
                        }
                    }
                }
            }
        }
    }

    public void release() {
        // Removes all pending messages, and every post site checks for null, so later retries are
        // dropped. initDataFromJson creates a new handler if called again.
        if (mPromoAdHandler != null) {
            mPromoAdHandler.removeCallbacksAndMessages(null);
        }
        mPromoAdHandler = null;
    }
}
