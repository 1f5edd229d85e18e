// Stand-in for the Umeng analytics SDK's MobclickAgent: sessions and events go nowhere, and
// there are no online config params, so every lookup answers "".
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public static String getConfigParams(Context context, String key) {
        return "";
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String event) {
    }

    public static void onEvent(Context context, String event, String label) {
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
    }

    public static void onEventValue(Context context, String event, Map<String, String> params, int value) {
    }
}
