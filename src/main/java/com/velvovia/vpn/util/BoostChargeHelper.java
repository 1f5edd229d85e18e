/*
 * Decides when to ask the user to turn on the charging feature and builds that prompt.
 * getBoostChargeDialog first refreshes three static limits from the remote "boost_charge" config.
 * If the feature is off and the last prompt is older than the interval, it raises a stored prompt
 * count and shows the dialog only for counts that fall in the first notifyMaxCount slots of each
 * notifyLoopCount cycle. The on/off state lives in ChargingManager, and registerSettingPager gives
 * it a pager whose view comes from SettingActivity.createSettingsView.
 */
package com.velvovia.vpn.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import co.mellevel.lib.analytics.Analytics;

import com.dianxinos.lockscreen.ChargingManager;
import com.dianxinos.lockscreen.LockScreenSettingPager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.SettingActivity;

import free.indiavpn.unblock.proxy.R;

import org.json.JSONObject;

public class BoostChargeHelper {

    /**
     * Defaults for the three limits. getBoostChargeDialog overwrites them whenever the config is
     * present, and later wasNotifiedRecently calls then use the overwritten interval.
     */
    private static long notifyIntervalMinutes = 1440;
    private static int notifyMaxCount = 2;
    private static int notifyLoopCount = 30;

    public static boolean isBoostChargeEnabled() {
        return ChargingManager.getInstance(AppContext.getInstance()).isOpen();
    }

    public static void setBoostChargeEnabled(boolean open) {
        ChargingManager.getInstance(AppContext.getInstance()).setOpen(open);
    }

    public static boolean wasNotifiedRecently() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        long notifiedTime = prefs.getLong("boost_charge_notify_time", 0);
        long timePassed = System.currentTimeMillis() - notifiedTime;
        // Example: a prompt 600 minutes ago gives 600 < 1440, so the result is true; with no
        // stored time the default 0 makes minutesPassed huge, so the result is false.
        long minutesPassed = timePassed / 1000 / 60; // convert to minutes
        return minutesPassed < notifyIntervalMinutes;
    }

    public static Dialog getBoostChargeDialog(Context context) {
        Dialog dialog = null;

        JSONObject configObj = Analytics.getConfigObject("boost_charge");
        if (configObj != null) {
            notifyIntervalMinutes = configObj.optInt("notify_minutes", 1440);
            notifyMaxCount = configObj.optInt("notify_count", 2);
            notifyLoopCount = configObj.optInt("notify_loop", 30);
        }

        if (!isBoostChargeEnabled() && !wasNotifiedRecently()) {
            SharedPreferences prefs = AppContext.getAppPrefs();
            // The count and time are saved before the cycle check, so a suppressed prompt still
            // counts and still restarts the interval.
            int notifyCount = prefs.getInt("boost_charge_notify_count", 0) + 1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("boost_charge_notify_count", notifyCount);
            editor.putLong("boost_charge_notify_time", System.currentTimeMillis());
            editor.apply();

            // With the defaults 30 and 2, counts 1 and 2 show the dialog, counts 3 to 29 do not,
            // and counts 30, 31 and 32 show it again because 30 % 30 = 0.
            if (notifyCount % notifyLoopCount <= notifyMaxCount) {
                dialog = buildBoostDialog(context);
            }
        }

        return dialog;
    }

    private static Dialog buildBoostDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dialog_boost_charge, null);

        final Dialog dialog = new AlertDialog.Builder(context).setView(contentView).create();
        // Removes the dimming behind the dialog and makes the window background transparent, so
        // only the custom layout is drawn.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        // Shown here, so callers receive a dialog that is already on screen, or null when no
        // prompt is due.
        dialog.show();

        Analytics.logEvent(context, "stat_4_5_0_boost_charge", "action", "notify_show");

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imageViewClose:
                        dialog.dismiss();
                        break;
                    case R.id.textViewBoost:
                        // The boost button dismisses the dialog, enables the feature and logs the
                        // enable event; the close button only dismisses.
                        dialog.dismiss();
                        setBoostChargeEnabled(true);
                        Analytics.logEvent(context, "stat_4_5_0_boost_charge", "action", "notify_enable");
                        break;
                }
            }
        };

        View closeView = contentView.findViewById(R.id.imageViewClose);
        View boostView = contentView.findViewById(R.id.textViewBoost);
        closeView.setOnClickListener(listener);
        boostView.setOnClickListener(listener);

        return dialog;
    }

    public static void registerSettingPager(AppCompatActivity activity) {
        ChargingManager.getInstance(activity)
                .setSettingPager(new BoostChargeSettingPager(activity));
    }

    private static class BoostChargeSettingPager extends LockScreenSettingPager {

        private AppCompatActivity activity;

        public BoostChargeSettingPager(AppCompatActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public View getView() {
            return SettingActivity.createSettingsView(activity, true);
        }
    }
}
