/*
 * Drives a VPN client through activation, server choice, connection start and failover, and
 * reports each stage to registered VpnListener objects. connectTo first makes sure backup servers
 * exist; if needed it runs an ActivateThread and resumes when the activate broadcast reports step
 * 19. startNextConnection picks a ServerInfo, writes its config and starts OpenVpnService.
 * StatusReceiver and TrafficReceiver then react to the service's broadcasts by retrying another
 * entry or server, enforcing the connect timeout and notifying listeners. Listener callbacks are
 * posted through one Handler, and state is shared between this singleton and the static VpnState.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import co.mellevel.lib.net.ActivateThread;
import co.mellevel.lib.net.ConnectReportThread;
import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.ApiHostManager;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.VpnState;

import java.util.ArrayList;
import java.util.List;

public class VpnManager {
    /**
     * Created lazily by getInstance and kept for the process; getExistingInstance returns null
     * until then.
     */
    private static VpnManager instance;
    private ServerInfo currentProfile;
    private VpnServer currentServer;
    /**
     * Index into currentProfile's entry list that the next config write uses; it is reset to 0
     * whenever a new server is chosen.
     */
    private int profileIndex;
    /**
     * Set when connectTo had to start activation first, so that ActivateReceiver continues
     * connecting instead of only reporting activation.
     */
    private boolean pendingConnect;
    /**
     * True after disconnect; it blocks new attempts and retries, and it makes the timeout and
     * traffic checks stop the service until connectTo clears it.
     */
    private boolean userStopped;
    private Context context;
    private List<VpnListener> listeners;
    private List<VpnServer> servers;
    private Handler handler;
    /**
     * Wall-clock time of the last service start; it stays 0 before any start, which keeps
     * isConnectTimedOut false.
     */
    private long connectStartTime;
    /**
     * Held in milliseconds; the default of 20 seconds gives 20000.
     */
    private long connectTimeout;

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }

        return instance;
    }

    public static VpnManager getExistingInstance() {
        return instance;
    }

    private VpnManager(Context context) {
        this.context = context;
        // new Handler() binds to the calling thread's Looper. The first getInstance call must
        // therefore come from a thread that has one, and every notifier later runs on that thread.
        handler = new Handler();
        listeners = new ArrayList<>();
        setConnectTimeout(20);

        BroadcastActions.init(context);
        ApiHostManager.loadConfig(context);
        ForwardStrategyManager.init(context);

        // Restores the saved connection, backup servers and credentials into the static VpnState
        // before any receiver can read them.
        VpnState.connection = AccountUtils.loadConnection(context);
        VpnState.backupServers = AccountUtils.loadBackupServers(context);
        VpnState.currentAccount = AccountUtils.getString(context, "vpn_account", "YOUR_VPN_ACCOUNT");
        VpnState.vpnPassword = AccountUtils.getString(context, "vpn_password", "YOUR_VPN_PASSWORD");
        servers = AccountUtils.toVpnServers(VpnState.backupServers);

        // Stays registered for the manager's whole life, so activation results are seen even when
        // connect rather than connectTo started activation.
        ActivateReceiver activateReceiver = new ActivateReceiver();
        context.registerReceiver(activateReceiver, new IntentFilter(BroadcastActions.getActivateAction()));
    }

    public void addListener(VpnListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean removeListener(VpnListener listener) {
        return listener != null && listeners.remove(listener);
    }

    public long getRemainBytes() {
        return VpnState.getRemainBytes();
    }

    public void connect() {
        connectInternal(false);
    }

    /**
     * With updateNow false, an activated state is reported at once and only rechecked in the
     * background when ActivateThread asks for it. With true, activation always runs again unless
     * one is already in progress.
     */
    public void connectInternal(boolean updateNow) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handler.post(new ErrorNotifier(4));
            return;
        }

        // The returned intent is ignored here; the call only detects a platform that cannot
        // provide VpnService, which is reported as error 4.
        try {
            VpnService.prepare(context);
        } catch (Throwable e) {
            handler.post(new ErrorNotifier(4));
            return;
        }

        if (isActivated() && !updateNow) {
            handler.post(new ActivateNotifier());

            if (ActivateThread.needsRecheck(context)) {
                new ActivateThread(context).start();
            }
        } else {
            if (ActivateThread.isActivating()) {
                return;
            } // 如果正在处于激活状态, 不要重复请求

            new ActivateThread(context).start();
        }
    }

    public boolean isActivated() {
        return VpnState.hasBackupServers();
    }

    public void connectDefault() {
        connectTo(null);
    }

    /**
     * A null server means no preference, so selectServer falls back to the first backup server.
     */
    public void connectTo(VpnServer server) {
        userStopped = false;
        currentServer = server;

        // Each receiver is registered once, on the first connect, and stays registered afterwards.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            context.registerReceiver(statusReceiver, new IntentFilter(BroadcastActions.getStatusAction()));
        }
        if (trafficReceiver == null) {
            trafficReceiver = new TrafficReceiver();
            context.registerReceiver(trafficReceiver, new IntentFilter(BroadcastActions.getTrafficAction()));
        }

        // Without backup servers, the connection waits for activation; ActivateReceiver calls
        // startNextConnection when step 19 arrives.
        if (!isActivated()) {
            pendingConnect = true;
            connect();
        } else {
            startNextConnection();
        }
    }

    public void disconnect() {
        OpenVpnService.stopVpnService();
        userStopped = true;
    }

    public boolean isConnected() {
        return OpenVpnService.isConnected();
    }

    public void setConnectTimeout(int seconds) {
        connectTimeout = seconds * 1000;
    }

    public void setVpnSessionName(String session) {
        OpenVpnService.setVpnSessionName(session);
    }

    public void setConfigIntent(PendingIntent pendingIntent) {
        OpenVpnService.setConfigIntent(pendingIntent);
    }

    public void removeStoppedNotification() {
        OpenVpnService.removeStoppedNotification(context);
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    private void startNextConnection() {
        // Cleared first so that a later activation broadcast cannot start another attempt through
        // this path.
        pendingConnect = false;
        // Returns without any notification when the user has stopped or the service is already
        // running.
        if (userStopped || OpenVpnService.isRunning()) {
            return;
        }

        if (VpnState.hasNoTraffic()) {
            handler.post(new ErrorNotifier(1));
            return;
        }

        currentProfile = selectServer();
        if (currentProfile == null) {
            handler.post(new ErrorNotifier(2));
            return;
        }

        // A non-null intent means VPN permission has not been granted. Listeners receive it
        // through PrepareVpnNotifier, and nothing is retried here.
        Intent vpnIntent = VpnService.prepare(context);
        if (vpnIntent != null) {
            handler.post(new PrepareVpnNotifier());
            return;
        }

        // Every new connection starts from the profile's first entry.
        profileIndex = 0;

        if (startVpnService()) {
            handler.post(new ConnectingNotifier());
        }
    }

    /**
     * Preference order: VpnState.currentServer when its host matches the requested server, then
     * the backup server with that host, then the first backup server. Returns null only when there
     * are no backup servers and the first check fails.
     */
    private ServerInfo selectServer() {
        if (currentServer != null && VpnState.currentServer != null && VpnState.currentServer.host.equals(currentServer.getHost())) {
            return VpnState.currentServer;
        }

        if (!VpnState.hasBackupServers()) {
            return null;
        }

        if (currentServer != null) {
            for (ServerInfo server : VpnState.backupServers) {
                if (server.host.equals(currentServer.getHost())) {
                    return server;
                }
            }
        }

        return VpnState.backupServers.get(0);
    }

    /**
     * Chooses the failover server after currentProfile. Example with backups A(US), B(JP), C(US),
     * profile A and requested name US: the first loop finds A, skips B and returns C. With profile
     * C nothing follows, so the second loop wraps and returns A. Without a requested server, any
     * entry matches. Returns null when there are no backups or when currentProfile is the same
     * object as VpnState.currentServer, which ends failover.
     */
    private ServerInfo selectNextServer() {
        ServerInfo server = null;
        if (VpnState.hasBackupServers() && currentProfile != null && currentProfile != VpnState.currentServer) {
            String nationality = currentServer == null ? null : currentServer.getName();
            boolean lookupNext = false;
            for (ServerInfo item : VpnState.backupServers) {
                server = item;
                if (lookupNext) {
                    if (nationality == null || item.country.equalsIgnoreCase(nationality)) {
                        return server;
                    }
                } else if (item.host.equalsIgnoreCase(currentProfile.host)) {
                    lookupNext = true;
                }
            }

            for (ServerInfo item : VpnState.backupServers) {
                server = item;
                if (nationality != null && !item.country.equalsIgnoreCase(nationality)) {
                    continue;
                }
                return server;
            }

            server = VpnState.backupServers.get(0);
        }

        return server;
    }

    /**
     * Returns true only after the config was written and the service started. The old timeout is
     * cancelled first, so a retry gets a fresh deadline measured from its own start.
     */
    private boolean startVpnService() {
        try {
            handler.removeCallbacks(timeoutRunnable);

            Intent vpnIntent = VpnService.prepare(context);
            if (vpnIntent != null) {
                handler.post(new ErrorNotifier(5));
                return false;
            }

            // ReconnectTask comes back through here after tryNextProfile has changed profileIndex
            // or currentProfile.
            if (AccountUtils.writeConfig(context, currentProfile, profileIndex)) {
                Intent intent = new Intent(context, OpenVpnService.class);
                context.startService(intent);

                connectStartTime = System.currentTimeMillis();
                handler.postDelayed(timeoutRunnable, connectTimeout);

                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        handler.post(new ErrorNotifier(3));
        return false;
    }

    /**
     * Posted connectTimeout after each service start; a connection that came up in time is left
     * alone.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected() && (userStopped || isConnectTimedOut())) {
                // 用户主动关闭或是连接超时则退出VPN
                OpenVpnService.stopVpnService();
            }
        }
    };

    private boolean isConnectTimedOut() {
        // Example: with the default 20000 ms and a start at time T, this turns true only after T
        // plus 20000 ms if the service is still not connected.
        return !isConnected() && connectStartTime > 0 && (System.currentTimeMillis() - connectStartTime) > connectTimeout;
    }

    /**
     * Called when the service reports status 0. Returns true when a retry was scheduled, so the
     * caller treats the drop as failover and not as a final disconnect.
     */
    private boolean tryNextProfile() {
        if (currentProfile == null || userStopped || VpnService.prepare(context) != null) {
            // 无线路或用户手动关闭
            return false;
        }

        // 如果主线路上还有多条直线
        if (++profileIndex < currentProfile.getEntries().size()) {
            // Reached while the advanced index is still in range. With 3 entries, failures at
            // indexes 0 and 1 try 1 and 2, and a failure at 2 moves on to another server.
            ServerEntry entry = currentProfile.getEntries().get(profileIndex);
            for (VpnListener listener : listeners) {
                // The first listener that returns true approves retrying this entry. If none does,
                // the code switches servers even though entries remain.
                if (listener.onError(entry.port, entry.protocol)) {
                    // Use delay to retry
                    handler.postDelayed(new ReconnectTask(), 1000);
                    return true;
                }
            }
        }

        // 主线全断时换下一边
        profileIndex = 0;
        // The index is reset before choosing so the new server starts from its first entry; a null
        // choice ends failover.
        currentProfile = selectNextServer();
        if (currentProfile == null) {
            return false;
        }

        for (VpnListener listener : listeners) {
            if (listener.onServerTryNext(AccountUtils.toVpnServer(currentProfile))) {
                // Use delay to retry
                handler.postDelayed(new ReconnectTask(), 1000);
                return true;
            }
        }

        return false;
    }

    /**
     * Tracks one attempt in state: 0 when idle or ended, 1 after status 3, 2 after the first
     * status 8. These values make the status-8 report and the disconnect notice each fire once per
     * attempt.
     */
    private class StatusReceiver extends BroadcastReceiver {
        private int state;
        private long startTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra reads as 0 and is handled as a drop.
            int status = intent.getIntExtra("status", 0);

            if (OpenVpnService.isDebug()) {
                Log.w("TEST", "Connect status:" + status + ", error:" + intent.getStringExtra("error"));
            }

            if (status == 3) {
                state = 1;
                startTime = System.currentTimeMillis();
            } else if (status == 8) {
                OpenVpnService.clearConnectLog(null, 0, false);

                // Only report the first time this state is reached
                if (state != 2) {
                    state = 2;
                    handler.post(new DisconnectedNotifier());

                    // Reports the attempt's start time, profile and entry index in the background.
                    new ConnectReportThread(context, startTime, currentProfile, profileIndex).start();
                }

                handler.removeCallbacks(timeoutRunnable);
            } else if (status == 0) {
                // The bounds check keeps get() inside the entry list before the log for this host
                // and port is cleared.
                if (currentProfile != null && profileIndex < currentProfile.getEntries().size()) {
                    ServerEntry entry = currentProfile.getEntries().get(profileIndex);
                    OpenVpnService.clearConnectLog(currentProfile.host, entry.port, true);
                }

                // A scheduled retry resets state silently. Otherwise listeners are told and the
                // connection is saved, but only if an attempt had been seen, so repeated status-0
                // broadcasts notify once.
                if (tryNextProfile()) {
                    state = 0;
                } else if (state != 0) {
                    state = 0;
                    handler.post(new ConnectedNotifier());
                    AccountUtils.saveConnection(context, VpnState.connection);
                }
            }
        }
    }

    /**
     * Also acts as a second timeout check beside timeoutRunnable; missing byte counts are passed
     * as 0.
     */
    private class TrafficReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (VpnListener listener : listeners) {
                listener.onTrafficUpdated(intent.getLongExtra("sent", 0), intent.getLongExtra("recv", 0));
            }

            if (userStopped || isConnectTimedOut()) {
                OpenVpnService.stopVpnService();
            }

        }
    }

    private class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1, so a broadcast without a step is ignored like every step other than
            // 19.
            int step = intent.getIntExtra("step", -1);

            if (OpenVpnService.isDebug()) {
                Log.w("TEST", "Activate step:" + step);
            }

            if (step != 19) {
                return;
            }

            if (isActivated()) {
                servers = AccountUtils.toVpnServers(VpnState.backupServers);
                if (OpenVpnService.isDebug()) {
                    for (VpnServer server : servers) {
                        Log.w("TEST", "Valid server " + server);
                    }
                }

                // A pending connectTo continues here; otherwise listeners only learn that
                // activation finished.
                if (pendingConnect) {
                    startNextConnection();
                } else {
                    handler.post(new ActivateNotifier());
                }
            } else {
                // Activation ended without backup servers, which is reported with the same code as
                // having no server to select.
                handler.post(new ErrorNotifier(2));
            }
        }
    }

    /**
     * Notifiers are posted to the Handler, so every listener callback runs on its thread and not
     * on the caller's or the receiver's stack.
     */
    private class ActivateNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onActivated();
            }
        }
    }

    private class ErrorNotifier implements Runnable {
        private int errorCode;

        public ErrorNotifier(int code) {
            errorCode = code;
        }

        @Override
        public void run() {
            for (VpnListener listener : listeners) {
                listener.onStatusChanged(errorCode, ErrorCodes.getMessage(errorCode));
            }
        }
    }

    private class PrepareVpnNotifier implements Runnable {
        @Override
        public void run() {
            // Permission is checked again when the task runs; if it was granted in the meantime,
            // listeners receive nothing.
            Intent intent = OpenVpnService.prepare(context);
            if (intent != null) {
                for (VpnListener listener : listeners) {
                    listener.onPrepareVpn(intent);
                }
            }
        }
    }

    private class ConnectingNotifier implements Runnable {
        @Override
        public void run() {
            // currentProfile is read when the task runs, not when it was posted, so listeners see
            // any later change.
            VpnServer server = AccountUtils.toVpnServer(currentProfile);
            for (VpnListener listener : listeners) {
                listener.onServerSelected(server);
            }
        }
    }

    private class DisconnectedNotifier implements Runnable {
        @Override
        public void run() {
            // Posted on the first status 8 of an attempt and delivered to listeners as
            // onServerConnected.
            VpnServer server = AccountUtils.toVpnServer(currentProfile);
            for (VpnListener listener : listeners) {
                listener.onServerConnected(server);
            }
        }
    }

    private class ConnectedNotifier implements Runnable {
        @Override
        public void run() {
            // Posted from a status 0 that ends failover and delivered to listeners as
            // onDisconnected.
            VpnServer server = AccountUtils.toVpnServer(currentProfile);
            for (VpnListener listener : listeners) {
                listener.onDisconnected(server);
            }
        }
    }

    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // Uses whatever currentProfile and profileIndex tryNextProfile left; a failure posts
            // error 3 or 5 instead of retrying again.
            startVpnService();
        }
    }

    /**
     * These stay null until the first connectTo, whose null checks keep each receiver registered
     * only once.
     */
    private StatusReceiver statusReceiver;
    private TrafficReceiver trafficReceiver;
}
