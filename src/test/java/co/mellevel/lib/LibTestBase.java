package co.mellevel.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.ServerFilter;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.testing.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIns;

import static org.junit.Assert.assertTrue;

/**
 * Each test is a fresh install: VpnManager and the library's state are process statics, so they
 * are cleared here, while Robolectric gives each test a new application with empty storage.
 */
public abstract class LibTestBase {
    protected Application app;
    protected VpnManager manager;
    protected Recorder listener = new Recorder();
    protected List<Integer> steps = new ArrayList<>();
    protected List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        app = RuntimeEnvironment.getApplication();
        Analytics.init(app);
        Field instance = VpnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VpnState.connection = null;
        VpnState.backupServers = null;
        VpnState.vipServers = new ArrayList<>();
        ServerFilter.invalidServers = new ArrayList<>();
        // consent given, unless a test withdraws it
        ShadowVpnService.setPrepareResult(null);
        record(BroadcastActions.getActivateAction(), "step", steps);
        record(BroadcastActions.getStatusAction(), "status", statuses);
        manager = VpnManager.getInstance(app);
        manager.addListener(listener);
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpnService();
        Host.runUntil(() -> !OpenVpnService.isRunning(), 10000);
    }

    protected void record(String action, final String extra, final List<Integer> into) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent.getIntExtra(extra, -100));
            }
        }, new IntentFilter(action));
    }

    protected void activate() {
        int done = steps.size();
        manager.connect();
        assertTrue(Host.runUntil(() -> steps.lastIndexOf(19) >= done, 20000));
    }

    protected void await(String event) {
        boolean seen = Host.runUntil(() -> listener.events.contains(event), 20000);
        assertTrue("no " + event + " in " + listener.events, seen);
    }

    protected static ServerInfo find(List<ServerInfo> servers, String host) {
        for (ServerInfo server : servers) {
            if (server.host.equals(host)) {
                return server;
            }
        }
        return null;
    }

    protected static List<String> hosts(List<ServerInfo> servers) {
        List<String> hosts = new ArrayList<>();
        for (ServerInfo server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    protected static class Recorder implements VpnListener {
        public final List<String> events = new ArrayList<>();
        public final List<long[]> traffic = new ArrayList<>();

        public void onPrepareVpn(Intent prepareIntent) {
            events.add("prepare");
        }

        public void onServerSelected(VpnServer server) {
            events.add("selected " + server.getHost());
        }

        public void onServerConnecting(VpnServer server) {
            events.add("connected " + server.getHost());
        }

        public void onConnected() {
            events.add("activated");
        }

        public void onDisconnected(VpnServer server) {
            events.add("disconnected " + server.getHost());
        }

        public boolean onServerTryNext(VpnServer server) {
            events.add("next " + server.getHost());
            return true;
        }

        public void onTrafficUpdated(long txBytes, long rxBytes) {
            traffic.add(new long[]{txBytes, rxBytes});
        }

        public boolean onError(int port, String protocol) {
            events.add("entry " + port + " " + protocol);
            return true;
        }

        public void onStatusChanged(int code, String message) {
            events.add("error " + code + " " + message);
        }
    }
}
