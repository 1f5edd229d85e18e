/*
 * Drives the app's ad features end to end under Robolectric through FreshApp and Host: the
 * interstitial after a connect and its click reward, native ads in the exit, connected and
 * disconnect screens with the AdMob banner shown while none has loaded, the retry dialog's house
 * ad and its install credit, and the start ad on later launches. Each test starts a fresh app and
 * tearDown stops it after each one. Config changes are made by taking an entry from
 * Analytics.getConfigObject, editing it and setting it back as the remote config. The helpers find
 * an activity's NativeAdFragment, check that it shows a given ad's texts and fetched images, and
 * read the house ad stats file.
 */
package com.velvovia.vpn.ad;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.VpnState;

import com.google.android.gms.ads.AdListener;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.ExitActivity;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.connect.AdDialog;
import com.velvovia.vpn.connect.RetryDialog;
import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdJobsTest {

    @After
    public void tearDown() {
        FreshApp.stop();
    }

    @Test
    public void interstitialShowsAfterConnectClosesAndReportsTheClick() throws Exception {
        final AppContext app = FreshApp.start();
        // Turns on the click reward for google_play and installs the edited config as the remote
        // one before the connect reads it.
        JSONObject config = Analytics.getConfigObject("ad_config.json");
        config.getJSONObject("limit").getJSONObject("google_play").put("enable_click_ad_reward", true);
        Analytics.setRemoteConfig(new JSONObject().put("ad_config.json", config));
        // Collects the exit broadcasts of AdActivity; the receiver is registered before the
        // connect that opens the ad.
        final List<Intent> exits = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exits.add(intent);
            }
        }, new IntentFilter("com.velvovia.vpn.app.AdActivity.Exit"));

        FreshApp.connect();
        // started returns the intent that opened AdActivity, so the screen can be built from it
        // below.
        Intent intent = FreshApp.started(AdActivity.class);
        assertEquals("connected", InterstitialAdManager.getScene());
        // The manifest's mediation unit heads the chain, so the config's list is not added.
        Ad ad = InterstitialAdManager.getReadyAd();
        assertEquals("admob", ad.getName());
        // Loading the AdMob interstitial stamped its load time in the app prefs.
        assertTrue(AppContext.getAppPrefs().getLong("load_interstitial_ad_time_admob", 0) > 0);

        // Showing the ad takes it out of the ready slot, so none is ready until the next load.
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, intent).setup();
        assertFalse(InterstitialAdManager.hasReadyAd());
        // The user taps the ad, which the SDK reports as leaving the app, and comes back.
        AdListener sdk = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "interstitialAd"), "listener");
        // Calls the SDK listener directly, as if the user had tapped the ad.
        sdk.onAdLeftApplication();
        Host.idle(200);
        // While the user is still away, AdActivity has sent no exit.
        assertTrue(exits.isEmpty());
        // Pause and resume act as the return to the app; only then does AdActivity broadcast its
        // exit and finish.
        screen.pause().resume();
        assertTrue(Host.runUntil(() -> exits.size() == 1, 2000));
        assertTrue(screen.get().isFinishing());
        // A replacement interstitial loads after the shown one.
        assertTrue(Host.runUntil(InterstitialAdManager::hasReadyAd, 5000));
        assertTrue(Host.runUntil(() -> AppContext.getAppPrefs().getLong("traffic_earned_today", 0) > 0, 10000));
        // The click reward credits 10485760 bytes, that is 10 × 1024 × 1024, to today's earned
        // traffic.
        assertEquals(10485760, AppContext.getAppPrefs().getLong("traffic_earned_today", 0));
    }

    @Test
    public void nativeAdFillsTheDialogsAndTheBannerStandsInForIt() throws Exception {
        AppContext app = FreshApp.start();
        // No native ad has loaded yet: the exit dialog waits for the AdMob banner.
        ActivityController<ExitActivity> exit = Robolectric.buildActivity(ExitActivity.class).setup();
        // The fragment view stays hidden until something fills it, so the test waits for it to
        // turn visible.
        final View view = adFragment(exit.get()).getView();
        assertTrue(Host.runUntil(() -> view.getVisibility() == View.VISIBLE, 5000));
        // The banner leaves the picture area hidden.
        assertEquals(View.GONE, view.findViewById(R.id.layoutAdPic).getVisibility());
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.layoutAd);
        // The banner is the last child of layoutAd, and its first child is a TextView naming the
        // ad unit.
        ViewGroup banner = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Ad standin-admob-native-unit", ((TextView) banner.getChildAt(0)).getText().toString());

        // Leaving without an ad asks for one, from the list of the disconnected state.
        exit.pause().stop().destroy();
        // Destroying ExitActivity starts the load, whose result lands in AdCache.
        assertTrue(Host.runUntil(() -> AdCache.getReadyAd() != null, 5000));
        AdPlatform ad = AdCache.getReadyAd();
        assertEquals("Ad 1002", ad.getTitle());
        // A new ExitActivity now finds the cached ad and fills itself with it.
        exit = Robolectric.buildActivity(ExitActivity.class).setup();
        View filled = assertFilled(app, exit.get(), ad);
        // Tapping the ad shows the forwarding progress and hides the install button.
        filled.findViewById(R.id.layoutAd).performClick();
        assertEquals(View.VISIBLE, filled.findViewById(R.id.progressForwarding).getVisibility());
        assertEquals(View.INVISIBLE, filled.findViewById(R.id.layoutInstall).getVisibility());
        exit.pause().stop().destroy();

        // Once connected, the list of the connected state loads.
        FreshApp.connect();
        assertTrue(Host.runUntil(() -> AdCache.getReadyAd() != null, 5000));
        ad = AdCache.getReadyAd();
        assertEquals("Ad 1001", ad.getTitle());
        // ConnectedActivity keeps its fragment under its own id, which adFragment picks by class.
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> connected.findViewById(R.id.ad_fragment_container).isShown(), 5000));
        assertFilled(app, connected, ad);
        // The disconnect screen shows the same cached ad.
        assertFilled(app, Robolectric.buildActivity(DisconnectActivity.class).setup().get(), ad);

        // A VIP account sees no ads.
        VpnState.connection.vipExpireTime = System.currentTimeMillis() + 3600000;
        DisconnectActivity vip = Robolectric.buildActivity(DisconnectActivity.class).setup().get();
        assertEquals(View.GONE, adFragment(vip).getView().getVisibility());
    }

    @Test
    public void retryDialogHouseAdOpensAndItsInstallIsCredited() throws Exception {
        AppContext app = FreshApp.start();
        // The fifth failure in a row offers the error house ad.
        AppContext.getAppPrefs().edit().putInt("conn_vpn_error_count", 4).commit();
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup, since the AppCompat AlertDialog needs it.
        host.get().setTheme(R.style.AppTheme);
        Dialog dialog = RetryDialog.showRetryDialog(host.setup().get(), null);
        // The negative button carries the house ad, labeled with the other VPN's name.
        TextView button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.unable_connect_try_another_vpn, "Other VPN"), button.getText().toString());
        button.performClick();
        Intent intent = FreshApp.started(HouseAdActivity.class);
        // HouseAdActivity is told which package to promote.
        assertEquals("com.standin.othervpn", intent.getStringExtra("package"));

        HouseAdActivity activity = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        assertEquals("Other VPN", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Still unable to connect? Try another VPN", ((TextView) activity.findViewById(R.id.textViewText)).getText().toString());
        // The picture loads in the background, so the test waits for a drawable.
        assertTrue(Host.runUntil(() -> ((ImageView) activity.findViewById(R.id.imageViewPic)).getDrawable() != null, 5000));
        // Opening the house ad marks the package as shown in house_ad_stat.json.
        assertTrue(new JSONObject(stats()).getJSONObject("shown").getBoolean("com.standin.othervpn"));
        activity.findViewById(R.id.buttonAction).performClick();
        // The action button opens the download URL on the local API host and closes the screen.
        assertEquals(Uri.parse("http://127.0.0.1:18080/static/house_download"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.standin.othervpn";
        // The package is installed in the package manager before the broadcast, so the receiver
        // finds it.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Android tells the app's manifest receivers about the install.
        FreshApp.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.standin.othervpn")));
        JSONObject stats = new JSONObject(stats());
        // Both the earlier click and the install are recorded under the package name.
        assertTrue(stats.getJSONObject("click").getBoolean("com.standin.othervpn"));
        assertTrue(stats.getJSONObject("install").getBoolean("com.standin.othervpn"));
    }

    @Test
    public void startAdShowsFromALaterLaunchUnlessInstalled() throws Exception {
        AppContext app = FreshApp.start();
        // Its icon and small icon share one image.
        JSONObject config = Analytics.getConfigObject("start_ad_config.json");
        // Copies the icon's value into small_icon.
        config.getJSONObject("default").put("small_icon", config.getJSONObject("default").getString("icon"));
        Analytics.setRemoteConfig(new JSONObject().put("start_ad_config.json", config));
        // The first launch starts loading the start ad's images.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until every image of the start ad has loaded.
        assertTrue(Host.runUntil(() -> HouseAdManager.getStartAd().isAllImagesLoaded(), 10000));
        // A second launch, with the images ready, shows AdDialog and starts HouseAdActivity for
        // the start package in the start scene.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
        Intent intent = FreshApp.started(HouseAdActivity.class);
        assertEquals("com.standin.start", intent.getStringExtra("package"));
        assertEquals("start", intent.getStringExtra("scene"));

        // Not on a re-creation, and not once its app is installed.
        int shown = ShadowDialog.getShownDialogs().size();
        // Passing a saved-state Bundle makes this setup a re-creation.
        Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.standin.start";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Neither the re-created launch nor the one after the install added an AdDialog.
        assertFalse(ShadowDialog.getShownDialogs().stream().skip(shown).anyMatch(dialog -> dialog instanceof AdDialog));
    }

    private static NativeAdFragment adFragment(FragmentActivity activity) {
        // ConnectedActivity hosts the fragment under connected_ad_fragment; every other screen
        // here uses native_ad_fragment.
        int id = activity instanceof ConnectedActivity ? R.id.connected_ad_fragment : R.id.native_ad_fragment;
        return (NativeAdFragment) activity.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Asserts the fragment is visible and shows the ad's title, body, call to action and
     * rank-based reward text, then waits up to 5 s for both images; returns the view for further
     * taps.
     */
    private static View assertFilled(AppContext app, FragmentActivity activity, AdPlatform ad) {
        final View view = adFragment(activity).getView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(ad.getTitle(), ((TextView) view.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals(ad.getBody(), ((TextView) view.findViewById(R.id.textViewAppDesc)).getText().toString());
        assertEquals(ad.getCallToAction(), ((TextView) view.findViewById(R.id.textViewAction)).getText().toString());
        assertEquals(app.getString(R.string.quest_add_traffic, ad.getRank()), ((TextView) view.findViewById(R.id.textViewReward)).getText().toString());
        assertTrue(Host.runUntil(() -> fetched(view, R.id.imageViewAdIcon, R.drawable.ad_load_icon)
                && fetched(view, R.id.imageViewAdPic, R.drawable.native_ad_default_image), 5000));
        return view;
    }

    // The layout's placeholder is replaced by the ad's image.
    private static boolean fetched(View view, int id, int placeholder) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // Any drawable that is not a BitmapDrawable counts as not fetched, as does a bitmap made
        // from the placeholder resource.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != placeholder;
    }

    private static String stats() throws Exception {
        // Reads house_ad_stat.json from the app's file path as UTF-8 text; the read throws if the
        // file does not exist yet.
        return new String(Files.readAllBytes(new File(AppContext.getFilePath("house_ad_stat.json")).toPath()), "UTF-8");
    }
}
