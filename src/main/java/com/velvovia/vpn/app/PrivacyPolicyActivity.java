package com.velvovia.vpn.app;

import android.os.Bundle;

import free.indiavpn.unblock.proxy.R;

/**
 * Shows the privacy policy text, which ships with the app.
 */
public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is loaded at run time; the layout is the whole screen.
        setContentView(R.layout.activity_privacy_policy);
    }
}
