package com.velvovia.vpn.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that list things, through the adapters they use, and the other small screens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenListsTest {

    @Test
    public void faqListsTheQuestionsWithTheirAnswers() throws Exception {
        AppContext app = FreshApp.start();
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.faq_listview);
        String[] questions = app.getResources().getStringArray(R.array.faq_questions_general);
        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        Host.idle(100);
        assertEquals(questions[0], text(list.getChildAt(0)));
        assertEquals(app.getResources().getStringArray(R.array.faq_answers_general)[0], text(list.getChildAt(1)));
    }

    @Test
    public void forwardListsLauncherAppsWithTheirRoute() throws Exception {
        AppContext app = FreshApp.start();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.standin.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "Browser";
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, browser.packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        ForwardConnectAppActivity activity = Robolectric.buildActivity(ForwardConnectAppActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.customized_connect_app_listview);
        assertTrue(Host.runUntil(() -> list.isShown() && list.getChildCount() > 1, 10000));
        View row = list.getChildAt(1);
        assertEquals("Browser", text(row.findViewById(R.id.textViewAppName)));
        assertEquals(app.getString(R.string.forward_through_vpn), text(row.findViewById(R.id.textViewStrategy)));
    }

    @Test
    public void feedbackListsTheConversationAndAddsTheUsersReply() throws Exception {
        AppContext app = FreshApp.start();
        new FeedbackAgent(app).getDefaultConversation().addUserReply("Cannot connect");
        Intent intent = new Intent(app, ConversationDetailActivity.class);
        ConversationDetailActivity activity = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.message_listview);
        assertEquals("Cannot connect", text(list.getChildAt(0).findViewById(R.id.textViewReply)));

        ((TextView) activity.findViewById(R.id.et_sendmessage)).setText("Works now");
        activity.findViewById(R.id.btn_send).performClick();
        Host.idle(200);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Works now", text(list.getChildAt(1).findViewById(R.id.textViewReply)));
    }

    @Test
    public void moreUsageLeadsToEachWayOfEarningTraffic() throws Exception {
        AppContext app = FreshApp.start();
        QuestActivity activity = Robolectric.buildActivity(QuestActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.textViewQuestShare).performClick();
        assertEquals(ShareActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.textViewQuestVip).performClick();
        assertEquals(VipActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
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
        long now = SystemClock.uptimeMillis();
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(hint.isFinishing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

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
