package co.mellevel.lib.net;

import android.content.Context;

/**
 * Runs the activation pass again (account, server list, probes) with the same step broadcasts.
 */
public class ServerRefreshThread extends Thread {
    /**
     * Separate from ActivateThread's flag, so a refresh and an activation can run activate at the
     * same time. It is set in start() so isRunning() is true before the thread is scheduled.
     */
    private static volatile boolean running;
    private Context context;

    public ServerRefreshThread(Context context) {
        this.context = context;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            ActivateThread.activate(context);
        } finally {
            running = false;
        }
    }
}
