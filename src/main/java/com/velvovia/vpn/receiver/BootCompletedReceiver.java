package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.net.AutoConnectTask;

import com.velvovia.vpn.app.AppContext;

/**
 * Connects when the device has started, if the user switched on "connect when device starts".
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent action is not checked. The switch defaults to off, so nothing connects until
        // the user enables it.
        if (AppContext.getAppPrefs().getBoolean("connect_when_mobile_starts", false)) {
            new AutoConnectTask(context, true).start();
        }
    }
}
