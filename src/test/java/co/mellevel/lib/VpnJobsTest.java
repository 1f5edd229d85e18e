package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.net.PingService;
import co.mellevel.lib.net.PingTester;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.ServerFilter;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.testing.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VpnJobsTest extends LibTestBase {

    @Test
    public void freshInstallActivatesConnectsAndDisconnects() throws Exception {
        // A non-null prepare result means consent is still needed. The first connectTo then
        // reports "prepare" instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // the app's own activation at start-up: at its end the servers are there
        await("activated");
        // Start-up activation broadcasts exactly these steps, in this order.
        assertEquals(Arrays.asList(3, 18, 19), steps());
        manager.connectTo(null);
        await("prepare");

        ShadowVpnService.setPrepareResult(null); // the user consents
        manager.connectTo(null);
        // Two updates are needed so the second broadcast's speed can be checked against the first.
        assertTrue(Host.runUntil(() -> listener.traffic.size() >= 2, 20000));
        assertEquals(Arrays.asList("activated", "prepare", "selected in1.standin", "connected in1.standin"), listener.events);
        // A connect emits status 3, then 8; disconnecting appends 0, as checked further down.
        assertEquals(Arrays.asList(3, 8), statuses());
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), AccountUtils.CONFIG_FILE).toPath()), "UTF-8");
        // The config holds the first entry of the selected server: udp to loopback port 11940.
        assertTrue(config, config.contains("proto udp\nremote 127.0.0.1 11940\n"));
        JSONArray logins = ApiStandIn.state().getJSONArray("logins");
        // The newest login recorded by the API belongs to this install's account.
        assertEquals(VpnState.currentAccount, logins.getJSONObject(logins.length() - 1).getString("account"));
        long[] last = listener.traffic.get(listener.traffic.size() - 1);
        assertTrue(last[0] > listener.traffic.get(0)[0] && last[1] > listener.traffic.get(0)[1]);
        List<Intent> traffic = sent(BroadcastActions.getTrafficAction());
        Intent second = traffic.get(1);
        // Speed is the difference in cumulative totals between two broadcasts. For example, sent
        // 1000 then 1500 gives upload_speed 500.
        assertEquals(second.getLongExtra("sent", 0) - traffic.get(0).getLongExtra("sent", 0), second.getLongExtra("upload_speed", 0));
        assertEquals(second.getLongExtra("recv", 0) - traffic.get(0).getLongExtra("recv", 0), second.getLongExtra("down_speed", 0));

        manager.disconnect();
        await("disconnected in1.standin");
        assertEquals(Arrays.asList(3, 8, 0), statuses());
        assertFalse(OpenVpnService.isRunning() || OpenVpnService.isConnected());
    }

    @Test
    public void connectToServerUsesItsProfile() throws Exception {
        await("activated");
        // Asking for a given server connects to that host; no "next" event appears.
        manager.connectTo(AccountUtils.toVpnServer(find(VpnState.backupServers, "us1.standin")));
        await("connected us1.standin");
        assertEquals(Arrays.asList("activated", "selected us1.standin", "connected us1.standin"), listener.events);
        JSONArray logins = ApiStandIn.state().getJSONArray("logins");
        JSONObject login = logins.getJSONObject(logins.length() - 1);
        // Its profile's tcp 11942 is used, not the udp 11940 seen for in1.
        assertEquals(11942, login.getInt("port"));
        assertEquals("tcp", login.getString("protocol"));
    }

    @Test
    public void deadEntriesFallBackToNextEntryThenNextServer() {
        await("activated");
        manager.connectTo(AccountUtils.toVpnServer(find(VpnState.backupServers, "in2.standin")));
        await("connected in1.standin");
        // A failing entry is reported once, then the next server is tried.
        assertEquals(Arrays.asList("activated", "selected in2.standin", "entry 11945 udp", "next in1.standin",
                "connected in1.standin"), listener.events);
        // Three attempts each begin with 3. The two that fail end with 0, and the last reaches 8.
        assertEquals(Arrays.asList(3, 0, 3, 0, 3, 8), statuses());
    }

    @Test
    public void noServerAtAllReportsError2() {
        await("activated");
        // Excludes every host, so the forced activation below finds no server.
        ServerFilter.invalidServers = Arrays.asList("in1.standin", "in2.standin", "us1.standin", "sg1.standin");
        manager.connectInternal(true);
        await("error 2 " + ErrorCodes.getMessage(2));
        // The second activation broadcasts 17 where a successful one has 18.
        assertEquals(Arrays.asList(3, 18, 19, 3, 17, 19), steps());
        assertFalse(manager.isActivated());
    }

    @Test
    public void keepAliveMarksDeadServerAfterThreeFailures() throws Exception {
        await("activated");
        // The pings run on copies, so their results are checked on these objects only.
        ServerInfo dead = (ServerInfo) AccountUtils.deepCopy(find(AccountUtils.loadServerList(app), "in2.standin"));
        ServerInfo alive = (ServerInfo) AccountUtils.deepCopy(find(AccountUtils.loadServerList(app), "in1.standin"));
        for (ServerInfo server : Arrays.asList(dead, alive)) {
            PingTester tester = new PingTester();
            tester.setServer(server);
            tester.runTest();
        }
        // -1 when no entry answers. Otherwise it is the smaller entry delay, as checked for the
        // live server.
        assertEquals(-1, dead.delay);
        assertFalse(dead.getEntries().get(0).success || dead.getEntries().get(1).success);
        assertTrue(alive.getEntries().get(0).success && alive.getEntries().get(1).success);
        assertTrue(alive.delay > 0 && alive.delay == Math.min(alive.getEntries().get(0).delay, alive.getEntries().get(1).delay));

        // Starting at 2 failures means one more failed ping reaches 3. That marks the server with
        // delay 5000.
        AccountUtils.saveKeepAliveState(app, "in2.standin", 2, "in");
        app.startService(new Intent(app, PingService.class));
        assertTrue(Host.runUntil(() -> AccountUtils.loadKeepAliveState(app).optInt("failed") == 3, 10000));
        assertEquals(5000, find(AccountUtils.loadServerList(app), "in2.standin").delay);
        assertEquals("in", AccountUtils.loadKeepAliveState(app).getString("flag"));

        // a marked server that answers again gets its measured delay back
        List<ServerInfo> list = AccountUtils.loadServerList(app);
        // Marks in1 by hand like a dead server. Once it answers, the count drops to 0 and a
        // measured delay under 5000 replaces the mark.
        find(list, "in1.standin").delay = 5000;
        AccountUtils.saveServerList(app, list);
        AccountUtils.saveKeepAliveState(app, "in1.standin", 1, "in");
        app.startService(new Intent(app, PingService.class));
        assertTrue(Host.runUntil(() -> AccountUtils.loadKeepAliveState(app).optInt("failed") == 0, 10000));
        int delay = find(AccountUtils.loadServerList(app), "in1.standin").delay;
        assertTrue(delay > 0 && delay < 5000);
    }
}
