/*
 * Sends analytics events to several services and resolves configuration through one static facade.
 * Event methods call Umeng first, then Flurry and com.d.a.c.a_2, and all but the event-only form
 * also call Firebase. Config lookups fall back in a fixed order: a local JSON override, a
 * caller-set remote JSON, Umeng online params, and, for objects, a JSON file in assets. All state
 * is static, so init has to run before Firebase reports and Umeng lookups, and startFlurry has to
 * run before anything reaches Flurry.
 */
package co.mellevel.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {
    private static Context context;
    /**
     * findCachedObject reads neither config while this is null, even when localConfig is set.
     */
    private static JSONObject remoteConfig;
    private static JSONObject localConfig;
    private static String flurryKey;
    /**
     * Assigned only in init; the Firebase reports use it without a check.
     */
    private static FirebaseAnalytics firebase;

    public static void init(Context context) {
        Analytics.context = context;

        firebase = FirebaseAnalytics.getInstance(context);
    }

    /**
     * A key present in localConfig wins even if its value is empty, then remoteConfig, then
     * Umeng's online params; if the Umeng call throws, the result stays empty.
     */
    public static String getParam(String name) {
        String val = "";
        if (localConfig != null && localConfig.has(name)) {
            val = localConfig.optString(name, "");
        } else if (remoteConfig != null && remoteConfig.has(name)) {
            val = remoteConfig.optString(name, "");
        } else {
            try {
                val = MobclickAgent.getConfigParams(context, name);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return val;
    }

    public static void fetchOnlineConfig() {
        if (context != null) {
            MobclickAgent.updateOnlineConfig(context);
        }
    }

    public static void setRemoteConfig(JSONObject config) {
        remoteConfig = config;
    }

    public static void setLocalConfig(JSONObject config) {
        localConfig = config;
    }

    /**
     * A null key returns the whole remoteConfig. Otherwise cached JSON, Umeng's online value and
     * an asset file named exactly like the key are tried in turn, with null if all of them fail.
     */
    public static JSONObject getConfigObject(String keyName) {
        if (keyName == null) {
            return remoteConfig;
        }

        JSONObject configObj = findCachedObject(keyName);
        if (configObj == null) {
            configObj = fetchOnlineObject(keyName);
            if (configObj == null) {
                //采用assets里的备份
                configObj = loadAssetObject(keyName);
            }
        }
        return configObj;
    }

    /**
     * Tries the full key, then the part before its first dot: for "ads.banner" the order is local
     * "ads.banner", local "ads", remote "ads.banner", remote "ads". The first key present decides;
     * if its value is not a JSON object the result is null and later keys are not tried.
     */
    private static JSONObject findCachedObject(String keyName) {
        JSONObject configObj = null;
        if (remoteConfig != null) {
            String[] pair = keyName.split("\\.");
            String prefix = pair[0];

            if (localConfig != null && localConfig.has(keyName)) {
                configObj = localConfig.optJSONObject(keyName);
            } else if (localConfig != null && localConfig.has(prefix)) {
                configObj = localConfig.optJSONObject(prefix);
            } else if (remoteConfig.has(keyName)) {
                configObj = remoteConfig.optJSONObject(keyName);
            } else if (remoteConfig.has(prefix)) {
                configObj = remoteConfig.optJSONObject(prefix);
            }
        }
        return configObj;
    }

    /**
     * An empty value, or one that fails to parse as JSON, yields null.
     */
    private static JSONObject fetchOnlineObject(String keyName) {
        JSONObject configObj = null;
        try {
            String config = MobclickAgent.getConfigParams(context, keyName);
            if (!TextUtils.isEmpty(config))
                configObj = new JSONObject(config);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return configObj;
    }

    /**
     * The key doubles as the asset path; a missing file or bad JSON ends in null without logging.
     */
    private static JSONObject loadAssetObject(String keyName) {
        JSONObject configObj = null;
        try {
            InputStream inputStream = context.getAssets().open(keyName);
            String content = readStream(inputStream);
            configObj = new JSONObject(content);
        } catch (Throwable e) {
        }
        return configObj;
    }

    /**
     * Storing the key is what lets reportFlurry and reportFlurryMap send.
     */
    public static void startFlurry(String key) {
        flurryKey = key;

        new FlurryAgent.Builder().withLogEnabled(false).build(context, key);
    }

    public static void resume(Activity activity) {
        MobclickAgent.onResume(activity);

        com.d.a.c.a_2.a().a(activity.getApplicationContext());
    }

    public static void start(Activity activity) {
    }

    public static void stop(Activity activity) {
        com.d.a.c.a_2.a().b(activity.getApplicationContext());
    }

    public static void pause(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    /**
     * Flurry gets the literal "null", which is not empty, so the event carries {param: "null"}.
     * Nothing goes to Firebase from this form.
     */
    public static void logEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);

        reportFlurry(event, "null");

        com.d.a.c.a_2.a().a(context, event);
    }

    /**
     * The param reaches Flurry and com.d.a.c.a_2 under "param" but reaches Firebase under
     * "params".
     */
    public static void logEvent(Context context, String event, String param) {
        MobclickAgent.onEvent(context, event, param);

        reportFlurry(event, param);

        reportCustom(event, param);

        reportFirebase(event, param);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEvent(context, event, params);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        MobclickAgent.onEvent(context, event, params);

        reportFlurryMap(event, params);

        reportCustomMap(event, params);

        reportFirebaseMap(event, params);

        reportValue(event, 0, params);
    }

    /**
     * params must be mutable: "_value" is put into the caller's map after the Umeng call, so the
     * later reports carry the value as text (42 becomes "42") and the caller keeps the entry.
     */
    public static void logEventValue(Context context, String event, Map<String, String> params, int value) {
        MobclickAgent.onEventValue(context, event, params, value);

        params.put("_value", String.valueOf(value));
        reportFlurryMap(event, params);

        reportCustomMap(event, params);

        reportFirebaseMap(event, params);

        reportValue(event, value, params);
    }

    /**
     * An empty param logs the bare event; nothing is sent until startFlurry has stored a non-empty
     * key.
     */
    private static void reportFlurry(String event, String param) {
        if (!TextUtils.isEmpty(flurryKey)) {
            if (TextUtils.isEmpty(param))
                FlurryAgent.logEvent(event);
            else {
                Map<String, String> params = new HashMap<>();
                params.put("param", param);
                FlurryAgent.logEvent(event, params);
            }
        }
    }

    private static void reportFlurryMap(String event, Map<String, String> params) {
        if (!TextUtils.isEmpty(flurryKey)) {
            FlurryAgent.logEvent(event, params);
        }
    }

    private static void reportCustom(String event, String param) {
        try {
            com.d.a.c.a_2.a().a(context, event, new JSONObject().put("param", param));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Any exception is printed and the report skipped, never thrown to the caller.
     */
    private static void reportCustomMap(String event, Map<String, String> params) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (String key : params.keySet()) {
                jsonObject.put(key, params.get(key));
            }

            com.d.a.c.a_2.a().a(context, event, jsonObject);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * For names whose first underscore part is "stat" in any case and that have five or more
     * parts, drops the first four: "stat_4_2_0_server_keepalive" becomes "server_keepalive". Other
     * names pass unchanged.
     */
    private static String toFirebaseName(String event) {
        String[] values = event.split("_");
        if (values.length >= 5 && values[0].equalsIgnoreCase("stat")) {
            String newEvent = null;
            for (int i = 4; i < values.length; i++) {
                if (newEvent == null)
                    newEvent = "";
                else
                    newEvent = newEvent + "_";
                newEvent = newEvent + values[i];
            }

            return newEvent;
        } else {
            return event;
        }
    }

    private static void reportFirebase(String event, String param) {
        Bundle bundle = new Bundle();
        bundle.putString("params", param);
        firebase.logEvent(toFirebaseName(event), bundle);
    }

    private static void reportFirebaseMap(String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (String key : params.keySet()) {
            bundle.putString(key, params.get(key));
        }

        firebase.logEvent(toFirebaseName(event), bundle);
    }

    private static void reportValue(String event, int value, Map<String, String> params) {
    }

    /**
     * Reads in 8192-char chunks until read returns -1; closing the reader in finally also closes
     * the stream.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        final StringBuilder result = new StringBuilder();
        char[] rawBuffer = new char[8192];
        try {
            int readSize = 0;
            while ((readSize = reader.read(rawBuffer, 0, rawBuffer.length)) > 0) {
                result.append(rawBuffer, 0, readSize);
            }
        } finally {
            reader.close();
        }
        return result.toString();
    }
}
