/*
 * Builds the settings screen, whose view can be hosted by this activity or by any other
 * AppCompatActivity through the static createSettingsView. Each switch is first set from the
 * stored preference or from BoostChargeHelper, and only then given the shared listener. From then
 * on, a toggle writes its preference key, logs an analytics event, or drives a side effect:
 * starting CheckP2pService, cancelling notifications, or changing boost charge. Turning boost
 * charge off goes through a confirmation dialog, and the switch is reset from the real state
 * whenever that dialog closes.
 */
package com.velvovia.vpn.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;

import co.mellevel.lib.analytics.Analytics;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.util.BoostChargeHelper;
import com.velvovia.vpn.util.NotificationHelper;

import free.indiavpn.unblock.proxy.R;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With isLeftMenu false the toolbar block in createSettingsView is skipped, so this
        // activity sets no action bar from the layout.
        setContentView(createSettingsView(this, false));
    }

    /**
     * Get the context of the view's top most parent.
     */
    private static Context getViewContext(View v) {
        // Climbs getParent() while the parent is still a View; the loop stops at the first
        // non-View parent or null, so v ends as the root of the hierarchy.
        ViewParent p = v.getParent();
        while (p instanceof View) {
            v = (View) p;
            p = v.getParent();
        }
        return v.getContext();
    }

    /**
     * Asks the user to confirm turning boost charge off. The view is the switch that was toggled,
     * and it is reset from the helper's state once the dialog is dismissed by any means.
     */
    public static void confirmDisableBoostCharge(final View view) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button disables boost charge; the dialog itself closes after
                // the click and triggers the dismiss listener below.
                BoostChargeHelper.setBoostChargeEnabled(false);
            }
        };
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface unused) {
                // Setting the switch from the real state re-enters onCheckedChanged; when charging
                // stays on this lands in the isChecked branch and calls
                // setBoostChargeEnabled(true) again.
                if (view instanceof SwitchCompat) {
                    ((SwitchCompat)view).setChecked(BoostChargeHelper.isBoostChargeEnabled());
                }
            }
        };

        // The dialog is built on the context of the view's root rather than on the view itself,
        // using the walk in getViewContext.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getViewContext(view));
        alertDialogBuilder.setTitle(R.string.settings_battery_disable);
        alertDialogBuilder.setMessage(R.string.settings_battery_disable_text);
        alertDialogBuilder.setPositiveButton(R.string.dialog_ok, listener);
        // Cancel needs no listener of its own: the dialog just closes and the dismiss listener
        // puts the switch back. For example, if the user turns the switch off and then cancels,
        // isBoostChargeEnabled() still returns true and the switch is checked again.
        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
        alertDialogBuilder.setOnDismissListener(dismissListener);
        alertDialogBuilder.show();
    }

    public static View createSettingsView(final AppCompatActivity activity, boolean isLeftMenu) {
        // Inflated with a null root, so the caller decides where the returned view goes: onCreate
        // passes it to setContentView.
        View settingView = LayoutInflater.from(activity).inflate(R.layout.activity_setting, null);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.textview_about_us) {
                    // about us
                    Intent aboutIntent = new Intent(activity, AboutActivity.class);
                    activity.startActivity(aboutIntent);
                } else if (v.getId() == android.R.id.home) {
                    // Dispatches a down event then an up event for the back key, so the activity
                    // handles it as a full back press.
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        };

        CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One listener serves all five switches and branches on the button id; an id not
                // matched here is ignored.
                if (buttonView.getId() == R.id.connect_android_starts_btn) {
                    // connect when start
                    AppContext.getAppPrefs().edit().putBoolean("connect_when_mobile_starts", isChecked).apply();
                    // The event value is "on" or "off", following the new checked state.
                    Analytics.logEvent(activity, "stat_2_8_0_auto_connect_device_start", isChecked ? "on" : "off");
                } else if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                    AppContext.getAppPrefs().edit().putBoolean("connect_when_vpn_starts", isChecked).apply();
                    Analytics.logEvent(activity, "stat_2_8_0_auto_connect_vpn_start", isChecked ? "on" : "off");
                } else if (buttonView.getId() == R.id.floating_window_btn) {
                    // The floating window is opened or closed by the service, based on the "open"
                    // or "close" extra passed here, not by this screen.
                    Intent fw = new Intent(activity, CheckP2pService.class);
                    if (isChecked) {
                        fw.putExtra("open_floating_window", "open");
                    } else {
                        fw.putExtra("open_floating_window", "close");
                    }
                    activity.startService(fw);

                    AppContext.getAppPrefs().edit().putBoolean("floating_window_status", isChecked).apply();
                    // set to already set the status
                    AppContext.getAppPrefs().edit().putBoolean("floating_window_status_set_already", true).apply();
                } else if (buttonView.getId() == R.id.switchNotification) {
                    AppContext.getAppPrefs().edit().putBoolean("notification_status", isChecked).apply();
                    if (!isChecked) {
                        // Turning notifications off also clears those already shown; turning them
                        // on only stores the flag.
                        NotificationHelper.getInstance(activity).cancelAll();
                    }
                } else if (buttonView.getId() == R.id.switchBoostCharge) {
                    // Turning boost charge on applies at once, but turning it off only opens the
                    // confirmation dialog and leaves the helper's state unchanged until the user
                    // confirms.
                    if (isChecked) {
                        BoostChargeHelper.setBoostChargeEnabled(true);
                    } else {
                        confirmDisableBoostCharge(buttonView);
                    }
                }
            }
        };

        settingView.findViewById(R.id.textview_about_us).setOnClickListener(clickListener);

        SwitchCompat connectAndroidStartBtn = (SwitchCompat) settingView.findViewById(R.id.connect_android_starts_btn);
        SwitchCompat connectVpnStartBtn = (SwitchCompat) settingView.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat floatingWindowBtn = (SwitchCompat) settingView.findViewById(R.id.floating_window_btn);
        SwitchCompat notificationBtn = (SwitchCompat) settingView.findViewById(R.id.switchNotification);
        SwitchCompat boostChargeBtn = (SwitchCompat) settingView.findViewById(R.id.switchBoostCharge);

        // Defaults when a key is absent: start with device off, connect on VPN start on, floating
        // window off, notifications on.
        boolean connectAndroidStart = AppContext.getAppPrefs().getBoolean("connect_when_mobile_starts", false);
        boolean connectVpnStart = AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", true);
        boolean floatingWindowStatus = AppContext.getAppPrefs().getBoolean("floating_window_status", false);
        boolean notificationStatus = AppContext.getAppPrefs().getBoolean("notification_status", true);
        connectAndroidStartBtn.setChecked(connectAndroidStart);
        connectVpnStartBtn.setChecked(connectVpnStart);
        floatingWindowBtn.setChecked(floatingWindowStatus);
        notificationBtn.setChecked(notificationStatus);
        boostChargeBtn.setChecked(BoostChargeHelper.isBoostChargeEnabled());

        // Listeners are attached only after the initial setChecked calls, so restoring the saved
        // state writes no preferences, logs no events, starts no service and opens no dialog.
        connectAndroidStartBtn.setOnCheckedChangeListener(checkChangeListener);
        connectVpnStartBtn.setOnCheckedChangeListener(checkChangeListener);
        floatingWindowBtn.setOnCheckedChangeListener(checkChangeListener);
        notificationBtn.setOnCheckedChangeListener(checkChangeListener);
        boostChargeBtn.setOnCheckedChangeListener(checkChangeListener);

        // Only hosts that pass isLeftMenu true get the layout's toolbar as their action bar, with
        // an up arrow shown when the action bar is present.
        if (isLeftMenu) {
            Toolbar toolbar = (Toolbar) settingView.findViewById(R.id.toolbar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Injects a back key through the shell input command; if starting
                                // that command throws, it falls back to calling onBackPressed
                                // directly.
                                Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_BACK);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                activity.onBackPressed();
                            }
                        }
                    });
                }
            }
        }
        return settingView;
    }
}
