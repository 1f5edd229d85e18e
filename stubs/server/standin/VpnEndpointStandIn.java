// Stand-in for the VPN servers' endpoint that the VPN service and the ping tester reach. Listens on
// 127.0.0.1, TCP and UDP, on the data file's "endpoint_ports" (an entry port not listed there does
// not answer). Line protocol: "PING n" -> "PONG n"; "AUTH account password key" -> "OK address"
// when ApiStandIn knows the account and it has quota, else "DENIED"; "BYE" ends a TCP session.
// A logged-in session's bytes are charged to the account; "QUOTA" answers once it has none left.
// setAnswering(false) takes the endpoint down, as a server that is off: TCP connections are closed
// as soon as they are accepted and datagrams go unanswered, until it is turned back on.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnEndpointStandIn {
    private static final JSONArray logins = new JSONArray();
    private static String serverKey;
    private static int lastAddress = 1;
    private static volatile boolean answering = true;

    private VpnEndpointStandIn() {
    }

    static void start(JSONObject data) throws IOException, JSONException {
        serverKey = data.getString("server_key");
        JSONArray ports = data.getJSONArray("endpoint_ports");
        for (int i = 0; i < ports.length(); i++) {
            final int port = ports.getInt(i);
            final ServerSocket tcp = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            final DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
            daemon(new Runnable() {
                @Override
                public void run() {
                    acceptTcp(tcp, port);
                }
            });
            daemon(new Runnable() {
                @Override
                public void run() {
                    serveUdp(udp, port);
                }
            });
        }
    }

    public static void setAnswering(boolean on) {
        answering = on;
    }

    /**
     * Each login as {account, port, protocol, address}.
     */
    static synchronized JSONArray logins() throws JSONException {
        return new JSONArray(logins.toString());
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "vpn-endpoint-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void acceptTcp(ServerSocket server, final int port) {
        while (true) {
            try {
                final Socket socket = server.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serveTcp(socket, port);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serveTcp(Socket socket, int port) {
        Session session = new Session();
        try {
            if (!answering) {
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String reply = answer(line.trim(), session, port, "tcp");
                if (reply == null) {
                    break;
                }
                out.write((reply + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void serveUdp(DatagramSocket socket, int port) {
        Map<SocketAddress, Session> sessions = new HashMap<>();
        byte[] buf = new byte[1500];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if (!answering) {
                    continue;
                }
                Session session = sessions.get(packet.getSocketAddress());
                if (session == null) {
                    session = new Session();
                    sessions.put(packet.getSocketAddress(), session);
                }
                String reply = answer(new String(buf, 0, packet.getLength(), "UTF-8").trim(), session, port, "udp");
                if (reply == null) {
                    sessions.remove(packet.getSocketAddress());
                    continue;
                }
                byte[] out = (reply + "\n").getBytes("UTF-8");
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The reply to one line; null ends the session.
     */
    private static String answer(String line, Session session, int port, String protocol) {
        String[] words = line.split(" ");
        String reply;
        if (words[0].equals("PING")) {
            reply = "PONG" + line.substring(4);
        } else if (words[0].equals("AUTH")) {
            reply = login(words, session, port, protocol);
        } else if (words[0].equals("BYE")) {
            return null;
        } else {
            reply = "ERR unknown command";
        }
        if (session.account != null && !ApiStandIn.charge(session.account, line.length() + reply.length() + 2)) {
            reply = "QUOTA";
        }
        return reply;
    }

    private static String login(String[] words, Session session, int port, String protocol) {
        if (words.length != 4 || !words[3].equals(serverKey) || !ApiStandIn.checkLogin(words[1], words[2])) {
            return "DENIED";
        }
        session.account = words[1];
        synchronized (VpnEndpointStandIn.class) {
            lastAddress = lastAddress % 253 + 2;
            String address = "10.8.0." + lastAddress;
            try {
                logins.put(new JSONObject().put("account", words[1]).put("port", port).put("protocol", protocol).put("address", address));
            } catch (JSONException e) {
                return "DENIED";
            }
            return "OK " + address;
        }
    }

    private static class Session {
        private String account;
    }
}
