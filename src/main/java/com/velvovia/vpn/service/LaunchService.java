/*
 * Runs a single wake-up pass when started with the "user_wakeup" extra, then stops itself; any
 * other start just returns sticky. The pass reads its thresholds from the "user_wake_up_v_3_1_0"
 * remote parameter and shows a wake-up notification when the VPN is off and the silence period has
 * run out. It then reloads the visited-website list and saves it, but only when no launch or
 * wake-up happened within the day and the local hour has reached the threshold.
 */
package com.velvovia.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.OpenVpnService;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.config.WebsiteHistory;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;
import com.velvovia.vpn.util.NotificationHelper;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class LaunchService extends Service {
    /**
     * Defaults are used when the remote parameter is missing, unparsable or lacks a key; parsed
     * values stay on this instance.
     */
    private int silenceWakeUpHours = 48;
    private int visitedWakeUpHour = 20;
    public static final String tag = LaunchService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("user_wakeup", false)) {
            runWakeUp();
            // NOT_STICKY because runWakeUp ends with stopSelf, so the system should not recreate
            // the service for it.
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    public void runWakeUp() {
        String configAb = Analytics.getParam("user_wake_up_v_3_1_0");
        if (!TextUtils.isEmpty(configAb)) {
            try {
                JSONObject object = new JSONObject(configAb);
                silenceWakeUpHours = object.optInt("silence_wake_up", 48);
                visitedWakeUpHour = object.optInt("visited_wake_up", 20);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        tryWakeUp();
        syncVisitedWebsites();
        stopSelf();
    }

    private boolean isSilenceExpired() {
        long defaultTime = System.currentTimeMillis();
        // A missing launch time reads as now, so with no launch and no wake-up recorded the gap is
        // 0 and silence is not expired.
        long lastLaunchTime = AppContext.getAppPrefs().getLong("launch_vpn_master_time_in_millis", defaultTime);
        long lastWakeUpTime = AppContext.getAppPrefs().getLong("last_wake_up_time", 0);
        long latestTime = Math.max(lastLaunchTime, lastWakeUpTime);
        // The long literal keeps the product from overflowing int, which would happen from 597
        // hours. With the default 48 h (172,800,000 ms), a launch 50 h ago and a wake-up 10 h ago
        // give a 10 h gap, which is not expired.
        return System.currentTimeMillis() - latestTime > silenceWakeUpHours * 3600000L;
    }

    private void tryWakeUp() {
        if (!OpenVpnService.isConnected() && isSilenceExpired()) {
            NotificationHelper.getInstance(this).showWakeupNotification();
            // Stamping the wake-up time restarts the silence window, so the next notice needs a
            // further silenceWakeUpHours without launch or wake-up.
            AppContext.getAppPrefs().edit()
                    .putLong("last_wake_up_time", System.currentTimeMillis())
                    .commit();
        }
    }

    private void syncVisitedWebsites() {
        if (OpenVpnService.isConnected()) {
            return;
        }
        long defaultTime = System.currentTimeMillis();
        long lastLaunchTime = AppContext.getAppPrefs().getLong("launch_vpn_master_time_in_millis", defaultTime);
        if (AppUtils.isWithinDay(lastLaunchTime)) {
            return;
        }

        long lastWakeUpTime = AppContext.getAppPrefs().getLong("last_wake_up_time", 0);
        if (AppUtils.isWithinDay(lastWakeUpTime)) {
            return;
        }

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // With the default of 20, the sync runs only between 20:00 and 23:59 local time.
        if (hour < visitedWakeUpHour) {
            return;
        }

        // Clear and addAll replace the shared list's contents. The file is written only when the
        // list is non-empty, so an empty load leaves the previous file as it was.
        PromoManager.visitedWebsites.clear();
        PromoManager.visitedWebsites.addAll(WebsiteHistory.loadVisited(this));
        if (PromoManager.visitedWebsites.size() != 0) {
            try {
                FileUtils.saveList(PromoManager.visitedWebsites, "visited_website.ser");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
