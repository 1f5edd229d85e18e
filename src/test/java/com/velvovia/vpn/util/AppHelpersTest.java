/*
 * Tests AppUtils, AppInitializer and FileUtils against a fresh app for each test, setting shared
 * preferences and the remote config directly to choose each case. setUp saves the default Locale
 * and tearDown restores it, because the config test changes this process-wide setting and later
 * tests would inherit it.
 */
package com.velvovia.vpn.util;

import android.content.SharedPreferences;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.VisitedWebsite;
import com.velvovia.vpn.testing.FreshApp;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHelpersTest {
    private AppContext app;
    private SharedPreferences prefs;
    /**
     * The default Locale at setUp, restored after each test.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = FreshApp.start();
        prefs = AppContext.getAppPrefs();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void trafficTexts() {
        // Speeds in the notification and floating window, today's balance in the disconnect
        // dialog and the remaining quota on the connect screen all go through formatBytes.
        assertEquals("512 B", AppUtils.formatBytes(512));
        // 1536 / 1024 = 1.5, shown with one decimal; 512 stays below 1 KB, so it is shown in bytes
        // with no decimal.
        assertEquals("1.5 KB", AppUtils.formatBytes(1536));
        assertEquals("300.0 MB", AppUtils.formatBytes(300L * 1024 * 1024));
        // 2 × 1024³ is built with a long, since it exceeds the int range.
        assertEquals("2.0 GB", AppUtils.formatBytes(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void dailyCountersStartAgainOnANewDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Local midnight today, the earliest moment isToday accepts.
        long startOfToday = calendar.getTimeInMillis();
        assertTrue(AppUtils.isToday(startOfToday));
        // One millisecond before midnight belongs to yesterday; the next line checks the epoch.
        assertFalse(AppUtils.isToday(startOfToday - 1));
        assertFalse(AppUtils.isToday(0));

        prefs.edit().putLong("traffic_today_time", startOfToday)
                .putLong("traffic_used_today", 700).putLong("traffic_earned_today", 900).commit();
        // The stamp is today, so init keeps the 700 and 900.
        AppInitializer.init();
        assertEquals(700, prefs.getLong("traffic_used_today", -1));
        assertEquals(900, prefs.getLong("traffic_earned_today", -1));

        // A stamp one millisecond into yesterday makes init zero both counters and stamp the time
        // again within today.
        prefs.edit().putLong("traffic_today_time", startOfToday - 1).commit();
        AppInitializer.init();
        assertEquals(0, prefs.getLong("traffic_used_today", -1));
        assertEquals(0, prefs.getLong("traffic_earned_today", -1));
        assertTrue(AppUtils.isToday(prefs.getLong("traffic_today_time", 0)));
    }

    @Test
    public void configAndLocalizedTextFallBack() throws Exception {
        // US makes the language "en", the key that the retry_message map uses below.
        Locale.setDefault(Locale.US);
        String title = app.getString(R.string.unable_connect_title);
        assertEquals(3, AppUtils.getConfig(app).optInt("show_rate_count", 3));
        // No retry_message is in the config yet, so the resource string is returned.
        assertEquals(title, AppUtils.getLocalizedString("retry_message", "retry1_title", R.string.unable_connect_title));

        Analytics.setRemoteConfig(new JSONObject(
                "{\"keep_alive_ping\":30,\"retry_message\":{\"en\":{\"retry1_title\":\"Try again\"}}}"));
        // The remote value 30 overrides the caller's default of 60.
        assertEquals(30, AppUtils.getConfig(app).optLong("keep_alive_ping", 60));
        assertEquals("Try again", AppUtils.getLocalizedString("retry_message", "retry1_title", R.string.unable_connect_title));
        // The "en" map has no retry1_text, so that one key falls back to its resource while
        // retry1_title still comes from the config.
        assertEquals(app.getString(R.string.unable_connect_message0),
                AppUtils.getLocalizedString("retry_message", "retry1_text", R.string.unable_connect_message0));
        Locale.setDefault(Locale.FRANCE);
        // France gives "fr", which has no entry, so the resource title returns.
        assertEquals(title, AppUtils.getLocalizedString("retry_message", "retry1_title", R.string.unable_connect_title));

        // firebase_url is not in the remote config just set, yet getConfigString still finds it;
        // an unknown key gives null.
        assertEquals("http://127.0.0.1:18080/firebase", AppUtils.getConfigString(app, "firebase_url"));
        assertNull(AppUtils.getConfigString(app, "no_such_setting"));
    }

    @Test
    public void filesAndSerializedListsRoundTrip() throws Exception {
        String path = AppContext.getFilePath("trusted_wifi.json");
        // The key holds escaped quotes and a non-ASCII letter, which checks that both survive
        // writing and reading as UTF-8.
        FileUtils.writeFile(path, "{\"\\\"Café\\\"\":true}", "UTF-8");
        assertTrue(new JSONObject(FileUtils.readFile(path, "UTF-8")).has("\"Café\""));
        FileUtils.writeFile(path, "{}", "UTF-8");
        // A second write replaces the whole file rather than appending to it.
        assertEquals("{}", FileUtils.readFile(path, "UTF-8"));

        // With no file, readSerializedList gives an empty list but readAdItems gives null.
        assertTrue(FileUtils.readSerializedList("visited_website.ser").isEmpty());
        assertNull(FileUtils.readAdItems("ad_responses.ser"));

        ArrayList<VisitedWebsite> sites = new ArrayList<>();
        VisitedWebsite site = new VisitedWebsite();
        site.url = "http://127.0.0.1/page";
        sites.add(site);
        FileUtils.saveList(sites, "visited_website.ser");
        ArrayList<VisitedWebsite> readSites = FileUtils.readSerializedList("visited_website.ser");
        assertEquals("http://127.0.0.1/page", readSites.get(0).url);

        ArrayList<AdItem> ads = new ArrayList<>();
        AdItem ad = new AdItem();
        ad.packageName = "com.standin.promo";
        ads.add(ad);
        FileUtils.saveList(ads, "ad_responses.ser");
        assertEquals("com.standin.promo", FileUtils.readAdItems("ad_responses.ser").get(0).packageName);
        // Saving null and reading it back gives null again.
        FileUtils.saveList(null, "ad_responses.ser");
        assertNull(FileUtils.readAdItems("ad_responses.ser"));
    }

    @Test
    public void ratingAndAdSkipDecisions() throws Exception {
        // 2 connections are below the threshold of 3 that the next check meets.
        prefs.edit().putInt("connected_count", 2).commit();
        assertFalse(AppUtils.shouldShowRating(app));
        prefs.edit().putInt("connected_count", 3).commit();
        assertTrue(AppUtils.shouldShowRating(app));
        // After feedback RatingFragment postpones the prompt to connected_count + show_rate_count.
        prefs.edit().putInt("connected_count", 7).putInt("rating_hide", 10).commit();
        assertFalse(AppUtils.shouldShowRating(app));
        prefs.edit().putInt("connected_count", 10).commit();
        assertTrue(AppUtils.shouldShowRating(app));
        // Once rating_client is set, no count shows the prompt.
        prefs.edit().putBoolean("rating_client", true).commit();
        assertFalse(AppUtils.shouldShowRating(app));

        // Clears all prefs, so rating_hide and rating_client no longer apply; with show_rate_count
        // at 5, 3 connections fall short.
        prefs.edit().clear().putInt("connected_count", 3).commit();
        Analytics.setRemoteConfig(new JSONObject("{\"show_rate_count\":5}"));
        assertFalse(AppUtils.shouldShowRating(app));

        // The app's account, once its start-up activation is over, with trial VIP time.
        assertTrue(FreshApp.activated());
        assertFalse(AppUtils.shouldSkipAd(app));
        VpnState.connection.updateTrialQuota(0, 3600);
        // Ads are skipped only after trial quota is granted.
        assertTrue(AppUtils.shouldSkipAd(app));
    }
}
