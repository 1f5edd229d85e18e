package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.server.ServerInfo;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.api.OnlineConfigLoader;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.config.TrackingInit;
import com.velvovia.vpn.connect.AdDialog;
import com.velvovia.vpn.fragment.ConnectFragment;
import com.velvovia.vpn.fragment.MenuFragment;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.util.BoostChargeHelper;

import free.indiavpn.unblock.proxy.R;

import java.util.Locale;

/**
 * Launcher screen: the connect button and the app grid, with the side menu in a drawer. Back asks
 * ExitActivity whether to leave.
 */
public class MainActivity extends BaseActivity {
    /**
     * Checked together with RESULT_OK in onActivityResult; any other result from ExitActivity
     * keeps the app open.
     */
    private static final int REQUEST_EXIT = 1;

    private DrawerLayout drawerLayout;
    /**
     * Set only after the exit interstitial is shown. Until then, the ad's Exit broadcast leaves
     * the app running.
     */
    private boolean exitRequested;

    /**
     * AdActivity sends this after every interstitial, so it ends the app only after an exit was
     * asked for.
     */
    private BroadcastReceiver adExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (exitRequested) {
                finish();
            }
        }
    };

    private Runnable autoConnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectVpn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written on every create, including recreation after a rotation.
        AppContext.getAppPrefs().edit().putLong("launch_vpn_master_time_in_millis", System.currentTimeMillis()).apply();
        // The promoted entries must be loaded before MyAppFragment builds its grid, which happens
        // while the layout is inflated.
        TrackingInit.refresh(this);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        ((MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment)).setDrawerLayout(drawerLayout);

        // Registered here and unregistered in onDestroy. These must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(adExitReceiver, new IntentFilter("com.velvovia.vpn.app.AdActivity.Exit"));

        InterstitialAdManager.init(this);
        InterstitialAdManager.postLoadTask();
        BoostChargeHelper.registerSettingPager(this);
        new OnlineConfigLoader(this).start();

        Intent p2pIntent = new Intent(this, CheckP2pService.class);
        // The service gets the string "open" or "close" from the saved floating window switch,
        // which defaults to off.
        p2pIntent.putExtra("open_floating_window", AppContext.getAppPrefs().getBoolean("floating_window_status", false) ? "open" : "close");
        startService(p2pIntent);

        // The start ad shows once its images have loaded, which the first check starts.
        HouseAdManager.HouseAd startAd = savedInstanceState == null ? HouseAdManager.validateAd(HouseAdManager.getStartAd()) : null;
        // Skipped on recreation, so a rotation does not show the start ad again. A null from
        // validateAd also skips it.
        if (startAd != null) {
            new AdDialog(this, "start", startAd).show();
        }

        // Posted so that it runs after ConnectFragment's first onResume has shown its status.
        if (savedInstanceState == null && AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", true)
                && !VpnManager.getExistingInstance().isConnected()) {
            // Only on first creation, only with the setting on (it defaults to true), and only
            // when no VPN is already connected.
            new Handler().post(autoConnectRunnable);
        }
    }

    /**
     * The server may have been chosen on another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the single item so its title follows the current PromoManager.selectedNode.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(adExitReceiver);
    }

    public void connectVpn() {
        ((ConnectFragment) getSupportFragmentManager().findFragmentById(R.id.connect_fragment)).connect();
    }

    /**
     * One item naming the selected server's country, which opens the server list. ConnectFragment
     * invalidates the menu whenever the selection changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ServerInfo node = PromoManager.selectedNode;
        String title = getString(R.string.title_servers);
        if (node != null) {
            // A Locale with an empty language gives the country name in the device language; for
            // example "IN" shows as "India" on an English device.
            title = new Locale("", node.country).getDisplayCountry() + (node.vip ? " " + getString(R.string.vip_label) : "");
        }
        // The item has no id. With no onOptionsItemSelected override, a tap falls through to the
        // item's intent.
        MenuItem item = menu.add(title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIntent(new Intent(this, NetworkActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it ask ExitActivity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            startActivityForResult(new Intent(this, ExitActivity.class), REQUEST_EXIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ConnectFragment's VPN consent result reaches the fragment through super.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            // With the exit ad shown, the app ends on AdActivity's Exit broadcast; showAd is false
            // when no ad is ready.
            if (InterstitialAdManager.isExitAppAdEnabled() && "fullscreen_ad".equals(InterstitialAdManager.getExitShowType())
                    && InterstitialAdManager.showAd("exit")) {
                exitRequested = true;
            } else {
                finish();
            }
        }
    }
}
