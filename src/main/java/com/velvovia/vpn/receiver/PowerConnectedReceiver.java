package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.BoostChargeActivity;

/**
 * Opens the boost-charge offer when the power cable is plugged in; BoostChargeActivity decides
 * whether to show it and closes when the cable is unplugged.
 */
public class PowerConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent boostIntent = new Intent(context, BoostChargeActivity.class);
        // A receiver's context is not an Activity, so startActivity throws without a new task.
        boostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(boostIntent);
    }
}
