/*
 * Checks the work that runs without the user on screen: the wake-up alarm, the keep-alive alarm
 * for pings, traffic broadcasts, Wi-Fi changes, package installs, power connection and the
 * floating window. Each test starts the app with FreshApp.start and triggers the event, either by
 * sending an alarm's PendingIntent or by passing a system broadcast to FreshApp.deliver. It then
 * reads the outcome from notifications looked up by id, from the app's preferences or from
 * ApiStandIn's account records. Shared static helpers find alarms by the service they target, set
 * up the device state of a Wi-Fi join, read notifications and look up the account. FreshApp.stop
 * runs after each test.
 */
package com.velvovia.vpn.service;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.BoostChargeActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.e.FloatWindow;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.receiver.ByteCountReceiver;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.BoostChargeHelper;
import com.velvovia.vpn.view.FloatingWindowView;

import free.indiavpn.unblock.proxy.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundJobsTest {
    /**
     * 86,400,000 ms; because it is a long, products such as 3 * DAY stay in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @After
    public void tearDown() {
        // Runs after each test, passing or failing.
        FreshApp.stop();
    }

    @Test
    public void wakeUpAlarmNoticesADayUnused() throws Exception {
        FreshApp.start();
        // The process may start for the alarm: that is no launch by the user.
        assertFalse(AppContext.getAppPrefs().contains("launch_vpn_master_time_in_millis"));
        // Backdates the last launch by three days so the alarm finds the app unused; commit writes
        // the value at once, before the alarm runs.
        AppContext.getAppPrefs().edit().putLong("launch_vpn_master_time_in_millis", System.currentTimeMillis() - 3 * DAY).commit();

        // The alarm to LaunchService must already be scheduled, on elapsed realtime and repeating
        // every fifteen minutes; the test only fires it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(LaunchService.class);
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        // Sending the operation runs the alarm's work directly, without moving the clock.
        alarm.operation.send();
        // The notice is posted under id 2, and its title carries the 3 days counted from the
        // backdated time.
        assertTrue(Host.runUntil(() -> posted(2) != null, 5000));
        assertEquals("You have not used the VPN for 3 days", title(posted(2)));
        // The run records today as last_wake_up_time.
        assertTrue(AppUtils.isToday(AppContext.getAppPrefs().getLong("last_wake_up_time", 0)));
    }

    @Test
    public void keepAliveAlarmOfAConnectReachesPingService() throws Exception {
        final AppContext app = FreshApp.start();
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the connect made at launch, then stops it, so the tap below starts a new
        // connect.
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 30000));
        FreshApp.stop();
        // The user taps connect: now to the server that the first connect chose.
        main.findViewById(R.id.layoutConnect).performClick();
        // After the tap, an alarm targeting PingService must appear; it fires on RTC every 3600000
        // ms, which is one hour.
        assertTrue(Host.runUntil(() -> alarm(PingService.class) != null, 10000));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(PingService.class);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(3600000, alarm.interval);

        FreshApp.stop();
        // The saved host and flag are kept; only the failure count is set to 1.
        JSONObject state = AccountUtils.loadKeepAliveState(app);
        // An earlier ping of the connected server had failed; this one finds it alive.
        AccountUtils.saveKeepAliveState(app, state.getString("host"), 1, state.getString("flag"));
        alarm.operation.send();
        // The successful ping must bring failed back to 0; optInt also gives 0 for a missing key.
        assertTrue(Host.runUntil(() -> AccountUtils.loadKeepAliveState(app).optInt("failed") == 0, 10000));
    }

    @Test
    public void trafficBroadcastsAddUpTodaysUse() throws Exception {
        AppContext app = FreshApp.start();
        // Android makes a new receiver of the manifest for each of the VPN service's broadcasts.
        Intent traffic = new Intent(BroadcastActions.getTrafficAction());
        // Replaces the first receiver registered for the traffic action with one that counts each
        // broadcast and passes it to a new ByteCountReceiver.
        app.unregisterReceiver(shadowOf(app).getReceiversForIntent(traffic).get(0));
        // The count lives in an array because a local captured by the anonymous class must be
        // effectively final.
        final int[] count = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
                new ByteCountReceiver().onReceive(context, intent);
            }
        }, new IntentFilter(traffic.getAction()));

        FreshApp.connect();
        // After at least three broadcasts, today's total must equal the current session's, since
        // this is the first session.
        assertTrue(Host.runUntil(() -> count[0] >= 3, 10000));
        assertEquals(used("current"), used("today"));
        // The speed notification is looked up under id -1.
        Notification speed = posted(-1);
        assertEquals("Connected", speed.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(speed.getSmallIcon());
        // The text must read Down, then three spaces, then Up, each with a B/s rate.
        assertTrue(speed.extras.getString(Notification.EXTRA_TEXT).matches("Down: .* B/s   Up: .* B/s"));

        FreshApp.stop();
        // Stopping brings current back to 0 while today keeps the first session's bytes.
        assertTrue(Host.runUntil(() -> used("current") == 0, 5000));
        long first = used("today");
        count[0] = 0;
        // The second session starts from the existing manager, without FreshApp.connect.
        VpnManager.getExistingInstance().connectDefault();
        assertTrue(Host.runUntil(() -> count[0] >= 3, 10000));
        // Today must equal the first session's total plus the second session's current, for
        // example 4000 + 1500 = 5500.
        assertEquals(first + used("current"), used("today"));
    }

    @Test
    public void wifiChangeNoticesUntrustedNetworksAndReconnectsALostSession() throws Exception {
        AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        // Marks a session as lost just now, so the Wi-Fi change is expected to bring it back.
        AccountUtils.putLong(app, "session_lost", System.currentTimeMillis());
        ShadowVpnService.setPrepareResult(null);

        Intent change = joinWifi("Cafe");
        // A join of the new SSID posts notification 1, titled New Wi-Fi network.
        FreshApp.deliver(change);
        Notification notice = posted(1);
        assertEquals("New Wi-Fi network", title(notice));
        // The lost session comes back once the network has had 30 s to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 30000));
        // Stops the restored session before the second delivery.
        FreshApp.stop();

        // Swiping the notice away trusts the network.
        notice.deleteIntent.send();
        // Lets the work triggered by the deleteIntent run before the next step.
        Host.idle(100);
        // Clears all notifications, so a null posted(1) means the second delivery posted nothing,
        // not that an earlier notice is simply gone.
        notifications().cancelAll();
        FreshApp.deliver(change);
        assertNull(posted(1));
    }

    @Test
    public void installAfterANativeAdCreditsTheBonus() throws Exception {
        AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        // NativeAdFragment saw the store open after a tap on its ad.
        AppInstallReceiver.setScene("exit");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.standin.advertised";
        // The package is installed in the shadow package manager before the broadcast announces
        // it.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The quota is read before the install, so the bonus can be checked as a difference.
        long quota = account().getLong("remain_bytes");
        FreshApp.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.standin.advertised")));

        // Notification 0 carries the bonus text right after delivery, without any waiting.
        assertEquals("You earned 50 MB of bonus traffic!", posted(0).extras.getString(Notification.EXTRA_TEXT));
        // 50 * 1048576L = 52,428,800 bytes must be added to the account; optLong keeps checked
        // JSON exceptions out of the lambda.
        assertTrue(Host.runUntil(() -> account().optLong("remain_bytes") == quota + 50 * 1048576L, 5000));
    }

    @Test
    public void powerConnectedOffersBoostChargingUnlessItIsOn() throws Exception {
        FreshApp.start();
        // The settings screen is built directly, not from the drawer; its boost switch sets the
        // flag.
        View boostSwitch = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.switchBoostCharge);
        boostSwitch.performClick();
        assertTrue(BoostChargeHelper.isBoostChargeEnabled());
        // While boost charging is on, a power connection finishes the screen at once; because
        // powerConnected resets the dialogs first, the null below means no dialog was shown.
        assertTrue(powerConnected().get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // Turned off in the settings, after the confirmation.
        boostSwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertFalse(BoostChargeHelper.isBoostChargeEnabled());
        // With boost charging off, the screen shows an offer dialog whose textViewBoost turns
        // boost charging on and closes the screen.
        ActivityController<BoostChargeActivity> screen = powerConnected();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.textViewBoost).performClick();
        Host.idle(100);
        assertTrue(BoostChargeHelper.isBoostChargeEnabled());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void floatingWindowShowsTheVpnStatusAndSpeedWhileEnabled() throws Exception {
        AppContext app = FreshApp.start();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Turns the floating window on.
        settings.findViewById(R.id.floating_window_btn).performClick();
        // The service tells the speed of the device while no VPN is up.
        assertTrue(Host.runUntil(() -> posted(-1) != null, 5000));
        // The view is read by reflection from FloatWindow's private floatView field.
        final FloatingWindowView window = ReflectionHelpers.getField(FloatWindow.getInstance(app), "floatView");
        assertTrue(Host.runUntil(window::isAttached, 5000));

        // Collects every traffic broadcast, so the last one's speeds can be compared with the
        // window's text.
        final List<Intent> speeds = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                speeds.add(intent);
            }
        }, new IntentFilter(BroadcastActions.getTrafficAction()));
        FreshApp.connect();
        assertTrue(Host.runUntil(() -> speeds.size() >= 2, 10000));
        ImageView status = (ImageView) window.findViewById(R.id.vpn_status_imageview);
        assertEquals(R.drawable.icon_vpn_key, shadowOf(status.getDrawable()).getCreatedFromResId());
        Intent last = speeds.get(speeds.size() - 1);
        // The expected text is upload plus download speed from the last broadcast, formatted by
        // AppUtils.formatBytes, followed by /s; a missing extra counts as 0.
        String speed = AppUtils.formatBytes(last.getLongExtra("upload_speed", 0) + last.getLongExtra("down_speed", 0)) + "/s";
        assertEquals(speed, ((TextView) window.findViewById(R.id.vpn_speed_textview)).getText().toString());

        // A second click turns the window off, and the view must then detach.
        settings.findViewById(R.id.floating_window_btn).performClick();
        assertTrue(Host.runUntil(() -> !window.isAttached(), 5000));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given class by name, or
     * null if there is none; callers either assert on it or poll until it is not null.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> service) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    // The device joins a Wi-Fi network; Android then broadcasts the change.
    static Intent joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A connected Wi-Fi network whose extra info is the SSID as WifiInfo returns it, set below
        // as the active network.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo(wifi.getSSID());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // Only the intent is returned; the caller delivers it, and may deliver the same intent
        // again later.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification posted(int id) {
        // Null when nothing is posted under the id.
        return shadowOf(notifications()).getNotification(id);
    }

    static String title(Notification notification) {
        // Inflates the notification's custom content view and reads notifi_title, so the
        // notification must have a contentView.
        return ((TextView) notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.notifi_title)).getText().toString();
    }

    static long used(String which) {
        // Gives -1 when the key is missing, so a total that was never written cannot pass for
        // zero.
        return AppContext.getAppPrefs().getLong("traffic_used_" + which, -1);
    }

    // The power cable goes in: the offer's screen starts, with its dialog if it has one.
    static ActivityController<BoostChargeActivity> powerConnected() {
        // Clears the latest dialog, so getLatestDialog afterwards reflects only this power
        // connection.
        ShadowDialog.reset();
        FreshApp.deliver(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The screen is built from the intent FreshApp.started reports for BoostChargeActivity
        // after the broadcast.
        return Robolectric.buildActivity(BoostChargeActivity.class, FreshApp.started(BoostChargeActivity.class)).setup();
    }

    // The app's account at the API stand-in.
    static JSONObject account() {
        // JSON errors and a missing uid both end in AssertionError, which keeps account() usable
        // inside lambdas.
        try {
            JSONArray accounts = ApiStandIn.state().getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getString("uid").equals(VpnState.connection.uid)) {
                    return accounts.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("No account");
    }
}
