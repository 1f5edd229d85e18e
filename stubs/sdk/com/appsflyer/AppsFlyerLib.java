// Stand-in for the AppsFlyer SDK's AppsFlyerLib: it keeps the dev key and tracks nothing.
package com.appsflyer;

public class AppsFlyerLib {
    private static String appsFlyerKey;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }
}
