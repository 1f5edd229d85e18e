package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.MotionEvent;

import free.indiavpn.unblock.proxy.R;

/**
 * Hint shown over the store page, telling how to rate; any touch closes it.
 */
public class RateHintActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also closes on a touch outside the window.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_rate_hint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Closes on release rather than press, and consumes that event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
