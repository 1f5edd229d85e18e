package co.mellevel.lib.openvpn;

/**
 * The local TCP forwarder of the tunnel. Its sessions run inside the OpenVPN engine, which this
 * build does not carry; only the per-app strategy type is used.
 */
public class TcpForwardServer {
    /**
     * DIRECT bypasses the tunnel, FORWARD sends the app's traffic through it.
     */
    public enum ForwardStrategy {
        /**
         * AppListAdapter reads FORWARD as "through the VPN" and toggles between only these two
         * values.
         */
        DIRECT, FORWARD
    }
}
