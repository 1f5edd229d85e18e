/*
 * Dialog-style exit confirmation whose result tells the caller whether to exit. The message
 * depends on whether the VPN is connected. A native ad fragment is given the source "exit" and a
 * dialog background.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;

import com.velvovia.vpn.fragment.NativeAdFragment;

import free.indiavpn.unblock.proxy.R;

public class ExitActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Back counts as confirming the exit, not as cancelling it.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    void setupViews() {
        // A touch outside finishes with no result set, which the caller receives as the default
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_exit);

        if (VpnManager.getExistingInstance().isConnected()) {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_connected);
        } else {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_disconnected);
        }

        // Cancel returns RESULT_CANCELED and Exit returns RESULT_OK; both finish.
        findViewById(R.id.textViewCancel).setOnClickListener(clickListener);
        findViewById(R.id.textViewExit).setOnClickListener(clickListener);

        NativeAdFragment fragment = (NativeAdFragment) getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment);
        if (fragment != null) {
            fragment.setSource("exit");
            fragment.setViewBackgroundResource(R.drawable.shape_daily_sign_bonus_dialog_background);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.textViewCancel) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (v.getId() == R.id.textViewExit) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };
}
