/*
 * Process-wide map from a creative's uuid to its DfpCustomCrossBean, created lazily under the
 * class lock. Null beans, uuids and keys are ignored. A second bean with the same uuid replaces
 * the first, and removal only drops the entry.
 */
package com.common.android.ads.platform.multiple.videonative;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a DfpCustomCrossBean from MkFullScreenAd to the activity that shows it, by the creative's uuid.
 */
public class DfpCustomCrossAdBridge {
    private static DfpCustomCrossAdBridge instance = null;
    private final ConcurrentHashMap<String, DfpCustomCrossBean> nativeBeans = new ConcurrentHashMap<>();

    public static synchronized DfpCustomCrossAdBridge getInstance() {
        if (instance == null) {
            instance = new DfpCustomCrossAdBridge();
        }
        return instance;
    }

    public void addNativeBean(DfpCustomCrossBean bean) {
        if (bean != null && bean.getUuid() != null) {
            nativeBeans.put(bean.getUuid(), bean);
        }
    }

    public DfpCustomCrossBean getNativeBean(String key) {
        return key == null ? null : nativeBeans.get(key);
    }

    public void removeNativeBean(String key) {
        if (key != null) {
            nativeBeans.remove(key);
        }
    }
}
