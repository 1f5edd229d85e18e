/*
 * Refreshes the app's remote JSON configuration on a background thread when it is missing, only
 * cached, or more than a day old, and keeps file copies for later launches. start() launches the
 * thread only when the config is stale, and before that it seeds Analytics with the cached file if
 * Analytics holds nothing. run() downloads the default settings and then a per-country extras
 * document, writes each to its own file, hands them to Analytics and logs a success or error event
 * with the elapsed time. The preference online_json_update_time records the last successful fetch
 * and drives the staleness check.
 */
package com.velvovia.vpn.api;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.net.ApiClient;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OnlineConfigLoader extends Thread {
    private Context context;

    public OnlineConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * When the config is fresh, super.start() is skipped, so run() never executes and no event is
     * logged. The cached copy is applied before the thread starts so Analytics has values while
     * the download runs. That copy carries the _load_from_cache flag, so the next check still
     * treats it as stale.
     */
    @Override
    public synchronized void start() {
        if (isConfigStale()) {
            if (Analytics.getConfigObject(null) == null) {
                Analytics.setRemoteConfig(getOnlineConfig());
            }
            super.start();
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        boolean success = fetchOnlineConfig();
        String event = success ? "stat_4_5_0_online_config_success" : "stat_4_5_0_online_config_error";
        Map<String, String> params = new HashMap<>();
        params.put("country", AppUtils.getCountry(context));
        Analytics.logEventValue(context, event, params, (int) (System.currentTimeMillis() - start));
    }

    // refresh when nothing is loaded, only the cached copy is loaded, or the last update is older than a day
    private boolean isConfigStale() {
        // A missing preference gives 0, so the elapsed time spans the whole epoch and the config
        // counts as stale.
        long lastUpdateTime = AppContext.getAppPrefs().getLong("online_json_update_time", 0L);
        long elapsedSeconds = (System.currentTimeMillis() - lastUpdateTime) / 1000;
        JSONObject config = Analytics.getConfigObject(null);
        return config == null || config.has("_load_from_cache") || elapsedSeconds > 24 * 60 * 60;
    }

    private boolean fetchOnlineConfig() {
        try {
            Analytics.logEvent(context, "stat_4_5_0_online_config", "action", "get");
            if (fetchFirebaseConfig()) {
                // The timestamp is written whenever the default settings arrive, even if the
                // extras fetch fails.
                AppContext.getAppPrefs().edit().putLong("online_json_update_time", System.currentTimeMillis()).apply();
                Analytics.logEvent(context, "stat_4_5_0_online_config", "action", "got");
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean fetchFirebaseConfig() {
        boolean success = false;
        try {
            String rootUrl = AppUtils.getConfigString(context, "firebase_url");
            String result = ApiClient.getInstance().request(rootUrl + "/settings/default.json", null);
            // An empty body or the literal text null counts as no data and leaves success false.
            // Malformed JSON throws and is caught below.
            if (!TextUtils.isEmpty(result) && !"null".equalsIgnoreCase(result)) {
                JSONObject config = new JSONObject(result);
                cacheConfig(config, "online_config.json");
                Analytics.setRemoteConfig(config);
                // The extras result is ignored, so success depends only on the default settings.
                fetchExtraConfig();
                success = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    private boolean fetchExtraConfig() {
        boolean success = false;
        String country = AppUtils.getCountry(context);
        // The country value "??" is the one case for which no extras request is made.
        if (!country.equals("??")) {
            try {
                String rootUrl = AppUtils.getConfigString(context, "firebase_url");
                String result = ApiClient.getInstance().request(rootUrl + "/extras/" + country + ".json", null);
                if (!TextUtils.isEmpty(result) && !"null".equalsIgnoreCase(result)) {
                    JSONObject config = new JSONObject(result);
                    cacheConfig(config, "extra_config.json");
                    Analytics.setLocalConfig(config);
                    success = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return success;
    }


    public static JSONObject getOnlineConfig() {
        return loadCachedConfig("online_config.json");
    }

    public static JSONObject getExtraConfig() {
        // When the cached file is absent or unreadable, the fallback text is parsed and only the
        // entry keyed by the current country is returned. A readable cached file, by contrast, is
        // returned whole.
        JSONObject config = OnlineConfigLoader.loadCachedConfig("extra_config.json");
        if (config == null) {
            String configText = AppUtils.loadText("extra_config.json");
            if (configText == null) {
                return null;
            }
            try {
                config = new JSONObject(configText);
                return config.optJSONObject(AppUtils.getCountry(AppContext.getInstance()));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return config;
    }

    private void cacheConfig(JSONObject config, String fileName) {
        try {
            FileUtils.writeFile(AppContext.getFilePath(fileName), config.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static JSONObject loadCachedConfig(String fileName) {
        String filePath = AppContext.getFilePath(fileName);
        File file = new File(filePath);
        if (file.exists()) {
            try {
                String config = FileUtils.readFile(filePath, "UTF-8");
                JSONObject jsonObject = new JSONObject(config);
                // Every object read from disk is tagged, so isConfigStale can tell a cached copy
                // from a fresh download, which reaches Analytics without the tag.
                jsonObject.put("_load_from_cache", true);
                return jsonObject;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
