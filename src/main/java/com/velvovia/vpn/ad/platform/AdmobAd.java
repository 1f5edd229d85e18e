/*
 * Wraps a Google Mobile Ads interstitial and forwards each of its lifecycle callbacks to the
 * listener field, passing this wrapper as the argument. load sends a request only when no ad is
 * loaded. show displays the ad only when one is loaded and returns whether it did.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvovia.vpn.ad.Ad;
import com.velvovia.vpn.util.AppUtils;

public class AdmobAd extends Ad {

    private InterstitialAd interstitialAd;

    public AdmobAd(Context context) {
        // The unit id is looked up under the key AD_ADMOB_AD_UNIT_ID through AppUtils.getMetaData.
        this(context, AppUtils.getMetaData(context, "AD_ADMOB_AD_UNIT_ID"));
    }

    public AdmobAd(Context context, String unitId) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        // The SDK listener is attached once here. Every callback checks listener for null, so
        // events that arrive before a listener is assigned are dropped.
        interstitialAd.setAdListener(new AdmobAdListener());
    }

    @Override
    public String getPlatform() {
        return "admob";
    }

    @Override
    public void load() {
        if (!isLoaded()) {
            interstitialAd.loadAd(buildRequest());
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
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

    private AdRequest buildRequest() {
        // A plain request with no targeting or extra options.
        return new AdRequest.Builder().build();
    }

    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdOpened() {
            if (listener != null) {
                listener.onShown(AdmobAd.this);
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onClosed(AdmobAd.this);
            }
        }

        /**
         * Leaving the application is the event this wrapper reports to its listener as a click.
         */
        @Override
        public void onAdLeftApplication() {
            if (listener != null) {
                listener.onClicked(AdmobAd.this);
            }
        }

        /**
         * The error code is dropped, so callers learn only that loading failed.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (listener != null) {
                listener.onFailed(AdmobAd.this);
            }
        }

        @Override
        public void onAdLoaded() {
            if (listener != null) {
                listener.onLoaded(AdmobAd.this);
            }
        }
    }
}
