/*
 * Runs a five-stage VPN diagnosis screen whose pace is set by a Handler: messages 0 to 5 each set
 * the current stage, restart the progress animation and schedule the next message. Real events
 * come in meanwhile from Diagnoser probes, VpnManager callbacks and step broadcasts. Broadcast
 * step 19 calls prepareVpn, which asks for VPN consent or connects. A connection made in a late
 * stage starts the speed test and shortens the running stage. Status changes, refused consent or
 * no connection at stage 4 end in showError. Diagnoser results are uploaded on destroy and from
 * the report button.
 */
package com.velvovia.vpn.diagnose;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.net.ServerRefreshThread;
import co.mellevel.lib.utils.BroadcastUtils;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ToastUtils;
import com.wang.avi.AVLoadingIndicatorView;

import free.indiavpn.unblock.proxy.R;

public class VpnDiagnoseActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    private VpnManager vpnManager;
    private VpnStateListener vpnListener;

    private StepReceiver stepReceiver;

    /**
     * True until stage 5 completes or showError runs. While true, the back button opens the exit
     * confirmation instead of leaving.
     */
    private boolean running = true;
    /**
     * Set by showError. After that, onServerConnected disconnects any connection that still
     * arrives.
     */
    private boolean failed = false;

    /**
     * Holds the availability flags written by the receiver, listener and prepareVpn. Its upload()
     * is called both from onDestroy and from the report button.
     */
    private Diagnoser diagnoser;
    private AlertDialog exitDialog;

    private ProgressBar progressBar;
    private TextView statusText;

    private ImageView networkIndicator;
    private ImageView dnsIndicator;
    private ImageView connectionIndicator;
    private ImageView securityIndicator;
    private ImageView vpnTestIndicator;

    private ImageView networkImg;
    private ImageView dnsImg;
    private ImageView connectionImg;
    private ImageView securityImg;
    private ImageView vpnTestImg;

    private AVLoadingIndicatorView networkLoading;
    private AVLoadingIndicatorView dnsLoading;
    private AVLoadingIndicatorView connectionLoading;
    private AVLoadingIndicatorView securityLoading;
    private AVLoadingIndicatorView vpnTestLoading;

    private TextView reportButton;
    private ProgressDialog reportDialog;

    /**
     * Replaced in several places. Every replacement animates progressBar's "progress" toward 100,
     * except in prepareVpn, where it runs down to 0.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Updated by each handler stage message. The VPN and speed-test callbacks read it to decide
     * whether to reconnect, finish the bar early or ignore the event.
     */
    private DiagnoseStep currentStep = DiagnoseStep.NETWORK;
    private enum DiagnoseStep {
        NETWORK,
        DNS,
        CONNECTION,
        SECURITY,
        SPEED_TEST,
        DONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnManager = VpnManager.getExistingInstance();
        diagnoser = new Diagnoser(context);
        vpnListener = new VpnStateListener();

        setContentView(R.layout.activity_vpn_diagnose);

        initViews();

        startDiagnosis();
    }

    @Override
    public void onBackPressed() {
        if (running) {
            // exitDialog is built in initViews during onCreate, so it exists before any back
            // press.
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {

        progressBar = (ProgressBar) findViewById(R.id.diagnoseProgressBar);
        statusText = (TextView) findViewById(R.id.diagnoseItemTV);

        networkLoading = (AVLoadingIndicatorView) findViewById(R.id.networkAvloading);
        dnsLoading = (AVLoadingIndicatorView) findViewById(R.id.dnsAvloading);
        connectionLoading = (AVLoadingIndicatorView) findViewById(R.id.connectionAvloading);
        securityLoading = (AVLoadingIndicatorView) findViewById(R.id.securityAvloading);
        vpnTestLoading = (AVLoadingIndicatorView) findViewById(R.id.vpnTestAvloading);

        networkIndicator = (ImageView) findViewById(R.id.networkIndicatorImg);
        dnsIndicator = (ImageView) findViewById(R.id.dnsIndicatorImg);
        connectionIndicator = (ImageView) findViewById(R.id.connectionIndicatorImg);
        securityIndicator = (ImageView) findViewById(R.id.securityIndicatorImg);
        vpnTestIndicator = (ImageView) findViewById(R.id.vpnTestIndicatorImg);

        networkImg = (ImageView) findViewById(R.id.networkImg);
        dnsImg = (ImageView) findViewById(R.id.dnsImg);
        connectionImg = (ImageView) findViewById(R.id.connectionImg);
        securityImg = (ImageView) findViewById(R.id.securityImg);
        vpnTestImg = (ImageView) findViewById(R.id.vpnTestImg);

        reportButton = (TextView) findViewById(R.id.reportBtn);
        reportButton.setOnClickListener(this);

        reportDialog = new ProgressDialog(context);
        reportDialog.setMessage(getString(R.string.reporting));
        reportDialog.setCanceledOnTouchOutside(false);
        reportDialog.setCancelable(false);

        // With only an end value, the animator starts from the bar's current progress. Each stage
        // therefore sets progress to 0 first, so the bar fills 0 to 100 over that stage's
        // duration.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Starts the stage sequence one second after the screen is built.
        handler.sendEmptyMessageDelayed(0, 1000);

        exitDialog = new AlertDialog.Builder(context)
                .setMessage(getString(R.string.stop_vpn_diagnose))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        // The dialog cannot be dismissed by touch or back, so only OK (finish) or Cancel closes
        // it.
        exitDialog.setCancelable(false);
        exitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides every spinner and shows every static indicator. It is used both on error and before
     * the consent screen interrupts the stages.
     */
    private void resetIndicators() {
        networkLoading.setVisibility(View.GONE);
        networkIndicator.setVisibility(View.VISIBLE);
        dnsLoading.setVisibility(View.GONE);
        dnsIndicator.setVisibility(View.VISIBLE);
        connectionLoading.setVisibility(View.GONE);
        connectionIndicator.setVisibility(View.VISIBLE);
        securityLoading.setVisibility(View.GONE);
        securityIndicator.setVisibility(View.VISIBLE);
        vpnTestLoading.setVisibility(View.GONE);
        vpnTestIndicator.setVisibility(View.VISIBLE);
    }

    private void showError() {
        failed = true;
        running = false;
        // Drops all pending stage messages so no later stage overwrites the error display.
        handler.removeCallbacksAndMessages(null);

        reportButton.setEnabled(true);

        resetIndicators();

        // Only the connection, security and VPN-test rows get error icons. The network and DNS
        // images are left as they were.
        connectionImg.setVisibility(View.VISIBLE);
        securityImg.setVisibility(View.VISIBLE);
        vpnTestImg.setVisibility(View.VISIBLE);
        connectionImg.setImageResource(R.drawable.ic_diagnose_error);
        securityImg.setImageResource(R.drawable.ic_diagnose_error);
        vpnTestImg.setImageResource(R.drawable.ic_diagnose_error);

        progressAnimator.cancel();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_diagnose_connection_error);
        assert drawable != null;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        statusText.setCompoundDrawables(drawable, null, null, null);
        statusText.setText(getString(R.string.connection_error));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        statusText.setPadding(0, AppUtils.dpToPx(20), 0, 0);
        // Undoes any scale left by the stage-5 pulse animation.
        statusText.setScaleX(1);
        statusText.setScaleY(1);

        Analytics.logEvent(context, "stat_4_7_0_diagnose", "result", "error");
    }

    /**
     * Stage timeline when nothing shortens it: 1 s wait, 5 s network, 5 s DNS, 14 s connection,
     * then 2 s security if already connected, then 10 s speed test. That totals 37 s. Message 6 is
     * separate and only ends a report.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    currentStep = DiagnoseStep.NETWORK;
                    networkIndicator.setVisibility(View.GONE);
                    networkLoading.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.checking_network));

                    progressBar.setProgress(0);
                    // Case 1 does not set a duration, so the DNS stage reuses these 5000 ms.
                    progressAnimator.setDuration(5000);
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(1, 5000);
                    break;

                case 1:
                    currentStep = DiagnoseStep.DNS;
                    networkIndicator.setVisibility(View.VISIBLE);
                    networkLoading.setVisibility(View.GONE);
                    networkImg.setVisibility(View.VISIBLE);
                    dnsLoading.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.INVISIBLE);
                    statusText.setText(getString(R.string.checking_dns));

                    progressBar.setProgress(0);
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(2, 5000);
                    break;

                case 2:
                    currentStep = DiagnoseStep.CONNECTION;
                    // Rebuilt here because prepareVpn may have left an animator aimed at 0, and
                    // onActivityResult jumps straight to this message.
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());

                    dnsLoading.setVisibility(View.GONE);
                    dnsImg.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.VISIBLE);
                    connectionIndicator.setVisibility(View.GONE);
                    statusText.setText(getString(R.string.checking_connection));

                    progressBar.setProgress(0);
                    progressAnimator.setDuration(14000);
                    progressAnimator.start();
                    handler.sendEmptyMessageDelayed(3, 14000);
                    break;

                case 3:
                    currentStep = DiagnoseStep.SECURITY;
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());

                    connectionIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.GONE);
                    securityLoading.setVisibility(View.VISIBLE);
                    connectionImg.setVisibility(View.VISIBLE);
                    securityIndicator.setVisibility(View.GONE);
                    statusText.setText(getString(R.string.checking_security));
                    progressBar.setProgress(0);

                    // An existing connection gives a 2 s security stage. Otherwise 8 s passes
                    // before stage 4 checks for one.
                    if (VpnManager.getExistingInstance().isConnected()) {
                        progressAnimator.setDuration(2000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(4, 2000);
                    } else {
                        progressAnimator.setDuration(8000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(4, 8000);
                    }
                    break;

                case 4:
                    currentStep = DiagnoseStep.SPEED_TEST;
                    // Stage 4 is the gate: without a live connection, the diagnosis ends in error
                    // instead of running the speed test.
                    if (VpnManager.getExistingInstance().isConnected()) {
                        securityLoading.setVisibility(View.GONE);
                        securityImg.setVisibility(View.VISIBLE);
                        securityIndicator.setVisibility(View.VISIBLE);
                        vpnTestLoading.setVisibility(View.VISIBLE);
                        vpnTestIndicator.setVisibility(View.GONE);
                        statusText.setText(getString(R.string.checking_vpn_test));
                        progressBar.setProgress(0);
                        progressAnimator.setDuration(10000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(5, 10000);
                    } else {
                        // Disconnects before showError, and showError sets failed, so a connection
                        // completing later is also dropped.
                        vpnManager.disconnect();
                        showError();
                    }
                    break;

                case 5:
                    currentStep = DiagnoseStep.DONE;
                    vpnTestLoading.setVisibility(View.GONE);
                    vpnTestIndicator.setVisibility(View.VISIBLE);
                    vpnTestImg.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(getString(R.string.good));

                    // Keyframes scale the status text to 1.4, dip to 1.1, then settle at 1.5 by
                    // the end of the 500 ms run. Both axes share the same values, so the text
                    // grows evenly.
                    PropertyValuesHolder holderX = PropertyValuesHolder.ofKeyframe(
                            View.SCALE_X,
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(.1f, 1.2f),
                            Keyframe.ofFloat(.2f, 1.3f),
                            Keyframe.ofFloat(.3f, 1.4f),
                            Keyframe.ofFloat(.4f, 1.2f),
                            Keyframe.ofFloat(.5f, 1.1f),
                            Keyframe.ofFloat(.6f, 1.2f),
                            Keyframe.ofFloat(.7f, 1.3f),
                            Keyframe.ofFloat(.8f, 1.4f),
                            Keyframe.ofFloat(.9f, 1.5f),
                            Keyframe.ofFloat(1f, 1.5f)
                    );
                    PropertyValuesHolder holderY = PropertyValuesHolder.ofKeyframe(
                            View.SCALE_Y,
                            Keyframe.ofFloat(0f, 1f),
                            Keyframe.ofFloat(.1f, 1.2f),
                            Keyframe.ofFloat(.2f, 1.3f),
                            Keyframe.ofFloat(.3f, 1.4f),
                            Keyframe.ofFloat(.4f, 1.2f),
                            Keyframe.ofFloat(.5f, 1.1f),
                            Keyframe.ofFloat(.6f, 1.2f),
                            Keyframe.ofFloat(.7f, 1.3f),
                            Keyframe.ofFloat(.8f, 1.4f),
                            Keyframe.ofFloat(.9f, 1.5f),
                            Keyframe.ofFloat(1f, 1.5f)
                    );
                    ObjectAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(statusText, holderX, holderY);
                    valueAnimator.setDuration(500);
                    valueAnimator.start();

                    reportButton.setEnabled(true);
                    running = false;

                    Analytics.logEvent(context, "stat_4_7_0_diagnose", "result", "done");

                    break;

                case 6:
                    // Sent two seconds after a report click. Disabling the button afterwards
                    // allows only one report per screen.
                    reportDialog.cancel();
                    reportButton.setText(getString(R.string.reported));
                    reportButton.setEnabled(false);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

    private void startDiagnosis() {
        vpnManager.addListener(vpnListener);

        stepReceiver = new StepReceiver();
        // Step broadcasts carry the probe results that StepReceiver maps onto diagnoser flags.
        registerReceiver(stepReceiver, new IntentFilter(BroadcastUtils.getStepAction()));

        // A refresh thread is started only when none is already running.
        if (!ServerRefreshThread.isRunning()) {
            ServerRefreshThread vpnServerRefresher = new ServerRefreshThread(context);
            vpnServerRefresher.start();
        }

        diagnoser.testServerPorts();
        diagnoser.resolveDomain();
        diagnoser.checkDomainLatency();
    }

    private void prepareVpn() {
        // VpnService.prepare returns an Intent when the user must still grant VPN consent, and
        // null when consent is already held.
        Intent i = VpnService.prepare(context);
        vpnManager.removeStoppedNotification();
        if (i != null) {
            try {
                // The consent screen interrupts the stages. Pending messages are dropped, and the
                // bar runs down to 0 in 100 ms until onActivityResult resumes at stage 2.
                handler.removeCallbacksAndMessages(null);
                resetIndicators();
                progressAnimator.cancel();
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.setDuration(100);
                progressAnimator.start();
                // Request code 10019 is shared with onPrepareVpn, so both consent paths end in the
                // same onActivityResult branch.
                startActivityForResult(i, 10019);
                // Reached only when the consent activity launched; an ActivityNotFoundException
                // skips to the catch and records false.
                diagnoser.vpnServiceAvailable = true;

            } catch (ActivityNotFoundException anfe) {
                diagnoser.vpnServiceAvailable = false;
                ToastUtils.showToast(context, R.string.error_no_vpn_service);
            }

        } else {
            // Consent is already granted here, so the default server is connected directly. The
            // result arrives via onServerConnected.
            diagnoser.allowVpnAuth = true;
            vpnManager.connectDefault();
        }
    }

    @Override
    public void onDestroy() {
        if (vpnListener != null) {
            vpnManager.removeListener(vpnListener);
            vpnListener = null;
        }
        if (stepReceiver != null) {
            unregisterReceiver(stepReceiver);
        }
        // Cleared so no delayed stage message or postDelayed runnable touches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (exitDialog.isShowing()) {
            exitDialog.cancel();
        }

        // Results are uploaded even if the diagnosis was left unfinished.
        diagnoser.upload();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                // Queues stage 2 and then calls prepareVpn again. Consent now exists, so prepare
                // returns null and connectDefault runs before the queued stage message is handled.
                handler.sendEmptyMessage(2);
                prepareVpn();
                diagnoser.allowVpnAuth = true;

            } else {
                // Refused consent ends the diagnosis; showError also stops the stage messages.
                showError();
                diagnoser.allowVpnAuth = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reportBtn) {
            // Uploads immediately. The dialog is only cosmetic and is closed by message 6 two
            // seconds later.
            diagnoser.upload();

            reportDialog.show();
            reportButton.setText(getString(R.string.reporting));
            handler.sendEmptyMessageDelayed(6, 2000);
        }
    }

    private class VpnStateListener implements VpnListener {

        @Override
        public void onPrepareVpn(Intent intent) {
            // Uses the same request code as prepareVpn, so consent requested by the manager
            // resumes the stages the same way.
            startActivityForResult(intent, 10019);
        }

        @Override
        public void onActivated() {

        }

        @Override
        public void onServerConnected(VpnServer server) {
            if (failed) {
                vpnManager.disconnect();

            } else {

                // A connection that arrives during the network or DNS stage is dropped, and
                // prepareVpn is retried two seconds later. Each early connection repeats this
                // until the stages reach CONNECTION.
                if (currentStep == DiagnoseStep.NETWORK || currentStep == DiagnoseStep.DNS) {
                    vpnManager.disconnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareVpn();
                        }
                    }, 2000);

                } else {
                    // The speed test starts only from the CONNECTION stage onward. Its listener
                    // moves the bar only during SPEED_TEST.
                    diagnoser.start(speedTestListener);

                    // The connection spinner is visible only during stage 2, so this shortens just
                    // the 14 s connection stage.
                    if (connectionLoading.getVisibility() == View.VISIBLE) {
                        int progress = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        // Reschedules only if stage 3 is still pending. Example: at progress 30,
                        // the bar runs 30 to 100 in 1 s, and stage 3 starts 1 s later instead of
                        // waiting out the rest of the 14 s.
                        if (handler.hasMessages(3)) {
                            handler.removeMessages(3);
                            handler.sendEmptyMessageDelayed(3, 1000);
                        }
                    }
                }
            }
        }

        @Override
        public void onServerSelected(VpnServer server) {

        }

        @Override
        public boolean onServerTryNext(VpnServer server) {
            return true;
        }

        @Override
        public void onTrafficUpdated(long txBytes, long rxBytes) {

        }

        @Override
        public boolean onError(int port, String protocol) {
            return true;
        }

        @Override
        public void onStatusChanged(int code, String message) {
            // Every status change, whatever its code, ends the diagnosis in error.
            showError();
        }

        @Override
        public void onDisconnected(VpnServer server) {

        }
    }

    private SpeedTestListener speedTestListener = new SpeedTestListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float averageSpeed) {
            // Speed-test callbacks come from the task's thread, so all view and handler work is
            // moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In the speed-test stage, the pending 10 s message 5 is replaced: the bar
                    // finishes from its current value in 1 s and the stage closes 1 s later. Other
                    // stages ignore the callback.
                    if (currentStep == DiagnoseStep.SPEED_TEST) {
                        handler.removeMessages(5);
                        int progress = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }
                }
            });
        }

        @Override
        public void onSpeed(float progress, float speed) {
        }

        // Runs when every attempt failed; the speed-test step is then closed out one second later
        // with message 5. Like onProgress, it is ignored in every other step.
        @Override
        public void onFinish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentStep == DiagnoseStep.SPEED_TEST) {
                        handler.removeMessages(5);
                        int progress = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }
                }
            });
        }
    };

    private class StepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Steps 3 and 2 set the API-server flag true or false, and steps 18 and 17 do the same
            // for the normal-server flag. Step 19 starts the VPN and collects server stats. Any
            // other value, including a missing extra read as 0, is ignored.
            int step = intent.getIntExtra("step", 0);
            if (step == 3) {
                diagnoser.apiServerAvailable = true;

            } else if (step == 2) {
                diagnoser.apiServerAvailable = false;

            } else if (step == 18) {
                diagnoser.normalServerAvailable = true;

            } else if (step == 17) {
                diagnoser.normalServerAvailable = false;

            } else if (step == 19) {
                prepareVpn();
                diagnoser.collectServerStats();
            }
        }
    }
}
