package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.BroadcastActions;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests under @LazyApplication(ON): each is a fresh install of the app, whose start-up creates
 * the VpnManager and activates; the tests follow that manager, with a recorder added before the
 * main looper runs.
 */
public abstract class LibTestBase {
    protected AppContext app;
    protected VpnManager manager;
    /**
     * JUnit makes a new instance per test, so every test starts with an empty recorder.
     */
    protected Recorder listener = new Recorder();

    @Before
    public void setUp() throws Exception {
        // consent given, unless a test withdraws it
        ShadowVpnService.setPrepareResult(null);
        // The prepare result must be set before start-up, because start-up may already ask for
        // consent.
        app = FreshApp.start();
        manager = VpnManager.getExistingInstance();
        // Tests expect "activated" from start-up as the first event. So this must run before
        // anything idles the main looper.
        manager.addListener(listener);
    }

    @After
    public void tearDown() {
        FreshApp.stop();
    }

    // The broadcasts of an action as sent so far, those of the start-up activation too, which may
    // come before a test's own receiver could be registered.
    protected List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        // Loops over a copy, so broadcasts added during the loop cannot disturb the iteration.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    protected List<Integer> steps() {
        return sent(BroadcastActions.getActivateAction(), "step");
    }

    protected List<Integer> statuses() {
        return sent(BroadcastActions.getStatusAction(), "status");
    }

    private List<Integer> sent(String action, String extra) {
        List<Integer> values = new ArrayList<>();
        for (Intent intent : sent(action)) {
            // A broadcast lacking the extra shows up as -100 instead of being dropped. Each
            // broadcast therefore keeps its place in the list.
            values.add(intent.getIntExtra(extra, -100));
        }
        return values;
    }

    protected void await(String event) {
        await(event, 1);
    }

    protected void await(String event, int times) {
        // Counts every occurrence since setUp, start-up's included. For example,
        // await("activated", 2) waits for start-up's plus one more.
        boolean seen = Host.runUntil(() -> Collections.frequency(listener.events, event) >= times, 20000);
        assertTrue("no " + event + " in " + listener.events, seen);
    }

    protected static ServerInfo find(List<ServerInfo> servers, String host) {
        for (ServerInfo server : servers) {
            if (server.host.equals(host)) {
                return server;
            }
        }
        // Null when no server has that host.
        return null;
    }

    protected static List<String> hosts(List<ServerInfo> servers) {
        List<String> hosts = new ArrayList<>();
        for (ServerInfo server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    /**
     * Event strings are matched literally by the tests. onError records "entry ..." and
     * onStatusChanged records "error ...".
     */
    protected static class Recorder implements VpnListener {
        public final List<String> events = new ArrayList<>();
        /**
         * One {txBytes, rxBytes} pair per update, in arrival order.
         */
        public final List<long[]> traffic = new ArrayList<>();

        public void onPrepareVpn(Intent prepareIntent) {
            events.add("prepare");
        }

        public void onServerSelected(VpnServer server) {
            events.add("selected " + server.getHost());
        }

        public void onServerConnected(VpnServer server) {
            events.add("connected " + server.getHost());
        }

        public void onActivated() {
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
