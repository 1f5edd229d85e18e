/*
 * Credits an app install to the ad that led to it when the system reports a newly added package. A
 * package tied to a clicked house ad is reported through HouseAdManager. Otherwise, if it matches
 * the VPN ad manager's current ad, that ad is dropped from the cached list, the list is saved and
 * a "click_app" bonus is requested. Any other install within thirty minutes of the last setScene
 * call shows a bonus toast and logs the recorded scene.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.ad.platform.vpn.VpnAdManager;
import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.api.BonusRequestTask;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;
import com.velvovia.vpn.util.NotificationHelper;

import java.util.ArrayList;

public class AppInstallReceiver extends BroadcastReceiver {
    public static final String tag = AppInstallReceiver.class.getSimpleName();
    private VpnAdManager vpnAdManager;
    /**
     * Static, so the values written by setScene are seen by every receiver instance that handles a
     * later broadcast.
     */
    private static String scene = "unknown";
    /**
     * Zero until setScene runs, so the current time minus it is far above the 30-minute window and
     * no fallback toast is shown.
     */
    private static long lastAdTime = 0;

    /**
     * Only a positive bonusBytes is handed on as a reward; a zero or negative bonus from the
     * "click_app" request is ignored.
     */
    private BonusRequestTask.RewardCallback installListener = new BonusRequestTask.RewardCallback() {
        @Override
        public void onReward(BonusInfo bonusInfo) {
            if (bonusInfo.bonusBytes > 0)
                AppUtils.handleReward(bonusInfo);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package broadcasts the data string is a "package:" URI, so the checks below look for
        // the package name inside it instead of comparing for equality.
        String packageName = intent.getDataString();
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (TextUtils.isEmpty(packageName)) return;

            if (HouseAdManager.isClickAd(packageName)) {
                HouseAdManager.HouseAd.reportInstall(packageName);
            } else {
                // Fetched once per receiver instance and reused for later broadcasts handled by
                // the same object.
                if (vpnAdManager == null) {
                    vpnAdManager = VpnAdManager.getInstance(context);
                }

                AdItem ad = vpnAdManager.getCurrentAd();
                if (ad != null && packageName.contains(ad.packageName)) {
                    removeAdsForPackage(ad);
                    new BonusRequestTask("click_app", null, installListener).start();
                    Analytics.logEvent(context, "stat_2_8_3_install_muslim_prayer");
                } else if (System.currentTimeMillis() - lastAdTime < 30 * 60 * 1000) {
                    NotificationHelper.showAdBonusToast(50);
                    Analytics.logEvent(context, "stat_3_4_0_native_ad_installed", "scene", scene);
                }
            }
        }
    }

    /**
     * Matches are gathered first and removed with removeAll, because removing from the list while
     * iterating it would throw. The list is saved to the ad response file even when nothing
     * matched or it was empty.
     */
    private void removeAdsForPackage(AdItem ad) {
        if (PromoManager.vpnAds != null && PromoManager.vpnAds.size() > 0) {
            ArrayList<AdItem> removeList = new ArrayList<>();
            for (AdItem item : PromoManager.vpnAds) {
                if (item.packageName.equals(ad.packageName)) {
                    removeList.add(item);
                }
            }
            PromoManager.vpnAds.removeAll(removeList);
        }
        FileUtils.saveList(PromoManager.vpnAds, PromoManager.adResponsesFile);
    }

    /**
     * Recording the time here opens the 30-minute window that onReceive checks.
     */
    public static void setScene(String sc) {
        scene = sc;
        lastAdTime = System.currentTimeMillis();
    }
}
