/*
 * Adapts a DuNativeAd SDK object for one placement id to AdPlatform, following the same pattern as
 * the Facebook native adapter. SDK callbacks clear and re-fetch bitmaps, notify the listener, and
 * log load, failure and click events. Each accessor forwards to a short-named method on the SDK
 * object, and the text and image accessors return null until the ad is loaded. The platform name
 * returned and logged is "baidu", while the config entry that selects this class is PLATFORM_NAME.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import co.mellevel.lib.analytics.Analytics;
import com.velvovia.vpn.ad.AdPlatform;
import com.velvovia.vpn.app.AppContext;

public class NativePlatformAd extends AdPlatform {
    // Key of this platform in the native ad config
    public static final String PLATFORM_NAME = "du";
    /**
     * The placement id is passed to every SDK ad this object creates. AdCache supplies it from the
     * values it read out of the du ids config.
     */
    private int placement = 0;
    private Context context;
    private DuNativeAd sdkAd;
    /**
     * initAd attaches this listener to each new SDK instance, so one listener serves every ad this
     * object creates.
     */
    DuAdListener sdkListener = new DuAdListener() {
        @Override
        public void onAdLoaded(DuNativeAd ad) {
            if (debug) {
                // The debug line also records the raw rank score.
                Log.w("EVENT", NativePlatformAd.this + " loaded ad, rank:" + getRankScore());
            }
            // Old bitmaps are cleared before the downloads, so isReady waits for this ad's own
            // images.
            icon = null;
            image = null;
            loadImages();
            if (listener != null) {
                listener.onLoaded();
            }

            Analytics.logEvent(AppContext.getInstance(), "stat_3_4_0_native_ad_loaded",
                    "platform", getPlatform());
        }

        @Override
        public void onClick(DuNativeAd ad) {
            if (debug) {
                Log.w("EVENT", NativePlatformAd.this + " clicked ad");
            }
            if (listener != null) {
                listener.onClick();
            }
            logClicked();
        }

        @Override
        public void onError(DuNativeAd ad, com.duapps.ad.AdError error) {
            if (debug) {
                Log.w("EVENT", NativePlatformAd.this + " load error:" + error);
            }
            if (listener != null) {
                listener.onError();
            }

            Analytics.logEvent(AppContext.getInstance(), "stat_3_4_0_native_ad_load_failed",
                    "platform", getPlatform());
        }
    };

    public NativePlatformAd(Context context, int placement) {
        this.placement = placement;
        this.context = context;
        initAd();
    }

    private void initAd() {
        icon = null;
        image = null;
        // Builds a new SDK object with the stored placement and leaves the previous one untouched.
        // A caller replacing an existing object tears it down first, as reload does.
        sdkAd = new DuNativeAd(context, placement, 1);
        sdkAd.a(sdkListener);
    }

    @Override
    public String getPlatform() {
        return "baidu";
    }

    @Override
    public void load() {
        // Calls the SDK directly, with no installed-app check like the one in the Facebook
        // adapter.
        sdkAd.d();
    }

    @Override
    public boolean isLoaded() {
        return sdkAd.b();
    }

    @Override
    public void registerView(View view) {
        if (sdkAd != null) {
            sdkAd.a(view);
            registered = true;
        }
    }

    @Override
    public int getRankScore() {
        // The SDK value is cast to int. With no SDK object the score is -2, the same fixed score
        // the Facebook adapter reports.
        return sdkAd != null ? (int) sdkAd.l() : -2;
    }

    @Override
    public void unregisterView() {
        if (sdkAd != null) {
            sdkAd.c();
        }
    }

    @Override
    public String getTitle() {
        return isLoaded() ? sdkAd.f() : null;
    }

    @Override
    public String getBody() {
        return isLoaded() ? sdkAd.g() : null;
    }

    @Override
    public float getRating() {
        // Unlike the Facebook adapter, an unloaded ad rates 5, not 0.
        return isLoaded() ? sdkAd.j() : 5F;
    }

    @Override
    public String getIconUrl() {
        return isLoaded() ? sdkAd.h() : null;
    }

    @Override
    public String getImageUrl() {
        return isLoaded() ? sdkAd.i() : null;
    }

    @Override
    public String getCallToAction() {
        return isLoaded() ? sdkAd.k() : null;
    }

    @Override
    public void reset() {
        // Unlike the Facebook adapter's reset, this keeps the same SDK object instead of
        // rebuilding it.
        if (sdkAd != null) {
            sdkAd.e();
        }
    }

    @Override
    public void release() {
        if (sdkAd != null) {
            sdkAd.a();
        }
    }

    @Override
    public void reload() {
        // The old SDK ad gets a null listener and is released before it is replaced. A new
        // instance is then created and loaded.
        if (sdkAd != null) {
            sdkAd.c();
            sdkAd.a((DuAdListener) null);
            sdkAd.a();
        }
        initAd();
        load();
    }

    @Override
    public String toString() {
        // e.g. "baidu:<placement> (<title>)" once loaded, and just "baidu:<placement>" before
        // that.
        return getPlatform() + ":" + placement + (getTitle() == null ? "" : " (" + getTitle() + ")");
    }
}
