package com.velvovia.vpn.ad;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.VpnManager;

import com.velvovia.vpn.ad.platform.NativePlatformAd;

public class AdSourceSelector {
    private static AdPlatform normalAdSource;
    private static AdPlatform vipAdSource;

    /**
     * Creates a new platform on every call, choosing VIP or normal by connection state. It loads
     * immediately only for VIP or when alwaysLoadVipAd is set, and load errors are only logged.
     */
    public static AdPlatform getAdSource(Context context) {
        boolean isVip = VpnManager.getExistingInstance().isConnected();
        if (isVip) {
            vipAdSource = AdCache.createBaiduAd(context, true);
        } else {
            normalAdSource = AdCache.createBaiduAd(context, false);
        }
        AdPlatform source = isVip ? vipAdSource : normalAdSource;
        if (AdCache.alwaysLoadVipAd || isVip) {
            try {
                source.load();
            } catch (Throwable t) {
                Log.w("VpnMaster", source + " load ad exception:" + t.getMessage());
            }
        }
        return source;
    }

    /**
     * Reuses the platform cached for the current state, creating it only when none exists yet.
     */
    public static AdPlatform getCurrentAdSource(Context context) {
        AdPlatform src = VpnManager.getExistingInstance().isConnected() ? vipAdSource : normalAdSource;
        if (src == null) {
            src = getAdSource(context);
        }
        return src;
    }

    /**
     * Only native platforms that are ready and at or above the minimum priority count as
     * preferred.
     */
    public static boolean isPreferredReady(AdPlatform platform) {
        return platform instanceof NativePlatformAd && platform.isReady() && platform.getRank() >= AdCache.minRank;
    }
}
