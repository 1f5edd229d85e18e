/*
 * Downloads the URL stored under the config key speed_test_url, makes up to three attempts and
 * throws away the bytes it reads. The connection and stream are volatile fields shared with
 * cancel(), which another thread may call to set the flag and tear both down. That makes a blocked
 * read fail and ends the retry loop.
 */
package com.velvovia.vpn.diagnose;

import android.os.SystemClock;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a test file; the listener is told when reading starts and when every attempt has failed.
 */
public class SpeedTestTask implements Runnable {

    private volatile boolean cancelled = false;

    private volatile HttpURLConnection connection;
    private URL url;
    private volatile InputStream stream;
    private SpeedTestListener listener;

    public SpeedTestTask(SpeedTestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // onFinish fires only when all attempts failed and the task was not cancelled, so a
        // successful read or a cancel ends silently.
        if (!prepareAndDownload() && !cancelled) {
            listener.onFinish();
        }
    }

    private boolean prepareAndDownload() {
        try {
            url = new URL(AppUtils.getConfigString(AppContext.getInstance(), "speed_test_url"));
        } catch (MalformedURLException e) {
            listener.onFinish();
        }
        return downloadWithRetry();
    }

    private boolean downloadWithRetry() {
        // At most three attempts. ok stays true when the loop ends by success, or by cancellation
        // before the third failure, so only three straight failures return false.
        int retry = 3;
        boolean ok = true;
        while (retry > 0 && !cancelled) {
            try {
                openConnection();
                readStream();
                break;
            } catch (Exception ignored) {
                // The failed attempt's connection is closed before the next one replaces it.
                if (connection != null) {
                    connection.disconnect();
                }
                SystemClock.sleep(100);
            }
            retry--;
            if (retry <= 0) {
                ok = false;
            }
        }
        return ok;
    }

    public void cancel() {
        cancelled = true;
        try {
            if (connection != null) {
                connection.disconnect();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * getInputStream sends the request, with a 5000 ms connect timeout, and any exception it
     * throws counts as one failed attempt in downloadWithRetry.
     */
    private void openConnection() throws IOException, IllegalArgumentException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(5000);
        stream = connection.getInputStream();
    }

    private void readStream() throws Exception {
        byte[] buf = new byte[1024];
        // Called on every attempt that gets this far, so it can fire up to three times.
        listener.onStart();

        // Reads in 1024-byte chunks and discards them, stopping at end of stream or once cancel()
        // has set the flag.
        while (stream != null) {
            int l = stream.read(buf, 0, 1024);
            if (l == -1 || cancelled) {
                break;
            }
        }

        if (stream != null) {
            stream.close();
        }
    }
}
