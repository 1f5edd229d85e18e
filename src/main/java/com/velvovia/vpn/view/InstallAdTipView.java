/*
 * Shows a banner across the top of the screen in a system overlay window, using one shared
 * instance. The banner fades in over 500 ms, stays for 5 seconds, and slides up out of view. show
 * and hide are coordinated through the shown flag, the cancel button's clickability and a Handler
 * whose message 0 calls hide. The cancel button and the timed dismissal therefore end in the same
 * path.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

public class InstallAdTipView extends LinearLayout {
    /**
     * Created by the first getInstance call with that call's context, and kept for every later
     * call.
     */
    private static InstallAdTipView sInstance;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView cancelView;
    private int tipHeight;
    private boolean shown = false;
    /**
     * Built with no Looper argument, so it binds to the creating thread's Looper; getInstance must
     * run on a thread that has one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hide();
                    break;
            }
        }
    };

    private InstallAdTipView(Context context) {
        super(context);
        initView(context);
    }

    public static InstallAdTipView getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallAdTipView(context);
        }

        return sInstance;
    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.layout_install_ad_tip, this);
        // Size classes LARGE and above get an 80 dp banner with more padding and 18 sp text;
        // smaller screens get 60 dp.
        if (isLargeScreen(context)) {
            tipHeight = AppUtils.dpToPx(80);
            LinearLayout tipLayout = (LinearLayout) root.findViewById(R.id.tipLayout);
            tipLayout.setPadding(0, AppUtils.dpToPx(14), 0, AppUtils.dpToPx(14));
            TextView tipTextView = (TextView) root.findViewById(R.id.installTipTextView);
            tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            tipHeight = AppUtils.dpToPx(60);
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        cancelView = (ImageView) root.findViewById(R.id.cancelTipView);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the pending timed message first, so a cancel tap triggers hide now and
                // not a second time later.
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
        });

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // The banner takes no key focus, and touches outside it go to the windows below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = tipHeight;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    private boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void hide() {
        try {
            // Disabling the button stops a second hide during the 500 ms slide. The window is
            // removed only after the slide ends, and the translation is reset so the next show
            // starts in place.
            cancelView.setClickable(false);
            animate().translationYBy(-tipHeight).setDuration(500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTranslationY(0);
                    windowManager.removeView(InstallAdTipView.this);
                    shown = false;
                }
            }, 500);
        } catch (Exception e) {
            shown = false;
        }
    }

    public void show() {
        // The flag stops a second addView of the same view. The cancel button stays disabled until
        // the fade-in ends, and only then does the 5 second auto-hide begin.
        if (!shown) {
            try {
                cancelView.setClickable(false);
                shown = true;
                windowManager.addView(this, layoutParams);
                clearAnimation();
                AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                alphaAnim.setDuration(500);
                alphaAnim.setFillBefore(true);
                startAnimation(alphaAnim);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelView.setClickable(true);
                        handler.sendEmptyMessageDelayed(0, 5000);  //hide after 5 seconds
                    }
                }, 500);
            } catch (Exception e) {
                shown = false;
            }
        }

    }
}
