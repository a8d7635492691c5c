package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.MD5Util;
import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * One creative of the house cross-promo JSON (an array of these, the "target_txt" asset of the custom-format ad),
 * with its state while the SDK uses it. The show counter is saved with the cached creatives; the other state is not.
 */
public class DfpCustomPromo {
    /** Values of "type": full-screen image and/or video, banner (gif), scrolling banner (icon and gif). */
    public static final String FLAG_VITIAL = "vitial";
    public static final String FLAG_BANNER = "banner";
    public static final String FLAG_SCROLLING_BANNER = "scrolling_banner";

    private static final int MAX_DOWNLOAD_FAILED = 3;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("bundle_id")
    private String bundleId;

    @SerializedName("type")
    private String type = FLAG_VITIAL;

    @SerializedName("rank")
    private Integer rank = 0;

    @SerializedName("frequency")
    private int frequency = 1;

    @SerializedName("image_url")
    private String imageDownloadUrl;

    @SerializedName("video_url")
    private String videoDownloadUrl;

    @SerializedName("icon_url")
    private String iconDownloadUrl;

    @SerializedName("gif_url")
    private String gifDownloadUrl;

    @SerializedName("image_click_url")
    private String imageClickUrl;

    @SerializedName("video_click_url")
    private String videoClickUrl;

    @SerializedName("showed_counter")
    private int showedCounter = 0;

    private transient int downloadFailedCounter = 0;
    private transient boolean appInstalled = false;
    private transient boolean assetsLoaded = false;

    public String getUuid() {
        return uuid;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getType() {
        return type;
    }

    public Integer getRank() {
        return rank;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }

    public String getIconDownloadUrl() {
        return iconDownloadUrl;
    }

    public String getGifDownloadUrl() {
        return gifDownloadUrl;
    }

    public String getImageClickUrl() {
        return imageClickUrl;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public int getShowedCounter() {
        return showedCounter;
    }

    public void updateShowedCounter() {
        showedCounter++;
    }

    public int getDownloadFailedCounter() {
        return downloadFailedCounter;
    }

    public void updateDownloadFailedCounter() {
        downloadFailedCounter++;
    }

    public boolean canRetryDownload() {
        return downloadFailedCounter < MAX_DOWNLOAD_FAILED;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    public boolean isAssetsLoaded() {
        return assetsLoaded;
    }

    public void setAssetsLoaded(boolean assetsLoaded) {
        this.assetsLoaded = assetsLoaded;
    }

    public boolean isVitialImageAvailable() {
        return isAssetCached(imageDownloadUrl);
    }

    public boolean isVitialVideoAvailable() {
        return isAssetCached(videoDownloadUrl);
    }

    /** Whether the files needed to show this creative are on disk. */
    public boolean checkAdFilesAvailable() {
        if (FLAG_BANNER.equals(type)) {
            return isAssetCached(gifDownloadUrl);
        }
        if (FLAG_SCROLLING_BANNER.equals(type)) {
            return isAssetCached(iconDownloadUrl) && isAssetCached(gifDownloadUrl);
        }
        return isVitialImageAvailable() || isVitialVideoAvailable();
    }

    /** Can be chosen to be downloaded and shown: its app is not installed, it may still be shown and downloaded. */
    public boolean isAvailableForPick() {
        return !appInstalled && showedCounter < frequency && canRetryDownload();
    }

    /** Can be shown now: its app is not installed, it may still be shown and its files are on disk. */
    public boolean isAvailableForShow() {
        return !appInstalled && showedCounter < frequency && checkAdFilesAvailable();
    }

    /** A key of what the creative is (not of its state), to tell a cached creative from a new one. */
    public String getCalculatedUniqueKey() {
        return MD5Util.getValueEncodeByMD5(uuid + "|" + bundleId + "|" + type + "|" + rank + "|" + frequency
                + "|" + imageDownloadUrl + "|" + videoDownloadUrl + "|" + iconDownloadUrl + "|" + gifDownloadUrl
                + "|" + imageClickUrl + "|" + videoClickUrl);
    }

    public boolean isEquals(DfpCustomPromo other) {
        return other != null && getCalculatedUniqueKey().equals(other.getCalculatedUniqueKey());
    }

    /** Same place and name as PromoAdCreative downloads it to: the app's files, MD5 of the url plus its extension. */
    private static boolean isAssetCached(String url) {
        if (TextUtils.isEmpty(url) || BaseInternalManager.APP_FILES_DIR == null) {
            return false;
        }
        File file = new File(AppUtils.getCachedFilePathByUrl(null, url));
        return file.exists() && file.length() > 0;
    }

    @Override
    public String toString() {
        return "DfpCustomPromo{" + type + ", rank " + rank + ", " + bundleId + " [" + uuid + "], showed "
                + showedCounter + "/" + frequency + "}";
    }
}
