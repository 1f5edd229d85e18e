package co.mellevel.lib.server;

/**
 * An entry with the server key that the VPN handshake presents.
 */
public class ServerPortEntry extends ServerEntry {
    public String key;

    /**
     * The key goes verbatim into the <key> block of the config that writeConfig writes.
     */
    public ServerPortEntry(String key, int ttl, String host, String protocol, int port) {
        this.key = key;
        this.ttl = ttl;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }
}
