/*
 * Implements every VpnListener callback as a no-op, so a subclass only overrides the events it
 * needs. The two boolean callbacks return false by default.
 */
package com.velvovia.vpn.listener;

import android.content.Intent;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnServer;

public class VpnListenerAdapter implements VpnListener {
    @Override
    public void onPrepareVpn(Intent intent) {

    }

    @Override
    public void onActivated() {

    }

    @Override
    public void onServerConnected(VpnServer server) {

    }

    @Override
    public void onDisconnected(VpnServer server) {

    }

    @Override
    public void onTrafficUpdated(long txBytes, long rxBytes) {

    }

    @Override
    public void onServerSelected(VpnServer server) {

    }

    @Override
    public boolean onServerTryNext(VpnServer server) {
        // By default this answers false to the next-server query.
        return false;
    }

    @Override
    public void onStatusChanged(int state, String msg) {

    }

    @Override
    public boolean onError(int port, String protocol) {
        // Errors are reported as not handled by default.
        return false;
    }
}
