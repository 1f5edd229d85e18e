/*
 * Keeps one forwarding strategy per app uid in a private preferences file, storing the enum
 * constant's name under the uid written as decimal text. init must run before getInstance returns
 * a usable object. findStrategy falls back to FORWARD for a uid with no entry, and findUids scans
 * every stored entry for a given strategy.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-app forwarding strategies, kept by app uid in the preferences file "forward_strategy"; an
 * app without an entry is forwarded through the tunnel.
 */
public class ForwardStrategyManager {
    private static ForwardStrategyManager instance;
    private SharedPreferences prefs;

    private ForwardStrategyManager(Context context) {
        prefs = context.getSharedPreferences("forward_strategy", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Only the first call keeps its context; later calls do nothing.
        if (instance == null) {
            instance = new ForwardStrategyManager(context);
        }
    }

    public static ForwardStrategyManager getInstance() {
        return instance;
    }

    public TcpForwardServer.ForwardStrategy findStrategy(int uid) {
        String strategy = prefs.getString(String.valueOf(uid), null);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // constant.
        return strategy == null ? TcpForwardServer.ForwardStrategy.FORWARD : TcpForwardServer.ForwardStrategy.valueOf(strategy);
    }

    public List<Integer> findUids(TcpForwardServer.ForwardStrategy strategy) {
        List<Integer> uids = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Compares the constant's name with the stored value, so only entries whose value
            // equals that name are returned.
            if (strategy.name().equals(entry.getValue())) {
                uids.add(Integer.valueOf(entry.getKey()));
            }
        }
        return uids;
    }

    public void setStrategy(int uid, TcpForwardServer.ForwardStrategy strategy) {
        // apply writes asynchronously; the new value is visible to findStrategy at once.
        prefs.edit().putString(String.valueOf(uid), strategy.name()).apply();
    }
}
