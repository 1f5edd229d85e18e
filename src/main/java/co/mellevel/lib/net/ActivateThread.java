/*
 * Refreshes the account and the server list in the background. activate posts the device's
 * identity to the API, moving to the next API host after each failure, and stores the returned
 * credentials, countries and servers. It then probes the stored servers and publishes them through
 * VpnState. Each stage sends a broadcast to this package with a step number. The static activating
 * flag is set in start and cleared when run ends, so callers can tell whether a pass is already in
 * flight.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.server.ServerPortEntry;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.ApiHostManager;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.ServerFilter;
import co.mellevel.lib.utils.VpnConnection;
import co.mellevel.lib.utils.VpnState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivateThread extends Thread {
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long RECHECK_INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Shared by every instance and volatile, so other threads calling isActivating see changes
     * without locking.
     */
    private static volatile boolean activating;
    private Context context;

    public ActivateThread(Context context) {
        this.context = context;
    }

    /**
     * Due when the last successful activation is older than RECHECK_INTERVAL, or there was none.
     */
    public static boolean needsRecheck(Context context) {
        return System.currentTimeMillis() - AccountUtils.getLong(context, "activate_time") > RECHECK_INTERVAL;
    }

    public static boolean isActivating() {
        return activating;
    }

    @Override
    public synchronized void start() {
        // Set before the thread is scheduled, so isActivating already reads true by the time start
        // returns.
        activating = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            activate(context);
        } finally {
            // Cleared even if activate throws, so isActivating does not stay true after a failed
            // pass.
            activating = false;
        }
    }

    /**
     * Gets the account and server list from the API, trying each API host in turn, then probes
     * the servers (the saved list when the API failed). Steps: 3/2 API ok/failed, 18/17 some/no
     * server answered, 19 last, failure included, once VpnState.backupServers is set.
     */
    static void activate(Context context) {
        try {
            JSONObject reply = requestActivation(context);
            // A host that answers with something other than status 200 or valid JSON counts as
            // failed. Step 2 therefore means every host was tried and none gave a usable reply.
            sendStep(context, reply == null ? 2 : 3);
            if (reply != null) {
                // If any required field is missing, saveActivation throws and control jumps to the
                // catch. The probes and step 17/18 are then skipped, but step 19 still goes out.
                saveActivation(context, reply);
            }
            // Reads whatever list is stored: the new one after a successful save, or the last
            // saved one when the API failed.
            List<ServerInfo> servers = AccountUtils.loadServerList(context);
            // A null list sends step 17 without probing anything.
            sendStep(context, servers != null && testServers(context, servers) ? 18 : 17);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sendStep(context, 19);
        }
    }

    private static JSONObject requestActivation(Context context) throws Exception {
        JSONObject body = new JSONObject();
        // Read once into a local, so uid and token come from the same object even if
        // VpnState.connection changes meanwhile.
        VpnConnection connection = VpnState.connection;
        if (connection != null) {
            body.put("uid", connection.uid);
            body.put("token", connection.token);
        }
        body.put("package_name", context.getPackageName());
        // Lowercased with Locale.US, so the result does not depend on the device's own case rules.
        body.put("country", Locale.getDefault().getCountry().toLowerCase(Locale.US));
        // Makes at most getHostCount attempts, switching host after each failure. For example,
        // with three hosts, failures on the first two and a reply from the third take three POSTs.
        // null means every attempt failed.
        for (int i = 0; i < ApiHostManager.getHostCount(); i++) {
            try {
                // Parsing happens inside the try, so a reply that is not JSON also switches the
                // host.
                return new JSONObject(ApiClient.getInstance().postJson(ApiHostManager.getCurrentHost() + "/api/activate/", body));
            } catch (Exception e) {
                e.printStackTrace();
                ApiHostManager.switchHost();
            }
        }
        return null;
    }

    private static void saveActivation(Context context, JSONObject reply) throws Exception {
        VpnConnection connection = new VpnConnection();
        // Every getLong and getString here throws on a missing key. That happens before
        // saveConnection, so the previously stored connection stays in place.
        connection.id = reply.getLong("id");
        connection.uid = reply.getString("uid");
        connection.token = reply.getString("token");
        connection.userId = reply.getLong("user_id");
        // The same remain_bytes value feeds both quotas; only the time argument differs.
        connection.updateTrialQuota(reply.getLong("remain_bytes"), reply.getLong("trial_time"));
        connection.updateQuota(reply.getLong("remain_bytes"), reply.getLong("remain_time"));
        AccountUtils.saveConnection(context, connection);
        VpnState.connection = connection;

        AccountUtils.putString(context, "vpn_account", reply.getString("vpn_account"));
        AccountUtils.putString(context, "vpn_password", reply.getString("vpn_password"));
        VpnState.currentAccount = reply.getString("vpn_account");
        VpnState.vpnPassword = reply.getString("vpn_password");

        List<String> countries = new ArrayList<>();
        JSONArray countryArray = reply.getJSONArray("countries");
        for (int i = 0; i < countryArray.length(); i++) {
            countries.add(countryArray.getString(i));
        }
        // Replaces the stored country list with the reply's countries, in reply order.
        AccountUtils.saveCountryList(context, countries);

        List<ServerInfo> servers = new ArrayList<>();
        JSONArray serverArray = reply.getJSONArray("servers");
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject item = serverArray.getJSONObject(i);
            // Hosts listed in ServerFilter.invalidServers are skipped before any of their entries
            // are parsed.
            if (ServerFilter.invalidServers.contains(item.getString("host"))) {
                continue;
            }
            ServerInfo server = new ServerInfo(item.getString("country"));
            server.host = item.getString("host");
            // optBoolean and optInt give false and 0 when the key is absent, whereas the getX
            // calls throw.
            server.vip = item.optBoolean("vip");
            server.load = item.optInt("load");
            List<ServerEntry> entries = new ArrayList<>();
            JSONArray entryArray = item.getJSONArray("entries");
            for (int j = 0; j < entryArray.length(); j++) {
                JSONObject entry = entryArray.getJSONObject(j);
                // The server-level key is attached to every entry of that server; ttl, host,
                // protocol and port come from each entry.
                entries.add(new ServerPortEntry(item.optString("key"), entry.getInt("ttl"), entry.getString("host"),
                        entry.getString("protocol"), entry.getInt("port")));
            }
            server.addEntries(entries);
            server.removeExpired();
            // A server left with no entries after removeExpired is not kept.
            if (!server.getEntries().isEmpty()) {
                servers.add(server);
            }
        }
        // Reached only after every item parsed. A bad item throws first, leaving the stored server
        // list and activate_time unchanged.
        AccountUtils.saveServerList(context, servers);
        // Stamped last, so needsRecheck counts only a pass that saved everything.
        AccountUtils.putLong(context, "activate_time", System.currentTimeMillis());
    }

    /**
     * Probes every server, saves the measured list and publishes it; the backup servers are the
     * ones this account may use (VIP servers only for VIP), best score first. Returns whether any
     * server answered.
     */
    private static boolean testServers(Context context, List<ServerInfo> servers) {
        boolean alive = false;
        for (ServerInfo server : servers) {
            // runTest blocks, so servers are probed one after another on this thread.
            PingTester tester = new PingTester();
            tester.setServer(server);
            tester.runTest();
            // PingTester sets the delay to -1 when no entry answered, so one positive delay is
            // enough to make this pass report step 18.
            alive |= server.delay > 0;
        }
        // Overwrites the stored list with the same servers, now carrying their measured delays.
        AccountUtils.saveServerList(context, servers);
        VpnState.allServers = servers;

        boolean vip = VpnState.isVip();
        List<ServerInfo> backup = new ArrayList<>();
        for (ServerInfo server : servers) {
            // A non-VIP account gets only the non-VIP servers; a VIP account gets them all.
            if (vip || !server.vip) {
                backup.add(server);
            }
        }
        // The order comes from ServerInfo's compareTo.
        Collections.sort(backup);
        AccountUtils.saveBackupServers(context, backup);
        VpnState.backupServers = backup;
        return alive;
    }

    private static void sendStep(Context context, int step) {
        Intent intent = new Intent(BroadcastActions.getActivateAction());
        // Limited to this app's package, so only its own receivers get the step.
        intent.setPackage(context.getPackageName());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
