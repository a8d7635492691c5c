package com.common.android.ads.platform.multiple;

/**
 * A rect (MREC) ad: AdsManager keeps its lists and queue branches by this type; the SDK loads no rect ads.
 */
public class MkRectAd {
}
