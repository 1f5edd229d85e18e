/*
 * Transparent host for the boost-charge dialog built by BoostChargeHelper, kept alive only while
 * that dialog is up. When the helper returns no dialog, the activity finishes immediately. While
 * the activity is started, it listens for the charger being unplugged and dismisses the dialog
 * then. Dismissal by any route finishes the activity.
 */
package com.velvovia.vpn.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.velvovia.vpn.util.BoostChargeHelper;

import free.indiavpn.unblock.proxy.R;

public class BoostChargeActivity extends BaseActivity {
    private PowerDisconnectReceiver powerReceiver;
    private Dialog boostChargeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so a fresh dialog is requested each time the activity becomes
        // visible.
        boostChargeDialog = BoostChargeHelper.getBoostChargeDialog(this);
        if (boostChargeDialog != null) {
            boostChargeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            powerReceiver = new PowerDisconnectReceiver();
            registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers starts where no dialog was built and no receiver registered.
        // Clearing the field prevents a second unregister.
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
    }

    private class PowerDisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The dialog's dismiss listener finishes the activity.
            boostChargeDialog.dismiss();
        }

    }
}
