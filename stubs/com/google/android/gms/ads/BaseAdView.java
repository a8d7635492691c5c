// Stand-in for Google Mobile Ads' com.google.android.gms.ads.BaseAdView (of AdView and AdManagerAdView): a real view
// of the banner's size; a load answers as GmaStandIn says; a click on a loaded banner reports clicked, then opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private AdListener adListener = new AdListener() {
    };
    private String adUnitId;
    private boolean loaded;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.getWidth() * density));
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        GmaStandIn.post(() -> {
            loaded = GmaStandIn.fill && adUnitId != null;
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(GmaStandIn.noFill());
            }
        });
    }

    /** The stand-in's banners do not refresh by themselves: nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (loaded) {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
        return true;
    }
}
