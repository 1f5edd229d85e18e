/*
 * Robolectric tests that drive MainActivity through start-up and through leaving it with the back
 * key. Each test builds the app with FreshApp.start, and tearDown stops it again. Host.idle and
 * Host.runUntil let queued and timed work run before the checks. The first test reads the connect
 * status, the request for VPN consent and the app grid. The second test follows back through
 * ExitActivity and the exit ad, and checks that MainActivity finishes only once AdActivity resumes
 * a second time.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.config.AddAppEntry;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    @After
    public void tearDown() {
        // Pairs with the FreshApp.start call at the top of every test, so one test's app state
        // does not carry into the next.
        FreshApp.stop();
    }

    @Test
    public void startShowsConnectStatusAndApps() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activation must have finished before the status and grid are read, because both checks
        // below depend on it.
        assertTrue(FreshApp.activated());
        Host.idle(500);

        // A fresh install connects on start and waits for Android's VPN consent, which the connect
        // screen asked for.
        TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
        assertEquals(app.getString(R.string.check_status_connecting), status.getText().toString());
        // The activity started for a result has no component, so it is not one of the app's own
        // screens; this matches the consent request described above.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());

        GridView grid = (GridView) activity.findViewById(R.id.my_app_grid);
        // The bundled apps, then the add tile.
        assertEquals("Chrome", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewAppName)).getText().toString());
        // The grid's first four children are the bundled apps, and each must have its icon loaded.
        for (int i = 0; i < 4; i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.imageViewAppIcon)).getDrawable());
        }
        // The add tile is the adapter's last item, at getCount() - 1.
        assertTrue(grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof AddAppEntry);
    }

    @Test
    public void backAsksToExitAndLeavesAfterTheExitAdOnly() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exit flow needs an interstitial ready, so the test waits up to 10 s for one to load.
        assertTrue(Host.runUntil(InterstitialAdManager::hasReadyAd, 10000));

        // An interstitial shown for another scene ends with the same broadcast.
        app.sendBroadcast(new Intent("com.velvovia.vpn.app.AdActivity.Exit"));
        Host.idle(100);
        // That broadcast alone must not close the main screen.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Robolectric does not run the exit dialog or return its result. The test builds
        // ExitActivity from the same intent, clicks exit, and hands its result code back through
        // receiveResult.
        ShadowActivity.IntentForResult exit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        ExitActivity exitActivity = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        exitActivity.findViewById(R.id.textViewExit).performClick();
        shadowOf(activity).receiveResult(exit.intent, shadowOf(exitActivity).getResultCode(), null);
        Host.idle(100);
        // Confirming exit is not enough to finish: the exit ad still has to run.
        assertFalse(activity.isFinishing());

        // The exit ad runs in AdActivity, whose second resume follows the closed ad.
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // setup resumes AdActivity once; pause and then resume give the second resume, which the
        // code treats as the ad having closed.
        Robolectric.buildActivity(AdActivity.class, ad).setup().pause().resume();
        Host.idle(100);
        assertTrue(activity.isFinishing());
        // ExitActivity's result stays RESULT_OK after the whole flow.
        assertEquals(Activity.RESULT_OK, shadowOf(exitActivity).getResultCode());
    }
}
