package com.common.android.ads.platform.multiple.promoad;

import android.text.TextUtils;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.utils.TLog;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one PromoAdCreative per house-ad unit id (interstitial and rewarded ads of the same unit share it),
 * the promo JSON it was made from, which units are being requested, and the request reason of the promo ads.
 */
public class PromoAdCreativeManager {
    private static final String TAG = "HouseLog";
    private static PromoAdCreativeManager instance = null;

    /**
     * Keyed by unit id. A JSON stays cached only while its creative does, and both are removed
     * together on release.
     */
    private final ConcurrentHashMap<String, PromoAdCreative> mPromoAdCreatives = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> mPromoAdJsons = new ConcurrentHashMap<>();
    private final Set<String> mLockedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Starts empty, not null.
     */
    private String mAdRequestReason = "";

    /**
     * Lazy singleton under the class lock, the same lock that release and creation take.
     */
    public static synchronized PromoAdCreativeManager getInstance() {
        if (instance == null) {
            instance = new PromoAdCreativeManager();
        }
        return instance;
    }

    /**
     * Holds the class lock, so a release cannot fall between the get and the put in
     * handlePromoAdCreativeJson. Before any instance exists there is nothing to release. The key
     * is also unlocked, so the unit can be requested again.
     */
    public static synchronized void releasePromoAdCreative(String key) {
        if (instance == null || key == null) {
            return;
        }
        PromoAdCreative promoAdCreative = instance.mPromoAdCreatives.remove(key);
        if (promoAdCreative != null) {
            promoAdCreative.release();
        }
        instance.mPromoAdJsons.remove(key);
        instance.unLock(key);
    }

    /**
     * Makes the unit's PromoAdCreative from the promo JSON the first time (parsing, caching, skipping installed
     * apps), then adds the listener; the assets download when the creative is next asked to update.
     */
    public void handlePromoAdCreativeJson(String adMarker, String key, String json, PromoAdStateListener listener) {
        // An empty key or JSON makes no creative and adds no listener.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(json)) {
            return;
        }
        synchronized (PromoAdCreativeManager.class) { // the lock of releasePromoAdCreative
            PromoAdCreative promoAdCreative = mPromoAdCreatives.get(key);
            // Only the first JSON of a unit counts. Later JSON for the same key is ignored until
            // the unit is released.
            if (promoAdCreative == null) {
                promoAdCreative = new PromoAdCreative();
                promoAdCreative.initDataFromJson(adMarker, json, key);
                mPromoAdCreatives.put(key, promoAdCreative);
                mPromoAdJsons.put(key, json);
            }
            // The listener is added on every call, including when the creative already existed.
            promoAdCreative.addPromoAdStateListener(listener);
        }
    }

    public PromoAdCreative getPromoAdCreativeByKey(String key) {
        return key == null ? null : mPromoAdCreatives.get(key);
    }

    /** The promo JSON the unit's creative was made from, or null. */
    public String getPromoAdJson(String key) {
        return key == null ? null : mPromoAdJsons.get(key);
    }

    /** Asks the unit's creative to choose (and download if needed) the next promo, for the ads of that marker. */
    public void notifyUpdatePromoAdCreativeByKey(String key, String adMarker) {
        PromoAdCreative promoAdCreative = getPromoAdCreativeByKey(key);
        // The unit was never made or has been released.
        if (promoAdCreative == null) {
            TLog.w(TAG, "No promo creative to update for " + key);
            return;
        }
        promoAdCreative.checkCurrentPromoAdIsChanged(adMarker);
    }

    /** Saves the creative's new state (its show counter) with the unit's cached creatives. */
    public void updateCachedData(String key, DfpCustomPromo dfpCustomPromo) {
        PromoAdCreative promoAdCreative = getPromoAdCreativeByKey(key);
        if (promoAdCreative != null && dfpCustomPromo != null) {
            promoAdCreative.updateCachedList(dfpCustomPromo);
        }
    }

    public boolean isLocked(String key) {
        // The keys are a set, so locking twice and unlocking once leaves the unit unlocked.
        return key != null && mLockedKeys.contains(key);
    }

    public void lock(String key) {
        if (key != null) {
            mLockedKeys.add(key);
        }
    }

    public void unLock(String key) {
        if (key != null) {
            mLockedKeys.remove(key);
        }
    }

    public String getAdRequestReason() {
        return mAdRequestReason;
    }

    public void setAdRequestReason(String reason) {
        mAdRequestReason = reason;
    }
}
