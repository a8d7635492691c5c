/*
 * Process-wide registry held in one ConcurrentHashMap from ad unit id to bean, so callers on
 * different threads can share it. Adding a bean for an id already present replaces the earlier
 * one; null beans and null ids are ignored. Removing a bean does not destroy its ad. destroy()
 * destroys every held NativeAd, empties the map and drops the instance, so the next getInstance
 * starts an empty bridge.
 */
package com.common.android.ads.platform.multiple.admobnative;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the loaded AdMob native ads from MkFullScreenAd to AdmobNativeInterstitialActivity, by ad unit id.
 */
public class AdmobNativeBridge {
    private static AdmobNativeBridge instance = null;
    private final ConcurrentHashMap<String, AdmobNativeBean> nativeBeans = new ConcurrentHashMap<>();

    public static synchronized AdmobNativeBridge getInstance() {
        if (instance == null) {
            instance = new AdmobNativeBridge();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            for (AdmobNativeBean bean : instance.nativeBeans.values()) {
                bean.getNativeAd().destroy();
            }
            instance.nativeBeans.clear();
            instance = null;
        }
    }

    public void addNativeBean(AdmobNativeBean bean) {
        if (bean != null && bean.getAdUnitId() != null) {
            nativeBeans.put(bean.getAdUnitId(), bean);
        }
    }

    public AdmobNativeBean getNativeBean(String adUnitId) {
        return adUnitId == null ? null : nativeBeans.get(adUnitId);
    }

    public void removeNativeBean(String adUnitId) {
        if (adUnitId != null) {
            nativeBeans.remove(adUnitId);
        }
    }
}
