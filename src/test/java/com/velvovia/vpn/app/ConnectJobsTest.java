/*
 * Drives the main screen's VPN flows under Robolectric: connect with consent and the ad that
 * follows, disconnect through its dialog, the retry dialog's change, diagnose and feedback buttons
 * while the endpoint does not answer, opening a picked app through the VPN, the floating shortcut
 * menu, and the consent screen. setUp pauses the Choreographer, and tearDown makes the endpoint
 * answer again and stops the app. The helpers grant VPN consent by answering the pending activity
 * result, install a launchable package, build the shortcut menu in a new task, and wait for the
 * retry dialog with a main-thread clock running ahead of real time.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.openvpn.OpenVpnService;

import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.connect.ConnectingDialog;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.testing.EventValues;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;
import com.umeng.fb.FeedbackAgent;

import free.indiavpn.unblock.proxy.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import standin.VpnEndpointStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's VPN jobs as a user drives them, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectJobsTest {

    @Before
    public void setUp() {
        // Frames come at the clock's pace, as on a device: otherwise Robolectric runs every frame
        // of a running animation at once, moving the clock to its end.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        VpnEndpointStandIn.setAnswering(true);
        FreshApp.stop();
    }

    @Test
    public void connectOpensItsAdAndTheDisconnectDialogDisconnects() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connect on start asks for the consent, which the user gives.
        allowVpn(activity);
        // Waits up to 20 s for the service to report connected.
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 20000));
        // A connect opens the interstitial in the connected scene.
        FreshApp.started(AdActivity.class);
        assertEquals("connected", InterstitialAdManager.getScene());
        TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
        assertEquals(app.getString(R.string.check_status_connected), status.getText().toString());

        // While connected, the connect button opens DisconnectActivity instead of disconnecting at
        // once.
        activity.findViewById(R.id.layoutConnect).performClick();
        Intent intent = FreshApp.started(DisconnectActivity.class);
        DisconnectActivity dialog = Robolectric.buildActivity(DisconnectActivity.class, intent).setup().get();
        dialog.findViewById(R.id.disconnect_button).performClick();
        assertTrue(dialog.isFinishing());
        // After the disconnect the status returns to touch-to-connect within 10 s, and the service
        // is no longer running.
        assertTrue(Host.runUntil(() -> app.getString(R.string.check_status_touch_to_connect).equals(status.getText().toString()), 10000));
        assertFalse(OpenVpnService.isRunning());

        // Tapping connect again: the consent is remembered.
        activity.findViewById(R.id.layoutConnect).performClick();
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 20000));
        // The new connect opens the ad again.
        FreshApp.started(AdActivity.class);
    }

    @Test
    public void failedConnectOffersRetryThenChangeDiagnoseAndFeedback() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activation must be done before the endpoint goes silent.
        assertTrue(FreshApp.activated());
        // From here the VPN endpoint answers nothing, so each connect attempt fails.
        VpnEndpointStandIn.setAnswering(false);
        // Cleared so the timeout and abort values read below come from this test.
        EventValues.values.clear();
        allowVpn(activity);
        // Every entry fails until the connecting dialog gives up, which logs how long it waited.
        AlertDialog first = retryDialog();
        assertTrue(EventValues.values.get("stat_3_2_0_vpn_timeout") < 60);
        assertEquals(app.getString(R.string.unable_connect_retry), first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry starts a new connect, and the status shows connecting.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
        assertTrue(Host.runUntil(() -> app.getString(R.string.check_status_connecting).equals(status.getText().toString()), 5000));

        // On the second failure the positive button opens NetworkActivity with timeout set, the
        // neutral one the diagnose screen and the negative one the feedback conversation.
        AlertDialog second = retryDialog();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(FreshApp.started(NetworkActivity.class).getBooleanExtra("timeout", false));
        second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        FreshApp.started(VpnDiagnoseActivity.class);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The feedback screen opens on the default conversation's id.
        assertEquals(new FeedbackAgent(app).getDefaultConversation().getId(),
                FreshApp.started(ConversationDetailActivity.class).getStringExtra("conversation_id"));

        // Connecting again and leaving the connecting dialog with back logs how long it waited.
        activity.findViewById(R.id.layoutConnect).performClick();
        // The connecting dialog appears within 10 s of the tap.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ConnectingDialog, 10000));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(EventValues.values.get("stat_3_2_0_vpn_abort") < 60);
    }

    @Test
    public void appAddedInThePickerOpensThroughTheVpn() throws Exception {
        AppContext app = FreshApp.start();
        // Installed before MainActivity starts, so the picker can look it up.
        install(app, "com.standin.browser", "Browser");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FreshApp.activated());
        GridView grid = (GridView) activity.findViewById(R.id.my_app_grid);
        // The grid's last tile opens the app picker.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        final ListView apps = (ListView) shadowOf(picker).getView();
        // The bundled apps, then the installed one once the picker has looked it up.
        assertTrue(Host.runUntil(() -> apps.getAdapter().getCount() == 5, 10000));
        // Scrolls to the fifth entry so a view exists for it before the click.
        apps.setSelection(4);
        Host.idle(100);
        // The child index is offset by the first visible position, because the list holds views
        // only for visible rows.
        apps.performItemClick(apps.getChildAt(4 - apps.getFirstVisiblePosition()), 4, 0);
        // Confirming adds the picked app to the grid.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // indexOf fails the test if the package did not reach the grid.
        View tile = grid.getChildAt(indexOf(grid, "com.standin.browser"));
        assertEquals("Browser", ((TextView) tile.findViewById(R.id.textViewAppName)).getText().toString());

        // Disconnected: the tap connects first, then opens the app.
        tile.performClick();
        allowVpn(activity);
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 20000));
        // Drains started activities until one belongs to the browser's package, skipping any
        // others started first.
        assertTrue(Host.runUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.standin.browser")) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void shortcutMenuLeadsHomeToSettingsAndToTheVpnStatus() throws Exception {
        AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        // Disconnected, the status row reads network_disconnect, and tapping it closes the menu
        // and opens MainActivity.
        VpnShortcutActivity menu = shortcutMenu();
        assertEquals(app.getString(R.string.network_disconnect), ((TextView) menu.findViewById(R.id.textViewStatus)).getText().toString());
        menu.findViewById(R.id.textViewStatus).performClick();
        assertTrue(menu.isFinishing());
        FreshApp.started(MainActivity.class);
        shortcutMenu().findViewById(R.id.textViewHome).performClick();
        FreshApp.started(MainActivity.class);
        shortcutMenu().findViewById(R.id.textViewSetting).performClick();
        FreshApp.started(SettingActivity.class);

        FreshApp.connect();
        menu = shortcutMenu();
        // Connected, the same row leads to DisconnectActivity in a cleared task, and the VPN stays
        // connected until that screen acts.
        assertEquals(app.getString(R.string.check_status_connected), ((TextView) menu.findViewById(R.id.textViewStatus)).getText().toString());
        menu.findViewById(R.id.textViewStatus).performClick();
        Intent disconnect = FreshApp.started(DisconnectActivity.class);
        assertTrue((disconnect.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(VpnManager.getExistingInstance().isConnected());
    }

    @Test
    public void consentScreenClosesOnceItHasStartedTheConnect() throws Exception {
        FreshApp.start();
        assertTrue(FreshApp.activated());
        AuthorityActivity asking = Robolectric.buildActivity(AuthorityActivity.class).setup().get();
        // The consent screen stays open until the consent is answered.
        assertFalse(asking.isFinishing());
        allowVpn(asking);
        // It finishes as soon as the result has started the connect, before the service reports
        // connected.
        assertTrue(asking.isFinishing());
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 20000));
    }

    // Opened from the floating window, outside any task of the app.
    private static VpnShortcutActivity shortcutMenu() {
        // FLAG_ACTIVITY_NEW_TASK is set, as a start from outside any activity requires.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnShortcutActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(VpnShortcutActivity.class, intent).setup().get();
    }

    // The user allows the VPN on the consent screen that the connect asked for.
    private static void allowVpn(Activity activity) {
        // Waits up to 20 s for the consent request started for a result; the one-element array
        // lets the lambda store what it found.
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        assertTrue(Host.runUntil(() -> (consent[0] = shadow.getNextStartedActivityForResult()) != null, 20000));
        // A null prepare result tells ShadowVpnService that consent is given, so later connects
        // skip the consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Answers the pending request with RESULT_OK, as if the user allowed it.
        shadow.receiveResult(consent[0].intent, Activity.RESULT_OK, null);
    }

    // The next dialog shown once the connecting dialog's countdown has run out and the session,
    // waiting on the silent endpoint up to its socket timeout, has ended.
    private static AlertDialog retryDialog() {
        final Dialog before = ShadowDialog.getLatestDialog();
        // Waits with ahead rather than Host.runUntil, so the countdown's main-thread timers run
        // out quickly while the session's socket timeout runs in real time.
        assertTrue(ahead(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Like Host.runUntil, with the main looper's clock, the one the user waits on, running 25
     * times faster than the real time of the app's threads.
     */
    private static boolean ahead(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                // Each turn gives the app's threads 10 ms of real time and moves the main clock
                // 250 ms: 250 / 10 = 25 times faster.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            looper.idleFor(Duration.ofMillis(250));
            // Services started meanwhile are delivered, then the looper runs whatever they posted
            // before the condition is checked.
            Host.deliverStartedServices();
            looper.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(GridView grid, String pkg) {
        // Scans the adapter's AppEntry items for the package and throws an AssertionError when it
        // is absent.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((AppEntry) grid.getAdapter().getItem(i)).packageName.equals(pkg)) {
                return i;
            }
        }
        throw new AssertionError(pkg + " not in the grid");
    }

    /**
     * Installs a package with a label and a MAIN/LAUNCHER activity, so it is listed as launchable
     * and can be opened by package name.
     */
    private static void install(AppContext app, String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }
}
