/*
 * Runs at most one session as an Android VpnService. onStartCommand creates a Session thread only
 * when none exists. The thread reads the config file, opens the transport, logs in, builds the tun
 * device and then loops on keep-alives. When the session ends, it closes everything, records
 * whether the session was lost, broadcasts the final traffic and status, and stops the service
 * from the main thread. Static fields hold state shared with callers: the live session, the
 * connected and debug flags, the notification settings, and the log of the current attempt.
 */
package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.LogFile;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs one session from the config that AccountUtils.writeConfig left: opens the transport (tcp or
 * udp) to the remote, logs in with "AUTH account password key" and gets "OK address", then sends a
 * "PING n" keep-alive every second. Status broadcasts: 3 on start, 8 once logged in, 0 when the
 * session ends; traffic broadcasts count the bytes moved over the transport.
 */
public class OpenVpnService extends VpnService {
    /**
     * Five seconds, used for the TCP connect and for every blocking read on either transport.
     */
    private static final int TIMEOUT = 5000;
    /**
     * A fixed id, so a new stopped notification replaces the old one and removeStoppedNotification
     * can cancel it.
     */
    private static final int STOPPED_NOTIFICATION = 0x1001;
    /**
     * Guarded by its own monitor in log and clearConnectLog, because the session thread appends
     * while other threads may clear it.
     */
    private static final StringBuilder connectLog = new StringBuilder();
    /**
     * Non-null from onStartCommand until the Session's run finishes; isRunning and the one-session
     * rule both rely on it.
     */
    private static volatile Session session;
    private static volatile boolean connected;
    private static volatile boolean debug;
    private static volatile String sessionName = "VPN";
    private static volatile PendingIntent configIntent;

    /**
     * Used to post the final notification and stopSelf to the main thread.
     */
    private Handler handler;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isRunning() {
        return session != null;
    }

    public static void stopVpnService() {
        // Read once into a local, so a session that ends between the check and the call cannot
        // cause a NullPointerException.
        Session current = session;
        if (current != null) {
            current.stopSession();
        }
    }

    public static void setVpnSessionName(String name) {
        sessionName = name;
    }

    public static void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    public static void removeStoppedNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(STOPPED_NOTIFICATION);
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    /**
     * With failed set, the attempt's log goes to LogFile under the failed host:port; either way the
     * log starts over.
     */
    public static void clearConnectLog(String host, int port, boolean failed) {
        synchronized (connectLog) {
            if (failed) {
                // Writes the whole buffered log after a header such as "Connect to example.org:443
                // failed".
                LogFile.write("Connect to " + host + ":" + port + " failed\n" + connectLog);
            }
            connectLog.setLength(0);
        }
    }

    private static void log(String text) {
        synchronized (connectLog) {
            connectLog.append(text).append('\n');
        }
        if (debug) {
            Log.w("OpenVpnService", text);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request that arrives while a session exists is ignored. session is assigned
        // before the broadcast, so isRunning already reads true when receivers handle status 3.
        if (session == null) {
            session = new Session(startId);
            sendStatus(3, null);
            session.start();
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Runs when the system withdraws VPN rights; stopping the session lets its normal cleanup
        // run.
        stopVpnService();
    }

    @Override
    public void onDestroy() {
        stopVpnService();
        super.onDestroy();
    }

    private void sendStatus(int status, String error) {
        Intent intent = new Intent(BroadcastActions.getStatusAction());
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    private void sendTraffic(long sent, long recv, long downSpeed, long uploadSpeed) {
        Intent intent = new Intent(BroadcastActions.getTrafficAction());
        intent.setPackage(getPackageName());
        intent.putExtra("sent", sent);
        intent.putExtra("recv", recv);
        intent.putExtra("down_speed", downSpeed);
        intent.putExtra("upload_speed", uploadSpeed);
        sendBroadcast(intent);
    }

    private void showStoppedNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(sessionName)
                .setContentText("VPN disconnected")
                .setAutoCancel(true);
        if (configIntent != null) {
            builder.setContentIntent(configIntent);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(STOPPED_NOTIFICATION, builder.getNotification());
    }

    private class Session extends Thread {
        /**
         * Passed to stopSelf(int), which stops the service only if no newer start request has
         * arrived since.
         */
        private int startId;
        /**
         * Set from another thread by stopSession; it lets run tell a requested stop from a
         * failure.
         */
        private volatile boolean stopped;
        /**
         * Used when the config has no proto line.
         */
        private String protocol = "udp";
        private String host;
        private int port;
        private String account;
        private String password;
        private String key;
        private Socket socket;
        private BufferedReader reader;
        private OutputStream output;
        private DatagramSocket datagramSocket;
        private ParcelFileDescriptor tun;
        /**
         * Bytes counted over the transport only; both counters are read and written only by the
         * session thread.
         */
        private long sent;
        private long recv;

        Session(int startId) {
            this.startId = startId;
        }

        void stopSession() {
            // interrupt cuts the one-second sleep short; a read that is already blocked ends at
            // its 5 s timeout instead.
            stopped = true;
            interrupt();
        }

        @Override
        public void run() {
            boolean wasConnected = false;
            String error = null;
            try {
                readConfig();
                open();
                String reply = exchange("AUTH " + account + " " + password + " " + key);
                if (!reply.startsWith("OK ")) {
                    throw new IOException("Login refused: " + reply);
                }
                // The text after "OK ", trimmed, becomes the tun address.
                establish(reply.substring(3).trim());
                // establish never throws, so a session that could not create a tun device still
                // counts as connected.
                connected = true;
                wasConnected = true;
                log("Connected as " + reply.substring(3).trim());
                sendStatus(8, null);

                // Speeds are the change in the totals since the previous keep-alive. For example,
                // recv going from 1,200 to 1,260 reports a down speed of 60.
                long lastSent = sent;
                long lastRecv = recv;
                // Sequence numbers start at 1, and each reply must echo the current number
                // exactly; a late reply to an earlier ping fails the check and ends the session.
                for (int seq = 1; !stopped; seq++) {
                    // Interrupted by stopSession, the sleep throws and control lands in the catch
                    // with stopped already set.
                    Thread.sleep(1000);
                    reply = exchange("PING " + seq);
                    if (!reply.equals("PONG " + seq)) {
                        throw new IOException("Keep-alive refused: " + reply);
                    }
                    sendTraffic(sent, recv, recv - lastRecv, sent - lastSent);
                    lastSent = sent;
                    lastRecv = recv;
                }
            } catch (Exception e) {
                // A stop requested through stopSession is not an error: error stays null and
                // nothing is logged.
                if (!stopped) {
                    error = e.toString();
                    log("Error " + error);
                }
            } finally {
                // The transport is closed first. Clearing session then allows a new start, before
                // the lost time and final broadcasts go out.
                close();
                connected = false;
                session = null;
                // A session counts as lost only if login succeeded and no stop was requested. A
                // keep-alive timeout after login counts; a refused login or a user stop does not.
                final boolean lost = wasConnected && !stopped;
                // Stores the time on loss and 0 otherwise; AutoConnectTask treats a non-zero value
                // as a reason to reconnect.
                AccountUtils.putLong(OpenVpnService.this, "session_lost", lost ? System.currentTimeMillis() : 0);
                // Sends the final totals with both speeds at 0, then status 0 with the error text
                // or null.
                sendTraffic(sent, recv, 0, 0);
                sendStatus(0, error);
                // lost is a final local, so the runnable posted to the main thread can capture it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lost) {
                            showStoppedNotification();
                        }
                        stopSelf(startId);
                    }
                });
            }
        }

        /**
         * Reads a line-based config. A line starting "</" closes a block, and any other line
         * starting "<" opens one. Inside <auth-user-pass>, the first line is the account and later
         * lines set the password; inside <key>, the last line wins. Outside blocks, only proto and
         * remote lines are used.
         */
        private void readConfig() throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(getFilesDir(), AccountUtils.CONFIG_FILE)), "UTF-8"));
            try {
                String block = "";
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("</")) {
                        block = "";
                    } else if (line.startsWith("<")) {
                        block = line;
                    } else if (block.equals("<auth-user-pass>")) {
                        if (account == null) {
                            account = line;
                        } else {
                            password = line;
                        }
                    } else if (block.equals("<key>")) {
                        key = line;
                    } else if (line.startsWith("proto ")) {
                        protocol = line.substring(6);
                    } else if (line.startsWith("remote ")) {
                        // Expects "remote host port". A line without a port throws and ends the
                        // session before any connect.
                        String[] parts = line.split(" ");
                        host = parts[1];
                        port = Integer.parseInt(parts[2]);
                    }
                }
            } finally {
                in.close();
            }
        }

        private void open() throws IOException {
            log("Connecting " + protocol + " " + host + ":" + port);
            // A protocol containing "tcp" gets a stream socket with a line reader; any other value
            // gets a connected UDP socket.
            if (protocol.contains("tcp")) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                output = socket.getOutputStream();
            } else {
                datagramSocket = new DatagramSocket();
                datagramSocket.setSoTimeout(TIMEOUT);
                datagramSocket.connect(new InetSocketAddress(host, port));
            }
        }

        /**
         * The tun device needs the platform's VPN support; where establish fails or gives nothing
         * the session runs on the transport alone.
         */
        private void establish(String address) {
            try {
                Builder builder = new Builder();
                builder.setSession(sessionName);
                // Apps set to DIRECT bypass the tunnel.
                for (int uid : ForwardStrategyManager.getInstance().findUids(TcpForwardServer.ForwardStrategy.DIRECT)) {
                    String[] packages = getPackageManager().getPackagesForUid(uid);
                    // A uid may map to several packages; a null array skips the uid.
                    for (int i = 0; packages != null && i < packages.length; i++) {
                        try {
                            builder.addDisallowedApplication(packages[i]);
                        } catch (PackageManager.NameNotFoundException e) {
                            log("Not installed: " + packages[i]);
                        }
                    }
                }
                builder.addAddress(address, 24);
                builder.addRoute("0.0.0.0", 0);
                if (configIntent != null) {
                    builder.setConfigureIntent(configIntent);
                }
                // establish returns null when the app has not been prepared for VPN; tun then
                // stays null and close skips it.
                tun = builder.establish();
            } catch (Throwable t) {
                log("No tun device: " + t);
            }
        }

        /**
         * Sends one line and waits for one reply. Each message adds its byte length to the
         * counters; for example, "PING 12\n" adds 8 to sent.
         */
        private String exchange(String line) throws IOException {
            byte[] data = (line + "\n").getBytes("UTF-8");
            // UDP path: one datagram out and one in. A reply over 1500 bytes is cut, and the text
            // is trimmed, newline included.
            if (datagramSocket != null) {
                datagramSocket.send(new DatagramPacket(data, data.length));
                sent += data.length;
                DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
                datagramSocket.receive(reply);
                recv += reply.getLength();
                return new String(reply.getData(), 0, reply.getLength(), "UTF-8").trim();
            }
            output.write(data);
            output.flush();
            sent += data.length;
            String reply = reader.readLine();
            if (reply == null) {
                throw new EOFException("Closed by the server");
            }
            // readLine drops the newline, so one byte is added back for it.
            recv += reply.length() + 1;
            return reply;
        }

        private void close() {
            try {
                // BYE is sent only when a stop was requested on a connected TCP session; a failed
                // session closes without it, and UDP never sends one.
                if (socket != null && socket.isConnected() && stopped) {
                    output.write("BYE\n".getBytes("UTF-8"));
                }
            } catch (IOException ignored) {
            }
            try {
                if (socket != null) {
                    socket.close();
                }
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
                if (tun != null) {
                    tun.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
