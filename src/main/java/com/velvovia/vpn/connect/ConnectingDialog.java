/*
 * Shows a non-cancellable connecting screen while the VPN starts, with status text that
 * cross-fades between two views and a countdown that restarts on each onStart. If the countdown
 * ends while VpnManager still reports no connection, it raises a failure count in app prefs,
 * disconnects, closes the dialog and logs a timeout. Back disconnects and logs an abort instead.
 * The constructor also sets the notification intent and session name on the existing VpnManager
 * instance.
 */
package com.velvovia.vpn.connect;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.util.HashMap;
import java.util.Map;

public class ConnectingDialog extends Dialog {
    private Context context;
    private TextView statusText1;
    private TextView statusText2;
    private TextView countDownText;
    private Animation fadeIn;
    private Animation fadeOut;
    private CountDownTimer countDownTimer;
    private long startTimeMillis = 0;


    public ConnectingDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        this.context = context;
        setContentView(R.layout.activity_main_launch_dialog);

        fadeIn = AnimationUtils.loadAnimation(context, R.anim.launch_fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.launch_fade_out);

        statusText1 = (TextView) findViewById(R.id.textViewStatus1);
        statusText2 = (TextView) findViewById(R.id.textViewStatus2);
        countDownText = (TextView) findViewById(R.id.textViewCountDown);

        setCancelable(false);
        configureVpnSession();
    }

    private void configureVpnSession() {
        // 当用户点击通知栏时会执行的Intent：打开 MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VpnManager.getExistingInstance().setConfigIntent(PendingIntent.getActivity(context, 0, intent, 0));
        VpnManager.getExistingInstance().setVpnSessionName(context.getString(R.string.app_name));
    }

    @Override
    public void onBackPressed() {
        // Back is handled here without calling super, so it only cancels the launch; cancelLaunch
        // disconnects only while the dialog is showing.
        cancelLaunch();
        // A positive startTimeMillis means a launch is being timed. Zeroing it after the log makes
        // abort and timeout log at most once per start.
        if (startTimeMillis > 0) {
            Analytics.logEventValue(context, "stat_3_2_0_vpn_abort", statsParams(), elapsedSeconds());
            startTimeMillis = 0;
        }
    }

    @Override
    public void dismiss() {
        // The timer is cancelled before closing so its onFinish does not run for a closed dialog;
        // super.dismiss runs only while showing, and an error from it is printed rather than
        // thrown.
        cancelCountdown();
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startCountdown();
        // Both the countdown and the start time are reset on each start, so showing the dialog
        // again restarts the timing.
        startTimeMillis = System.currentTimeMillis();
        showStatus(R.string.launch_status_starting);
    }

    private void cancelLaunch() {
        if (isShowing()) {
            VpnManager.getExistingInstance().disconnect();
            dismiss();
        }
    }

    /**
     * Returns whole seconds since the start, truncated and capped at 60: 12,500 ms gives 12,
     * 75,000 ms gives 60, and a zero or negative difference also gives 60.
     */
    private int elapsedSeconds() {
        long diff = System.currentTimeMillis() - startTimeMillis;
        return (diff > 0 && diff <= 60 * 1000) ? (int) (diff / 1000) : 60;
    }

    private Map<String, String> statsParams() {
        // On a timeout this is read after onFinish has raised the count, so "tried" includes the
        // current failure.
        int times = AppContext.getAppPrefs().getInt("conn_vpn_error_count", 0);
        Map<String, String> params = new HashMap<>();
        params.put("tried", String.valueOf(times));
        params.put("country", AppUtils.getCountry(AppContext.getInstance()));
        return params;
    }

    private void showStatus(int stringId) {
        // Whichever view is visible fades out and the other takes the new text and fades in, so
        // successive calls alternate between the two views.
        if (this.statusText1.isShown()) {
            this.statusText2.setText(stringId);
            this.statusText2.setVisibility(View.VISIBLE);
            this.statusText2.startAnimation(fadeIn);
            this.statusText1.startAnimation(fadeOut);
            this.statusText1.setVisibility(View.GONE);
        } else {
            this.statusText1.setText(stringId);
            this.statusText1.setVisibility(View.VISIBLE);
            this.statusText1.startAnimation(fadeIn);
            this.statusText2.startAnimation(fadeOut);
            this.statusText2.setVisibility(View.GONE);
        }
    }

    private void cancelCountdown() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        this.countDownText.setVisibility(View.INVISIBLE);
    }

    private void startCountdown() {
        cancelCountdown();

        // Uses 10 seconds when AppUtils.useShortTimeout returns true, else 15.
        int secondsToOut = AppUtils.useShortTimeout(context) ? 10 : 15;
        countDownTimer = new LaunchCountdownTimer(secondsToOut);
        countDownTimer.start();
    }

    private class LaunchCountdownTimer extends CountDownTimer {
        private int timeoutSeconds;
        private int remainingTicks;

        /**
         * Ticks every 2000 ms, so the timer lasts (timeoutSeconds + 1) * 2000 ms, which is 22,000
         * ms for a timeout of 10, and the shown number drops by one every two seconds.
         */
        public LaunchCountdownTimer(int timeoutSeconds) {
            super(timeoutSeconds * 2000 + 2000, // Count down one more tick
                    2000);
            this.timeoutSeconds = timeoutSeconds;
            // Starts one above timeoutSeconds; onTick lowers it by one per tick and never below 0.
            this.remainingTicks = timeoutSeconds + 1;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (remainingTicks > 0) {
                remainingTicks--;
            }

            countDownText.setText(String.valueOf(remainingTicks));
            // The number becomes visible only once it has dropped to timeoutSeconds, so the extra
            // starting value is never shown.
            if (!countDownText.isShown() && remainingTicks <= timeoutSeconds) {
                countDownText.setVisibility(View.VISIBLE);
            }

            // Each tick replays a fade-in on the visible number so the change stands out.
            if (countDownText.isShown()) {
                Animation flash = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                countDownText.startAnimation(flash);
            }
        }

        @Override
        public void onFinish() {
            if (countDownText.isShown()) {
                Animation flash = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                countDownText.startAnimation(flash);
            }

            countDownText.setVisibility(View.INVISIBLE);
            // The finished timer is dropped, so a later cancelCountdown only hides the text.
            countDownTimer = null;

            // Stop vpn
            if (!VpnManager.getExistingInstance().isConnected()) {
                // Reached only when VpnManager reports no connection; a connected launch skips the
                // count, the disconnect and the log.
                int times = AppContext.getAppPrefs().getInt("conn_vpn_error_count", 0);
                // apply updates the in-memory prefs at once and writes to disk later, so
                // statsParams below already reads the new count.
                AppContext.getAppPrefs().edit().putInt("conn_vpn_error_count", times + 1).apply();
                cancelLaunch();

                if (startTimeMillis > 0) {
                    Analytics.logEventValue(context, "stat_3_2_0_vpn_timeout", statsParams(),
                            elapsedSeconds());
                    startTimeMillis = 0;
                }
            }
        }
    }
}
