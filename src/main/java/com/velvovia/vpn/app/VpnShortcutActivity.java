/*
 * Small shortcut panel that closes when touched outside and offers three items: home, VPN status
 * and settings. On create it paints the status item from the VPN connection state. A tap on any
 * item logs an analytics event with a label, opens the matching screen and finishes the panel. On
 * pause it resets the shared pause time.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;

import free.indiavpn.unblock.proxy.R;

public class VpnShortcutActivity extends BaseActivity {
    private TextView homeView;
    private TextView statusView;
    private TextView settingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_shortcut);
        bindViews();
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the shared BaseActivity pause time back to 0 right after super stored the current
        // time. As a result isSessionExpired stays false, and isRecentlyPaused compares against 0.
        lastPauseTime = 0;
    }

    /**
     * Bind widget views to xml view via ids
     */
    private void bindViews() {
        homeView = (TextView) findViewById(R.id.textViewHome);
        statusView = (TextView) findViewById(R.id.textViewStatus);
        settingView = (TextView) findViewById(R.id.textViewSetting);
    }

    /**
     * Show the VPN status and set click listeners
     */
    private void setupViews() {
        // The status is read once, at create, and does not update while the panel stays open.
        if (VpnManager.getExistingInstance().isConnected()) {
            statusView.setText(R.string.check_status_connected);
            statusView.setTextColor(getResources().getColor(R.color.theme_title_color));
            statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_vpn_status_connected, 0, 0);
        } else {
            statusView.setText(R.string.network_disconnect);
            statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_vpn_status_disconnect, 0, 0);
        }
        //set listeners
        homeView.setOnClickListener(itemClickListener);
        // itemClickListener is a field initialised when the activity is constructed, so it is
        // already set here even though it is declared below.
        statusView.setOnClickListener(itemClickListener);
        settingView.setOnClickListener(itemClickListener);
    }

    /**
     * Click listener for shortcut items
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            Intent intent = new Intent();
            if (id == R.id.textViewHome) {
                intent.setClass(VpnShortcutActivity.this, MainActivity.class);
                Analytics.logEvent(VpnShortcutActivity.this, "stat_3_1_0_short_cut_primary_click", "home");
            } else if (id == R.id.textViewStatus) {
                // The connection is checked again at click time. When connected, the disconnect
                // screen opens in a fresh task; otherwise the main screen opens.
                if (VpnManager.getExistingInstance().isConnected()) {
                    intent.setClass(VpnShortcutActivity.this, DisconnectActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Analytics.logEvent(VpnShortcutActivity.this, "stat_3_1_0_short_cut_primary_click", "connected");
                } else {
                    intent.setClass(VpnShortcutActivity.this, MainActivity.class);
                    Analytics.logEvent(VpnShortcutActivity.this, "stat_3_1_0_short_cut_primary_click", "disconnect");
                }
            } else {
                // Any other id reaches this branch; among the views given this listener, that is
                // the settings item.
                intent.setClass(VpnShortcutActivity.this, SettingActivity.class);
                Analytics.logEvent(VpnShortcutActivity.this, "stat_3_1_0_short_cut_primary_click", "setting");
            }
            startActivity(intent);
            // Finishing closes the panel whichever screen was opened.
            finish();
        }
    };
}
