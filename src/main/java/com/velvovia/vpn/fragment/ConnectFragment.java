/*
 * Runs the main connect screen. A tap on the shaking connect area does one of three things: it
 * opens the disconnect screen, refuses while a P2P job runs, or asks the shared VpnManager to
 * connect. The VpnListener is added in onResume and removed in onPause, and it turns connection
 * events into status text, status icons and a connecting dialog. On success it resets the stored
 * counters, schedules a repeating keep-alive ping alarm and opens the next screen. The chosen
 * server is shared with other screens through the static PromoManager.selectedNode, which the
 * listener overwrites with every node the manager reports.
 */
package com.velvovia.vpn.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.ad.AdSourceSelector;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.ConversationDetailActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.VipActivity;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.connect.ConnectingDialog;
import com.velvovia.vpn.connect.RetryDialog;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.CustomToast;
import com.velvovia.vpn.util.ProgressAnimator;
import com.velvovia.vpn.view.ShakeLayout;
import com.umeng.fb.FeedbackAgent;

import free.indiavpn.unblock.proxy.R;

import java.util.HashMap;
import java.util.Map;

public class ConnectFragment extends Fragment {
    private ImageView statusImage;
    private TextView vipText;
    private TextView statusText;
    private TextView remainText;
    private TextView errorText;
    private ConnectingDialog connectingDialog;
    private ShakeLayout connectLayout;
    private Context context;
    private Handler handler;
    /**
     * Set when the manager selects a server. getElapsedSeconds measures from it for the success
     * and failure analytics, and while it is 0 they report 60.
     */
    private long lastConnectTime;
    /**
     * Only ever assigned for devices below Lollipop, by showApproveToast, and dismissed again in
     * onResume.
     */
    private CustomToast toast;

    /**
     * Posted 500 ms after both a connect and a disconnect. It reloads the ad cache, queues
     * interstitial loading and asks the selector for an ad source.
     */
    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            AdCache.loadAds();
            InterstitialAdManager.postLoadTask();
            AdSourceSelector.getAdSource(context);
        }
    };

    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap while connected does not disconnect here. It only opens DisconnectActivity and
            // logs where the disconnect came from.
            if (VpnManager.getExistingInstance().isConnected()) {
                Intent intent = new Intent(context, DisconnectActivity.class);
                startActivity(intent);
                Analytics.logEvent(context, "stat_2_8_3_disconnect_from_button");
            } else if (AppUtils.isP2pRunning()) {
                Toast.makeText(context, R.string.error_p2p_running, Toast.LENGTH_LONG).show();
            } else {
                // A button press clears any pending app launch but keeps a chosen node. With no node,
                // connect() picks the target from PromoManager.selectedNode, which is null at that
                // point.
                PromoManager.pendingLaunchPackage = null;
                if (PromoManager.selectedNode == null) {
                    connect();
                } else {
                    connectTo(AccountUtils.toVpnServer(PromoManager.selectedNode));
                }
                Analytics.logEvent(context, "stat_2_1_0_touch_to_connect",
                        AppUtils.getSourceInfo(getActivity()));
            }
        }
    };

    /**
     * Receives events only while the fragment is resumed, because onResume adds it and onPause
     * removes it. This means its callbacks only touch views that already exist.
     */
    private VpnListener connectionListener = new VpnListener() {
        @Override
        public void onActivated() {
            // onResume shows the scanning status when the manager is not yet activated but the
            // network is up. Activation starts an automatic connect only if that status is still
            // shown, so another status on screen means no connect happens without a tap.
            if (statusText.getText().equals(getString(R.string.check_status_scaning))) {
                connect();
            }
        }

        @Override
        public void onStatusChanged(int code, String msg) {

        }

        @Override
        public void onPrepareVpn(Intent intent) {
            requestVpnPermission(intent);
        }

        @Override
        public boolean onError(int port, String protocol) {
            return true;
        }

        @Override
        public boolean onServerTryNext(VpnServer server) {
            // Returns true only when the server maps to a ServerInfo. In that case the shared
            // selected node and the menu follow each retry to the next server.
            boolean result = false;
            // change to current server node.
            ServerInfo info = AccountUtils.toServerInfo(server);
            if (info != null) {
                PromoManager.selectedNode = info;
                refreshOptionsMenu();
                result = true;
            }

            return result;
        }

        @Override
        public void onServerSelected(VpnServer server) {
            // Starting the clock at selection makes getElapsedSeconds cover the time from
            // selection until the later success or failure event.
            lastConnectTime = System.currentTimeMillis();
            ServerInfo info = AccountUtils.toServerInfo(server);
            if (info != null) {
                PromoManager.selectedNode = info;
                refreshOptionsMenu();
            }

            Analytics.logEvent(context, "stat_2_6_4_try_to_connect");

            // The dialog is created once and reused. The isShowing check keeps repeated selections
            // during retries from showing it twice.
            if (connectingDialog == null) {
                connectingDialog = new ConnectingDialog(context);
            }

            if (!connectingDialog.isShowing()) {
                connectingDialog.show();
            }
        }

        // The status shows connected and all per-attempt counters are reset.
        @Override
        public void onServerConnected(VpnServer server) {
            ServerInfo info = AccountUtils.toServerInfo(server);
            if (info != null) {
                PromoManager.selectedNode = info;
                refreshOptionsMenu();
            }

            updateStatus(R.string.check_status_connected);
            if (connectingDialog != null) {
                connectingDialog.dismiss();
            }

            SharedPreferences prefs = AppContext.getAppPrefs();
            // This reads the last success time before it is overwritten below. As a result the
            // daily success event fires only on the first success of each calendar day.
            long lastSuccessTime = prefs.getLong("conn_vpn_success", 0);
            if (!AppUtils.isToday(lastSuccessTime)) {
                Map<String, String> values = buildStatParams();
                Analytics.logEvent(context, "stat_2_7_0_conn_vpn_success", values);
            }

            SharedPreferences.Editor editor = prefs.edit();
            // Resets the daily error counter at most once per day. When the stored clear time is
            // not today, the counter goes to 0 and the clear time becomes now.
            long clearTime = prefs.getLong("pref_conn_vpn_error_clear_time", 0);
            if (!AppUtils.isToday(clearTime)) {
                editor.putLong("pref_conn_vpn_error_clear_time", System.currentTimeMillis());
                editor.putInt("conn_vpn_error_today", 0);
            }

            // SharedPreferences apply updates the in-memory values at once, so the two events see
            // different counts. For example, after two failed tries the daily event above reports
            // tried=2, while the vpn_success event below reports tried=0.
            int successCount = prefs.getInt("connected_count", 0);
            editor.putInt("connected_count", ++successCount);
            editor.putInt("conn_vpn_error_count", 0);
            editor.putInt("timeout_change", 0);
            editor.putInt("timeout_feedback", 0);
            editor.putInt("timeout_change_server", 0);
            editor.putLong("conn_vpn_success", System.currentTimeMillis());
            editor.apply();
            // startKeepAlive reads the manager's current server, so it must run after the
            // connection has been reported.
            startKeepAlive();
            openNextScreen();
            Map<String, String> values = buildStatParams();
            // The value is the number of seconds since server selection, capped at 60.
            Analytics.logEventValue(context, "stat_3_2_0_vpn_success", values, getElapsedSeconds
                    ());
            handler.postDelayed(adRunnable, 500);
        }

        @Override
        public void onTrafficUpdated(long recv, long send) {
            updateRemainTime();
        }

        @Override
        public void onDisconnected(VpnServer server) {
            updateStatus(R.string.check_status_touch_to_connect);
            if (connectingDialog != null) {
                connectingDialog.dismiss();
            }
            handler.postDelayed(adRunnable, 500);
            SharedPreferences prefs = AppContext.getAppPrefs();
            prefs.edit().putLong("conn_vpn_disconnected_time", System.currentTimeMillis()).apply();
            // A nonzero stored error count means this disconnect follows failed tries, so it logs
            // a failure and offers the retry dialog. After a success the count is 0, so a plain
            // disconnect shows nothing.
            int reconnectError = prefs.getInt("conn_vpn_error_count", 0);
            if (reconnectError > 0) {
                Map<String, String> values = buildStatParams();
                Analytics.logEventValue(context, "stat_3_2_0_vpn_failed", values,
                        getElapsedSeconds());
                RetryDialog.showRetryDialog(context, timeoutListener);
            }

            refreshOptionsMenu();
        }
    };

    private RetryDialog.Callback timeoutListener = new RetryDialog.Callback() {

        @Override
        public void onRetry(int count) {
            // selectBestNode writes PromoManager.selectedNode first, and connectTo(null) then
            // resolves its target from that node.
            PromoManager.selectBestNode();
            connectTo(null);
        }

        @Override
        public void onChange() {
            Intent intent = new Intent(context, NetworkActivity.class);
            intent.putExtra("timeout", true);
            startActivity(intent);
        }

        @Override
        public void onFeedback() {
            Intent intent = new Intent();
            intent.setClass(context, ConversationDetailActivity.class);
            // Opens the feedback agent's default conversation and tags the feedback event as
            // coming from a connect timeout.
            intent.putExtra("conversation_id", new FeedbackAgent(context).getDefaultConversation().getId());
            startActivity(intent);
            Analytics.logEvent(context, "stat_1_0_0_user_feedback", "connect_timeout");
        }

        @Override
        public void onDiagnose() {
            Intent diagnoseIntent = new Intent(context, VpnDiagnoseActivity.class);
            startActivity(diagnoseIntent);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // context and handler are first set here. The click handler, the listener and the helpers
        // below all depend on them, so none of these may run before the view is created.
        context = getContext();
        handler = new Handler();
        View view = inflater.inflate(R.layout.fragment_connect, null);
        connectLayout = (ShakeLayout) view.findViewById(R.id.layoutConnect);
        connectLayout.setOnClickListener(connectClickListener);
        connectLayout.setAutoShakeTime(8);

        statusImage = (ImageView) view.findViewById(R.id.imageViewStatus);
        vipText = (TextView) view.findViewById(R.id.textViewVip);
        statusText = (TextView) view.findViewById(R.id.textViewStatus);
        remainText = (TextView) view.findViewById(R.id.textViewRemain);
        errorText = (TextView) view.findViewById(R.id.textViewError);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addListener in onResume, so events arriving while the fragment is paused
        // never reach its views.
        VpnManager.getExistingInstance().removeListener(connectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnManager.getExistingInstance().addListener(connectionListener);
        // Coming back from the system VPN consent screen removes the approve toast that was shown
        // over it.
        cancelToast();

        updateRemainTime();

        // The status is chosen in a fixed order: connected first, then activated, then network
        // available. With no network, the error banner slides in and the retry status is shown.
        errorText.setVisibility(View.GONE);
        if (VpnManager.getExistingInstance().isConnected()) {
            updateStatus(R.string.check_status_connected);
        } else if (VpnManager.getExistingInstance().isActivated()) {
            updateStatus(R.string.check_status_touch_to_connect);
        } else if (AccountUtils.isNetworkAvailable(context)) {
            updateStatus(R.string.check_status_scaning);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R
                    .anim.base_slide_bottom_in));
            updateStatus(R.string.check_status_retry);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10019 is the request code that requestVpnPermission starts the consent screen with. Any
        // other code goes to the superclass.
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent was granted, so the connect is repeated with the shared selected node.
                connect();
            } else {
                updateStatus(R.string.check_status_retry);
                Analytics.logEvent(context, "stat_1_0_0_user_forbid", "reason", "user_cancel");
                // The reauthorize dialog appears only while this flag is unset.
                // showReauthorizeDialog sets the flag, so a later refusal only logs the event and
                // shows the retry status.
                boolean reauthorityDialogShown = AppContext.getAppPrefs().getBoolean
                        ("is_shown_reauthority_dialog", false);
                if (!reauthorityDialogShown) {
                    showReauthorizeDialog();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void connect() {
        connectTo(null);
    }

    private void connectTo(VpnServer server) {
        // Does nothing when already connected, not even the menu refresh.
        if (VpnManager.getExistingInstance().isConnected()) {
            return;
        }

        refreshOptionsMenu();
        // With no network, no connection is attempted; the user sees the retry status and the
        // sliding error banner instead.
        if (!AccountUtils.isNetworkAvailable(context)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R
                    .anim.base_slide_bottom_in));
            updateStatus(R.string.check_status_retry);
        } else {
            errorText.setVisibility(View.GONE);

            VpnServer targetServer = server;
            if (server == null) {
                // A null server means "use the shared selected node". If no node is selected,
                // whatever toVpnServer returns for null is passed to the manager unchanged.
                targetServer = AccountUtils.toVpnServer(PromoManager.selectedNode);
            }

            VpnManager.getExistingInstance().connectTo(targetServer);
            // The connecting status is shown right after the request. Later listener callbacks
            // replace it with connected or touch-to-connect.
            updateStatus(R.string.check_status_connecting);
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }
    }

    private void showApproveToast() {
        // The toast appears only below Lollipop and only while the fragment is visible. It
        // replaces any earlier toast and lasts 60 * 1000 = 60000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isVisible()) {
            cancelToast();
            toast = new CustomToast(getActivity());
            toast.setDuration(60 * 1000);
            toast.setView(getActivity().getLayoutInflater().inflate(R.layout
                    .layout_toast_approve, null));
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setAnimation(android.R.style.Animation_Toast);
            toast.show();
        }
    }

    private void requestVpnPermission(Intent intent) {
        // Records the interstitial show time before the app hands over to the system consent
        // screen.
        InterstitialAdManager.recordShowTime();
        try {
            ConnectFragment.this.startActivityForResult(intent, 10019);
            Analytics.logEvent(context, "stat_1_0_0_user_prepare");
            showApproveToast();
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.reauthorize_message, Toast.LENGTH_LONG).show();
            Analytics.logEvent(context, "stat_1_0_0_user_forbid", "reason", "not_supported");
        }
    }

    private void showReauthorizeDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // VpnService.prepare returns the system consent intent again, or null if consent
                // has already been given.
                Intent intent = VpnService.prepare(context);
                requestVpnPermission(intent);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, listener);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);
        // Below Lollipop, an extra layout is added to the dialog body.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_reauthority_dialog,
                    null);
            builder.setView(view);
        }
        builder.show();
        // The flag is stored as soon as the dialog is shown, whichever button is pressed.
        // onActivityResult therefore never offers the dialog again.
        AppContext.getAppPrefs().edit().putBoolean("is_shown_reauthority_dialog", true).apply();
    }

    private void refreshOptionsMenu() {
        // getActivity() is null while the fragment is detached, so the menu refresh is skipped
        // then.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The displayed remaining bytes come from getRemainBytes(); a value of 0 or less shows an
     * empty text.
     */
    private void updateRemainTime() {
        vipText.setVisibility(VpnState.isVip() ? View.VISIBLE : View.GONE);
        long remainBytes = VpnManager.getExistingInstance().getRemainBytes();
        if (remainBytes > 0) {
            remainText.setText(AppUtils.formatBytes(remainBytes));
        } else {
            remainText.setText("");
        }
    }

    private void updateStatus(int status) {
        // The scanning animator lives in the status image's tag. Cancelling it on every status
        // change stops the scanning motion as soon as any other status is shown.
        if (statusImage.getTag() instanceof ValueAnimator) {
            ValueAnimator animator = (ValueAnimator) statusImage.getTag();
            animator.cancel();
            statusImage.setTag(null);
        }

        // While scanning, taps and the shake effect are switched off, and activation then connects
        // automatically.
        connectLayout.setClickable(status != R.string.check_status_scaning);
        connectLayout.setShakeEnabled(status != R.string.check_status_scaning);
        statusText.setText(status);
        switch (status) {
            case R.string.check_status_scaning:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_scanning);
                // Keeps the returned animator in the tag so that the next updateStatus call can
                // cancel it.
                statusImage.setTag(ProgressAnimator.animate(statusImage, AppUtils.dpToPx(12), true));
                break;
            case R.string.check_status_retry:
                statusText.setTextColor(getResources().getColor(R.color.connect_retry));
                statusImage.setImageResource(R.drawable.ic_status_retry);
                break;
            case R.string.check_status_touch_to_connect:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connect);
                break;
            case R.string.check_status_connecting:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connect);
                break;
            case R.string.check_status_connected:
                statusText.setTextColor(getResources().getColor(R.color.connect_connected));
                statusImage.setImageResource(R.drawable.ic_status_connected);
                break;
        }
    }

    private int getElapsedSeconds() {
        // Falls back to 60 when more than a minute has passed, when the clock went backwards, or
        // when no server was selected yet (lastConnectTime of 0 gives a huge difference).
        // Otherwise it returns whole seconds, for example 12345 ms becomes 12.
        int elapsedSeconds = 60;
        long elapsedMills = System.currentTimeMillis() - lastConnectTime;
        if (elapsedMills > 0 && elapsedMills <= 60000) {
            // The int cast is exact because the value is at most 60000.
            elapsedSeconds = (int) elapsedMills;
            elapsedSeconds /= 1000;
        }

        return elapsedSeconds;
    }

    private void openConnectedScreen() {
        Intent intent = new Intent(getActivity(), ConnectedActivity.class);
        // The connected screen opens directly when ads are skipped or no interstitial is ready.
        // Otherwise the interstitial for the scene "connected" is shown, and this method does not
        // start the activity.
        if (AppUtils.shouldSkipAd(context)) {
            startActivity(intent);
        } else {
            if (InterstitialAdManager.hasReadyAd()) {
                InterstitialAdManager.showAd("connected");
            } else {
                startActivity(intent);
            }
        }
    }

    private Map<String, String> buildStatParams() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        // tried is the stored count of consecutive errors, which the success path resets to 0.
        int times = prefs.getInt("conn_vpn_error_count", 0);
        Map<String, String> values = new HashMap<>();
        values.put("tried", String.valueOf(times));
        values.put("country", AppUtils.getCountryCode(AppContext.getInstance()));

        return values;
    }

    private void startKeepAlive() {
        VpnServer server = VpnManager.getExistingInstance().getCurrentServer();
        if (server != null) {
            String host = server.getHost();
            // If no country was checked, null is stored along with the host.
            String country = AppContext.getAppPrefs().getString("checked_country", null);
            AccountUtils.saveKeepAliveState(context, host, 0, country);
            // keep_alive_ping is a number of minutes and defaults to 60, so the default interval
            // is 60 * 60 * 1000 = 3600000 ms. The first ping comes one interval from now.
            long delay = AppUtils.getConfig(context).optLong("keep_alive_ping", 60);
            delay = delay * 60 * 1000;

            Intent intent = new Intent(context, PingService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // connect. setRepeating therefore replaces the earlier alarm instead of adding another
            // one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm does not wake the device, so a ping that falls due during sleep runs
            // once the device is awake again.
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, delay,
                    pendingIntent);
        }
    }

    private void openNextScreen() {
        // Precedence: a pending promo opens the VIP screen first, then a pending app launch, and
        // otherwise the connected screen.
        if (PromoManager.pending) {
            Intent intent = new Intent(context, VipActivity.class);
            startActivity(intent);
        } else if (PromoManager.pendingLaunchPackage != null) {
            // The app tapped in MyAppFragment while disconnected opens once connected.
            AppUtils.launchApp(context, PromoManager.pendingLaunchPackage);
            // Clearing the package keeps the next successful connect from launching the same app
            // again.
            PromoManager.pendingLaunchPackage = null;
        } else {
            openConnectedScreen();
        }

        refreshOptionsMenu();
    }
}
