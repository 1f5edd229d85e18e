package com.velvovia.vpn.util;

import android.content.SharedPreferences;

import com.velvovia.vpn.app.AppContext;

/**
 * Runs first in Application.onCreate, before analytics and the VPN manager exist, so it only
 * touches the app prefs.
 */
public class AppInitializer {

    public static void init() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        // Today's used and earned traffic start again from 0 on the first launch of a new day.
        if (!AppUtils.isToday(prefs.getLong("traffic_today_time", 0))) {
            editor.putLong("traffic_today_time", now);
            editor.putLong("traffic_used_today", 0);
            editor.putLong("traffic_earned_today", 0);
        }
        // apply writes in the background, so startup does not wait on the disk.
        editor.apply();
    }
}
