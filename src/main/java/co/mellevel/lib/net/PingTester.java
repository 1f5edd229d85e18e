/*
 * Checks whether a server can be reached. runTest walks the server's entries in order, sends PING
 * over TCP or UDP to each, and records each entry's success and round-trip time in milliseconds.
 * setServer must be called before runTest. Each blocking step waits at most TIMEOUT, and a
 * timeout, error or wrong reply all count as no answer.
 */
package co.mellevel.lib.net;

import android.text.TextUtils;

import co.mellevel.lib.server.ServerEntry;
import co.mellevel.lib.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one PING to each entry of the server over the entry's protocol and times the PONG. The
 * server's delay is its fastest entry, -1 when none answered.
 */
public class PingTester {
    private static final int TIMEOUT = 2000;
    private ServerInfo server;

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public void runTest() {
        int best = -1;
        for (ServerEntry entry : server.getEntries()) {
            // An entry with no host of its own uses the server's host.
            String host = TextUtils.isEmpty(entry.host) ? server.host : entry.host;
            // nanoTime is monotonic, so a change to the wall clock during a probe does not skew
            // the delay.
            long start = System.nanoTime();
            // Any protocol containing "tcp" is probed over TCP; every other value goes over UDP.
            entry.success = entry.protocol.contains("tcp") ? pingTcp(host, entry.port) : pingUdp(host, entry.port);
            // rounded up, so an answered ping never reads as an unmeasured 0
            entry.delay = entry.success ? (int) ((System.nanoTime() - start + 999999) / 1000000) : -1;
            // For example, entries answering in 80 and 35 ms plus one failure give a best of 35.
            // If every entry fails, best stays -1.
            if (entry.success && (best < 0 || entry.delay < best)) {
                best = entry.delay;
            }
        }
        server.delay = best;
    }

    private boolean pingTcp(String host, int port) {
        Socket socket = new Socket();
        try {
            // The connect and the reply read are each bounded by 2 s, so a silent host is given up
            // on after about 2 s at each step.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write("PING\n".getBytes("UTF-8"));
            out.flush();
            // Only the first reply line is read, and it must start with PONG.
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            return reply != null && reply.startsWith("PONG");
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private boolean pingUdp(String host, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
            // connect on a DatagramSocket only fixes the peer and sends nothing, so an unreachable
            // host shows up as a receive timeout.
            socket.connect(new InetSocketAddress(host, port));
            byte[] ping = "PING".getBytes("UTF-8");
            socket.send(new DatagramPacket(ping, ping.length));
            // Only the leading PONG is checked, so truncating a longer reply to 512 bytes does no
            // harm.
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), "UTF-8").startsWith("PONG");
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
