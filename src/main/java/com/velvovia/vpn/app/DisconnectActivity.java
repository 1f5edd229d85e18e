/*
 * Dialog-style confirmation for disconnecting, which closes when touched outside. Non-VIP users
 * see how much traffic the current session used. They also see a bar that stays at or climbs to
 * full, or falls toward 30, depending on whether today's earned traffic covers today's use. VIP
 * users see a title instead. Either button closes the dialog, and the disconnect button first ends
 * the session if one is connected.
 */
package com.velvovia.vpn.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.ProgressView;

import free.indiavpn.unblock.proxy.R;

public class DisconnectActivity extends BaseActivity {
    public static final String TAG = DisconnectActivity.class.getSimpleName();

    /**
     * Today's earned minus used traffic from getTrafficDifference; only its sign picks the bar's
     * direction.
     */
    private long trafficDelta;
    private TextView dataUsedText;
    private ProgressView progressView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.disconnect_button:
                    if (VpnManager.getExistingInstance().isConnected()) {
                        VpnManager.getExistingInstance().disconnect();
                    }
                    break;
                case R.id.cancel_button:
                default:
                    break;
            }
            // Both buttons, and any other id, fall through to finish.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_disconnect_dialog);
        setupViews();
    }

    private long getTrafficDifference() {
        SharedPreferences sp = AppContext.getAppPrefs();
        long used = sp.getLong("traffic_used_today", 0);
        long gained = sp.getLong("traffic_earned_today", 0);
        // Missing keys read as 0. For example, 500 earned and 800 used gives -300, a deficit.
        return gained - used;
    }

    private void setupViews() {
        dataUsedText = (TextView) findViewById(R.id.data_used_text);
        progressView = (ProgressView) findViewById(R.id.progress_view);
        // The bar starts full, at 100 out of 100.
        progressView.setMaxCount(100);
        progressView.setCurrentCount(100);

        findViewById(R.id.cancel_button).setOnClickListener(clickListener);
        findViewById(R.id.disconnect_button).setOnClickListener(clickListener);

        NativeAdFragment fragment = (NativeAdFragment) getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment);
        if (fragment != null) {
            fragment.setSource("disconnect");
            if (fragment.getView() != null) {
                int padding = AppUtils.dpToPx(8);
                fragment.getView().setPadding(padding, padding, padding, padding);
            }
        }
    }

    private void startProgressAnimation() {
        // Ticks every 10 ms for 5 s, giving at most about 500 ticks.
        CountDownTimer countDownTimer = new CountDownTimer(5000, 10) {
            private float progress;

            @Override
            public void onTick(long millis) {
                // Reads the count back from the view each tick, so the view holds the state
                // between ticks.
                progress = progressView.getCurrentCount();

                // A non-negative delta climbs by 3 while below 100, and a negative one falls by 3
                // while above 30. With a deficit from 100 the steps are 97, 94 and so on to 31,
                // then 28. The 28 is never applied below, so each later tick reads 31 again and
                // the bar rests there.
                if (trafficDelta >= 0 && progress < 100.0f) {
                    progress += 3f;
                } else if (trafficDelta < 0 && progress > 30.0f) {
                    progress -= 3f;
                }

                // Values of 30 or less are never applied, so the bar cannot drop below the first
                // value above 30.
                if (progress > 30.0f) {
                    progressView.setCurrentCount(progress);
                }
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (VpnState.isVip()) {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.data_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.GONE);
            findViewById(R.id.data_layout).setVisibility(View.VISIBLE);
        }
        // Re-read on each start, so the animation reflects the current prefs.
        trafficDelta = getTrafficDifference();
        long traffic = AppContext.getAppPrefs().getLong("traffic_used_current", 0);
        // Negated so that nonzero session usage shows in red; showTraffic prints the absolute
        // value. For example, 1000 stored gives -1000, shown in red, while 0 stays in the theme
        // color.
        showTraffic(-traffic);
        startProgressAnimation();
    }

    private void showTraffic(long traffic) {
        String trafficText = AppUtils.formatBytes(Math.abs(traffic));
        int color = traffic < 0 ? Color.RED : getResources().getColor(R.color.theme_title_color);
        dataUsedText.setTextColor(color);
        dataUsedText.setText(trafficText);
    }
}
