package com.velvovia.vpn.testing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.ServerFilter;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.e.FloatWindow;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.util.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;
import standin.VpnEndpointStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests under @LazyApplication(ON): a fresh install of the app, created by Robolectric from the
 * manifest once the stand-ins run. Tests share one process, so the statics that AppContext.onCreate
 * only fills when empty, that its activation thread reads, or that an earlier test's app left
 * behind (singletons, node maps, pending ad rewards, the P2P watcher) are cleared first.
 */
public final class FreshApp {
    private FreshApp() {
    }

    public static AppContext start() throws Exception {
        StandIns.startAll();
        VpnEndpointStandIn.setAnswering(true);
        // An activation still running from an earlier test would make this app's own one skip.
        for (int i = 0; i < 1500 && ActivateThread.isActivating(); i++) {
            Thread.sleep(20);
        }
        // Nulled so the next access makes a new instance for this app.
        ReflectionHelpers.setStaticField(VpnManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ForwardStrategyManager.class, "instance", null);
        ServerFilter.invalidServers = new ArrayList<>();
        VpnState.currentServer = null;
        VpnState.allServers = new ArrayList<>();
        PromoManager.selectedNode = null;
        PromoManager.pendingLaunchPackage = null;
        PromoManager.appUsages = null;
        PromoManager.freeNodesByCountry = new HashMap<>();
        PromoManager.vipNodesByCountry = new HashMap<>();
        PromoManager.countryCodes = new ArrayList<>();
        PromoManager.currentNodes = null;
        PromoManager.vpnAds = null;
        PromoManager.promoItems = null;
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(HouseAdManager.class, "startAdConfig", null);
        ReflectionHelpers.setStaticField(FloatWindow.class, "instance", null);
        DuappsAdBroadcastReceiver.setSceneAndTrial("unknown", false);
        ReflectionHelpers.setStaticField(AppInstallReceiver.class, "lastAdTime", 0L);
        Thread watcher = ReflectionHelpers.getStaticField(CheckP2pService.class, "p2pWatchThread");
        if (watcher != null) {
            watcher.interrupt();
            // Waits up to 3 s for the old watcher to end, so it cannot act on this test's app.
            watcher.join(3000);
        }
        ReflectionHelpers.setStaticField(CheckP2pService.class, "p2pWatchThread", null);
        // Must come last: under lazy loading this call creates the app, reading the statics
        // cleared above.
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    // The app's start-up activation is over and gave an account and servers.
    public static boolean activated() {
        // Waits up to 30 s.
        return Host.runUntil(() -> !ActivateThread.isActivating() && VpnManager.getExistingInstance().isActivated()
                && VpnState.connection != null, 30000);
    }

    // The launcher screen with the VPN consent given: it connects on start.
    public static void connect() {
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 30000));
    }

    public static Intent started(final Class<?> activity) {
        final Intent[] found = new Intent[1];
        Host.runUntil(() -> {
            Intent intent;
            // Drains the queue of started activities; intents for other activities are consumed
            // and dropped.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 30000);
        assertNotNull(activity.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    // Android hands a broadcast to the app's manifest receivers, each a new instance of the class
    // that the manifest names.
    public static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // Each receiver class needs a public no-argument constructor; a reflection failure
                // becomes an IllegalStateException.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void stop() {
        OpenVpnService.stopVpnService();
        // The wait's result is ignored: after 10 s this returns even if the service still runs.
        Host.runUntil(() -> !OpenVpnService.isRunning(), 10000);
    }
}
