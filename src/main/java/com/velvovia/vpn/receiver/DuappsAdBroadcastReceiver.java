/*
 * Handles the install broadcast sent by the Duapps ad SDK and logs it with the scene set by
 * setSceneAndTrial. When a trial is pending, the flag is consumed and a "trial_vip" bonus is
 * requested. Its callback sets a preference flag and shows a welcome notification. Otherwise the
 * ad rank from the extras is logged, and a bonus toast is shown only when that rank equals the
 * stored recognised rank.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.AdPlatform;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.api.BonusRequestTask;
import com.velvovia.vpn.util.NotificationHelper;

public class DuappsAdBroadcastReceiver extends BroadcastReceiver {
    /**
     * One-shot flag: set through setSceneAndTrial and cleared by the first install broadcast that
     * sees it.
     */
    private static boolean trialPending = false;
    private static String scene = "unknown";

    public static void setSceneAndTrial(String newScene, boolean trial) {
        scene = newScene;
        trialPending = trial;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.duapps.ad.ACTION_INSTALL")) {
            Analytics.logEvent(context, "stat_3_4_0_native_ad_installed", "scene", scene);
            if (trialPending) {
                // Cleared before the request starts, so a second install broadcast takes the rank
                // path instead of requesting another trial.
                trialPending = false;
                new BonusRequestTask("trial_vip", null, new VipWelcomeListener(context), 2).start();
            } else {
                // A missing extra gives -1, while the stored rank defaults to -2, so a missing
                // value on either side never counts as a match.
                int rank = -1;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    rank = bundle.getInt("ad_inct_rank", -1);
                }
                Analytics.logEvent(context, "stat_3_3_1_du_ad_install_callback", rank + "");
                int localRank = AppContext.getAdPrefs().getInt("baidu_ad_recognized_id1", -2);
                if (rank == localRank) {
                    NotificationHelper.showAdBonusToast(AdPlatform.rankOf(rank));
                }
            }
        }
    }

    private class VipWelcomeListener implements BonusRequestTask.RewardCallback {
        private Context context;

        public VipWelcomeListener(Context ctx) {
            context = ctx;
        }

        @Override
        public void onReward(BonusInfo bonusInfo) {
            // commit writes synchronously, so the flag is stored before the welcome notification
            // appears.
            AppContext.getAppPrefs().edit().putBoolean("show_vip_welcome", true).commit();
            NotificationHelper.getInstance(context).showWelcomeNotification();
        }
    }
}
