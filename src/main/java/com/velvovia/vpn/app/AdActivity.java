/*
 * Transparent host that shows one ready interstitial from InterstitialAdManager and closes once
 * the user comes back to it. In the normal flow onResume runs twice. The first run shows the ad
 * and sets adShown. The second run, after the ad closes, queues the next load, broadcasts the exit
 * action and finishes. If no ad is ready, or showing it throws, the same broadcast and finish
 * happen on the first run.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.Ad;
import com.velvovia.vpn.ad.InterstitialAdManager;

import free.indiavpn.unblock.proxy.R;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends BaseActivity {
    private boolean adShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adShown) {
            InterstitialAdManager.postLoadTask();
            sendBroadcast(new Intent("com.velvovia.vpn.app.AdActivity.Exit"));
            finish();
        } else {
            Ad ad = InterstitialAdManager.getReadyAd();
            if (ad != null) {
                try {
                    ad.show();
                    reportAdOpened(ad);
                    InterstitialAdManager.recordShowTime();
                    adShown = true;
                    // Returning keeps the activity open under the ad, so the next onResume takes
                    // the adShown branch.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendBroadcast(new Intent("com.velvovia.vpn.app.AdActivity.Exit"));
            finish();
        }
    }

    /**
     * Overridden with an empty body, so whatever BaseActivity does here is skipped for this
     * screen.
     */
    @Override
    protected void cancelWakeupAndWifiNotifications() {
    }

    private void reportAdOpened(Ad ad) {
        Map<String, String> props = new HashMap<>();
        props.put("ad_platform", ad.getPlatform());
        props.put("ad_scene", InterstitialAdManager.getScene());
        Analytics.logEvent(this, "stat_4_3_0_ad_open", props);
    }
}
