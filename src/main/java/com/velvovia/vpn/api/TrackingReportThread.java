/*
 * Sends one tracking request on its own thread. When paramsIsJson is set, params is posted as a
 * JSON body; otherwise it is appended to url for a plain request. A null tracking object or null
 * url sends nothing, and failures are only printed.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.net.ApiClient;

import com.velvovia.vpn.config.TrackingInit;

import org.json.JSONObject;

public class TrackingReportThread extends Thread {

    private TrackingInit tracking;

    public TrackingReportThread(TrackingInit tracking) {
        this.tracking = tracking;
    }

    @Override
    public void run() {
        if (tracking == null || null == tracking.url) return;

        try {
            if (tracking.paramsIsJson) {
                JSONObject obj = new JSONObject(tracking.params);
                ApiClient.getInstance().postJson(tracking.url, obj);
            } else {
                // No separator is added, so params must already begin with any '?' or '&' the URL
                // needs.
                ApiClient.getInstance().request(tracking.url + tracking.params, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
