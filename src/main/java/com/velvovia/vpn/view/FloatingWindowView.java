/*
 * Draws a small overlay window that shows whether the VPN is on, which network is in use, and a
 * traffic rate. The user can drag it, or tap it to open the VPN shortcut screen. The caller adds
 * it to the WindowManager and must hand the same LayoutParams to setParams, because dragging
 * rewrites their x and y and passes them to updateViewLayout. While the view is attached, a
 * receiver handles VPN status and speed broadcasts. When disconnected, setStatus takes the rate
 * from device traffic counters through getCurrentSpeedInSec, which shares lastTrafficBytes with
 * that receiver.
 */
package com.velvovia.vpn.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.TcpForwardServer;
import co.mellevel.lib.utils.VpnBroadcastActions;

import com.velvovia.vpn.app.VpnShortcutActivity;
import com.velvovia.vpn.config.AppUsage;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

/**
 * 悬浮窗
 */
public class FloatingWindowView extends LinearLayout {
    public static final String TAG = FloatingWindowView.class.getSimpleName();
    /**
     * Static and overwritten by each construction. They come from the inflated root's layout
     * params, so they hold whatever width and height the layout file declares.
     */
    public static int windowWidth;
    public static int windowHeight;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams defaultLayoutParams, layoutParams;
    private int screenHeight;
    private RelativeLayout rootLayout;
    private ImageView statusImage;
    private TextView speedText;
    private int startLayoutX, startLayoutY;
    private float touchDownX, touchDownY;
    private boolean animateToEdge = false;
    private boolean dragging = false;
    /**
     * A zero value means no previous sample exists. The next counter reading only seeds it, so
     * that reading reports a rate of 0 rather than the whole byte total since boot.
     */
    private long lastTrafficBytes = 0;
    private boolean attached = false;

    public FloatingWindowView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(this.context).inflate(R.layout.layout_floating_window_view, this);

        rootLayout = (RelativeLayout) findViewById(R.id.float_window_layout);
        statusImage = (ImageView) findViewById(R.id.vpn_status_imageview);
        speedText = (TextView) findViewById(R.id.vpn_speed_textview);

        // Runs before lastTrafficBytes has a sample, so when disconnected the first text shown is
        // a rate of 0.
        setStatus(AppUtils.getForegroundPackage());

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        windowWidth = rootLayout.getLayoutParams().width;
        windowHeight = rootLayout.getLayoutParams().height;

        setFocusableInTouchMode(true);
        defaultLayoutParams = new WindowManager.LayoutParams(screenWidth, screenHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        defaultLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reads layoutParams, so setParams must have been called before the first touch
                // reaches the view. The start position and raw touch point are saved so later
                // moves can be measured from them.
                startLayoutX = layoutParams.x;
                startLayoutY = layoutParams.y;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                Rect rect = new Rect();
                double distance = Math.sqrt(Math.pow(Math.abs(rect.centerX() - event.getRawX()), 2) + Math.pow(Math.abs(rect.centerY() - event.getRawY()), 2));
                if (distance < rect.width() / 3) {
                    layoutParams.x = rect.centerX() - getWidth() / 2;
                    layoutParams.y = rect.centerY() - getHeight() / 2;
                    windowManager.updateViewLayout(this, layoutParams);
                } else {
                    if (dragging) {
                        dragging = false;
                    }
                    // The window follows the finger by the raw offset from the down point. For
                    // example, start x 50, down at rawX 300 and now at 340 gives x = 90.
                    layoutParams.x = startLayoutX + (int) (event.getRawX() - touchDownX);
                    layoutParams.y = startLayoutY + (int) (event.getRawY() - touchDownY);
                    windowManager.updateViewLayout(this, layoutParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Up within 5 pixels of the down point on both axes counts as a tap. For example,
                // down at (100,200) and up at (103,198) launches the activity. Any failure from
                // that launch is only printed.
                if (Math.abs(event.getRawX() - touchDownX) <= 5 && Math.abs(event.getRawY() - touchDownY) <= 5) {
                    try {
                        launchVpnActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (animateToEdge) {
                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -screenHeight / 3);
                    anim.setDuration(200);
                    anim.setFillAfter(true);
                }
                break;
        }
        return true;
    }

    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VpnBroadcastActions.getStatusAction());
        intentFilter.addAction(VpnBroadcastActions.getSpeedAction());
        // Registered only in onAttachedToWindow and unregistered in onDetachedFromWindow, so each
        // attach is paired with one detach.
        context.registerReceiver(statusReceiver, intentFilter);
    }

    private void unregisterStatusReceiver() {
        context.unregisterReceiver(statusReceiver);
    }

    public void setStatus(String currentPkg) {
        if (VpnManager.getExistingInstance().isConnected()) {
            setVpnOnStatus(currentPkg);
        } else {
            updateIdleView();
            setSpeedInfo(getCurrentSpeedInSec());
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VpnBroadcastActions.getStatusAction().equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                // Status values -1, 0 and 8 re-run setStatus against the current foreground
                // package; other values leave the view as it is.
                if (status == -1 || status == 0) {
                    setStatus(AppUtils.getForegroundPackage());
                } else if (status == 8) {
                    setStatus(AppUtils.getForegroundPackage());
                }

                // Any status broadcast clears the sample, so the next idle rate reading starts
                // again from 0.
                lastTrafficBytes = 0;

            } else if (VpnBroadcastActions.getSpeedAction().equals(intent.getAction())) {
                long uploadSpeed = intent.getLongExtra("upload_speed", 0);
                long downloadSpeed = intent.getLongExtra("down_speed", 0);
                // Upload and download are added and shown as one rate.
                setSpeedInfo(uploadSpeed + downloadSpeed);
            }
        }
    };

    private void updateIdleView() {
        if (AppUtils.isWifiConnected(context)) {
            statusImage.setImageResource(R.drawable.icon_wifi);
        } else {
            statusImage.setImageResource(R.drawable.icon_mobile_data);
        }
        speedText.setVisibility(VISIBLE);
        rootLayout.setBackgroundResource(R.drawable.shape_rectangle_round_corner_gray);
    }

    /**
     * VPN已开启的视图状态
     */
    private void setVpnOnStatus(String currentPackageName) {
        // With no foreground package the whole on-state update is skipped, and the view keeps its
        // previous look.
        if (!TextUtils.isEmpty(currentPackageName)) {
            int currentApkUid = 0;

            // An unmatched package leaves uid 0, and findStrategy is asked about uid 0.
            if (PromoManager.appUsages != null) {
                for (AppUsage appUsage : PromoManager.appUsages) {
                    if (currentPackageName.equals(appUsage.packageName)) {
                        currentApkUid = appUsage.uid;
                        break;
                    }
                }
            }

            TcpForwardServer.ForwardStrategy forwardStrategy = ForwardStrategyManager.getInstance().findStrategy(currentApkUid);

            // DIRECT hides the rate on a gray background, and FORWARD shows it on green. Any other
            // strategy changes only the icon.
            if (forwardStrategy == TcpForwardServer.ForwardStrategy.DIRECT) {
                speedText.setVisibility(GONE);
                rootLayout.setBackgroundResource(R.drawable.shape_rectangle_round_corner_gray);
            } else if (forwardStrategy == TcpForwardServer.ForwardStrategy.FORWARD) {
                speedText.setVisibility(VISIBLE);
                rootLayout.setBackgroundResource(R.drawable.shape_rectangle_round_corner_green);
            }
            statusImage.setImageResource(R.drawable.icon_vpn_key);
        }
    }

    private void setSpeedInfo(long speed) {
        speedText.setText(AppUtils.formatBytes(speed) + "/s");
    }

    /**
     * 计算流量速度
     *
     * @return 自上次调用以来的流量字节数
     */
    private long getCurrentSpeedInSec() {
        // Sums the two counters and returns the growth since the previous call. For example,
        // readings of 1500 and then 1800 return 0 and then 300. The caller labels the result per
        // second whatever the time between calls.
        long[] result = AppUtils.getTrafficBytes();
        long currentBytes = result[0] + result[1];

        if (lastTrafficBytes == 0) {
            lastTrafficBytes = currentBytes;
        }

        long speed = currentBytes - lastTrafficBytes;
        lastTrafficBytes = currentBytes;
        return speed;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    public void launchVpnActivity() {
        Intent intent = new Intent(getContext(), VpnShortcutActivity.class);
        // A new-task flag is needed because the view's context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Analytics.logEvent(context, "stat_3_0_0_float_window_clicked");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerStatusReceiver();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unregisterStatusReceiver();
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }
}
