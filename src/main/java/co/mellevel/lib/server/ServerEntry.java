package co.mellevel.lib.server;

import java.io.Serializable;

/**
 * One endpoint of a server: the address to reach, port and protocol ("tcp" or "udp"). PingTester
 * fills success and delay (ms, -1 when unreachable).
 */
public class ServerEntry implements Serializable {
    /**
     * Left empty, writeConfig falls back to the owning server's host.
     */
    public String host = "";
    public int port;
    public String protocol = "udp";
    public int ttl;
    public boolean success;
    public int delay = -1;
}
