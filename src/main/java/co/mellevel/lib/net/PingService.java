/*
 * Runs one keep-alive check per start command on a background thread, then stops itself. Unless a
 * VPN tunnel is up or the network is down, it sorts the saved servers, picks one and tests a deep
 * copy with PingTester. It then writes a fail counter back to the keep-alive state and, when it
 * changes, the server's delay back to the saved list with a broadcast. Each outcome is logged as
 * one Analytics status.
 */
package co.mellevel.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.ActionUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PingService extends Service {
    public static boolean debug = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new PingThread().start();

        return super.onStartCommand(intent, flags, startId);
    }

    private void pingServers() {
        if (OpenVpnService.isConnected()) {
            return;
        }

        if (!AccountUtils.isNetworkAvailable(this)) {
            Analytics.logEvent(this, "stat_4_2_0_server_keepalive", "no_network");
            return;
        }

        List<ServerInfo> serverList = AccountUtils.loadServerList(this);
        if (serverList == null || serverList.size() == 0) {
            Analytics.logEvent(this, "stat_4_2_0_server_keepalive", "no_valid_server");
            return;
        }

        // compareTo orders higher scores first, so the country fallback below takes the
        // best-scoring server of that country.
        Collections.sort(serverList);

        ServerInfo bestServer = null;
        JSONObject history = AccountUtils.loadKeepAliveState(this);
        String lastHost = history == null ? "" : history.optString("host");
        int failCount = history == null ? 0 : history.optInt("failed");
        String lastCountry = history == null ? "" : history.optString("flag");

        // the last matching host wins, as long as it has not failed too often
        for (ServerInfo server : serverList) {
            if (debug) {
                Log.w("Ping", "  Server " + server);
            }

            // Once the host has failed three checks in a row it is no longer preferred, which
            // forces a new pick.
            if (server.host.equals(lastHost) && failCount < 3) {
                bestServer = server;
            }
        }

        if (bestServer == null) {
            // A newly picked server starts with a clean fail count; with no saved country the
            // top-scoring server wins.
            failCount = 0;
            for (ServerInfo server : serverList) {
                if (TextUtils.isEmpty(lastCountry) || server.country.equals(lastCountry)) {
                    bestServer = server;
                    break;
                }
            }
        }

        // the test runs on a copy, the result is written back to the listed server
        ServerInfo testServer = (ServerInfo) AccountUtils.deepCopy(bestServer);
        if (testServer == null) {
            Analytics.logEvent(this, "stat_4_2_0_server_keepalive", "no_valid_server");
            return;
        }

        if (debug) {
            Log.w("Ping", "Testing " + testServer);
        }

        PingTester tester = new PingTester();
        tester.setServer(testServer);
        tester.runTest();

        if (debug) {
            Log.w("Ping", "Tested " + testServer);
        }

        // Checked again because the test takes time: if a tunnel came up meanwhile, the result is
        // dropped and nothing is saved.
        if (!OpenVpnService.isConnected()) {
            // A negative delay on the copy counts as a failed test.
            if (testServer.delay < 0) {
                failCount++;
                if (failCount >= 3) {
                    // On the third straight failure, a 5000 ms delay falls outside getScore's
                    // 0-2000 band, so the score drops to min(500, load) and the server sinks in
                    // the next sort.
                    bestServer.delay = 5000;
                    AccountUtils.saveServerList(this, serverList);
                    sendBroadcast(new Intent(ActionUtils.getServerListChangedAction()));
                }
                AccountUtils.saveKeepAliveState(this, bestServer.host, failCount, lastCountry);
                Analytics.logEvent(this, "stat_4_2_0_server_keepalive", "failed" + failCount);
            } else {
                // Only a server marked down by the 5000 ms penalty gets its measured delay back,
                // so successful checks don't rewrite the list every time.
                if (bestServer.delay >= 5000) {
                    bestServer.delay = testServer.delay;
                    AccountUtils.saveServerList(this, serverList);
                    sendBroadcast(new Intent(ActionUtils.getServerListChangedAction()));
                }
                AccountUtils.saveKeepAliveState(this, bestServer.host, 0, lastCountry);
                Analytics.logEvent(this, "stat_4_2_0_server_keepalive", "alive");
            }
        }
    }

    private class PingThread extends Thread {
        @Override
        public void run() {
            try {
                pingServers();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            stopSelf();
        }
    }
}
