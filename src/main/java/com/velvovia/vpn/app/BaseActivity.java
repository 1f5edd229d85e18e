/*
 * Base activity that the activities shown here extend. After each content view is set, it wires up
 * the toolbar, and it reports lifecycle events to Analytics. On each resume it checks a stored
 * flag that redirects to the VIP welcome screen, then cancels some notifications. Pause times go
 * into one static field shared by every subclass, and the static helpers compare that field with
 * the current clock to tell a long absence from a brief one.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.util.NotificationHelper;

import free.indiavpn.unblock.proxy.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Wall-clock millis of the latest pause of any subclass. A value of 0 means no pause has been
     * recorded; VpnShortcutActivity resets it to 0 on its own pause.
     */
    protected static long lastPauseTime = 0;

    /**
     * Called from every setContentView overload, so the toolbar is looked up only after the layout
     * exists. Layouts without R.id.toolbar are skipped.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.stop(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.resume(this);
        checkVipWelcome();
        cancelWakeupAndWifiNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.pause(this);
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar arrives as android.R.id.home and is handled like
        // the back button.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static boolean isSessionExpired() {
        // True only after a pause more than 30 s ago. The lastPauseTime > 0 check stops a
        // never-paused or reset state from counting as expired. Example: a pause at 1000 ms with
        // the clock now at 32001 ms gives 31001 > 30000, so it is true.
        return System.currentTimeMillis() - lastPauseTime > 30000 && lastPauseTime > 0;
    }

    public static boolean isRecentlyPaused() {
        // There is no guard for 0 here: with lastPauseTime 0 the difference is the whole clock
        // value, so the result is false. It is true, for example, 3 s after a pause.
        return System.currentTimeMillis() - lastPauseTime < 5000;
    }

    /**
     * Runs on every resume. VipWelcomeActivity overrides it to clear the flag instead, so the
     * welcome screen does not keep relaunching itself.
     */
    protected void checkVipWelcome() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        boolean showVipWelcome = prefs.getBoolean("show_vip_welcome", false);
        if (showVipWelcome) {
            Intent intent = new Intent(this, VipWelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK clears the current task, leaving the welcome screen as its
            // only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("free_vip", true);
            startActivity(intent);
        }
    }

    protected void cancelWakeupAndWifiNotifications() {
        NotificationHelper.getInstance(this).cancelWakeupAndWifi();
    }
}
