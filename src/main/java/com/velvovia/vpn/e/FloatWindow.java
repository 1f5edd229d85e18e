/*
 * Keeps a single overlay view for the whole process, which can be attached to and removed from the
 * window manager and shows a status string. The view and its layout parameters are built once,
 * from the Context passed to the first getInstance call; later contexts are ignored. show and hide
 * check whether the view is attached, so repeated calls do nothing. Both print and swallow window
 * manager errors.
 */
package com.velvovia.vpn.e;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.FloatingWindowView;

public class FloatWindow {
    public static final String TAG = FloatWindow.class.getSimpleName();

    /**
     * Held in a static field, so the first Context passed in stays referenced for as long as the
     * process runs.
     */
    private static FloatWindow instance;

    private Context context;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private FloatingWindowView floatView;

    private FloatWindow(Context context) {
        this.context = context;
        initView();
    }

    public static FloatWindow getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatWindow.class) {
                if (instance == null) {
                    instance = new FloatWindow(context);
                }
            }
        }
        return instance;
    }

    private void initView() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatView = new FloatingWindowView(context);

        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            // A system overlay type, so addView needs overlay permission; if it is refused, the
            // exception is printed by show.
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable and not touch-modal, so key input goes elsewhere and touches outside
            // the view reach the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // With top-left gravity, x and y are offsets from the screen's top-left corner,
            // placing the view at the left edge 70 dp down.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // The size is read from FloatingWindowView's static fields once, at construction.
            layoutParams.width = FloatingWindowView.windowWidth;
            layoutParams.height = FloatingWindowView.windowHeight;
            layoutParams.x = 0;
            layoutParams.y = AppUtils.dpToPx(70);
        }
    }

    public void show() {
        try {
            if (floatView != null && !floatView.isAttached()) {
                // The view is given the same params object that is added to the window manager.
                floatView.setParams(layoutParams);
                windowManager.addView(floatView, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        try {
            if (floatView != null && floatView.isAttached()) {
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the view whether or not it is attached.
     */
    public void setStatus(String status) {
        if (floatView != null) {
            floatView.setStatus(status);
        }
    }

}
