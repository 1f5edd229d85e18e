/*
 * Checks ad rules that depend on timing, installed apps, country and click history. One test
 * shrinks the show and click intervals in the remote ad config and steps Host's clock to see when
 * a switch to another app may show an interstitial; one sets the default Locale per country and
 * checks which platform's interstitial and native ad are ready; one delivers DU install broadcasts
 * and checks the bonus toast. The default Locale is kept in a field and restored in tearDown,
 * which also stops the app.
 */
package com.velvovia.vpn.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.mellevel.lib.analytics.Analytics;

import com.google.android.gms.ads.AdListener;
import com.velvovia.vpn.ad.platform.vpn.VpnAdManager;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdRulesTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        FreshApp.stop();
    }

    @Test
    public void switchAppAdsWaitForTheClickAndShowIntervalsAndKeepTheirScene() throws Exception {
        AppContext app = FreshApp.start();
        JSONObject config = Analytics.getConfigObject("ad_config.json");
        // The idles below fit intervals in seconds: 1.5 s after the tap is inside the click
        // interval of 4, a further 3 s is past it.
        config.getJSONObject("limit").getJSONObject("google_play").put("show_ad_interval", 1).put("click_ad_interval", 4)
                .put("show_switch_app_ad", true);
        Analytics.setRemoteConfig(new JSONObject().put("ad_config.json", config));
        FreshApp.connect();
        // Shows the connect interstitial and taps it, which starts the click interval.
        show(FreshApp.started(AdActivity.class), true);

        // A tap holds ads back for the click interval; then a switch to another app shows one, once.
        Host.idle(1500);
        assertFalse(InterstitialAdManager.shouldShowAd("com.other.a"));
        Host.idle(3000);
        // A switch to the app itself shows no ad.
        assertFalse(InterstitialAdManager.shouldShowAd(AppUtils.getAppKey()));
        // None without Play Services.
        assertFalse(InterstitialAdManager.shouldShowAd("com.other.x"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // With Play Services installed a switch to another app shows one; the same app again does
        // not.
        assertTrue(InterstitialAdManager.shouldShowAd("com.other.b"));
        assertFalse(InterstitialAdManager.shouldShowAd("com.other.b"));

        // showAd records the scene it is given and starts AdActivity.
        assertTrue(InterstitialAdManager.showAd("switch_app"));
        Intent intent = FreshApp.started(AdActivity.class);
        assertEquals("switch_app", InterstitialAdManager.getScene());
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        // Nothing is ready while the ad is up: the scene is kept and the next ad loads.
        assertFalse(InterstitialAdManager.showAd("exit"));
        assertEquals("exit", InterstitialAdManager.getScene());
        assertTrue(Host.runUntil(InterstitialAdManager::hasReadyAd, 5000));
        screen.pause().resume();
        // The show interval counts from the ad just shown.
        assertFalse(InterstitialAdManager.shouldShowAd("com.other.c"));
        Host.idle(1500);
        // After 1.5 s the show interval of 1 has passed.
        assertTrue(InterstitialAdManager.shouldShowAd("com.other.d"));
    }

    @Test
    public void platformOrderFollowsTheCountry() throws Exception {
        AppContext app = FreshApp.start();
        // The "facebook" app is installed and the manifest's mediation unit removed, so the config
        // lists alone set the chain.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("AD_ADMOB_MEDIATION_UNIT_ID");
        JSONObject interstitial = Analytics.getConfigObject("ad_config.json");
        JSONObject load = interstitial.getJSONObject("load");
        // DE puts "admob" before "facebook" on both wifi and mobile.
        load.getJSONObject("wifi").put("de", new JSONArray("[\"admob\",\"facebook\"]"));
        load.getJSONObject("mobile").put("de", new JSONArray("[\"admob\",\"facebook\"]"));
        // The VPN ad server's fixed address answers nothing here: its ad ends with no ad and the
        // chain moves on.
        load.getJSONObject("wifi").put("fr", new JSONArray("[\"vpnmaster\",\"admob\"]"));
        load.getJSONObject("mobile").put("fr", new JSONArray("[\"vpnmaster\",\"admob\"]"));
        JSONObject nativeConfig = Analytics.getConfigObject("native_ad_config.json").put("de", new JSONArray("[\"facebook\",\"du\"]"));
        Analytics.setRemoteConfig(new JSONObject().put("ad_config.json", interstitial).put("native_ad_config.json", nativeConfig));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Each row holds a country, the expected interstitial platform and the expected native
        // platform; US takes the lists unchanged.
        String[][] cases = {{"US", "facebook", "baidu"}, {"DE", "admob", "facebook"}, {"FR", "admob", "baidu"}};
        for (String[] c : cases) {
            if (c[0].equals("FR")) {
                // A device's network has a type name, which the VPN ad's device info reports.
                NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
                ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
            }
            Locale.setDefault(new Locale("en", c[0]));
            // Both managers are initialized again each round so they read the new default locale.
            InterstitialAdManager.init(activity);
            InterstitialAdManager.postLoadTask();
            AdCache.init(app);
            AdCache.loadAds();
            // FR waits 6300 ms instead of 300, enough for the "vpnmaster" ad to end with no ad
            // before "admob" loads.
            Host.idle(c[0].equals("FR") ? 6300 : 300);
            // The country code is the assertion message, naming the failing case.
            assertEquals(c[0], c[1], InterstitialAdManager.getReadyAd().getName());
            assertEquals(c[0], c[2], AdCache.getReadyAd().getPlatform());
        }
        // After the FR round no VPN ads are kept and the VPN ad manager has none ready.
        assertNull(PromoManager.vpnAds);
        assertFalse(VpnAdManager.getInstance(app).isAdReady());
    }

    @Test
    public void duInstallBonusFollowsTheRankBucketOfTheClickedAd() throws Exception {
        AppContext app = FreshApp.start();
        // Each row pairs a clicked ad's rank with the bonus in the toast: 30 gives 50, 100 gives
        // 100 and 101 gives 150, so 100 and 101 fall in different buckets.
        int[][] cases = {{30, 50}, {100, 100}, {101, 150}};
        for (int[] c : cases) {
            // The stored recognized id holds the rank of the clicked ad, which the install
            // broadcast must match.
            AppContext.getAdPrefs().edit().putInt("baidu_ad_recognized_id1", c[0]).commit();
            FreshApp.deliver(new Intent("com.duapps.ad.ACTION_INSTALL").putExtra("ad_inct_rank", c[0]));
            assertEquals(app.getString(R.string.click_du_ad_bonus_notification_content, c[1]), ShadowToast.getTextOfLatestToast());
        }
        // An install of an ad that was not clicked earns nothing.
        ShadowToast.reset();
        // Rank 77 differs from the last stored rank, 101, so no toast appears.
        FreshApp.deliver(new Intent("com.duapps.ad.ACTION_INSTALL").putExtra("ad_inct_rank", 77));
        assertNull(ShadowToast.getLatestToast());
    }

    // Shows the ready interstitial in AdActivity, with a tap on it when asked, and comes back.
    private static void show(Intent intent, boolean tap) {
        // The ready ad is taken before the activity shows it, since showing empties the ready
        // slot.
        Ad ad = InterstitialAdManager.getReadyAd();
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        if (tap) {
            // Reaches the SDK listener by reflection to act as a tap.
            AdListener sdk = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "interstitialAd"), "listener");
            sdk.onAdLeftApplication();
        }
        Host.idle(100);
        // Pause and resume act as the return to the app; the next ad must then load within 5 s.
        screen.pause().resume();
        assertTrue(Host.runUntil(InterstitialAdManager::hasReadyAd, 5000));
    }
}
