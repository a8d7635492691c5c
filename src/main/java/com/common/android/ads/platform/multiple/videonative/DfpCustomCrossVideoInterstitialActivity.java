/*
 * Shows a full-screen cross-promotion interstitial for the promo stored under the unique id passed
 * in the launching intent. It plays a locally cached video first and can then slide in a cached
 * image. onCreate gets the bean from DfpCustomCrossAdBridge, puts the inflated layout into the
 * content view and passes the promo to attachAdsToCurrentActivity, which wires the click
 * listeners, starts the video or loads the image, and schedules the close button. The close button
 * appears through a delayed message or a CountDownTimer sent to MyHandler, which either reveals
 * the button or finishes the activity. The shared fields startTime and resumeCounter give the view
 * times reported in analytics events, and the bean's listener is told about the impression, clicks
 * and close.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.base.AdDFF;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity {
    private static final String TAG = "HouseLog";
    private TextView label;

    /**
     * Taken from the bean; the part before its first '-' supplies the app suffix appended to store
     * urls.
     */
    private String mAdUnitID = null;
    private String mAdEventPrefix = "";
    private int mAdPlacementNum = 0;
    private DfpCustomCrossBean bean = null;
    private boolean mAdsShowed = false;

    private VideoView videoview;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; -1 means
     * nothing has been saved, and a saved position of 0 is also skipped because the restore check
     * requires a value above zero.
     */
    private int currentViewTime = -1;
    private int totalViewTime = 0;
    /**
     * Wall-clock milliseconds when the current creative started showing; 0 means nothing has
     * started, and the view-time getters then return -1.
     */
    private long startTime = 0;
    /**
     * Counts onResume calls since the current creative started; the first resume makes it 1, and
     * any value of 2 or more makes the reported view time invalid (-1).
     */
    private int resumeCounter = 0;

    /**
     * Last path segment of the download url, used only as the creative name in events and the
     * debug label.
     */
    private String videoName = "";
    private String imageName = "";

    private ImageView videoCloseBtn = null;
    private ImageView imageCloseBtn = null;
    private ImageView fakeCloseBtn = null;
    private MyHandler handler = null;
    private CountDownTimer mCountDownTimer;

    /**
     * Set when an ad click closes the activity; it is passed to the listener as "clickClose" and
     * makes onPause clear the CustomActivityManager record.
     */
    private boolean bDirectlyClose = false;
    /**
     * Set in onPause so that the seek-complete callback, fired after onResume's seekTo, restarts
     * playback once and then clears the flag.
     */
    private boolean isVideoPaused = false;

    /**
     * Copied from the promo in attachAdsToCurrentActivity; these two flags decide which containers
     * are shown, where the close and back actions lead, and which events are sent.
     */
    private boolean bImageAvailable = false;
    private boolean bVideoAvailable = false;

    private FrameLayout tmpAdsContainer = null;
    private ViewGroup adViewContainer;
    private FrameLayout videoAdsContainer = null;
    private FrameLayout imageAdsContainer = null;
    private TextView txtVideoCountDownTimer;
    private TextView txtImgCountDownTimer;
    private ImageView imageView;
    /**
     * Intent extra keys that the launcher must use; a missing unique id ends the activity with an
     * error event.
     */
    public static final String UNIQUE_ID_KEY = "UNIT_ID";
    public static final String AD_EVENT_PREFIX_KEY = "AD_EVENT_PREFIX";
    public static final String AD_PLACEMENT_NUM_KEY = "AD_PLACEMENT_NUM_KEY";

    private String mUniqueID = null;

    /**
     * Defaults to true; the common key value can turn it off (see onCreate).
     */
    private boolean bGoStoreAfterClickVideoCloseBtn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three extras are read before anything else; the prefix and placement number are
        // optional.
        mUniqueID = getIntent().getStringExtra(UNIQUE_ID_KEY);
        mAdEventPrefix = getIntent().getStringExtra(AD_EVENT_PREFIX_KEY);
        mAdPlacementNum = getIntent().getIntExtra(AD_PLACEMENT_NUM_KEY,0);
        // A missing prefix becomes "" so later string use never sees null.
        if (TextUtils.isEmpty(mAdEventPrefix)) {
            mAdEventPrefix = "";
        }
        // With no id no bean can be looked up, so the activity reports the reason and finishes
        // without showing anything.
        if (TextUtils.isEmpty(mUniqueID)) {
            finshWithError("mUnitID_null");
            return;
        }
        bean = DfpCustomCrossAdBridge.getInstance().getNativeBean(mUniqueID);
        if (bean!=null) {
            mAdUnitID = bean.getAdUnit();
            // The whole content view is replaced with the inflated layout, so every later
            // findViewById on this activity finds views from that layout.
            adViewContainer = (ViewGroup)this.findViewById(android.R.id.content);
            tmpAdsContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.layout_video_native_interstitial,null);
            imageAdsContainer =tmpAdsContainer.findViewById(R.id.staicAdsContainer);
            videoAdsContainer =tmpAdsContainer.findViewById(R.id.videoAdsContainer);
            txtVideoCountDownTimer = tmpAdsContainer.findViewById(R.id.txtVideoCountDownTimer);
            txtImgCountDownTimer = tmpAdsContainer.findViewById(R.id.txtImgCountDownTimer);
            adViewContainer.removeAllViews();
            adViewContainer.addView(tmpAdsContainer);
            //GoStoreAfterClickVideoCloseBtn
            String commonkeyStr = InternalInterfaceManager.getInstance().getCommonKeyValue();
            // Only "1", in any case, keeps the store jump on the video close button; any other
            // non-empty value turns it off, and an empty or missing value keeps the default of
            // true.
            if(!TextUtils.isEmpty(commonkeyStr)){
                CommonKeyBean commonKeyBean = AppUtils.fromJson(commonkeyStr, CommonKeyBean.class);
                if(commonKeyBean !=null && !TextUtils.isEmpty(commonKeyBean.vitialClickVideoCloseBtnToStore)){
                    bGoStoreAfterClickVideoCloseBtn = "1".equalsIgnoreCase(commonKeyBean.vitialClickVideoCloseBtnToStore);
                }
            }
            // Attaching must come before the show event, because it sets bVideoAvailable,
            // videoName and imageName, which sendVitialShowedEvent reads.
            attachAdsToCurrentActivity(bean.getDfpCustomPromo());
            sendVitialShowedEvent();
        }else{
            finshWithError("NativeBean_null");
        }
    }

    /**
     * Reports the video name when a video is available and the image name otherwise; if attaching
     * ended early with an error, both names are still "".
     */
    private void sendVitialShowedEvent(){
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdUnitID);
        if(bVideoAvailable){
            bundle.putString("creative_name", videoName);
        }else{
            bundle.putString("creative_name", imageName);
        }
        AdsMsg.sendAdsEventWithExtra("vitial_show",bundle);
    }

    /**
     * Sends "cv_ads_show_exception", with the reason only when it is non-empty, then clears
     * BaseApplication.isFullScreenAdShowing and finishes 300 ms later on the main looper.
     */
    private void finshWithError(String reason){
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("reason",reason);
        }
        AdsMsg.sendAdsEventWithExtra("cv_ads_show_exception",bundle);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.isFullScreenAdShowing = false;
                finish();
            }
        },300);
    }
    /**
     * Marks the close as click-caused, then 500 ms later sends message 80003, which MyHandler
     * turns into finish(); the handler already exists because attachAdsToCurrentActivity creates
     * it first through delayShowCloseBtn.
     */
    private void clickAdsCausedClose(){
        bDirectlyClose = true;
        if(handler!=null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    handler.sendEmptyMessage(80003);
                }
            },500);
        }
    }
    /**
     * Returns everything after the last '/', so "a/b/promo.mp4" gives "promo.mp4"; with no slash,
     * lastIndexOf gives -1, which +1 turns into 0, so the whole string is returned; null or empty
     * input gives "".
     */
    private String getCustomCrossAdFileName(String crossTargetUrl){
        String fileName = "";
        if (!TextUtils.isEmpty(crossTargetUrl)) {
            fileName = crossTargetUrl.substring(crossTargetUrl.lastIndexOf("/")+1);
        }
        TLog.d(TAG,"getCustomCrossAdFileName = "+fileName);
        return fileName;
    }

    private String getCustomCrossAdFileExt(String crossTargetUrl){
        return AppUtils.getFileExtFromUrl(crossTargetUrl); // as PromoAdCreative names the cached file
    }

    private String getClickTargetUrl(NativeCustomFormatAd nativeAd,int index){
        String url = null;
        if(nativeAd!=null && nativeAd.getText("target_txt")!=null){
            String crossTargetUrl = nativeAd.getText("target_txt").toString();
            if(!TextUtils.isEmpty(crossTargetUrl)){
                int startIndex = crossTargetUrl.indexOf("market://");
                if(startIndex!=-1){
                    crossTargetUrl = crossTargetUrl.substring(startIndex);
                    if(!TextUtils.isEmpty(crossTargetUrl)){
                        String[] arr = crossTargetUrl.split("\n");
                        if(arr!=null && arr.length>0 && index<arr.length){
                            url = arr[index];
                            // 添加后缀
                            if(!TextUtils.isEmpty(url)){
                                TLog.d(TAG,"getClickTargetUrl: by index = "+index+" original url="+url);
                                if(!TextUtils.isEmpty(mAdUnitID)){
                                    String prefix = mAdUnitID.substring(0,mAdUnitID.indexOf("-"));
                                    if(!TextUtils.isEmpty(prefix)){
                                        String suffix = prefix.substring(prefix.lastIndexOf("/")+1);
                                        if(!TextUtils.isEmpty(suffix)){
                                            url+="-"+suffix;
                                        }
                                    }
                                }
                            }
                            TLog.d(TAG,"getClickTargetUrl: by index = "+index+" url="+url);
                            return url;
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * A video counts as available only when its cached file exists in getFilesDir(), named as the
     * MD5 of the url plus the url's extension; an empty or missing url gives false.
     */
    private boolean isVideoAvailable(NativeCustomFormatAd nativeAd){
        if(nativeAd!=null && nativeAd.getText("video_url")!=null){
            String crossVideoUrl = nativeAd.getText("video_url").toString();
            if(TextUtils.isEmpty(crossVideoUrl)){
                return false;
            }else{
                String fileName = MD5Util.getValueEncodeByMD5(crossVideoUrl) + getCustomCrossAdFileExt(crossVideoUrl);
                String filePath = getFilesDir().getAbsolutePath() + File.separator+fileName;
                File file = new File(filePath);
                if(file.exists()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same cache naming rule as isVideoAvailable, applied to the "image_url" asset.
     */
    private boolean isImageAvailable(NativeCustomFormatAd nativeAd){
        if(nativeAd!=null && nativeAd.getText("image_url")!=null){
            String crossImageUrl = nativeAd.getText("image_url").toString();
            if(TextUtils.isEmpty(crossImageUrl)){
                return false;
            }else{
                String fileName = MD5Util.getValueEncodeByMD5(crossImageUrl) + getCustomCrossAdFileExt(crossImageUrl);
                String filePath = getFilesDir().getAbsolutePath() + File.separator+fileName;
                File file = new File(filePath);
                if(file.exists()){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Shows the fake close button only when showFakeCloseBtn equals "true" ignoring case; any
     * other value, or no config, hides it with GONE.
     */
    private void checkShowFakeCloseBtnOrNot() {
        boolean fakeClose = false;
        String commonkeyStr = InternalInterfaceManager.getInstance().getCommonKeyValue();
        if (!TextUtils.isEmpty(commonkeyStr)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonkeyStr, CommonKeyBean.class);
            if (commonKeyBean!=null && !TextUtils.isEmpty(commonKeyBean.showFakeCloseBtn)) {
                fakeClose = "true".equals(commonKeyBean.showFakeCloseBtn.toLowerCase());
            }
        }

        TLog.i(TAG, "show_fake_close_btn = " + fakeClose );

        if (tmpAdsContainer!=null) {
            fakeCloseBtn = tmpAdsContainer.findViewById(R.id.fakeClose);
            fakeCloseBtn.setVisibility(fakeClose==true ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces any running timer. It counts down millis in 50 ms ticks, writing whole seconds
     * rounded up into the label for adType (4 is the image label, anything else the video label),
     * then hides the label and sends the same 80001 message as the plain delayed path.
     */
    private void startCountDownTimer(final int adType, long millis){
        if (mCountDownTimer !=null) {
            mCountDownTimer.cancel();
        }
        // 4: image, otherwise video
        TextView dstText = adType==4 ? txtImgCountDownTimer:txtVideoCountDownTimer;
        mCountDownTimer = new CountDownTimer(millis, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(dstText!=null){
                    DecimalFormat format = new DecimalFormat("#");
                    // Integer division plus one rounds up: 4320 ms left gives 4 + 1 = 5, so the
                    // label never shows 0 while ticking.
                    String formatedText = format.format((millisUntilFinished/1000+1));
                    dstText.setText(formatedText);
                    if(dstText.getVisibility() == View.GONE){
                        dstText.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if(dstText!=null) {
                    dstText.setVisibility(View.GONE);
                }
                TLog.d("House", "send MSG_VIDEO_ADS_SHOW_CLOSE");
                // Relies on handler having been created by delayShowCloseBtn, which is the only
                // caller of this method.
                Message msg = handler.obtainMessage();
                msg.what = 80001;
                msg.obj = adType;
                handler.sendMessage(msg);
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Picks the close-button delay: 4500 ms for family-designed apps and 10000 ms otherwise.
     * videoDelayTime, given in seconds as a float, overrides it; for example "2.5" gives 2500 ms.
     * Empty, "-1" or an unparsable value keeps the default. It then either posts a plain delayed
     * message or, when showCountDownTimer is "true", runs the visible countdown.
     */
    private void delayShowCloseBtn(final int adType) {
        long delayShow = AdDFF.getInstance().isDesignForFamily()?4500:10000;
        String commonkeyStr = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean needShowcCountDownTimer = false;
        // The handler is created lazily here; the countdown, the click-close path and the delayed
        // post below all use this one instance.
        if(handler == null){
            handler = new MyHandler(this);
        }
        if (!TextUtils.isEmpty(commonkeyStr)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonkeyStr, CommonKeyBean.class);
            if(commonKeyBean!=null && !(TextUtils.isEmpty(commonKeyBean.videoDelayTime) || "-1".equals(commonKeyBean.videoDelayTime))){
                try {
                    delayShow = (long) (Float.parseFloat(commonKeyBean.videoDelayTime) * 1000);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }
                // A negative configured value, such as "-3", which parses to -3000, falls back to
                // 4500 ms.
                if (delayShow <0) {
                    delayShow = 4500;
                }
            }
            if(commonKeyBean!=null && !TextUtils.isEmpty(commonKeyBean.showCountDownTimer)){
                needShowcCountDownTimer = "true".equalsIgnoreCase(commonKeyBean.showCountDownTimer);
            }
        }

        if(!needShowcCountDownTimer){
            handler.postDelayed(()->{
                TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                Message msg = handler.obtainMessage();
                msg.what = 80001;
                msg.obj = adType;
                handler.sendMessage(msg);
            }, delayShow);
        }else{
            startCountDownTimer(adType, delayShow);
        }

    }

    /**
     * The alpha defaults to 0.6 unless the config returns something other than -1. The size
     * defaults to 30 dp on tablets and 25 dp on phones, replaced by the configured dp value when
     * that is not -1. Width and height are only changed when the button sits in FrameLayout
     * params.
     */
    private void resetCloseBtnStyle(ImageView dstBtn) {
        if(dstBtn == null){
            return;
        }
        float alpha = -1.0f;
        int size;
        String commonkeyStr = InternalInterfaceManager.getInstance().getCommonKeyValue();
        FrameLayout.LayoutParams params = null;
        if(dstBtn.getLayoutParams() instanceof FrameLayout.LayoutParams){
            params = (FrameLayout.LayoutParams) dstBtn.getLayoutParams();
            TLog.i(TAG, "close btn size1 =" + params.width + "," + params.height);
        }

        // add default size
        size = (AppUtils.isTablet(this) ? (int) AppUtils.convertDpToPixel(30):(int)AppUtils.convertDpToPixel(25));
        if (!TextUtils.isEmpty(commonkeyStr)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonkeyStr, CommonKeyBean.class);
            if(commonKeyBean!=null){
                int tmpSize = commonKeyBean.getAdCloseBtnSize(this);
                if (tmpSize != -1) {
                    size = (int)AppUtils.convertDpToPixel(tmpSize);
                }
                alpha = commonKeyBean.getAdCloseBtnAlpha(this);
            }
        }
        dstBtn.setAlpha(alpha == -1.0f ? 0.6f : alpha);
        if(params!=null){
            params.width = size;
            params.height = size;
            dstBtn.setLayoutParams(params);
        }
        TLog.i(TAG, "close btn size2 =" + params.width + "," + params.height);
    }

    /**
     * Type 3 reveals the video close button and type 4 the image one, each hiding its countdown
     * label if it is still visible; both buttons are restyled on every call, whichever type
     * arrived.
     */
    private void showCloseBtn(int adType){
        // 3: video
        if (adType==3) {
            if(videoCloseBtn !=null){
                TLog.d("House", "videoCloseBtn is not null");
                videoCloseBtn.setVisibility(View.VISIBLE);
            }
            if(txtVideoCountDownTimer !=null && txtVideoCountDownTimer.getVisibility()==View.VISIBLE){
                txtVideoCountDownTimer.setVisibility(View.GONE);
            }
        }
        // 4: image
        if (adType==4) {
            if(imageCloseBtn !=null){
                TLog.d("House", "imageCloseBtn is not null");
                imageCloseBtn.setVisibility(View.VISIBLE);
            }
            if(txtImgCountDownTimer !=null && txtImgCountDownTimer.getVisibility()==View.VISIBLE){
                txtImgCountDownTimer.setVisibility(View.GONE);
            }
        }
        resetCloseBtnStyle(videoCloseBtn);
        resetCloseBtnStyle(imageCloseBtn);
    }

    private void removeAdview(){
    }

    /**
     * Schedules the video close timer (type 3) first, then rejects a null promo or missing cached
     * files with an error finish. It reports the impression, builds the store-url suffix, and sets
     * up the video and/or image views with their click handlers. When both creatives exist, the
     * video is shown first and the image waits for the video to be closed.
     */
    private void attachAdsToCurrentActivity(DfpCustomPromo nativeAd) {
        delayShowCloseBtn(3);
        if(nativeAd==null){
            finshWithError("nativeAd_null");
            return;
        }
        bImageAvailable = nativeAd.isVitialImageAvailable();
        bVideoAvailable = nativeAd.isVitialVideoAvailable();
        // Fails before the impression callback, so a promo without cached files is never reported
        // as an impression.
        if(!nativeAd.checkAdFilesAvailable()){ // 文件不存在
            finshWithError("Video_And_Image_Null");
            return;
        }
        if (bean!=null && bean.getListener()!=null) {
            bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
        }

        String nSuffix = "";
        // The suffix needs a '-' in the unit id: "/12/abc-x" gives prefix "/12/abc" and nSuffix
        // "-abc"; an id without '-' leaves nSuffix empty, so urls are used unchanged.
        if(!TextUtils.isEmpty(mAdUnitID) && mAdUnitID.contains("-")){
            String prefix = mAdUnitID.substring(0,mAdUnitID.indexOf("-"));
            if(!TextUtils.isEmpty(prefix)){
                String suffix = prefix.substring(prefix.lastIndexOf("/")+1);
                if(!TextUtils.isEmpty(suffix)){
                    nSuffix = "-"+suffix;
                }
            }
        }
        final String finalAppSuffix = nSuffix;
        if(adViewContainer!=null){
            if(bVideoAvailable){
                checkShowFakeCloseBtnOrNot();

                String crossVideoUrl = nativeAd.getVideoDownloadUrl();
                videoName = getCustomCrossAdFileName(crossVideoUrl);
                videoCloseBtn = tmpAdsContainer.findViewById(R.id.close);
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When enabled, closing the video also opens the store and sends both the
                        // clicked and the close_to_store events. In every case it then moves to
                        // the image, if one is available, or records the video close and finishes.
                        if(bGoStoreAfterClickVideoCloseBtn) {
                            // 跳转到商店
                            String targetUrl = nativeAd.getVideoClickUrl();
                            if (!TextUtils.isEmpty(targetUrl)) {
                                targetUrl += finalAppSuffix;
                                TLog.i(TAG, "target Url :" + targetUrl);
                                AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            } else {
                                ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                            }
                            //Event
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);
                            // An invalid view time (-1) is reported as an empty "view_time" string
                            // rather than as -1.
                            long vtime = getValidVideoViewTime();
                            String validViewTime = "";
                            if (vtime != -1) {
                                validViewTime += getValidVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(validViewTime)) {
                                TLog.d(TAG, "Valid View time = " + validViewTime + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", validViewTime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_close_to_store", bundle);
                        }
                        //图片可用
                        if(bImageAvailable){
                            showImageAdViewWithAnimation();
                        }else{
                            directlyCloseEvent(3);
                            finish();
                        }
                    }
                });
                // A container click turns off further container clicks, opens the store with the
                // suffixed url, notifies the listener, sends the click event and then closes after
                // 500 ms through clickAdsCausedClose; an empty url only shows a toast.
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoAdsContainer.setClickable(false);
                        String targetUrl = nativeAd.getVideoClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            //设置视频点击后的本地后缀
                            targetUrl += finalAppSuffix;
                            TLog.i(TAG, "target Url :" + targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);

                            if(bean!=null && bean.getListener()!=null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            //Event
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);
                            long vtime = getValidVideoViewTime();
                            String validViewTime = "";
                            if(vtime !=-1){
                                validViewTime += getValidVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(validViewTime)) {
                                TLog.d(TAG, "Valid View time = " + validViewTime + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", validViewTime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);

                            clickAdsCausedClose();
                        }else{
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Created in code with the application context; the top margin is 0 on tablets and
                // 30 dp on phones.
                videoview = new VideoView(getApplicationContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if (AppUtils.isTablet(this)) {
                    layoutParams.topMargin = 0;
                }else{
                    layoutParams.topMargin = (int)AppUtils.convertDpToPixel(30);
                }
                videoview.setLayoutParams(layoutParams);
                // The view goes into videoVideoContent, and releaseVideoView later empties this
                // same parent.
                FrameLayout videoLayout = findViewById(R.id.videoVideoContent);
                videoLayout.addView(videoview);

                String adsFolder = getFilesDir().getAbsolutePath();
                if(!TextUtils.isEmpty(crossVideoUrl)){
                    mAdsShowed = true;
                    // 计算视频文件名
                    String postfix = getCustomCrossAdFileExt(crossVideoUrl);
                    // Rebuilds the cached path with the same MD5-plus-extension rule that checked
                    // the file exists.
                    String fileName = MD5Util.getValueEncodeByMD5(crossVideoUrl) + postfix;
                    String fullPath = adsFolder + File.separator + fileName;

                    videoview.setVideoPath(fullPath);
                    videoview.start();
                    // View time for the video is measured from this moment.
                    startTime = System.currentTimeMillis();
                    // The seek-complete listener pairs with onPause and onResume: after the seekTo
                    // in onResume, playback restarts only if onPause had set isVideoPaused.
                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mediaPlayer) {
                                    if(isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });
                    // The video loops by restarting through replay each time it completes.
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            replay();
                        }
                    });

                    // Returning true marks every playback error as handled, so VideoView shows no
                    // error dialog and does not call the completion listener.
                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    // Makes the video container visible and sends the video showed event through
                    // the type-3 branch.
                    hideOrShowAdView(3,View.VISIBLE,videoAdsContainer);
                }
            }

            if (bImageAvailable) {
                String crossImageUrl = nativeAd.getImageDownloadUrl();
                imageName = getCustomCrossAdFileName(crossImageUrl);
                imageCloseBtn = tmpAdsContainer.findViewById(R.id.imageClose);
                // Closing the image records the image close event before finishing.
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        directlyCloseEvent(4);
                        finish();
                    }
                });
                imageAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageAdsContainer.setClickable(false);
                        String targetUrl = nativeAd.getImageClickUrl();
                        if (!TextUtils.isEmpty(targetUrl)) {
                            //设置图片点击后的本地后缀
                            targetUrl += finalAppSuffix;
                            TLog.i(TAG, "target Url :" + targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);

                            if(bean!=null && bean.getListener()!=null) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }

                            //Event
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("image_name", imageName);
                            long vtime = getValidImageViewTime();
                            String validViewTime = "";
                            if(vtime !=-1){
                                validViewTime += getValidImageViewTime();
                            }
                            if (!TextUtils.isEmpty(validViewTime)) {
                                TLog.d(TAG, "Valid View time = " + validViewTime + "s");
                            } else {
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", validViewTime);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_clicked", bundle);

                            clickAdsCausedClose();
                        }else{
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The image is loaded with Glide from the cached file. startTime is set here as
                // well, and it is set again when the image container is actually shown.
                imageView = findViewById(R.id.imageView);
                String adsFolder = getFilesDir().getAbsolutePath();
                if(!TextUtils.isEmpty(crossImageUrl)){
                    mAdsShowed = true;
                    // 计算图片文件名
                    String postfix = getCustomCrossAdFileExt(crossImageUrl);
                    String fileName = MD5Util.getValueEncodeByMD5(crossImageUrl) + postfix;
                    String fullPath = adsFolder + File.separator + fileName;
                    startTime = System.currentTimeMillis();

                    Glide.with(this).load(new File(fullPath)).into(imageView);
                    // With no video, the image is shown at once; otherwise it waits for the video
                    // close button or a back press.
                    if (!bVideoAvailable) {
                        showImageAdViewWithAnimation();
                    }
                }
            }
        }
    }

    /**
     * Hides the video, which sends the video closed event with its view time and resets
     * resumeCounter. After 100 ms it shows the image, which sends the image showed event and
     * resets startTime, releases the video, and slides the image container up from one full height
     * below over 200 ms.
     */
    private void showImageAdViewWithAnimation() {
        hideOrShowAdView(3,View.GONE,videoAdsContainer);

        TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, (float) 0.0, Animation.RELATIVE_TO_SELF,
                (float) 0.0, Animation.RELATIVE_TO_SELF, (float) 1.0, Animation.RELATIVE_TO_SELF, 0.0f);
        ctrlAnimation.setDuration(200);
        imageAdsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOrShowAdView(4,View.VISIBLE,imageAdsContainer);
                // For an image-only ad the image close button starts hidden and gets its own
                // type-4 timer, in addition to the type-3 timer already scheduled.
                if (!bVideoAvailable) {
                    imageCloseBtn.setVisibility(View.GONE);
                    delayShowCloseBtn(4);
                }
                releaseVideoView(); // 释放视频资源
                imageAdsContainer.startAnimation(ctrlAnimation);
            }
        },100);
    }

    /**
     * Sets the view's visibility, then sends events by type: 1, 2 and 4 are image types, 3 is
     * video. The events fire only when the matching availability flag is true: showing sends a
     * "showed" event, hiding sends a "closed" event with the view time.
     */
    private void hideOrShowAdView(int adType,int visibility, View dstView){
        if(dstView==null){
            return;
        }
        dstView.setVisibility(visibility);
        int validVidTime = -1;
        switch (adType){
            case 1:
            case 2:
            case 4:
            if (bImageAvailable) {
                if (visibility == View.VISIBLE) {
                    // Event
                    startTime = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("image_name", imageName);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_image_showed", bundle);
                    showFileNameForTest(imageName);
                } else {
                    //Event
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", mAdUnitID);
                    bundle.putString("image_name", imageName);
                    validVidTime = (int) getValidImageViewTime();
                    String validViewTime = "";
                    if (validVidTime != -1) {
                        validViewTime += getValidImageViewTime();
                    }
                    if (!TextUtils.isEmpty(validViewTime)) {
                        TLog.d(TAG, "Image View time = " + validViewTime + "s");
                    } else {
                        TLog.d(TAG, "InValid View time , Image resumed more times");
                    }
                    bundle.putString("view_time", validViewTime);
                    AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", bundle);

                }
            }
            break;

            case 3:
                if (bVideoAvailable) {
                    if (visibility == View.VISIBLE) {
                        //Event
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_showed", bundle);
                        showFileNameForTest(videoName);
                    } else {
                        //Event
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);
                        validVidTime = (int) getValidVideoViewTime();
                        String validViewTime = "";
                        if (validVidTime != -1) {
                            validViewTime += getValidVideoViewTime();
                        }
                        if (!TextUtils.isEmpty(validViewTime)) {
                            TLog.d(TAG, "Valid View time = " + validViewTime + "s");
                        } else {
                            TLog.d(TAG, "InValid View time , Video resumed more times");
                        }
                        bundle.putString("view_time", validViewTime);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", bundle);
                        // Resetting the counter lets the image phase start with a clean resume
                        // count, so earlier resumes during the video do not invalidate its view
                        // time.
                        resumeCounter = 0;
                    }
                }
                break;
        }
    }

    /**
     * Sends the same closed events as the hide branch of hideOrShowAdView, but changes no
     * visibility, startTime or counter; callers call it right before finishing.
     */
    private void directlyCloseEvent(int adType) {
        int validVidTime = -1;
        switch (adType) {
            case 1:
            case 2:
            case 4:
                //Event
                Bundle bundle = new Bundle();
                bundle.putString("ads_id", mAdUnitID);
                bundle.putString("image_name", imageName);
                validVidTime = (int)getValidImageViewTime();
                String validViewTime = "";
                if(validVidTime !=-1){
                    validViewTime +=getValidImageViewTime();
                }
                if (!TextUtils.isEmpty(validViewTime)) {
                    TLog.d(TAG, "Image View time = " + validViewTime + "s");
                } else {
                    TLog.d(TAG, "InValid View time , Image resumed more times");
                }
                bundle.putString("view_time", validViewTime);
                AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", bundle);

                break;
            case 3:
                //Event
                Bundle videoBundle = new Bundle();
                videoBundle.putString("ads_id", mAdUnitID);
                videoBundle.putString("video_name", videoName);
                validVidTime = (int)getValidVideoViewTime();
                String validViewTimeV = "";
                if(validVidTime !=-1){
                    validViewTimeV +=getValidVideoViewTime();
                }
                if (!TextUtils.isEmpty(validViewTimeV)) {
                    TLog.d(TAG, "Valid View time = " + validViewTimeV + "s");
                } else {
                    TLog.d(TAG, "InValid View time , Video resumed more times");
                }
                videoBundle.putString("view_time", validViewTimeV);
                AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", videoBundle);
                break;
        }
    }

    /**
     * Back does nothing while the video is showing and its close button is still hidden. Once that
     * button is visible, back moves to the image or finishes, but never opens the store. During
     * the image phase, back finishes only when the image container is visible.
     */
    @Override
    public void onBackPressed() {
        if (videoAdsContainer!= null && videoAdsContainer.getVisibility()==View.VISIBLE) {
            if (videoCloseBtn!=null && videoCloseBtn.getVisibility()==View.VISIBLE) {
                if (bImageAvailable) {
                    showImageAdViewWithAnimation();
                } else {
                    super.onBackPressed();
                    directlyCloseEvent(3);
                }
                return;
            }
        }
        if (bImageAvailable) {
            if (imageAdsContainer!=null && imageAdsContainer.getVisibility()==View.VISIBLE) {
                super.onBackPressed();
                directlyCloseEvent(4);
            }
        }
    }

    /**
     * Each resume raises the counter that the view-time getters check. A saved position is
     * restored with seekTo, and the seek-complete listener then restarts playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ++resumeCounter;
        if(currentViewTime>0 && videoview!=null){
            TLog.d("HouseLog","Seek to "+currentViewTime/1000+"s");
            videoview.seekTo(currentViewTime);
        }
    }

    /**
     * Saves the position and pauses, so the video can continue from the same point after onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(videoview!=null){
            currentViewTime = videoview.getCurrentPosition();
            videoview.pause();
            isVideoPaused=true;
        }
        if(bDirectlyClose){
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    /**
     * Tells the listener about the close and whether a click caused it, then releases the video
     * and clears the content. It also removes pending handler messages and cancels the timer, so
     * no delayed close-button or finish message runs after destruction.
     */
    @Override
    protected void onDestroy() {
        if(bean!=null && bean.getListener()!=null) {
            Bundle args = new Bundle();
            args.putBoolean("clickClose", bDirectlyClose);
            bean.getListener().onCustomCrossAdsClose(mAdUnitID,args);
        }
        releaseVideoView();
        if (adViewContainer!=null) {
            adViewContainer.removeAllViews();
        }
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(mCountDownTimer !=null){
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Wraps the base context so that the audio and input-method services are taken from the
     * application context, which means those managers hold the application rather than this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (AUDIO_SERVICE.equals(name) || INPUT_METHOD_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }

                return super.getSystemService(name);
            }
        });
    }

    /**
     * Suspends playback, detaches the listeners, empties the VideoView's parent layout and nulls
     * the field. A second call, as from onDestroy after the image transition, does nothing, and
     * onPause and onResume skip video work from then on.
     */
    private void releaseVideoView(){
        if (videoview!=null) {
            videoview.suspend();
            videoview.setOnErrorListener(null);
            videoview.setOnPreparedListener(null);
            videoview.setOnCompletionListener(null);
            FrameLayout parentLayout = (FrameLayout) videoview.getParent();
            parentLayout.removeAllViews();
            videoview = null;
        }
    }

    /**
     * Returns whole seconds since startTime, truncated, so a start 12.7 s ago gives 12. It returns
     * -1 if nothing has started or the activity has been resumed twice or more.
     */
    private long getValidVideoViewTime(){
        long validViewTime = -1;
        if( resumeCounter < 2 && startTime !=0) {
            long viewTime = System.currentTimeMillis() - startTime;
            viewTime = viewTime / 1000;
            TLog.d(TAG, "video view total time = " + viewTime + "s");
            validViewTime = viewTime;
        }
        return validViewTime;
    }
    /**
     * Adds the finished pass's position to totalViewTime, then restarts from the beginning.
     */
    private void replay(){
        if(videoview!=null){
            TLog.d("HouseLog","Video replayed!");
            totalViewTime +=videoview.getCurrentPosition();
            videoview.seekTo(0);
            videoview.start();
        }
    }

    /**
     * Applies the same rule as getValidVideoViewTime: truncated seconds, or -1 when startTime is 0
     * or resumeCounter is 2 or more.
     */
    private long getValidImageViewTime() {
        long validViewTime = -1;
        if (resumeCounter < 2 && startTime != 0) {
            long viewTime = System.currentTimeMillis() - startTime;
            viewTime = viewTime / 1000;
            TLog.d(TAG, "Image view total time = " + viewTime + "s");
            validViewTime = viewTime;
        }
        return validViewTime;
    }

    /**
     * Only in debug builds, it pads the name with '=' to 40 characters (a longer name gets none)
     * and appends frequency, showed count and rank. The log keeps the padding with newlines turned
     * into commas, while the label strips every '='.
     */
    private void showFileNameForTest(String name){
        if (AppUtils.isDebug()) {
            label = findViewById(R.id.label);
            label.setVisibility(View.VISIBLE);
            if (bean.getDfpCustomPromo()!=null) {
                // 格式化: 在name后面补'='至40个字符
                int appendLen = 40-name.length();
                for (int i = 0; i < appendLen; i++) {
                    name +="=";
                }
                name+="\n Frequency:"+bean.getDfpCustomPromo().getFrequency()
                        +"\n showed count:"+bean.getDfpCustomPromo().getShowedCounter()
                        +"\n rank:"+bean.getDfpCustomPromo().getRank();
            }
            TLog.e(TAG, "Promo Vitial:"+name.replace("\n",","));
            label.setText(name.replace("=",""));
        }
    }

    /**
     * Holds the activity weakly so that delayed messages do not keep a destroyed activity alive.
     * Message 80001 carries the ad type in obj and calls showCloseBtn, and 80003 finishes the
     * activity; messages that arrive after the activity is gone are ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> mActivty;
        public MyHandler(DfpCustomCrossVideoInterstitialActivity activity){
            mActivty = new WeakReference<DfpCustomCrossVideoInterstitialActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DfpCustomCrossVideoInterstitialActivity activity = mActivty.get();
            if (activity!=null) {
                if(msg.what == 80001){
                    TLog.d("House", "received MSG_VIDEO_ADS_SHOW_CLOSE");
                    activity.showCloseBtn((int)msg.obj);
                }else if(msg.what == 80003){
                    activity.finish();
                }
            }
        }
    }
}
