/*
 * Wraps a Facebook Audience Network interstitial in the same way as the AdMob wrapper. It relays
 * click, display, dismiss, error and load callbacks to the listener, passing this wrapper as the
 * argument. A load is attempted only when no ad is loaded and one of two Facebook app packages is
 * installed on the device.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.velvovia.vpn.util.AppUtils;

/**
 * The base type is written by full name because the Facebook SDK's Ad is imported under the short
 * name.
 */
public class FacebookAd extends com.velvovia.vpn.ad.Ad {
    public static final String TAG = FacebookAd.class.getSimpleName();
    private InterstitialAd interstitialAd;
    private Context context;

    public FacebookAd(Context context) {
        this.context = context;
        // The placement id is looked up under AD_FACEBOOK_AD_PLACEMENT_ID. The context is kept so
        // that load can check installed apps on every call.
        interstitialAd = new InterstitialAd(this.context, AppUtils.getMetaData(this.context, "AD_FACEBOOK_AD_PLACEMENT_ID"));
        interstitialAd.setAdListener(new FacebookInterstitialListener());
    }

    @Override
    public void load() {
        if (!isLoaded() && isFacebookInstalled(context)) {
            try {
                // SDK exceptions are printed and swallowed, so a failed request neither throws nor
                // reaches onFailed.
                interstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isAdLoaded();
    }

    @Override
    public String getPlatform() {
        return "facebook";
    }

    private class FacebookInterstitialListener implements InterstitialAdListener {

        @Override
        public void onAdClicked(Ad ad) {
            if (listener != null) {
                listener.onClicked(FacebookAd.this);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (listener != null) {
                listener.onShown(FacebookAd.this);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (listener != null) {
                listener.onClosed(FacebookAd.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (listener != null) {
                listener.onFailed(FacebookAd.this);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (listener != null) {
                listener.onLoaded(FacebookAd.this);
            }
        }
    }


    /**
     * True if either of the two package names is installed. FacebookNativeAd also uses this to
     * decide whether it may load.
     */
    public static boolean isFacebookInstalled(final Context context) {
        return AppUtils.isAppInstalled(context, "com.facebook.katana") || AppUtils.isAppInstalled(context, "com.facebook.orca");
    }
}
