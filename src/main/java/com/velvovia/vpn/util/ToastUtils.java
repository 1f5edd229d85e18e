package com.velvovia.vpn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Safe from any thread: off the main thread the toast is posted to the main looper.
     */
    public static void showToast(final Context context, final int resId) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Toasts need the main looper, hence the posting below.
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void showLong(Context context, int resId) {
        // Unlike showToast, this must be called on the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
