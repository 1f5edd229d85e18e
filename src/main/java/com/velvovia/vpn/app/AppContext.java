/*
 * Application class that sets up process-wide services at start: logging, analytics with online
 * and local config, Facebook, the VPN manager (which it also asks to connect), the invalid-server
 * list, the ad cache, the charging screen, feedback push, the image loader and AppsFlyer. It keeps
 * itself in a static field so the static helpers can hand out preferences and file paths from
 * anywhere. Those helpers assume onCreate has already run. It ends by turning debug output off and
 * scheduling a repeating alarm that wakes LaunchService.
 */
package com.velvovia.vpn.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.LogFile;
import co.mellevel.lib.utils.ServerFilter;

import com.appsflyer.AppsFlyerLib;
import com.dianxinos.lockscreen.ChargingManager;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.api.OnlineConfigLoader;
import com.velvovia.vpn.util.AppInitializer;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.LogUtils;
import com.velvovia.vpn.service.LaunchService;
import com.umeng.fb.push.FeedbackPush;

import java.io.File;

import org.json.JSONArray;

public class AppContext extends MultiDexApplication {
    /**
     * Set in onCreate and null before that, so the static getters throw a NullPointerException if
     * called earlier.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    public static SharedPreferences getAppPrefs() {
        return instance.getSharedPreferences("app.prefs", MODE_PRIVATE);
    }

    public static SharedPreferences getAdPrefs() {
        return instance.getSharedPreferences("ad.prefs", MODE_PRIVATE);
    }

    /**
     * Joins the app's private files directory and the name with the platform separator.
     */
    public static String getFilePath(String fileName) {
        return instance.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that every initialiser below can already use the static getters.
        instance = this;

        LogFile.init(this);

        AppInitializer.init();

        // Init Analytics
        Analytics.init(instance);
        // Analytics must be initialised before its configs are set and before getConfigObject is
        // read for the charging manager further down.
        Analytics.setRemoteConfig(OnlineConfigLoader.getOnlineConfig());
        Analytics.setLocalConfig(OnlineConfigLoader.getExtraConfig());
        Analytics.startFlurry(AppUtils.getMetaData(instance, "FLURRY_API_KEY"));

        // Init Facebook Android SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // init vpn
        VpnManager.getInstance(this);
        // The manager is created with this context on the line above, before this first
        // getExistingInstance call starts a connection right away.
        VpnManager.getExistingInstance().connect();

        // Reads the bundled asset listing servers to exclude into ServerFilter.
        loadServerConfig("server_invalid.json");

        // 广告相关的初始化
        AdCache.init(this);

        //初始化充电load
        ChargingManager.getInstance(this).init(Analytics.getConfigObject("du_keys.json").toString());

        // feedback push
        FeedbackPush.getInstance(instance).init(ConversationDetailActivity.class, true);

        //init image loader
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        // Images are cached in memory and on disk, honour EXIF orientation, fade in over 500 ms
        // and load on three threads.
        ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(displayOptions).threadPoolSize(3).build();
        ImageLoader.getInstance().init(loaderConfig);

        //init AppsFlyer
        AppsFlyerLib.setAppsFlyerKey(AppUtils.getMetaData(getInstance(), "APPS_FLYER_KEY"));

        // Debug output is switched off for the VPN service, app logging and the API client
        // together.
        setDebugMode(false);

        // schedule periodic wakeup of LaunchService
        scheduleLaunchAlarm();
    }

    /**
     * One switch sets all three debug flags, so they stay in step.
     */
    public static void setDebugMode(boolean debug) {
        OpenVpnService.enableDebug(debug);
        LogUtils.setDebug(debug);
        ApiClient.getInstance().setDebug(debug);
    }

    private void scheduleLaunchAlarm() {
        Intent intent = new Intent(this, LaunchService.class);
        intent.putExtra("user_wakeup", true);
        // LaunchService receives user_wakeup=true on each alarm start; the request code and flags
        // are both 0.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first trigger comes 60000 ms (one minute) from now in elapsed time, which keeps
        // counting in deep sleep. After that it fires roughly every fifteen minutes and wakes the
        // device. Being inexact lets the system batch the alarm.
        long triggerTime = SystemClock.elapsedRealtime() + 60000;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    private void loadServerConfig(String assetName) {
        try {
            String serverConfig = AppUtils.loadText(assetName);
            JSONArray jsonArray = new JSONArray(serverConfig);
            // On any failure, such as a missing asset or bad JSON, the stack trace is printed and
            // ServerFilter.invalidServers is left as it was.
            ServerFilter.invalidServers = AppUtils.jsonArrayToList(jsonArray);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
