package com.velvovia.vpn.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.config.PromoRule;

import free.indiavpn.unblock.proxy.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, services and receivers. Members without a Context use the
 * application from AppContext.
 */
public class AppUtils {
    private static final String MARKET_URL = "market://details?id=";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    private static final String ASSETS_SCHEME = "assets://";

    /**
     * The quota was already updated by the bonus request; this only tells the user about traffic
     * gained.
     */
    public static void handleReward(BonusInfo info) {
        if (info.bonusBytes > 0) {
            Context context = AppContext.getInstance();
            // Whole megabytes, rounded down: 1,572,864 bytes shows 1.
            int megabytes = (int) (info.bonusBytes / (1024 * 1024));
            Toast.makeText(context, context.getString(R.string.click_du_ad_bonus_notification_content, megabytes), Toast.LENGTH_LONG).show();
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not an app context. Rounds to nearest: 3 dp at density
        // 1.5 gives 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Powers of 1024 with one decimal, e.g. 1536 gives "1.5 KB"; below 1024 the plain count is
     * shown, e.g. "512 B".
     */
    public static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Negative counts also land here, e.g. "-5 B".
        if (bytes < 1024) {
            return bytes + " " + units[0];
        }
        double value = bytes;
        int unit = 0;
        // The loop stops at TB, so larger sizes show as thousands of TB, e.g. 5 * 1024^5 gives
        // "5120.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getAppKey() {
        return AppContext.getInstance().getPackageName();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Empty when the package info cannot be read.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The whole remote config, or an empty object before one is set, so callers can read their
     * defaults with opt*.
     */
    public static JSONObject getConfig(Context context) {
        JSONObject config = Analytics.getConfigObject(null);
        return config == null ? new JSONObject() : config;
    }

    /**
     * Settings bundled in the asset app_settings.json, such as the remote config store and the
     * diagnosis addresses. Null when the key or the file is missing.
     */
    public static String getConfigString(Context context, String key) {
        try {
            // The asset is read and parsed again on every call. Malformed JSON also gives null.
            JSONObject settings = new JSONObject(readStream(context.getAssets().open("app_settings.json")));
            return settings.optString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up section -> device language -> key in the remote config, e.g.
     * {"retry_message":{"en":{"retry1_title":"..."}}}. Falls back to the string resource.
     */
    public static String getLocalizedString(String section, String key, int defaultResId) {
        String text = null;
        JSONObject config = Analytics.getConfigObject(section);
        if (config != null) {
            // Keyed by language code only, e.g. "en", not by region.
            JSONObject texts = config.optJSONObject(Locale.getDefault().getLanguage());
            if (texts != null) {
                text = texts.optString(key, null);
            }
        }
        // An empty string in the config also falls back to the resource.
        return TextUtils.isEmpty(text) ? AppContext.getInstance().getString(defaultResId) : text;
    }

    /**
     * The SIM country, else the network country, as the telephony service gives it; "??" when
     * neither is known.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? "??" : country;
    }

    public static String getCountryCode(Context context) {
        // Region of the device locale, not the SIM or network. It can be empty.
        return Locale.getDefault().getCountry();
    }

    /**
     * The package of the foreground process, or "" when none is found.
     */
    public static String getForegroundPackage() {
        ActivityManager am = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Returns the first foreground process found. Its first package is used, else
                    // its process name.
                    return info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName;
                }
            }
        }
        return "";
    }

    public static boolean isMarketInForeground() {
        return "com.android.vending".equals(getForegroundPackage());
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Null when the manifest has no such meta-data.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * "wifi", "mobile" and so on, or "none" without an active network.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Lowercased with Locale.US so that device locales with other casing rules, such as
        // Turkish, cannot change the result.
        return info == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }

    public static boolean isNetworkAvailable() {
        return AccountUtils.isNetworkAvailable(AppContext.getInstance());
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Counts only a network that is fully connected, not one still connecting.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Quoted, as NetworkInfo.getExtraInfo() gives it.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public static boolean isPlayServicesAvailable() {
        return isAppInstalled(AppContext.getInstance(), "com.google.android.gms");
    }

    /**
     * Received and sent bytes of the device since boot, in that order.
     */
    public static long[] getTrafficBytes() {
        // Either value can be TrafficStats.UNSUPPORTED (-1) on devices without the counters.
        return new long[]{TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes()};
    }

    /**
     * True while a torrent client has a running process.
     */
    public static boolean isP2pRunning() {
        ActivityManager am = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // A plain substring match: any process with "torrent" in its name counts.
                if (info.processName != null && info.processName.toLowerCase(Locale.US).contains("torrent")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A key is blocked when a promo rule names it and is switched off.
     */
    public static boolean isKeyBlocked(String key) {
        // A key with no rule is never blocked.
        return PromoRule.hasRule(key) && !PromoRule.isRuleEnabled(key);
    }

    /**
     * False for a null or unknown package.
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // The broad catch also covers a null package name.
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same calendar day in the local time zone; 0 is never today.
     */
    public static boolean isToday(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        // Both fields are compared, so the same day of another year is not today.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isWithinDay(long millis) {
        // A timestamp in the future gives a negative difference and so also counts as within a
        // day.
        return System.currentTimeMillis() - millis < 24 * 3600 * 1000L;
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // Does nothing when the package is not installed or has no launcher activity.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The store app when present, otherwise the store web page.
     */
    public static void openMarket(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(STORE_URL + pkg));
            // If no app handles the web link either, this second call throws.
            context.startActivity(intent);
        }
    }

    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareUrl(context));
        return intent;
    }

    public static String getShareUrl(Context context) {
        return STORE_URL + context.getPackageName();
    }

    /**
     * The notification type that opened the screen, or "" for any other launch.
     */
    public static String getSourceInfo(Activity activity) {
        Bundle bundle = activity.getIntent().getBundleExtra("bundle");
        // Reads the "type" string from the "bundle" extra.
        return bundle == null ? "" : bundle.getString("type", "");
    }

    /**
     * Until the user has gone to the store, the prompt shows from the show_rate_count-th
     * connection on, or from the later count that feedback stored in rating_hide.
     */
    public static boolean shouldShowRating(Context context) {
        SharedPreferences prefs = AppContext.getAppPrefs();
        // rating_hide, once stored, overrides the config count. With the default 3, the prompt
        // first shows on the third connection.
        int showCount = prefs.getInt("rating_hide", getConfig(context).optInt("show_rate_count", 3));
        // After rating_client is set, the prompt never shows again.
        return !prefs.getBoolean("rating_client", false) && prefs.getInt("connected_count", 0) >= showCount;
    }

    /**
     * VIP users get no interstitial.
     */
    public static boolean shouldSkipAd(Context context) {
        return VpnState.isVip();
    }

    /**
     * On Wi-Fi a connection is expected sooner.
     */
    public static boolean useShortTimeout(Context context) {
        return isWifiConnected(context);
    }

    /**
     * Null when the asset is missing or unreadable.
     */
    public static String loadText(String name) {
        try {
            return readAsset(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readAsset(String name) throws IOException {
        return readStream(AppContext.getInstance().getAssets().open(name));
    }

    public static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            int count;
            // Ends when read returns -1 at end of stream. The text is decoded as UTF-8.
            while ((count = reader.read(buffer)) > 0) {
                result.append(buffer, 0, count);
            }
        } finally {
            // Closing the reader also closes the stream that was passed in, even when reading
            // fails.
            reader.close();
        }
        return result.toString();
    }

    public static List<String> jsonArrayToList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Lenient: never throws for an entry, unlike toStringArray.
            list.add(array.optString(i));
        }
        return list;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException for an entry that getString rejects, so the caller gets no
            // partial array.
            result[i] = array.getString(i);
        }
        return result;
    }

    /**
     * "assets://" icons come from the assets; any other URL only from the image loader's disk
     * cache, since this runs on the UI thread.
     */
    public static Drawable loadIconDrawable(Context context, String iconUrl) throws IOException {
        InputStream is;
        if (iconUrl.startsWith(ASSETS_SCHEME)) {
            is = context.getAssets().open(iconUrl.substring(ASSETS_SCHEME.length()));
        } else {
            is = new FileInputStream(ImageLoader.getInstance().getDiskCache().get(iconUrl));
        }
        try {
            return Drawable.createFromStream(is, iconUrl);
        } finally {
            // The stream is closed whether or not decoding succeeds.
            is.close();
        }
    }
}
