/*
 * Holds the session state that the library's classes share through static volatile fields, and
 * derives the account's status from the current connection.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.server.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class VpnState {
    /**
     * volatile makes each newly assigned value visible to other threads; the methods copy a field
     * into a local first so one call works on one connection.
     */
    public static volatile VpnConnection connection;
    public static volatile List<ServerInfo> backupServers;
    public static volatile ServerInfo currentServer;
    public static volatile List<ServerInfo> allServers = new ArrayList<>();
    public static volatile String currentAccount;
    public static volatile String vpnPassword;

    public static boolean hasBackupServers() {
        List<ServerInfo> servers = backupServers;
        return servers != null && !servers.isEmpty();
    }

    /**
     * True for a VIP account: paid or trial VIP time is left.
     */
    public static boolean isVip() {
        VpnConnection c = connection;
        long now = System.currentTimeMillis();
        // Either expiry still in the future counts; with no connection the answer is false.
        return c != null && (c.vipExpireTime > now || c.trialExpireTime > now);
    }

    public static boolean hasNoTraffic() {
        VpnConnection c = connection;
        // A VIP account never counts as out of traffic whatever remainBytes says; with no
        // connection this is false.
        return c != null && !isVip() && c.remainBytes <= 0;
    }

    public static long getRemainBytes() {
        VpnConnection c = connection;
        return c == null ? 0 : c.remainBytes;
    }
}
