/*
 * Process-wide singleton that fetches ads on a background thread and stores them in
 * PromoManager.vpnAds. It picks one pending ad and preloads every item's images, with per-item
 * listeners marking the icon and banner as loaded. Readiness combines the fetch flag, those image
 * flags and a once-a-day display timestamp kept in app preferences. Load results go to the
 * listener through a handler made at construction, so they run on the looper of the thread that
 * first called getInstance. The ad screen reports shown, clicked and closed events, which stamp
 * the timestamp or clear the loaded flag.
 */
package com.velvovia.vpn.ad.platform.vpn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.analytics.Analytics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.ad.platform.vpn.model.DeviceInfo;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.api.ServerApi;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.util.ArrayList;

public class VpnAdManager {
    public static final String TAG = VpnAdManager.class.getSimpleName();
    /**
     * The first caller's context is kept for the life of the process; contexts passed to later
     * getInstance calls are ignored.
     */
    private static VpnAdManager instance;
    private Context context;
    private Handler handler;
    /**
     * Static although set through an instance method, so there is one listener in total and each
     * setListener call replaces the previous one.
     */
    private static VpnAdListener listener;
    /**
     * Written on the load thread and read from others, hence volatile; set true after a successful
     * fetch and cleared after a failed fetch or when the ad screen closes.
     */
    private volatile boolean loaded;
    private volatile AdItem pendingAd;

    private VpnAdManager( Context context ) {
        this.context = context;
        handler = new Handler();
    }

    public static VpnAdManager getInstance( Context context ) {
        if ( instance == null ) {
            synchronized ( VpnAdManager.class ) {
                if ( instance == null ) {
                    instance = new VpnAdManager( context );
                }
            }
        }
        return instance;
    }

    public void setListener( VpnAdListener listener ) {
        this.listener = listener;
    }

    public void loadAds( final DeviceInfo deviceInfo ) {
        new AdLoadThread( deviceInfo ).start();
    }

    // Ready only when icon and banner are loaded and no ad was displayed today
    public boolean isAdReady() {
        // By operator precedence this is (images ready && not shown today) ? loaded : false. For
        // example, an ad list with a pending ad whose icon and banner are loaded and a timestamp
        // from yesterday gives the value of loaded. The image flags are set asynchronously, so a
        // call right after onAdLoaded can still return false.
        return ( PromoManager.vpnAds != null
                && PromoManager.vpnAds.size() != 0
                && pendingAd != null
                && pendingAd.iconLoaded
                && pendingAd.bannerLoaded )
                && !AppUtils.isToday( AppContext.getAppPrefs()
                .getLong( "vpn_ad_displayed", 0 ) ) ?
                loaded : false;
    }

    public void showAd() {
        Intent intent = new Intent( context, VpnAdActivity.class );
        // NEW_TASK is needed because the stored context need not be an activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( intent );
    }

    private void refreshAds() {
        // A non-null list read from the responses file replaces the list just fetched.
        ArrayList<AdItem> cachedItems = FileUtils.readAdItems( PromoManager.adResponsesFile );
        if ( cachedItems != null ) {
            PromoManager.vpnAds = cachedItems;
        }

        // Every item preloads images, but the last unexpired item whose package is not installed
        // wins as pendingAd; with none, there is no pending ad.
        pendingAd = null;
        for ( AdItem item : PromoManager.vpnAds ) {
            preloadImages( item );
            if ( !item.isExpired() ) {
                if ( !AppUtils.isAppInstalled( context, item.packageName ) ) {
                    pendingAd = item;
                }
            }
        }
    }

    private void preloadImages( AdItem item ) {
        // Each request gets its own listener bound to the item, so completion flags land on the
        // right item when several ads load at once.
        ImageLoader.getInstance().loadImage( item.iconUrl, new AdImageLoadListener( item ) );
        ImageLoader.getInstance().loadImage( item.bannerUrl, new AdImageLoadListener( item ) );
        if ( !TextUtils.isEmpty( item.backgroundUrl ) ) {
            ImageLoader.getInstance().loadImage( item.backgroundUrl, new AdImageLoadListener( item ) );
        }
    }

    private class AdLoadThread extends Thread {
        private DeviceInfo deviceInfo;

        public AdLoadThread( DeviceInfo deviceInfo ) {
            this.deviceInfo = deviceInfo;
        }

        public void run() {
            // The network call runs here, off the thread that called loadAds.
            ArrayList<AdItem> adItems = ServerApi.getVpnAds( deviceInfo );
            // A null or empty result counts as failure; PromoManager.vpnAds and pendingAd then
            // keep their previous values.
            if ( adItems != null && adItems.size() > 0 ) {
                loaded = true;
                PromoManager.vpnAds = adItems;
                refreshAds();
                handler.post( onLoadedRunnable );
                Analytics.logEvent( context, "stat_2_8_2_vpn_ad_load_result", "succeed" );
            } else {
                loaded = false;
                handler.post( onFailedRunnable );
                Analytics.logEvent( context, "stat_2_8_2_vpn_ad_load_result", "failed" );
            }
        }
    }

    private class AdImageLoadListener implements ImageLoadingListener {
        private AdItem adItem;

        public AdImageLoadListener( AdItem item ) {
            adItem = item;
        }

        @Override
        public void onLoadingStarted( String imageUri, View view ) {

        }

        @Override
        public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {

        }

        @Override
        public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
            // Only the icon and banner set flags; background completion is ignored, so readiness
            // never waits on the background image.
            if ( adItem != null ) {
                if ( adItem.iconUrl.equals( imageUri ) ) {
                    adItem.iconLoaded = true;
                } else if ( adItem.bannerUrl.equals( imageUri ) ) {
                    adItem.bannerLoaded = true;
                }
            }
        }

        @Override
        public void onLoadingCancelled( String imageUri, View view ) {

        }
    }

    public void onAdShown() {
        // commit writes synchronously, so the timestamp is stored before the listener runs.
        AppContext.getAppPrefs().edit().putLong( "vpn_ad_displayed",
                System.currentTimeMillis() ).commit();
        if ( listener != null ) {
            listener.onAdShown();
        }
    }

    public void onAdClosed() {
        // Keeps isAdReady false until the next successful fetch sets loaded again.
        loaded = false;
        if ( listener != null ) {
            listener.onAdClosed();
        }
    }

    public void onAdClicked() {
        if ( listener != null ) {
            listener.onAdClicked();
        }
    }

    public AdItem getCurrentAd() {
        return pendingAd;
    }

    /**
     * Posted through the handler so onAdLoaded and onAdFailed run on the handler's looper rather
     * than the load thread.
     */
    private Runnable onLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            if ( listener != null ) {
                listener.onAdLoaded();
            }
        }
    };

    private Runnable onFailedRunnable = new Runnable() {
        @Override
        public void run() {
            if ( listener != null ) {
                listener.onAdFailed();
            }
        }
    };

}
