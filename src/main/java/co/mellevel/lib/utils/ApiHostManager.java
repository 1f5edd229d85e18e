/*
 * Keeps the list of API hosts and which one requests use, rotating through them when a request
 * fails.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API hosts come from the asset api_hosts.json ({"hosts": [...]}); the first one is current until
 * a request fails and switchHost moves on.
 */
public class ApiHostManager {
    /**
     * Static state shared by all callers without locking; loadConfig replaces the list and resets
     * the index to the first host.
     */
    private static List<String> hosts = new ArrayList<>();
    private static int current;

    public static void loadConfig(Context context) {
        List<String> list = new ArrayList<>();
        try {
            // Any error opening or parsing the asset is logged and leaves an empty list, so
            // getCurrentHost then returns an empty string.
            JSONArray array = new JSONObject(ApiClient.readText(context.getAssets().open("api_hosts.json"))).getJSONArray("hosts");
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hosts = list;
        current = 0;
    }

    public static String getCurrentHost() {
        List<String> list = hosts;
        // The modulo keeps the index in range even if the list became shorter after switchHost
        // moved it.
        return list.isEmpty() ? "" : list.get(current % list.size());
    }

    public static int getHostCount() {
        return hosts.size();
    }

    public static void switchHost() {
        // With three hosts the index runs 0, 1, 2, 0; with none, Math.max keeps the divisor at 1
        // so the index stays 0.
        current = (current + 1) % Math.max(1, hosts.size());
    }
}
