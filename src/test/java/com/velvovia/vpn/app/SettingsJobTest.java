/*
 * Goes through the settings screen switch by switch and checks each effect outside the screen: the
 * count of posted notifications, the boost-charge flag, what the next MainActivity launch does,
 * and a boot broadcast. The screen is built from the intent MenuJobsTest.openFromDrawer returns
 * for the settings entry of MainActivity's drawer. All steps share one app and one SettingActivity
 * and run in order, and each section starts from the switch states the section before it left.
 */
package com.velvovia.vpn.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import co.mellevel.lib.openvpn.OpenVpnService;

import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;
import com.velvovia.vpn.util.BoostChargeHelper;
import com.velvovia.vpn.util.NotificationHelper;

import free.indiavpn.unblock.proxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobTest {

    /**
     * Runs after each test, passing or failing, and calls FreshApp.stop.
     */
    @After
    public void tearDown() {
        FreshApp.stop();
    }

    @Test
    public void eachSettingsSwitchTakesEffect() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FreshApp.activated());
        // Builds the screen from the intent that MenuJobsTest.openFromDrawer returns for the
        // settings entry.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                MenuJobsTest.openFromDrawer(main, R.id.textViewSetting, SettingActivity.class)).setup().get();

        // The floating window's switch is tested with the window, in BackgroundJobsTest.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the switch is on, a speed notification with the values 2048 and 1024 shows up as
        // exactly one notification.
        NotificationHelper.getInstance(app).notifySpeed(2048, 1024);
        assertEquals(1, shadowOf(notifications).size());
        // Turning the switch off removes the notification already posted, and a later notifySpeed
        // posts nothing.
        settings.findViewById(R.id.switchNotification).performClick();
        assertEquals(0, shadowOf(notifications).size());
        NotificationHelper.getInstance(app).notifySpeed(2048, 1024);
        assertEquals(0, shadowOf(notifications).size());

        // Boost charging goes off only once the user confirms.
        SwitchCompat boost = (SwitchCompat) settings.findViewById(R.id.switchBoostCharge);
        // Turning boost charging on needs no confirmation: the flag is set at once.
        boost.performClick();
        assertTrue(BoostChargeHelper.isBoostChargeEnabled());
        // Turning it off opens an AlertDialog; its negative button must leave both the flag and
        // the switch on.
        boost.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's click handler finish before the state is read.
        Host.idle(100);
        assertTrue(BoostChargeHelper.isBoostChargeEnabled() && boost.isChecked());
        // This time the positive button confirms, so the flag and the switch both go off.
        boost.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertFalse(BoostChargeHelper.isBoostChargeEnabled() || boost.isChecked());

        // With "connect when the app starts" off, the next launch waits for a tap.
        settings.findViewById(R.id.connect_vpn_starts_btn).performClick();
        // The VPN counts as allowed, so an idle status after launch comes from the setting and not
        // from a missing permission.
        ShadowVpnService.setPrepareResult(null);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits 1000 ms so that a connect at launch would have had time to start the service.
        Host.idle(1000);
        assertFalse(OpenVpnService.isRunning());
        assertEquals(app.getString(R.string.check_status_touch_to_connect),
                ((TextView) next.findViewById(R.id.textViewStatus)).getText().toString());

        // With "connect when the device starts" on, the device's start connects.
        settings.findViewById(R.id.connect_android_starts_btn).performClick();
        // A boot broadcast alone, with no activity built, must lead to a connection within the
        // 30000 limit.
        FreshApp.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 30000));
    }
}
