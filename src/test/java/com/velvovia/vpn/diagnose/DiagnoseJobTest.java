/*
 * Runs the diagnosis screen with frames paused and checks that all five steps end marked good and
 * that the report button posts a report to ApiStandIn. The private runUntil moves the main
 * looper's clock in 100 ms steps while the test thread sleeps 20 ms, and it delivers started
 * services each round, so the app's threads and the screen's timers both move forward.
 * assertEachStepGood reads the summary text and each step's icon. The second test turns the
 * test-file download off and turns it back on in finally.
 */
package com.velvovia.vpn.diagnose;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiagnoseJobTest {

    /**
     * Runs after each test, passing or failing, and calls FreshApp.stop.
     */
    @After
    public void tearDown() {
        FreshApp.stop();
    }

    @Test
    public void diagnosisRunsEachStepShowsItsResultAndPostsTheReport() throws Exception {
        // Frames come at the clock's pace, as on a device: otherwise Robolectric runs every frame
        // of the steps' progress animations at once, moving the clock to their end.
        ShadowChoreographer.setPaused(true);
        final AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        // The user allowed the VPN before.
        ShadowVpnService.setPrepareResult(null);
        VpnDiagnoseActivity activity = Robolectric.buildActivity(VpnDiagnoseActivity.class).setup().get();
        View report = activity.findViewById(R.id.reportBtn);
        // An enabled report button marks the end of all steps for the checks below.
        runUntil(report::isEnabled);
        assertEachStepGood(app, activity);

        // The count is taken before the click, so the new report sits at index before.
        final int before = reports().length();
        report.performClick();
        // The new report must reach ApiStandIn within the 10000 limit.
        assertTrue(Host.runUntil(() -> reports().length() == before + 1, 10000));
        JSONObject sent = reports().getJSONObject(before);
        assertEquals(app.getPackageName(), sent.getString("app_name"));
        // The domain check must have resolved to the loopback address.
        assertEquals("127.0.0.1", sent.getString("domain_parse"));
        assertTrue(sent.getBoolean("is_allow_vpn_auth") && sent.getBoolean("is_api_server_available"));
        // The TCP and UDP port lists must hold nine ports in all.
        assertEquals(9, sent.getJSONObject("test_server").getJSONArray("test_tcp_port").length()
                + sent.getJSONObject("test_server").getJSONArray("test_udp_port").length());
        // in2.standin must be the first entry of normal_server_error.
        assertEquals("in2.standin", sent.getJSONArray("normal_server_error").getJSONObject(0).getString("host"));
        // Once the post completes, the button's text changes to the reported string.
        assertTrue(Host.runUntil(() -> app.getString(R.string.reported).equals(((TextView) report).getText().toString()), 5000));
    }

    @Test
    public void speedTestFailingEarlyEndsOnlyInItsOwnStep() throws Exception {
        ShadowChoreographer.setPaused(true);
        AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        ShadowVpnService.setPrepareResult(null);
        // Turned off before the screen starts, so the download fails during the run.
        ApiStandIn.setServingTestFile(false);
        try {
            VpnDiagnoseActivity activity = Robolectric.buildActivity(VpnDiagnoseActivity.class).setup().get();
            TextView status = (TextView) activity.findViewById(R.id.diagnoseItemTV);
            // Waits until the status shows the security step.
            runUntil(() -> app.getString(R.string.checking_security).equals(status.getText().toString()));
            // The download fails while the security step runs.
            Thread.sleep(1000);
            // The sleep gives the app's threads real time for the download to fail, and idle runs
            // whatever they posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            runUntil(activity.findViewById(R.id.reportBtn)::isEnabled);
            // The failure must mark no step bad, so all five still end good.
            assertEachStepGood(app, activity);
        } finally {
            // Restored in finally, so the next test gets the file even if an assertion above
            // fails.
            ApiStandIn.setServingTestFile(true);
        }
    }

    // Runs the steps until the condition holds. Their clock, the one the user waits on, runs five
    // times faster than the app's threads.
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 rounds, which is about 20 s of real sleep and 100 s of looper time. When
        // the rounds run out it returns without error and leaves the next assertion to fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            looper.idleFor(Duration.ofMillis(100));
            // Started services are delivered each round, so work the steps hand to a service also
            // runs.
            Host.deliverStartedServices();
            // A last idle runs what the delivered services posted.
            looper.idle();
        }
    }

    private static void assertEachStepGood(AppContext app, VpnDiagnoseActivity activity) {
        // The summary must read good, and each of the five step icons must be visible and created
        // from ic_diagnose_ok.
        assertEquals(app.getString(R.string.good), ((TextView) activity.findViewById(R.id.diagnoseItemTV)).getText().toString());
        for (int id : new int[]{R.id.networkImg, R.id.dnsImg, R.id.connectionImg, R.id.securityImg, R.id.vpnTestImg}) {
            ImageView image = (ImageView) activity.findViewById(id);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(R.drawable.ic_diagnose_ok, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    // The reports the API stand-in has received.
    private static JSONArray reports() {
        // JSON errors become AssertionError, so reports() can be called from BooleanSupplier
        // lambdas, which cannot throw checked exceptions.
        try {
            return ApiStandIn.state().getJSONArray("diagnose_records");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
