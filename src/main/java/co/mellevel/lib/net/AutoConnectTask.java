package co.mellevel.lib.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.AccountUtils;

/**
 * Reconnects after a network change. With activate set, a due activation is run first, so the
 * reconnect uses a fresh server list.
 */
public class AutoConnectTask extends Thread {
    private Context context;
    private boolean activate;

    public AutoConnectTask(Context context, boolean activate) {
        this.context = context;
        this.activate = activate;
    }

    /**
     * Only when the network is up, no session is running and the last session was lost rather
     * than stopped (OpenVpnService keeps "session_lost").
     */
    public static boolean shouldAutoConnect(Context context) {
        // session_lost is non-zero only after a session that had logged in ended without
        // stopSession. Stops and failed attempts write 0.
        return AccountUtils.isNetworkAvailable(context) && !OpenVpnService.isRunning()
                && AccountUtils.getLong(context, "session_lost") != 0;
    }

    @Override
    public void run() {
        // If an activation is already running, a second one is not started and the reconnect does
        // not wait for it.
        if (activate && ActivateThread.needsRecheck(context) && !ActivateThread.isActivating()) {
            ActivateThread thread = new ActivateThread(context);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // When interrupted while waiting, no reconnect is posted.
                return;
            }
        }
        // connectDefault is posted to the main thread. This thread only does the waiting.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VpnManager.getInstance(context).connectDefault();
            }
        });
    }
}
