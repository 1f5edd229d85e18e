/*
 * Holds one server offered to listeners, with its name, host, port, ping and selected flag.
 * Equality and hashing depend only on the host.
 */
package co.mellevel.lib;

import android.text.TextUtils;

import java.util.Locale;

public class VpnServer implements Comparable {
    private String name;
    private String host;
    private int port;
    private int ping;
    private boolean selected;

    /**
     * Throws ClassCastException for any argument that is not a VpnServer.
     */
    @Override
    public int compareTo(Object another) {
        return comparePing((VpnServer) another);
    }

    public int comparePing(VpnServer vpnServer) {
        // Compares the other server's ping with this one's, so sorting puts the highest ping
        // first. For pings 10 and 50, the 10 server's compareTo gives 1, so the 50 server comes
        // first.
        return Integer.valueOf(vpnServer.getPing()).compareTo(ping);
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Locale.US keeps the port digits ASCII; name JP, host h and port 443 give (JP)h:443.
        return String.format(Locale.US, "(%s)%s:%d", name, host, port);
    }

    @Override
    public boolean equals(Object obj) {
        // Name, port and ping are ignored; hashCode matches.
        return obj instanceof  VpnServer && TextUtils.equals(((VpnServer) obj).host, host);
    }

    @Override
    public int hashCode() {
        return host == null ? 0 : host.hashCode();
    }
}
