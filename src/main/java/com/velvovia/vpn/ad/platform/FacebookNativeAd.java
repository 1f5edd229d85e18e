/*
 * Adapts a Facebook native ad to AdPlatform. The SDK ad is created with a placement id looked up
 * through AppUtils.getMetaData. Its callbacks clear and re-fetch the bitmaps, notify the listener,
 * and log load, failure and click events to Analytics. reload and reset tear down the SDK object
 * and build a fresh one, and the Facebook-app check is sampled at each rebuild, so load does
 * nothing when neither app was present then. Text and image getters return null until an ad is
 * loaded.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import co.mellevel.lib.analytics.Analytics;
import com.velvovia.vpn.ad.AdPlatform;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

public class FacebookNativeAd extends AdPlatform {
    private Context context;
    private NativeAd nativeAd;
    private boolean facebookInstalled;
    /**
     * One listener is shared by every SDK ad this object creates, and initAd attaches it to each
     * new instance.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            if (debug) {
                Log.w("EVENT", FacebookNativeAd.this + " load error:" + error);
            }
            if (listener != null) {
                listener.onError();
            }
            Analytics.logEvent(AppContext.getInstance(), "stat_3_4_0_native_ad_load_failed"
                    , "platform", getPlatform());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (debug) {
                Log.w("EVENT", FacebookNativeAd.this + " loaded ad");
            }
            // Bitmaps from the previous ad are cleared before new downloads start, so isReady
            // cannot report true on stale images.
            icon = null;
            image = null;
            loadImages();
            if (listener != null) {
                listener.onLoaded();
            }

            Analytics.logEvent(AppContext.getInstance(), "stat_3_4_0_native_ad_loaded"
                    , "platform", getPlatform());
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (debug) {
                Log.w("EVENT", FacebookNativeAd.this + " clicked ad");
            }
            if (listener != null) {
                listener.onClick();
            }
            logClicked();
        }
    };

    public FacebookNativeAd(Context context) {
        this.context = context;
        initAd();
    }

    private void initAd() {
        icon = null;
        image = null;
        // The install check is taken here, not in load, so an app installed after construction is
        // seen only after reload or reset.
        facebookInstalled = FacebookAd.isFacebookInstalled(context);
        // The meta-data lookup uses the application context, while the SDK ad gets the context
        // passed to the constructor.
        nativeAd = new NativeAd(context, AppUtils.getMetaData(AppContext.getInstance(), "AD_FACEBOOK_NATIVE_AD_PLACEMENT_ID"));
        nativeAd.setAdListener(adListener);
    }

    @Override
    public String getPlatform() {
        return "facebook";
    }

    @Override
    public void reset() {
        // Destroys and recreates the SDK ad without starting a load, so the new one stays idle
        // until load or reload.
        nativeAd.destroy();
        initAd();
    }

    @Override
    public void release() {
        // Destroys the SDK ad without replacing it, unlike reset.
        nativeAd.destroy();
    }

    @Override
    public void load() {
        if (facebookInstalled) {
            nativeAd.loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return nativeAd.isAdLoaded();
    }

    @Override
    public void reload() {
        // The old ad's listener is cleared and the ad destroyed before replacement, so its late
        // callbacks no longer reach this object.
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.setAdListener(null);
            nativeAd.destroy();
        }
        initAd();
        load();
    }

    @Override
    public void registerView(View view) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view);
            registered = true;
        }
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public String getTitle() {
        return isLoaded() ? nativeAd.getAdTitle() : null;
    }

    @Override
    public String getBody() {
        return isLoaded() ? nativeAd.getAdBody() : null;
    }

    @Override
    public float getRating() {
        // An unloaded ad gives 0 and a loaded ad without a star rating gives 5. Otherwise the
        // result is the SDK's rating value as a float.
        return !isLoaded() ? 0f : nativeAd.getAdStarRating() == null ? 5f : (float) nativeAd.getAdStarRating().getValue();
    }

    @Override
    public String getIconUrl() {
        return isLoaded() && nativeAd.getAdIcon() != null ? nativeAd.getAdIcon().getUrl() : null;
    }

    @Override
    public String getImageUrl() {
        return isLoaded() && nativeAd.getAdCoverImage() != null ? nativeAd.getAdCoverImage().getUrl() : null;
    }

    @Override
    public String getCallToAction() {
        return isLoaded() ? nativeAd.getAdCallToAction() : null;
    }

    @Override
    public int getRankScore() {
        // Fixed score of -2, which rankOf places in the lowest bucket, 50.
        return -2;
    }

    @Override
    public String toString() {
        // e.g. "facebook (Title)" when loaded, or just "facebook" otherwise. This string appears
        // in the debug and exception log lines.
        return getPlatform() + (getTitle() == null ? "" : " (" + getTitle() + ")");
    }
}
