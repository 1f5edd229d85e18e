package co.mellevel.lib.openvpn;

import java.util.Locale;

/**
 * Forwarded TCP sessions and the sites they reached. The forwarder runs inside the OpenVPN
 * engine, which this build does not carry, so no visit is ever seen.
 */
public class TcpForwardSession {
    /**
     * The site's domain: the last two labels of the host, null for a host without a dot.
     */
    public static String getDomain(String host) {
        if (host == null) {
            return null;
        }
        // Locale.US keeps lowercasing the same on every device locale: "Mail.Example.COM" gives
        // "example.com", and "localhost" gives null.
        String[] labels = host.toLowerCase(Locale.US).split("\\.");
        return labels.length < 2 ? null : labels[labels.length - 2] + "." + labels[labels.length - 1];
    }

    public static boolean isWebVisited(String domain) {
        return false;
    }
}
