/*
 * Reacts to connectivity changes, and only when a network is connected. It schedules a check on
 * the main looper 30 seconds later; if the VPN is still down and AutoConnectTask allows it, the
 * check logs a reactivation event and starts an automatic connection. For Wi-Fi networks, it also
 * shows a notification straight away when the VPN is off and the network is not on the trusted
 * list.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.net.AutoConnectTask;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * wifi状态监听广播接收器
 */

public class WifiStatusChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            // Losing a network, or having none active, triggers neither the delayed auto-connect
            // nor the Wi-Fi notice.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                return;
            }
            // VPN state is read again when the runnable runs, because the VPN may have connected
            // during the 30-second delay.
            Runnable connectRunnable = new Runnable() {
                @Override
                public void run() {
                    VpnManager vpnManager = VpnManager.getExistingInstance();
                    if (!vpnManager.isConnected() && AutoConnectTask.shouldAutoConnect(context)) {
                        reportReactivate(context, "background_start");
                        new AutoConnectTask(context, true).start();
                    }
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            // 30 * 1000 = 30,000 ms. Each qualifying broadcast posts its own runnable, and each
            // one decides on its own when it runs.
            handler.postDelayed(connectRunnable, 30 * 1000);

            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // The network's extra info is used as the SSID for the trusted-Wi-Fi lookup.
                String ssid = activeNetworkInfo.getExtraInfo();
                VpnManager vpnManager = VpnManager.getExistingInstance();
                if (!vpnManager.isConnected() && !NotificationHelper.isTrustedWifi(ssid)) {
                    NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
                    notificationHelper.showWifiChangedNotification();
                }
            }
        }

    }

    /**
     * Sends the "stat_3_2_0_reactivate" event with the application's country code and the given
     * status as parameters.
     */
    private void reportReactivate(Context context, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("country", AppUtils.getCountryCode(AppContext.getInstance()));
        params.put("status", status);
        Analytics.logEvent(context, "stat_3_2_0_reactivate", params);
    }
}
