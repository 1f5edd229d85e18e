/*
 * Shows an alert after a failed VPN connection and offers stronger remedies as a persisted failure
 * count grows. Each call adds one to two failure counters in the app preferences, logs the new
 * total, and picks one of four layouts from it: retry, change server, change/diagnose/try another
 * app, or change/diagnose/feedback. Button clicks go through one of three listener factories. Each
 * listener logs analytics, may add to its own preference counters, and then calls the caller's
 * Callback. The caller owns the returned Dialog.
 */
package com.velvovia.vpn.connect;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

import co.mellevel.lib.analytics.Analytics;
import free.indiavpn.unblock.proxy.R;

import java.util.HashMap;
import java.util.Map;

public class RetryDialog {

    public interface Callback {
        void onRetry(int retry);

        void onChange();

        void onFeedback();

        void onDiagnose();
    }

    public static Dialog showRetryDialog(Context ctx, Callback callback) {
        SharedPreferences prefs = AppContext.getAppPrefs();
        // Both counters are read, incremented and written before the dialog is built, so the first
        // failure shows with errorCount 1.
        int errorCount = prefs.getInt("conn_vpn_error_count", 0) + 1;
        int errorToday = prefs.getInt("conn_vpn_error_today", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("conn_vpn_error_count", errorCount);
        editor.putInt("conn_vpn_error_today", errorToday);
        // apply() commits in the background, so the code below uses the local values rather than
        // reading the preferences again.
        editor.apply();

        Map<String, String> params = new HashMap<>();
        params.put("shown", String.valueOf(errorCount));
        // The same event name is reused by the listeners below, and they are told apart by their
        // parameter key (shown, retry, change, feedback, launch_app or show_app).
        Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Counts 1 and 2 offer a retry. Count 3 offers a server change. A count of 4 always falls
        // to the last branch, because the ad branch needs more than 4. For example, count 5 with
        // an error ad gets the ad layout, and count 5 without one gets the feedback layout.
        if (errorCount <= 2) {
            builder.setTitle(AppUtils.getLocalizedString("retry_message", "retry1_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getLocalizedString("retry_message", "retry1_text", R.string.unable_connect_message0));
            // The retry listener captures errorCount, so onRetry receives 1 or 2.
            builder.setPositiveButton(R.string.unable_connect_retry, createRetryListener(ctx, callback, errorCount));
        } else if (errorCount <= 3) {
            builder.setTitle(AppUtils.getLocalizedString("retry_message", "retry2_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getLocalizedString("retry_message", "retry2_text", R.string.unable_connect_message1));
            // There is only a positive button here, so this layout can only lead to onChange.
            builder.setPositiveButton(R.string.unable_connect_change, createChangeListener(ctx, callback));
        } else if (errorCount > 4 && HouseAdManager.getErrorAd() != null) {
            HouseAdManager.HouseAd ad = HouseAdManager.getErrorAd();
            // One listener serves all three buttons and branches on the button id it is given.
            DialogInterface.OnClickListener listener = createDiagnoseListener(ctx, callback);
            builder.setTitle(AppUtils.getLocalizedString("retry_message", "retry3_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getLocalizedString("retry_message", "retry3_text", R.string.unable_connect_message2));
            // The ad's name is put into the label of the negative button.
            String text = ctx.getString(R.string.unable_connect_try_another_vpn, ad.name);
            builder.setPositiveButton(R.string.unable_connect_change, listener);
            builder.setNeutralButton(R.string.diagnose, listener);
            builder.setNegativeButton(text, listener);
        } else {
            // The change listener also handles the neutral and negative buttons, mapping them to
            // onDiagnose and onFeedback.
            DialogInterface.OnClickListener listener = createChangeListener(ctx, callback);
            builder.setTitle(AppUtils.getLocalizedString("retry_message", "retry3_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getLocalizedString("retry_message", "retry3_text", R.string.unable_connect_message2));
            builder.setPositiveButton(R.string.unable_connect_change, listener);
            builder.setNeutralButton(R.string.diagnose, listener);
            builder.setNegativeButton(R.string.unable_connect_feedback, listener);
        }
        return builder.show();
    }

    /**
     * Only the positive button is acted on. The retry number sent to analytics and to onRetry is
     * the failure count captured when the dialog was built.
     */
    private static DialogInterface.OnClickListener createRetryListener(
            final Context ctx, final Callback callback, final int retry) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Map<String, String> params = new HashMap<>();
                    params.put("retry", String.valueOf(retry));
                    Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", params);
                    callback.onRetry(retry);
                }
            }
        };
    }

    /**
     * The positive and negative buttons each add one to their own preference counter before
     * logging it and calling the callback. For example, the third change click logs "3". The
     * neutral button logs a diagnose event without keeping a counter, and any other button id is
     * ignored.
     */
    private static DialogInterface.OnClickListener createChangeListener(
            final Context ctx, final Callback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = AppContext.getAppPrefs();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int changeCount = prefs.getInt("timeout_change", 0) + 1;
                    prefs.edit().putInt("timeout_change", changeCount).apply();
                    Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", "change", String.valueOf(changeCount));
                    callback.onChange();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    int feedbackCount = prefs.getInt("timeout_feedback", 0) + 1;
                    prefs.edit().putInt("timeout_feedback", feedbackCount).apply();
                    Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", "feedback", String.valueOf(feedbackCount));
                    callback.onFeedback();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Analytics.logEvent(ctx, "stat_4_7_0_diagnose", "scene", "timeout");
                    callback.onDiagnose();
                }
            }
        };
    }

    /**
     * This matches the change listener for the positive and neutral buttons. The negative button
     * opens the error ad's app instead of sending feedback.
     */
    private static DialogInterface.OnClickListener createDiagnoseListener(
            final Context ctx, final Callback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = AppContext.getAppPrefs();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int changeCount = prefs.getInt("timeout_change", 0) + 1;
                    prefs.edit().putInt("timeout_change", changeCount).apply();
                    Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", "change", String.valueOf(changeCount));
                    callback.onChange();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    HouseAdManager.HouseAd ad = HouseAdManager.getErrorAd();
                    // The ad is looked up again when the button is clicked. If it is null at that
                    // point, the click does nothing and no callback runs.
                    if (ad != null) {
                        Map<String, String> params = new HashMap<>();
                        // If the app is installed it is launched by package name. Otherwise the ad
                        // is opened with the "retry" tag. The log parameter key records which of
                        // these happened.
                        if (ad.isInstalled()) {
                            AppUtils.launchApp(ctx, ad.packageName);
                            params.put("launch_app", ad.name);
                        } else {
                            ad.openHouseAd("retry");
                            params.put("show_app", ad.name);
                        }
                        Analytics.logEvent(ctx, "stat_3_2_0_vpn_timeout", params);
                    }
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    Analytics.logEvent(ctx, "stat_4_7_0_diagnose", "scene", "timeout");
                    callback.onDiagnose();
                }
            }
        };
    }
}
