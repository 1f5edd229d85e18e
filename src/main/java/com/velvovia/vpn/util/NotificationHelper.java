/*
 * Posts and clears the app's status-bar notifications through one process-wide instance built on
 * the application context. It handles an updating speed readout plus welcome, bonus, wifi-changed
 * and wake-up notifications, each under its own fixed id. It also loads a JSON set of SSIDs from
 * trusted_wifi.json and registers a receiver for three delete actions. Delete intents carry a
 * random per-instance token, and the receiver drops any broadcast without it. Swiping the speed
 * notification stops further speed updates, and swiping the wifi notification adds the current
 * SSID to the saved set.
 */
package com.velvovia.vpn.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.api.BonusRequestTask;

import free.indiavpn.unblock.proxy.R;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class NotificationHelper {

    public final static String TAG = NotificationHelper.class.getSimpleName();

    private Notification notification;
    /**
     * Static but assigned only in initNotifier, so it stays null until the first getInstance call.
     */
    private static NotificationManager notificationManager;
    /**
     * Keys are SSIDs with the value true; isTrustedWifi reads it and saveTrustedWifi adds to it.
     */
    private JSONObject trustedWifi;

    private NotificationCompat.Builder builder;
    private Context context;
    /**
     * Cleared only by the speed notification's delete broadcast and never set back to true in this
     * class, so after one swipe notifySpeed stays silent for the rest of this instance's life.
     */
    private boolean notificationEnabled = true;
    /**
     * Holds 130 random bits written in base 32. It is created once per instance and added to every
     * delete intent by buildDeleteIntent.
     */
    private final String deleteToken = new BigInteger(130, new SecureRandom()).toString(32);

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the matching token are dropped before the action is checked.
            if (!deleteToken.equals(intent.getStringExtra("delete_token"))) {
                return;
            }
            // The registered wake-up delete action has no branch here, so it passes the token
            // check and changes nothing.
            if ("notification_delete_action".equals(intent.getAction())) {
                notificationEnabled = false;
            } else if ("notification_delete_wifi_action".equals(intent.getAction())) {
                // dismissing the wifi notification marks the current network as trusted
                saveTrustedWifi(AppUtils.getWifiSsid(context));
            }
        }
    };

    private static NotificationHelper instance;

    private NotificationHelper(Context context) {
        // Keeps only the application context; the context passed to later getInstance calls is
        // ignored once the instance exists.
        this.context = context.getApplicationContext();
        initNotifier();
    }

    public static NotificationHelper getInstance(Context context) {
        // Double-checked creation: the class lock is taken only while instance is still null.
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }

        return instance;
    }

    public static boolean isTrustedWifi(String wifiName) {
        // Returns false until getInstance has run once; SSIDs match only as exact keys.
        return instance != null && instance.trustedWifi.has(wifiName);
    }

    private static boolean isNotificationEnabled() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        return prefs.getBoolean("notification_status", true);
    }

    private void initNotifier() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_small_icon);

        try {
            // A missing, unreadable or malformed file falls back to an empty set instead of
            // failing construction.
            String path = AppContext.getFilePath("trusted_wifi.json");
            String text = FileUtils.readFile(path, "UTF-8");
            trustedWifi = new JSONObject(text);
        } catch (Throwable e) {
            trustedWifi = new JSONObject();
        }

        IntentFilter filter = new IntentFilter("notification_delete_action");
        filter.addAction("notification_delete_wifi_action");
        filter.addAction("notification_delete_wakeup_action");
        // Registered once per instance on the application context.
        context.registerReceiver(deleteReceiver, filter);
    }

    private void saveTrustedWifi(String ssid) {
        // Null or empty SSIDs are ignored. The whole set is rewritten to the file after each
        // addition, and a write error is only printed, so the entry stays in memory.
        if (!TextUtils.isEmpty(ssid)) {
            try {
                trustedWifi.put(ssid, true);
                String path = AppContext.getFilePath("trusted_wifi.json");
                FileUtils.writeFile(path, trustedWifi.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void notifySpeed(long downloadSpeed, long uploadSpeed) {
        if (notificationEnabled && isNotificationEnabled()) {
            // The builder is a shared field, so when the VPN is not connected the title from an
            // earlier connected call is kept.
            if (VpnManager.getExistingInstance().isConnected()) {
                builder.setContentTitle(context.getString(R.string.check_status_connected));
            }

            builder.setContentText(buildSpeedText(downloadSpeed, uploadSpeed));
            // Each update attaches the delete broadcast and its token again, so swiping the
            // notification reaches deleteReceiver.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, buildDeleteIntent("notification_delete_action"), PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();
            // Id -1 is the speed slot, which cancelAll also clears.
            notificationManager.notify(-1, notification);
        }
    }

    private Intent buildDeleteIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("delete_token", deleteToken);
        return intent;
    }

    private String buildSpeedText(long downloadSpeed, long uploadSpeed) {
        String resultText = context.getString(R.string.notification_download_speed_text);
        // The result is the download label, the formatted download rate and "/s", three spaces,
        // then the upload label, the formatted upload rate and "/s".
        resultText = resultText + AppUtils.formatBytes(downloadSpeed) + "/s";
        resultText += "   ";
        resultText += context.getString(R.string.notification_upload_speed_text);
        resultText += AppUtils.formatBytes(uploadSpeed) + "/s";
        return resultText;
    }

    public void showWelcomeNotification() {
        Intent intent = new Intent(context, VipWelcomeActivity.class);
        // NEW_TASK allows starting an activity from the application context, and CLEAR_TASK clears
        // the existing task before the activity opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("free_vip", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.vip_welcome_title1));
        builder.setContentText(context.getString(R.string.vip_welcome_text1));
        builder.setTicker(context.getString(R.string.vip_welcome_text1));
        builder.setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // Cancelling and then posting under id 4 replaces any earlier welcome notification.
        notificationManager.cancel(4);
        notificationManager.notify(4, notification);
    }


    public void showBonusNotification(int bonusNum) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.click_du_ad_bonus_notification_title));
        // bonusNum fills the string's format argument in both the content text and the ticker.
        builder.setContentText(context.getString(R.string.click_du_ad_bonus_notification_content, bonusNum));
        builder.setTicker(context.getString(R.string.click_du_ad_bonus_notification_content, bonusNum));
        builder.setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        notificationManager.cancel(0);
        notificationManager.notify(0, notification);
    }

    public void showWifiChangedNotification() {
        if (isNotificationEnabled()) {
            Intent intent = buildLaunchIntent(1);
            Intent deleteIntent = buildDeleteIntent("notification_delete_wifi_action");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_wifi_changed_notification_view);
            remoteViews.setTextViewText(R.id.notifi_title, getNotifyText("notify_wifi_changed_title", R.string.wifi_changed_notifi_title_text));
            remoteViews.setTextViewText(R.id.notifi_conent, getNotifyText("notify_wifi_changed_text", R.string.wifi_changed_notifi_content_text));
            builder.setContent(remoteViews);
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setTicker("");
            // Request code 1 keeps this content intent separate from the wake-up one, which uses
            // code 2.
            builder.setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setAutoCancel(true);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = builder.build();
            notificationManager.cancel(1);
            notificationManager.notify(1, notification);
            Analytics.logEvent(context, "stat_4_0_0_wifi_changed_notification", "action", "send");
        }
    }

    public void showWakeupNotification() {
        if (isNotificationEnabled()) {
            Intent intent = buildLaunchIntent(2);
            Intent deleteIntent = buildDeleteIntent("notification_delete_wakeup_action");
            SharedPreferences prefs = AppContext.getAppPrefs();
            // With no stored launch time, the default is the current time, which gives day 1.
            long installTime = prefs.getLong("launch_vpn_master_time_in_millis", System.currentTimeMillis());
            long currentTime = System.currentTimeMillis();
            // The hour count is floored, raised by one and divided by 24 in whole numbers: 50
            // hours gives (50 + 1) / 24 = 2, and 10 hours gives 11 / 24 = 0, which the check below
            // raises to 1.
            int day = (int) (((currentTime - installTime) / 3600000) + 1) / 24;
            if (day <= 0) {
                day = 1;
            }
            String titleFormat = getNotifyText("notify_wakeup_user_title", R.string.wakeup_user_notifi_title_text);
            // The fetched title must contain a format slot for one integer, the day count.
            String titleText = String.format(titleFormat, day);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_wakeup_user_notification_view);
            remoteViews.setTextViewText(R.id.notifi_title, titleText);
            remoteViews.setTextViewText(R.id.notifi_conent, getNotifyText("notify_wakeup_user_text", R.string.wakeup_user_notifi_content_text));
            builder.setContent(remoteViews);
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setTicker("");
            builder.setContentIntent(PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setAutoCancel(true);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = builder.build();
            notificationManager.cancel(2);
            notificationManager.notify(2, notification);
            Analytics.logEvent(context, "stat_4_0_0_wakeup_user_notification", "send");
        }
    }

    public void cancelWakeupAndWifi() {
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    /**
     * Clears the speed, wifi and wake-up slots; the welcome (4) and bonus (0) notifications are
     * not touched.
     */
    public void cancelAll() {
        notificationManager.cancel(-1);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    /**
     * The launch data sits in a nested bundle under "bundle" with is_launched_from_notification
     * set. Types 1, 2 and -1 map to fixed type strings, and any other value leaves type unset.
     */
    private Intent buildLaunchIntent(int openFromType) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_launched_from_notification", true);
        resultIntent.putExtra("bundle", bundle);
        switch (openFromType) {
            case 1:
                bundle.putString("type", "wifi changed");
                break;
            case 2:
                bundle.putString("type", "wake up user");
                break;
            case -1:
                bundle.putString("type", "vpn status");
                break;
        }
        return resultIntent;
    }

    private String getNotifyText(String key, int defaultResId) {
        return AppUtils.getLocalizedString("notify_mesage", key, defaultResId);
    }

    /**
     * Always shows a long toast, posts the bonus notification only when "notification_status" is
     * on, and then starts a BonusRequestTask with "spend_point" and the amount. Calling
     * getInstance here creates the singleton if it does not exist yet.
     */
    public static void showAdBonusToast(int bonusNum) {
        String text = AppContext.getInstance().getString(R.string.click_du_ad_bonus_notification_content, bonusNum);
        Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_LONG).show();
        SharedPreferences prefs = AppContext.getAppPrefs();
        if (prefs.getBoolean("notification_status", true)) {
            getInstance(AppContext.getInstance()).showBonusNotification(bonusNum);
        }
        new BonusRequestTask("spend_point", null, null, bonusNum).start();
    }
}
