package com.velvovia.vpn.task;

import co.mellevel.lib.net.ApiClient;

import com.velvovia.vpn.config.TrackingInit;

/**
 * Reports a tap on a promoted app to its click-tracking URL.
 */
public class ClickTrackThread extends Thread {
    private TrackingInit app;

    public ClickTrackThread(TrackingInit app) {
        this.app = app;
    }

    @Override
    public void run() {
        // Throwable is caught so that a failed report never ends the app through an uncaught
        // exception.
        try {
            ApiClient.getInstance().request(app.clickUrl, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
