package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

import java.util.List;

/**
 * What PromoAdCreative keeps on disk for an ad unit: its creatives with their show counters.
 */
public class CachedCreativeData {
    public List<DfpCustomPromo> cachedDfpCustomPromoList;

    public CachedCreativeData() {
    }
}
