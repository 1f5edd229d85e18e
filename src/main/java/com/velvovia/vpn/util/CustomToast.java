package com.velvovia.vpn.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * A toast-like window with a duration of any length in milliseconds.
 */
public class CustomToast {
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private View view;
    private int duration;

    public CustomToast(Context context) {
        // The application context is used so the window manager does not keep an activity.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        // Neither focusable nor touchable, so taps and keys reach the screen below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        params.gravity = gravity;
        params.x = xOffset;
        params.y = yOffset;
    }

    public void setAnimation(int styleResId) {
        params.windowAnimations = styleResId;
    }

    /**
     * Adds the window and removes it once the duration has passed.
     */
    public void show() {
        // params are applied here. setGravity and setAnimation after show do not move the shown
        // window. Adding a view that is already showing throws.
        windowManager.addView(view, params);
        // The duration defaults to 0, which dismisses as soon as the message runs.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }

    /**
     * Removes the window if it is showing; otherwise does nothing.
     */
    public void dismiss() {
        // removeView throws for a view that is not added, so a dismiss before or after the timer
        // stays harmless.
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }
}
