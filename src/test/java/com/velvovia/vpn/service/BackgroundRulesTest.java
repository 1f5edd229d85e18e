/*
 * Tests the app's background rules through the paths Android would use: firing the LaunchService
 * alarm, delivering broadcasts to manifest receivers, plugging in power and reporting running
 * processes. Each test starts from FreshApp.start, and tearDown stops the VPN so the next test
 * begins disconnected. Rather than waiting days, tests put the app at a chosen moment by writing
 * timestamps and counters into its shared preferences. Host.runUntil and Host.idle move the main
 * looper and started services forward in real time, so asynchronous work has finished before each
 * assert.
 */
package com.velvovia.vpn.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.BroadcastActions;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.velvovia.vpn.service.BackgroundJobsTest.DAY;
import static com.velvovia.vpn.service.BackgroundJobsTest.alarm;
import static com.velvovia.vpn.service.BackgroundJobsTest.joinWifi;
import static com.velvovia.vpn.service.BackgroundJobsTest.notifications;
import static com.velvovia.vpn.service.BackgroundJobsTest.posted;
import static com.velvovia.vpn.service.BackgroundJobsTest.powerConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundRulesTest {

    @After
    public void tearDown() {
        // Stops OpenVpnService and waits up to 10 s for it to end, so a VPN left connected, as in
        // the P2P test, cannot leak into the next test.
        FreshApp.stop();
    }

    @Test
    public void wakeUpComesOncePerSilenceAndNotAfterALaunch() throws Exception {
        FreshApp.start();
        // The last launch is set three days back, so the alarm finds a long silence and posts its
        // wake-up notice.
        long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
        AppContext.getAppPrefs().edit().putLong("launch_vpn_master_time_in_millis", threeDaysAgo).commit();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(LaunchService.class);
        // Sending the PendingIntent of the alarm the app scheduled for LaunchService runs its
        // check at once, and the test waits up to 5 s for the notice.
        alarm.operation.send();
        assertTrue(Host.runUntil(() -> posted(2) != null, 5000));

        // Dismissed: the next alarm falls within the silence the notice began.
        notifications().cancelAll();
        // The same alarm is sent again straight after the cancel, and 200 ms of idling gives any
        // new post time to appear before the null check.
        alarm.operation.send();
        Host.idle(200);
        assertNull(posted(2));

        // Days on, the user opens the app just before the alarm.
        AppContext.getAppPrefs().edit().putLong("last_wake_up_time", threeDaysAgo).commit();
        // last_wake_up_time now lies three days back, so only this launch of MainActivity, run
        // through create, start and resume by setup(), can keep the next notice away.
        Robolectric.buildActivity(MainActivity.class).setup();
        alarm.operation.send();
        Host.idle(200);
        assertNull(posted(2));
    }

    @Test
    public void notificationsStayAwayWhenSwipedOrSwitchedOff() throws Exception {
        FreshApp.start();
        // With down_speed 2048 and no up speed, the text reads 2048 / 1024 = 2.0 KB/s down and 0
        // B/s up.
        Intent traffic = new Intent(BroadcastActions.getTrafficAction()).putExtra("down_speed", 2048L);
        FreshApp.deliver(traffic);
        assertEquals("Down: 2.0 KB/s   Up: 0 B/s", posted(-1).extras.getString(Notification.EXTRA_TEXT));
        // Sending the delete intent acts as a swipe; cancelAll then empties the list, so the later
        // null shows the app did not post again.
        posted(-1).deleteIntent.send();
        Host.idle(100);
        notifications().cancelAll();
        FreshApp.deliver(traffic);
        assertNull(posted(-1));

        // Notifications are switched off in settings, and then a Wi-Fi join and an overdue wake-up
        // alarm, either of which could notify, are both sent.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.switchNotification).performClick();
        FreshApp.deliver(joinWifi("Airport"));
        AppContext.getAppPrefs().edit().putLong("launch_vpn_master_time_in_millis", System.currentTimeMillis() - 3 * DAY).commit();
        alarm(LaunchService.class).operation.send();
        Host.idle(200);
        // last_wake_up_time proves the alarm's check ran, so the empty list comes from the switch
        // and not from a skipped check.
        assertTrue(AppContext.getAppPrefs().contains("last_wake_up_time"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void boostChargeIsOfferedOncePerIntervalAndTwicePerLoop() throws Exception {
        FreshApp.start();
        powerConnected();
        assertNotNull(ShadowDialog.getLatestDialog());
        // The second plug-in comes within the same interval, so no new offer is shown.
        powerConnected();
        assertNull(ShadowDialog.getLatestDialog());

        // A day on, the second offer of the loop of 30; the third is held back.
        for (int count = 2; count <= 3; count++) {
            // Moving the last offer a day back lets each round pass the interval, so only the
            // loop's cap decides: round 2 gets a dialog and round 3 does not.
            AppContext.getAppPrefs().edit().putLong("boost_charge_notify_time", System.currentTimeMillis() - DAY).commit();
            powerConnected();
            assertEquals(count == 2, ShadowDialog.getLatestDialog() != null);
        }
        // The expected 3 includes the held-back third offer, so the counter grows on each plug-in
        // that passes the interval, whether shown or not.
        assertEquals(3, AppContext.getAppPrefs().getInt("boost_charge_notify_count", 0));
    }

    @Test
    public void p2pAppStopsTheVpnWhenTheConfigSaysSo() throws Exception {
        AppContext app = FreshApp.start();
        // Connects first and waits for online_json_update_time, so the drop_p2p rule is then added
        // to the config object the app already holds.
        FreshApp.connect();
        assertTrue(Host.runUntil(() -> AppContext.getAppPrefs().contains("online_json_update_time"), 5000));
        Analytics.setRemoteConfig(Analytics.getConfigObject(null).put("drop_p2p", new JSONObject().put("check_p2p_app", true)));

        // The app itself is in the foreground while the other package runs as a service, and
        // setProcesses makes ActivityManager report exactly these two.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo torrent = new ActivityManager.RunningAppProcessInfo("com.standin.torrent", 4321, new String[]{"com.standin.torrent"});
        torrent.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(self, torrent));

        // The watcher looks every 30 s.
        final String toast = app.getString(R.string.main_notify_no_p2p);
        // 35 s covers one 30 s watcher pass, and the test needs both the VPN stopped and the
        // no-P2P toast.
        assertTrue(Host.runUntil(() -> !OpenVpnService.isRunning() && toast.equals(ShadowToast.getTextOfLatestToast()), 35000));
        // The stop was meant: nothing reconnects.
        assertFalse(Host.runUntil(OpenVpnService::isRunning, 5000));
    }
}
