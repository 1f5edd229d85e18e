/*
 * Robolectric tests that open each side-menu entry from MainActivity's drawer, the way a user
 * does, and then follow the screen it leads to: feedback, sharing and its bonus, rating, FAQ,
 * about, free VIP for an ad install, and per-app forwarding. Every test starts with
 * FreshApp.start, and tearDown stops the app. openFromDrawer clicks an entry and returns the
 * intent it started. install registers packages with the shadow package manager, and account reads
 * the connected user's record from ApiStandIn.state(). TunnelBuilderRecorder shadows
 * VpnService.Builder to capture the packages the tunnel leaves out.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Process;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.TcpForwardServer;
import co.mellevel.lib.utils.VpnState;

import com.umeng.fb.FeedbackAgent;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's jobs, driven from MainActivity's drawer as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuJobsTest {

    @After
    public void tearDown() {
        // Pairs with the FreshApp.start call in every test, so state such as prefs and the account
        // does not leak between tests.
        FreshApp.stop();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        FreshApp.start();
        // With a null prepare result, VpnService.prepare reports that consent is already given, so
        // connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The rating entry appears only while connected, so the test waits up to 30 s for the
        // connection before walking the entries.
        assertTrue(Host.runUntil(OpenVpnService::isConnected, 30000));
        // Back from the connected screen: the rating entry shows while connected.
        main.pause().resume();
        // Each row pairs a drawer entry's view id with the screen it must start. A null class
        // marks entries that open a page by ACTION_VIEW instead, and openFromDrawer then searches
        // the started intents for that page.
        Object[][] entries = {{R.id.textViewNetwork, NetworkActivity.class}, {R.id.textViewBuyVip, VipActivity.class},
                {R.id.textViewMoreUsage, QuestActivity.class}, {R.id.textViewVpnForward, ForwardConnectAppActivity.class},
                {R.id.textViewDiag, VpnDiagnoseActivity.class}, {R.id.textViewShare, ShareActivity.class},
                {R.id.textViewFeedback, ConversationDetailActivity.class}, {R.id.textViewFaq, FaqActivity.class},
                {R.id.textViewSetting, SettingActivity.class}, {R.id.textViewRating, null}, {R.id.textViewJoin, null}};
        for (Object[] entry : entries) {
            Intent intent = openFromDrawer(main.get(), (Integer) entry[0], (Class<?>) entry[1]);
            if (entry[1] == null) {
                // Both page entries lead to a store details page; the data string is also the
                // failure message.
                assertTrue(intent.getDataString(), intent.getDataString().contains("details?id="));
            } else if (entry[1] != VpnDiagnoseActivity.class) {
                // The diagnosis screen starts its run on opening; that job is tested on its own.
                @SuppressWarnings("unchecked")
                ActivityController<? extends Activity> screen = Robolectric.buildActivity((Class<? extends Activity>) entry[1], intent).setup();
                // Opening must not make the screen close itself straight away.
                assertFalse(screen.get().isFinishing());
                // Each screen is torn down before the next entry is opened, so the screens do not
                // stack.
                screen.pause().stop().destroy();
            }
        }
        // Opening the rating entry sets rating_client.
        assertTrue(AppContext.getAppPrefs().getBoolean("rating_client", false));
    }

    @Test
    public void feedbackSendsAMessageAndListsItWithTheConversation() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String message : new String[]{"Cannot connect", "Works now"}) {
            Intent intent = openFromDrawer(main, R.id.textViewFeedback, ConversationDetailActivity.class);
            // The feedback entry passes the default conversation's id as "conversation_id".
            assertEquals(new FeedbackAgent(app).getDefaultConversation().getId(), intent.getStringExtra("conversation_id"));
            ActivityController<ConversationDetailActivity> screen = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup();
            ((TextView) screen.get().findViewById(R.id.et_sendmessage)).setText(message);
            screen.get().findViewById(R.id.btn_send).performClick();
            // Idling lets the send finish before the screen is destroyed and reopened for the next
            // message.
            Host.idle(100);
            screen.pause().stop().destroy();
        }
        // Opened again, the conversation lists both messages, synced.
        Intent intent = openFromDrawer(main, R.id.textViewFeedback, ConversationDetailActivity.class);
        ListView list = (ListView) Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get().findViewById(R.id.message_listview);
        // Two rows, one for each message the loop sent, in the order they were sent.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cannot connect", text(list.getChildAt(0), R.id.textViewReply));
        assertEquals("Works now", text(list.getChildAt(1), R.id.textViewReply));
        // The second reply is stored with status "sent", so the sync finished.
        assertEquals("sent", new FeedbackAgent(app).getDefaultConversation().getReplyList().get(1).status);
    }

    @Test
    public void shareSendsToEachInstalledTargetCopiesTheLinkAndCreditsTheBonusOnReturn() throws Exception {
        AppContext app = FreshApp.start();
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        install(app, "com.whatsapp", 10101, send);
        install(app, "com.facebook.katana", 10102, send);
        install(app, "com.facebook.orca", 10103, send);
        install(app, "com.android.bluetooth", 10104, send);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FreshApp.activated());
        // The balance before sharing; the bonus is checked against it at the end.
        long quota = account().getLong("remain_bytes");
        Intent intent = openFromDrawer(main, R.id.textViewShare, ShareActivity.class);
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity share = screen.get();
        // The expected link is the store details URL for this app's package.
        String url = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        for (Object[] target : new Object[][]{{R.id.tv_whatsapp_share, "com.whatsapp"}, {R.id.tv_facebook_share, "com.facebook.katana"},
                {R.id.tv_messenger_share, "com.facebook.orca"}, {R.id.tv_bluetooth_share, "com.android.bluetooth"}}) {
            share.findViewById((Integer) target[0]).performClick();
            Intent sent = shadowOf(share).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // Each button must target its own installed package, and the share intent must resolve
            // to it.
            assertEquals(target[1], app.getPackageManager().resolveActivity(sent, 0).activityInfo.packageName);
            // Some targets get the link as EXTRA_TEXT and others get an attached stream; either is
            // accepted.
            if (sent.hasExtra(Intent.EXTRA_TEXT)) {
                assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        share.findViewById(R.id.tv_more_share).performClick();
        // The "more" button hands the share to the system chooser rather than to one package.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
        share.findViewById(R.id.tv_copy_link).performClick();
        assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.share_copy_link_toast), ShadowToast.getTextOfLatestToast());

        // The user was away sharing; the bonus is asked for on return, once.
        screen.pause().stop().restart().start().resume();
        // The bonus toast text is formatted with the amount 100.
        String toast = app.getString(R.string.click_du_ad_bonus_notification_content, 100);
        assertTrue(Host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
        Host.idle(300);
        // 100 MB is 100 * 1024 * 1024 = 104857600 bytes, which still fits in an int. It is added
        // to the server-side remain_bytes.
        assertEquals(quota + 100 * 1024 * 1024, account().getLong("remain_bytes"));
        // The same 104857600 bytes are counted locally as today's earned traffic.
        assertEquals(100 * 1024 * 1024, AppContext.getAppPrefs().getLong("traffic_earned_today", 0));
    }

    @Test
    public void rateBelowTheThresholdOffersFeedbackAndAboveItOpensTheStore() throws Exception {
        AppContext app = FreshApp.start();
        // The third connection is the one that asks for a rating.
        AppContext.getAppPrefs().edit().putInt("connected_count", 2).commit();
        FreshApp.connect();
        // The counter increments asynchronously after connecting, so the test polls for up to 5 s.
        assertTrue(Host.runUntil(() -> AppContext.getAppPrefs().getInt("connected_count", 0) == 3, 5000));
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        // The rating panel appears only on this third connection.
        assertTrue(Host.runUntil(() -> connected.findViewById(R.id.rating_fragment_container).isShown(), 5000));
        View rate = connected.findViewById(R.id.textViewRate);
        // Three stars is below the threshold, so the rate button shows and leads to feedback
        // instead of the store.
        connected.findViewById(R.id.imageViewStar3).performClick();
        assertTrue(rate.isShown());
        rate.performClick();
        Intent feedback = shadowOf(connected).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), feedback.getComponent().getClassName());
        // After the low rating, rating_hide holds 6.
        assertEquals(6, AppContext.getAppPrefs().getInt("rating_hide", 0));

        // Four stars skips the rate button, opens the store page directly and sets rating_client.
        connected.findViewById(R.id.imageViewStar4).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(connected).getNextStartedActivity().getDataString());
        assertTrue(AppContext.getAppPrefs().getBoolean("rating_client", false));
    }

    @Test
    public void faqListsTheAnswersAndLeadsToTheConversation() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openFromDrawer(main, R.id.textViewFaq, FaqActivity.class);
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.faq_listview);
        String[] questions = app.getResources().getStringArray(R.array.faq_questions_general);
        // The list has one group per entry in faq_questions_general.
        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        // Clicking group 1 expands it, so its answer becomes the next child view, at index 2.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.idle(100);
        assertEquals(questions[1], ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.faq_answers_general)[1], ((TextView) list.getChildAt(2)).getText().toString());
        // The footer below the questions.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.iv_app_icon).performClick();
        // Tapping the footer icon closes the FAQ and opens the conversation.
        assertTrue(faq.isFinishing());
        assertEquals(ConversationDetailActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensThePolicy() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                openFromDrawer(main, R.id.textViewSetting, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.textview_about_us).performClick();
        // About is opened from the settings screen, and FreshApp.started returns the intent that
        // click started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, FreshApp.started(AboutActivity.class)).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The label is "V " plus the package's versionName.
        assertEquals("V " + version, text(about.getWindow().getDecorView(), R.id.textViewCurrentVersion));
        // This check keeps a null or empty version from passing the label check as "V null" or "V
        // ".
        assertFalse(version, version == null || version.isEmpty());

        about.findViewById(R.id.textViewVersion).performClick();
        // The "checking" toast shows as soon as the button is clicked; after idling, the "no
        // update" toast replaces it.
        assertEquals(app.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
        Host.idle(100);
        assertEquals(app.getString(R.string.settings_version_no_update), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeVipForInstallingTheAdvertisedAppThenTheWelcome() throws Exception {
        AppContext app = FreshApp.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FreshApp.activated());
        Intent intent = openFromDrawer(main, R.id.textViewBuyVip, VipActivity.class);
        ActivityController<VipActivity> screen = Robolectric.buildActivity(VipActivity.class, intent).setup();
        VipActivity vip = screen.get();
        View ad = vip.findViewById(R.id.ad_container);
        // The ad loads asynchronously and must show within 10 s.
        assertTrue(Host.runUntil(ad::isShown, 10000));
        // The ad fills at least one of its two title views.
        assertFalse(text(ad, R.id.large_ad_title).isEmpty() && text(ad, R.id.small_ad_title).isEmpty());
        // The user taps the ad and installs the app from the store; the ad SDK tells the app.
        vip.findViewById(R.id.ad_layout).performClick();
        // The tap shows the progress indicator while the click is handed to the ad.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.progressForwarding).getVisibility());
        // The screen is stopped, as when the user leaves for the store, before the install is
        // reported.
        screen.pause().stop();
        // The install broadcast, with rank 1, is what grants the free VIP.
        FreshApp.deliver(new Intent("com.duapps.ad.ACTION_INSTALL").putExtra("ad_inct_rank", 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The grant posts notification id 4, which is the welcome notification.
        assertTrue(Host.runUntil(() -> shadowOf(notifications).getNotification(4) != null, 10000));
        assertTrue(AppContext.getAppPrefs().getBoolean("show_vip_welcome", false));
        assertTrue(VpnState.isVip());
        // Two days of trial VIP.
        assertEquals(48, Math.round((account().getLong("trial_expire") - System.currentTimeMillis()) / 3600000.0));
        // The welcome notification opens the welcome.
        shadowOf(notifications).getNotification(4).contentIntent.send();
        // Sending the content intent starts VipWelcomeActivity with free_vip set.
        assertTrue(FreshApp.started(VipWelcomeActivity.class).getBooleanExtra("free_vip", false));

        // Back on the VIP screen, the welcome takes over.
        screen.restart().start().resume();
        // Resuming the VIP screen while show_vip_welcome is set starts the welcome again.
        Intent welcome = FreshApp.started(VipWelcomeActivity.class);
        assertTrue(welcome.getBooleanExtra("free_vip", false));
        VipWelcomeActivity welcomeScreen = Robolectric.buildActivity(VipWelcomeActivity.class, welcome).setup().get();
        assertTrue(welcomeScreen.findViewById(R.id.textViewEnjoy).isShown());
        // Showing the welcome clears the flag and cancels notification 4, so it does not show
        // twice.
        assertFalse(AppContext.getAppPrefs().getBoolean("show_vip_welcome", true));
        assertNull(shadowOf(notifications).getNotification(4));
        // No VIP server has been measured yet, so "enjoy" restarts the app to scan them.
        welcomeScreen.findViewById(R.id.textViewEnjoy).performClick();
        // "Enjoy" kills the process and schedules an alarm to relaunch it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        boolean relaunch = false;
        // Any scheduled alarm whose PendingIntent targets MainActivity counts; the |= keeps a
        // match once one is found.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            relaunch |= MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(relaunch);
        // The VIP screen now shows VIP status and hides the free-VIP offer.
        assertEquals(app.getString(R.string.vip_status_vip), text(vip.getWindow().getDecorView(), R.id.textViewVipStatus));
        assertEquals(View.GONE, vip.getSupportFragmentManager().findFragmentById(R.id.free_vip_fragment).getView().getVisibility());
    }

    @Test
    @Config(shadows = TunnelBuilderRecorder.class)
    public void forwardListLetsTheUserRouteAnAppDirect() throws Exception {
        AppContext app = FreshApp.start();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // uid 10105 is checked again below, and the launcher filter puts the app in the forwarding
        // list.
        install(app, "com.standin.browser", 10105, launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openFromDrawer(main, R.id.textViewVpnForward, ForwardConnectAppActivity.class);
        ForwardConnectAppActivity forward = Robolectric.buildActivity(ForwardConnectAppActivity.class, intent).setup().get();
        ListView list = (ListView) forward.findViewById(R.id.customized_connect_app_listview);
        // The app list fills asynchronously; the installed app is expected at row 1.
        assertTrue(Host.runUntil(() -> list.isShown() && list.getChildCount() > 1, 10000));
        // "browser" is the label install took from the package name's last segment.
        assertEquals("browser", text(list.getChildAt(1), R.id.textViewAppName));
        TextView route = (TextView) list.getChildAt(1).findViewById(R.id.textViewStrategy);
        assertEquals(app.getString(R.string.forward_through_vpn), route.getText().toString());
        // Tapping the route label switches the app from through-VPN to direct.
        route.performClick();
        Host.idle(100);
        assertEquals(app.getString(R.string.forward_direct), text(list.getChildAt(1), R.id.textViewStrategy));
        // The floating window reads the route by uid, from the stored choice.
        assertEquals(TcpForwardServer.ForwardStrategy.DIRECT, ForwardStrategyManager.getInstance().findStrategy(10105));
        // The choice is stored in the forward_strategy prefs, keyed by the uid as a string.
        assertEquals("DIRECT", app.getSharedPreferences("forward_strategy", Context.MODE_PRIVATE).getString("10105", null));
        // The next session's tunnel leaves the app out.
        TunnelBuilderRecorder.leftOut.clear();
        FreshApp.connect();
        // Only the app routed direct is left out of the tunnel.
        assertEquals(Arrays.asList("com.standin.browser"), TunnelBuilderRecorder.leftOut);
    }

    /**
     * Android's VPN builder as seen from the app: records the apps left out of the tunnel.
     */
    @Implements(VpnService.Builder.class)
    public static class TunnelBuilderRecorder {
        /**
         * The list is static because the builder is created inside the VPN service, and the test
         * reads it afterwards.
         */
        static final List<String> leftOut = new ArrayList<>();
        /**
         * The shadowed builder itself, returned below so calls can still be chained.
         */
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            leftOut.add(packageName);
            return builder;
        }
    }

    /**
     * Opens the drawer, checks the entry is visible and clicks it. With a screen class, it returns
     * the intent FreshApp.started finds for that screen. With null, it idles 300 ms and drains the
     * started activities until an ACTION_VIEW intent appears, failing if none does.
     */
    static Intent openFromDrawer(MainActivity activity, int id, Class<?> screen) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Without the animation: nothing draws here, and the drawer settles while drawing.
        drawer.openDrawer(GravityCompat.START, false);
        Host.idle(50);
        // The failure message names the entry's resource, so a hidden entry in the table loop can
        // be identified.
        assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        if (screen != null) {
            return FreshApp.started(screen);
        }
        Host.idle(300);
        Intent intent;
        // Intents that are not ACTION_VIEW are consumed and skipped, so leftovers from earlier
        // entries do not get in the way.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no page opened");
    }

    // An app on the device, with an activity for the given intent filter.
    private static void install(AppContext app, String pkg, int uid, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // The label is the package name's last segment, so "com.standin.browser" becomes
        // "browser".
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        pm.installPackage(info);
        // A component named pkg + ".Main" carries the filter, so resolveActivity and the launcher
        // query find this package.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Finds the account whose uid matches the current connection, and fails the test when there is
     * none.
     */
    private static JSONObject account() throws Exception {
        JSONArray accounts = ApiStandIn.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("uid").equals(VpnState.connection.uid)) {
                return accounts.getJSONObject(i);
            }
        }
        throw new AssertionError("no account " + VpnState.connection.uid);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
