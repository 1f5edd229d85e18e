/*
 * Callbacks a caller registers with VpnManager to follow VPN permission, server choice,
 * connection, traffic and status. The two boolean methods decide whether a failover retry goes
 * ahead.
 */
package co.mellevel.lib;

import android.content.Intent;

public interface VpnListener {
    void onPrepareVpn(Intent prepareIntent);
    void onServerSelected(VpnServer server);
    void onServerConnected(VpnServer server);
    void onActivated();
    void onDisconnected(VpnServer server);
    boolean onServerTryNext(VpnServer server);
    void onTrafficUpdated(long txBytes, long rxBytes);
    boolean onError(int port, String protocol);
    void onStatusChanged(int code, String message);
}
