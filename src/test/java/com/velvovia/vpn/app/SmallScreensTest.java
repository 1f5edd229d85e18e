/*
 * Checks three small screens: QuestActivity's three entries each start the expected screen,
 * PrivacyPolicyActivity shows its text, and RateHintActivity closes on a touch. Robolectric
 * records started activities rather than launching them, so the tests read those starts from the
 * activity's shadow. The helper contains walks the view tree depth first, looking for a TextView
 * whose whole text equals the given one.
 */
package com.velvovia.vpn.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvovia.vpn.testing.FreshApp;

import free.indiavpn.unblock.proxy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The small screens that the menu's screens lead to: the ways of earning traffic, the privacy
 * policy and the rate hint.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmallScreensTest {

    @Test
    public void moreUsageLeadsToEachWayOfEarningTraffic() throws Exception {
        AppContext app = FreshApp.start();
        QuestActivity activity = Robolectric.buildActivity(QuestActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity pops starts in order, so each assertion reads the start made by
        // the click just before it.
        activity.findViewById(R.id.textViewQuestShare).performClick();
        assertEquals(ShareActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.textViewQuestVip).performClick();
        assertEquals(VipActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The rate entry opens a URI that ends in the package name and sets rating_client; the
        // default of false makes a missing key fail the check.
        activity.findViewById(R.id.textViewQuestRate).performClick();
        assertTrue(shadow.getNextStartedActivity().getData().toString().endsWith(app.getPackageName()));
        assertTrue(AppContext.getAppPrefs().getBoolean("rating_client", false));
    }

    @Test
    public void policyShowsItsTextAndTheRateHintClosesOnTouch() throws Exception {
        AppContext app = FreshApp.start();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(contains(policy.getWindow().getDecorView(), app.getString(R.string.privacy_policy_text)));

        RateHintActivity hint = Robolectric.buildActivity(RateHintActivity.class).setup().get();
        // The same uptime serves as both the down time and the event time of the tap.
        long now = SystemClock.uptimeMillis();
        // A full tap is sent, down and then up at (10, 10) with no meta state.
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(hint.isFinishing());
    }

    /**
     * Casts without a check, so callers pass only TextViews.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * A TextView matches only when its whole text equals the target, so partial text does not
     * count. Otherwise each child of a ViewGroup is searched in order, and any other leaf or an
     * empty group gives false.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text(view).equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
