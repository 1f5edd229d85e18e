/*
 * Welcome screen shown after VIP is granted, in two variants chosen by the free_vip extra. The
 * extra picks the layout on create and the entry animation on start. Tapping the enjoy text opens
 * the VIP screen when some VIP node has a measured delay; otherwise it restarts the whole app
 * through an alarm and a process kill. Its checkVipWelcome override, run from the base onResume,
 * clears the stored flag that brought the user here.
 */
package com.velvovia.vpn.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;

import com.velvovia.vpn.config.PromoManager;

import free.indiavpn.unblock.proxy.R;

import java.util.List;

public class VipWelcomeActivity extends BaseActivity {
    /**
     * Calls hasActiveVip at click time, so the choice reflects node data loaded after the screen
     * opened.
     */
    private View.OnClickListener enjoyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasActiveVip()) {
                openVipActivity();
            } else {
                restartApp();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The true value comes from BaseActivity.checkVipWelcome. A missing extra falls through to
        // the second layout.
        boolean isFreeVip = getIntent().getBooleanExtra("free_vip", false);
        if (isFreeVip) {
            setContentView(R.layout.activity_welcome1);
        } else {
            setContentView(R.layout.activity_welcome2);
        }
        findViewById(R.id.textViewEnjoy).setOnClickListener(enjoyClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean isFreeVip = getIntent().getBooleanExtra("free_vip", false);
        if (isFreeVip) {
            // Scales from 0 to full size around the view centre, overshooting past 1 before
            // settling.
            ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setDuration(1000);
            findViewById(R.id.imageViewBg).startAnimation(anim);
        } else {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(2000);
            findViewById(R.id.imageViewBg).startAnimation(anim);
        }
    }

    @Override
    protected void checkVipWelcome() {
        // Replaces the base redirect: instead of launching this screen again, it cancels
        // notification 4 and clears the flag.
        NotificationManagerCompat.from(this).cancel(4);

        SharedPreferences prefs = AppContext.getAppPrefs();
        // commit writes synchronously, so the flag is already false when any later resume reads
        // it.
        prefs.edit().putBoolean("show_vip_welcome", false).commit();
    }

    /**
     * Scans the VIP list of every country. A node counts only if it is flagged vip and its delay
     * is positive, so nodes with delay 0 or below are ignored.
     */
    private boolean hasActiveVip() {
        for (List<ServerInfo> nodes : PromoManager.vipNodesByCountry.values()) {
            for (ServerInfo server : nodes) {
                if (server.vip && server.delay > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openVipActivity() {
        Intent intent = new Intent(this, VipActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void restartApp() {
        // A restart_scan value of 1 makes PromoManager.chooseNode skip its next choice and reset
        // the marker to 0.
        AccountUtils.putLong(this, "restart_scan", 1L);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Schedules MainActivity 2 s from now on the boot-relative clock, then kills this process
        // so the alarm starts the app in a fresh process. FLAG_ONE_SHOT lets the pending intent be
        // used once.
        long time = SystemClock.elapsedRealtime() + 2000;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
