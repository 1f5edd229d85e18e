/*
 * Adapts the manager to the app's Ad interface. The constructor fetches the shared manager and
 * registers a listener that forwards each of its five events to the inherited adListener, naming
 * this provider as the source. load starts a fetch with freshly gathered device info, and show
 * opens the ad screen only when the manager reports ready.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.content.Context;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.Ad;
import com.velvovia.vpn.ad.platform.vpn.model.DeviceInfo;
import com.velvovia.vpn.util.AppUtils;

public class VpnAdProvider extends Ad {
    private Context context;
    private VpnAdManager manager;

    public VpnAdProvider( Context context ) {
        this.context = context;
        manager = VpnAdManager.getInstance( context );
        // The manager keeps one static listener, so the most recently constructed provider
        // receives all manager events.
        manager.setListener( new ProviderListener() );
    }

    @Override
    public void load() {
        // DeviceInfo is gathered on the calling thread before the fetch thread starts.
        manager.loadAds( new DeviceInfo() );
    }

    @Override
    public boolean show() {
        boolean isShow = false;
        if ( isReady() ) {
            manager.showAd();
            isShow = true;
        }
        return isShow;
    }

    @Override
    public boolean isReady() {
        return manager.isAdReady();
    }

    @Override
    public String getName() {
        return "vpnmaster";
    }

    private class ProviderListener implements VpnAdListener {

        @Override
        public void onAdLoaded() {
            if ( adListener != null ) {
                adListener.onAdLoaded( VpnAdProvider.this );
            }
        }

        @Override
        public void onAdShown() {
            if ( adListener != null ) {
                adListener.onAdShown( VpnAdProvider.this );
            }
        }

        @Override
        public void onAdClicked() {
            // Every click is logged with the device country before it is forwarded.
            Analytics.logEvent( context, "stat_2_8_6_vpn_ad_clicked", AppUtils.getCountry( context ) );
            if ( adListener != null ) {
                adListener.onAdClicked( VpnAdProvider.this );
            }
        }

        @Override
        public void onAdFailed() {
            if ( adListener != null ) {
                adListener.onAdFailed( VpnAdProvider.this );
            }
        }

        @Override
        public void onAdClosed() {
            if ( adListener != null ) {
                adListener.onAdClosed( VpnAdProvider.this );
            }
        }
    }
}
