/*
 * Adds the VPN's traffic to a per-day total and forwards the reported speeds to the notification.
 * Each traffic broadcast carries the connection's cumulative sent and received bytes. The growth
 * since the previous broadcast goes into "traffic_used_today", and the raw total goes into
 * "traffic_used_current". While disconnected, the current figure and the baseline are reset to
 * zero.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.utils.BroadcastActions;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.NotificationHelper;

/**
 * 定制的流量接收器
 */

public class ByteCountReceiver extends BroadcastReceiver {
    /**
     * Cumulative bytes already counted for the current connection. It is static so the baseline
     * survives between receiver instances.
     */
    private static long lastTrafficBytes = 0;
    public static final String tag = ByteCountReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BroadcastActions.getTrafficAction().equals(action)) {
            VpnManager manager = VpnManager.getExistingInstance();
            if (manager.isConnected()) {
                long trafficUsed = AppContext.getAppPrefs().getLong("traffic_used_today", 0);
                long byteCount = intent.getLongExtra("sent", 0) + intent.getLongExtra("recv", 0);
                // Only the growth is added: with a baseline of 1,000 and a new total of 1,500, the
                // daily total rises by 500.
                trafficUsed += (byteCount - lastTrafficBytes);
                SharedPreferences.Editor editor = AppContext.getAppPrefs().edit();
                editor.putLong("traffic_used_today", trafficUsed);
                editor.putLong("traffic_used_current", byteCount);
                editor.apply();
                lastTrafficBytes = byteCount;
            } else {
                AppContext.getAppPrefs().edit().putLong("traffic_used_current", 0).apply();
                // Resetting the baseline lets the next connection's first total, counted from
                // zero, be added in full.
                lastTrafficBytes = 0;
            }

            // Speeds are forwarded whether or not the VPN is connected; missing extras read as 0.
            long downSpeed = intent.getLongExtra("down_speed", 0);
            long uploadSpeed = intent.getLongExtra("upload_speed", 0);
            NotificationHelper.getInstance(context).notifySpeed(downSpeed, uploadSpeed);
        }
    }
}
