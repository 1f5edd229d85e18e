/*
 * Collects launcher apps into PromoManager.appUsages and reads the bundled ad_apps.json asset on a
 * worker thread. It then passes the asset text to the listener on the thread that built the
 * object, through its Handler.
 */
package com.velvovia.vpn.api;

import android.os.Handler;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.AppUsage;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.listener.AdLoadListener;
import com.velvovia.vpn.util.AppUtils;

import java.io.IOException;

public class CountryFetchThread extends Thread {

    private Handler handler;
    private String adAppsData;
    private AdLoadListener listener;

    public CountryFetchThread(AdLoadListener listener) {
        // Binds to the constructing thread's Looper, so construct on a thread that has one.
        this.handler = new Handler();
        this.listener = listener;
    }

    public void run() {
        PromoManager.appUsages = AppUsage.getLauncherApps(AppContext.getInstance());
        try {
            this.loadAdApps();
        } catch (Exception e) {
            // If reading the asset fails, the error is only printed and the listener is never
            // called.
            e.printStackTrace();
        }

    }

    private void loadAdApps() throws IOException {
        adAppsData = AppUtils.readAsset("ad_apps.json");
        handler.post(postRunnable);
    }


    /**
     * Runs on the handler's thread; adAppsData is always set before this is posted.
     */
    private Runnable postRunnable = new Runnable() {
        public void run() {
            CountryFetchThread.this.listener.onAdAppsLoaded(CountryFetchThread.this.adAppsData);
        }
    };

}
