/*
 * Hosts a single AdMob ad view sized from this layout's own measured width. The AdView is created
 * and its request sent on the first measure pass that gives a positive width, scaled so a fixed
 * 250x201 ad fills that width. It is added as a child only once the ad has loaded, and the
 * optional listener is told of each load.
 */
package com.velvovia.vpn.ad;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.util.AppUtils;

public class AdmobBannerView extends LinearLayout {

    private AdView adView;
    private AdLoadedListener loadedListener;

    /**
     * Set only by the ad listener, and reset to false just before the AdView is created.
     */
    private boolean adLoaded;

    public AdmobBannerView(Context context) {
        super(context);
    }

    public void setAdLoadedListener(AdLoadedListener listener) {
        loadedListener = listener;
    }

    public boolean isReady() {
        return adView != null && adLoaded;
    }

    /**
     * Converts px to dp. For example, 750 px at density 3.0 gives 250 dp.
     */
    private int dpFromPx(int px) {
        return (int) (px / getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The null check on adView means creation happens once per view, and later measure passes
        // skip it. Edit mode (layout preview) also skips it.
        if (width > 0 && adView == null && !isInEditMode()) {
            final int nativeAdWidth = 250;
            final int nativeAdHeight = 201;
            // Example: 1080 px wide at density 3.0 gives 360 dp, so the scale is 360 / 250 = 1.44.
            float scale = (dpFromPx(width) + 0.f) / nativeAdWidth;
            adLoaded = false;
            adView = new AdView(getContext());
            String unitId = AppUtils.getMetaData(getContext(), "AD_ADMOB_AD_NATIVE_UNIT_ID");
            adView.setAdUnitId(unitId);
            adView.setAdSize(new AdSize(nativeAdWidth, nativeAdHeight));
            adView.setScaleX(scale);
            adView.setScaleY(scale);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                    if (loadedListener != null) {
                        loadedListener.onBannerAdLoaded();
                    }
                    // The child count check stops a later load from adding the same view twice.
                    // The height keeps the 250:201 ratio in px, e.g. 1080 * 201 / 250 = 868 after
                    // integer division.
                    if (getChildCount() == 0) {
                        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(getWidth(), getWidth() * nativeAdHeight / nativeAdWidth);
                        addView(adView, params);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public interface AdLoadedListener {
        void onBannerAdLoaded();
    }
}
