/*
 * Runs as a sticky service that keeps two background threads and a main-thread poll going.
 * P2pWatchThread ticks about once a second. Every 30th tick it may disconnect the VPN when remote
 * config enables the check and a P2P app is running. On each tick it samples the foreground
 * package into currentPackage and posts pollTask to the handler. Every fifth tick it may show an
 * interstitial, and it clears cached ads when the VPN goes from connected to disconnected.
 * pollTask reports speeds while disconnected and shows or hides the floating window,
 * AppWatchThread polls the foreground app every 3 seconds against promo rules, and ActionReceiver
 * picks a node on status broadcasts while disconnected.
 */
package com.velvovia.vpn.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.BroadcastActions;

import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.config.PromoRule;
import com.velvovia.vpn.e.FloatWindow;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.NotificationHelper;
import com.velvovia.vpn.util.ToastUtils;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 检查P2P 服务
 */

public class CheckP2pService extends Service {
    private VpnManager vpnManager;
    private FloatWindow floatingWindow;
    private NotificationHelper notificationHelper;
    /**
     * Created in onStartCommand on the service's main thread, so pollTask runs there and may touch
     * the floating window.
     */
    private Handler handler;

    /**
     * Written by P2pWatchThread and read by pollTask on the handler's thread.
     */
    private String currentPackage;
    /**
     * Used only by AppWatchThread; pollTask keeps its own field of the same name.
     */
    private String lastPackage;
    /**
     * Zero means no sample yet; pollTask then takes the current reading as its baseline.
     */
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    public static final String tag = CheckP2pService.class.getSimpleName();
    /**
     * Static, so the null checks in onStartCommand start at most one thread of each kind, even
     * across service instances.
     */
    private static P2pWatchThread p2pWatchThread = null;
    private static AppWatchThread appWatchThread = null;
    private static ArrayList<String> ignoredApps = new ArrayList<>();
    private static boolean running = true;
    /**
     * Set through setSuppressed and read by AppWatchThread on each pass.
     */
    private static boolean suppressed = false;

    private ActionReceiver actionReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Existing references are kept and the shared instances are only fetched when a field is
        // still null.
        vpnManager = vpnManager == null ? VpnManager.getExistingInstance() : vpnManager;
        floatingWindow = floatingWindow == null ? FloatWindow.getInstance(this) : floatingWindow;
        notificationHelper = notificationHelper == null ? NotificationHelper.getInstance(this) : notificationHelper;

        // Registered once per instance for VPN status broadcasts and unregistered in onDestroy.
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver();
            String action = BroadcastActions.getStatusAction();
            IntentFilter filter = new IntentFilter(action);
            registerReceiver(actionReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        // The watcher works for this instance: it ends here, and the next start makes a new one.
        if (p2pWatchThread != null) {
            // The interrupt makes the watcher's sleep throw; the catch around the loop takes it
            // and the run method returns.
            p2pWatchThread.interrupt();
            p2pWatchThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods, so a bound client gets nothing to call on it.
        return new LocalBinder();
    }

    private class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler must exist before P2pWatchThread starts, because the thread posts pollTask
        // to it on its first tick.
        if (handler == null) {
            handler = new Handler();
        }
        if (appWatchThread == null) {
            appWatchThread = new AppWatchThread();
            appWatchThread.start();
        }
        if (p2pWatchThread == null) {
            p2pWatchThread = new P2pWatchThread(this);
            p2pWatchThread.start();
        }
        // On a sticky restart the intent is null, and handleIntent then does nothing.
        handleIntent(intent);
        return Service.START_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Only the values "open" and "close" act on the floating window; any other value, or
            // none, is ignored.
            String action = intent.getStringExtra("open_floating_window");
            if ("open".equals(action)) {
                floatingWindow.show();
            } else if ("close".equals(action)) {
                floatingWindow.hide();
            }
        }
    }

    private class P2pWatchThread extends Thread {
        private Context context;

        public P2pWatchThread(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void run() {
            // Ticks start at 1, so the first P2P check falls on tick 30 (about 30 s) and
            // interstitial checks fall on ticks 5, 10, 15 and so on.
            long tick = 1;
            boolean wasConnected = false;
            try {
                while (true) {
                    // The tick test comes first, so the remote config and the P2P scan are
                    // consulted only on every 30th tick.
                    if (tick % 30 == 0 && isP2pCheckEnabled() && AppUtils.isP2pRunning()) {
                        vpnManager.disconnect();
                        ToastUtils.showToast(context, R.string.main_notify_no_p2p);
                        Analytics.logEvent(context, "stat_3_4_0_stop_vpn_by_p2p", AppUtils.getCountryCode(context));
                    }

                    currentPackage = AppUtils.getForegroundPackage();
                    // Posting on every tick makes pollTask run about once a second, always with
                    // the package just sampled.
                    handler.post(pollTask);

                    if (tick % 5 == 0 && InterstitialAdManager.shouldShowAd(currentPackage)) {
                        InterstitialAdManager.showAd("switch_app");
                    }

                    // Ads are cleared only on the connected-to-disconnected edge, not on every
                    // tick spent disconnected.
                    if (OpenVpnService.isConnected()) {
                        wasConnected = true;
                    } else if (wasConnected) {
                        wasConnected = false;
                        AdCache.clearAds();
                    }

                    Thread.sleep(1000);
                    tick++;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private boolean isP2pCheckEnabled() {
            // The check is off when the "drop_p2p" object is missing or lacks a true
            // "check_p2p_app".
            JSONObject p2pObject = Analytics.getConfigObject("drop_p2p");
            return p2pObject != null && p2pObject.optBoolean("check_p2p_app", false);
        }
    }

    private Runnable pollTask = new Runnable() {
        // Package names of the home launchers, filled on first need; the lastPackage here tracks
        // only what the floating window last saw.
        private Set<String> hostPackages = new HashSet<>();
        private String lastPackage;

        @Override
        public void run() {
            // Speeds are computed from device counters here only while the VPN is down.
            if (!VpnManager.getExistingInstance().isConnected()) {
                long[] bytes = AppUtils.getTrafficBytes();
                // On the first sample the baseline equals the reading, so speed is 0. For example,
                // rx 5,000 and then 5,800 a second later gives 800.
                if (lastRxBytes == 0) lastRxBytes = bytes[0];
                if (lastTxBytes == 0) lastTxBytes = bytes[1];

                long downSpeed = bytes[0] - lastRxBytes;
                long upSpeed = bytes[1] - lastTxBytes;
                lastRxBytes = bytes[0];
                lastTxBytes = bytes[1];

                if (notificationHelper != null)
                    notificationHelper.notifySpeed(downSpeed, upSpeed);
            }

            if (floatingWindow != null) {
                floatingWindow.setStatus(currentPackage);
                // shouldShowFloatingWindow is false for a null or empty package, so the equals
                // call below is reached only with a non-empty name.
                if (!shouldShowFloatingWindow()) {
                    floatingWindow.hide();
                } else if (!currentPackage.equals(lastPackage)) {
                    floatingWindow.show();
                }
            }

            lastPackage = currentPackage;
        }

        // Returns true when the floating window preference is on and the foreground app is this
        // app or a home launcher. Any exception yields false.
        private boolean shouldShowFloatingWindow() {
            boolean result = false;
            try {
                if (AppContext.getAppPrefs().getBoolean("floating_window_status", false)
                        && !TextUtils.isEmpty(currentPackage)) {
                    if (currentPackage.equals(AppUtils.getAppKey())) {
                        result = true;
                    } else {
                        // If no launcher resolves, the set stays empty and the query is repeated
                        // on the next call.
                        if (hostPackages.size() == 0) {
                            PackageManager manager = getPackageManager();
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_HOME);
                            List<ResolveInfo> resolvedInfoList = manager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo item : resolvedInfoList) {
                                hostPackages.add(item.activityInfo.packageName);
                            }
                        }
                        result = hostPackages.contains(currentPackage);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    private class AppWatchThread extends Thread {

        @Override
        public void run() {
            // Polls every 3 seconds; an interrupt only cuts the current sleep short.
            while (CheckP2pService.running) {
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    // do nothing
                }

                String packageName = AppUtils.getForegroundPackage();
                if (TextUtils.isEmpty(packageName)) {
                    // An empty foreground package ends the thread. It then clears its static
                    // reference, so the next onStartCommand starts a fresh one.
                    break;
                }

                // This app's own package is skipped without updating lastPackage.
                if (!AppUtils.getAppKey().equals(packageName)) {
                    // 如果前台应用包名跟上次处理的相同，不处理
                    if (packageName.equals(lastPackage)) {
                        lastPackage = packageName;
                        continue;
                    }

                    // 如果前台应用规则没有配置，不处理
                    if (!PromoRule.hasRule(packageName)) {
                        lastPackage = packageName;
                        continue;
                    }

                    if (!ignoredApps.contains(packageName) && !suppressed && PromoRule.isRuleEnabled(packageName)
                            && !VpnManager.getExistingInstance().isConnected()) {
                        // 条件满足时目前不做任何处理
                    }

                    lastPackage = packageName;
                }
            }
            // Clearing the reference lets onStartCommand start a new watcher after this one exits.
            appWatchThread = null;
        }
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VpnManager manager = VpnManager.getExistingInstance();
            if (!manager.isConnected()) {
                // Every status broadcast that arrives while disconnected picks a node again from
                // the full node list.
                PromoManager.chooseNode(PromoManager.getAllNodes(context));
            }
        }
    }

    /**
     * Read by AppWatchThread on each pass after this call.
     */
    public static void setSuppressed(boolean isSuppressed) {
        suppressed = isSuppressed;
    }
}
