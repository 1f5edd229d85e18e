/*
 * Keeps two process-wide lists of native ad platforms. One list is used while the VPN is connected
 * and the other while it is not, and each call picks between them by VpnManager's current
 * connection state. init first reads placement ids and tuning values from two remote config
 * objects, then builds both lists from the configured platform order, so loadConfig must run
 * before initAds for the ids to take effect. loadAds asks each unloaded ad in the current list to
 * reload unless the user is VIP, and getReadyAd then hands out the first loaded one.
 */
package com.velvovia.vpn.ad;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.VpnState;
import com.velvovia.vpn.ad.platform.FacebookNativeAd;
import com.velvovia.vpn.ad.platform.NativePlatformAd;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AdCache {
    /**
     * Default platform order. Config replaces it with a per-country array or the default array,
     * and createPlatforms skips any entry other than "facebook" and PLATFORM_NAME.
     */
    private static String[] adPlatformOrder = new String[]{"du", "facebook"};
    private static List<AdPlatform> vipAds;
    private static List<AdPlatform> nativeAds;
    private static int vipConnectedId;
    private static int vipDisconnectedId;
    private static int nativeConnectedId;
    private static int nativeDisconnectedId;
    public static int disconnectMinTraffic = 30;
    public static int appStoreCheckSeconds = 10;
    public static boolean alwaysLoadNativeAd = false;
    public static boolean alwaysLoadVipAd = false;
    public static int minRank = -1;
    public static int popVipAdHours = 24;
    public static int waitLoadAdMillis = 4000;

    public static void loadConfig(Context context) {
        try {
            // A missing key or parse error stops this block at that point: ids read before the
            // failing key keep their new values, the rest keep their previous ones (0 before any
            // successful load), and the second block still runs.
            JSONObject jsonObject = Analytics.getConfigObject("du_ids.json");
            nativeConnectedId = jsonObject.getJSONObject("native").getInt("connected");
            nativeDisconnectedId = jsonObject.getJSONObject("native").getInt("disconnected");

            vipConnectedId = jsonObject.getJSONObject("vip").getInt("connected");
            vipDisconnectedId = jsonObject.getJSONObject("vip").getInt("disconnected");
        } catch (Throwable e) {
            Log.w("VpnMaster", "Invalid du ids:" + e.getMessage());
        }

        try {
            JSONObject root = Analytics.getConfigObject("native_ad_config.json");
            if (root != null) {
                // The country code is lowercased with Locale.US so it matches the config keys
                // whatever the device locale, e.g. "US" becomes "us". A country with no entry
                // falls back to the "default" array.
                String country = AppUtils.getCountryCode(context).toLowerCase(Locale.US);
                if (root.has(country)) {
                    adPlatformOrder = AppUtils.toStringArray(root.getJSONArray(country));
                } else {
                    adPlatformOrder = AppUtils.toStringArray(root.getJSONArray("default"));
                }

                // Each optInt/optBoolean falls back to the same default as its field initializer.
                // A missing "native_ad" or "vip_ad" object throws, which skips every later
                // assignment in this block.
                disconnectMinTraffic = root.getJSONObject("native_ad").optInt("disconnect_ad_min_traffic", 30);
                appStoreCheckSeconds = root.getJSONObject("native_ad").optInt("check_app_store_seconds", 10);
                alwaysLoadNativeAd = root.getJSONObject("native_ad").optBoolean("always_load_ad", false);
                // Config gives seconds and the field holds milliseconds, e.g. 4 becomes 4000.
                waitLoadAdMillis = root.getJSONObject("native_ad").optInt("wait_load_ad_seconds", 4) * 1000;
                alwaysLoadVipAd = root.getJSONObject("vip_ad").optBoolean("always_load_ad", false);
                minRank = root.getJSONObject("vip_ad").optInt("min_rank", -1);
                popVipAdHours = root.getJSONObject("vip_ad").optInt("pop_vip_ad", 24);
            }
        } catch (Throwable e) {
            Log.w("VpnMaster", "Invalid native ad config:" + e.getMessage());
        }
    }

    public static void init(Context context) {
        loadConfig(context);
        initAds(context);
    }

    /**
     * Builds one AdPlatform per recognised name in adPlatformOrder, keeping that order and any
     * duplicates. While promotions are enabled the list stays empty, which getReadyAd and loadAds
     * treat as nothing to do. If no name matched, both platforms are added, Facebook first.
     */
    private static List<AdPlatform> createPlatforms(Context context, int adId) {
        List<AdPlatform> list = new ArrayList<>();
        if (!PromoManager.enabled) {
            for (String platform : adPlatformOrder) {
                if ("facebook".equals(platform)) {
                    list.add(new FacebookNativeAd(context));
                } else if (NativePlatformAd.PLATFORM_NAME.equals(platform)) {
                    list.add(new NativePlatformAd(context, adId));
                }
            }

            if (list.size() == 0) {
                list.add(new FacebookNativeAd(context));
                list.add(new NativePlatformAd(context, adId));
            }
        }
        return list;
    }

    public static AdPlatform createBaiduAd(Context context, boolean vip) {
        return new NativePlatformAd(context, vip ? vipConnectedId : vipDisconnectedId);
    }

    public static void initAds(Context context) {
        // Both lists are rebuilt on each call, so PromoManager.enabled is read at this moment.
        vipAds = createPlatforms(context, nativeConnectedId);
        nativeAds = createPlatforms(context, nativeDisconnectedId);
    }

    // Returns the first loaded ad of the list for the current connection state.
    public static AdPlatform getReadyAd() {
        // getExistingInstance must already hold a VpnManager here. The list is chosen anew on
        // every call, so a state change between loadAds and getReadyAd switches lists.
        List<AdPlatform> ads = VpnManager.getExistingInstance().isConnected() ? vipAds : nativeAds;

        if (ads == null || ads.size() == 0) {
            return null;
        }

        for (AdPlatform ad : ads) {
            if (ad.isLoaded()) {
                return ad;
            }
        }
        return null;
    }

    public static void loadAds() {
        List<AdPlatform> ads = VpnManager.getExistingInstance().isConnected() ? vipAds : nativeAds;

        if (ads == null || ads.size() == 0) {
            return;
        }

        for (AdPlatform ad : ads) {
            // VIP users skip loading entirely. Each reload runs in its own try, so one platform's
            // failure does not stop the others, and the load event is logged only when reload
            // returns normally.
            if (!ad.isLoaded() && !VpnState.isVip()) {
                try {
                    ad.reload();
                    Analytics.logEvent(AppContext.getInstance(), "stat_4_7_0_native_ad_load", "ad", ad.getPlatform());
                } catch (Throwable e) {
                    Log.w("VpnMaster", ad + " load ad exception:" + e.getMessage());
                }
            }
        }
    }

    public static void clearAds() {
        if (vipAds == null || vipAds.size() == 0) {
            return;
        }

        // Only the connected-state list is reset, and each reset is guarded so a throwing platform
        // does not stop the rest.
        for (AdPlatform ad : vipAds) {
            try {
                ad.reset();
            } catch (Throwable e) {
                Log.w("VpnMaster", ad + " clear ad exception:" + e.getMessage());
            }
        }
    }
}
