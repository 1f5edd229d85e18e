package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.velvovia.vpn.util.AppUtils;

/**
 * Container of the connect button that shakes itself every few seconds, while enabled, to invite a
 * tap.
 */
public class ShakeLayout extends FrameLayout {
    /**
     * Seconds between shakes; 0 or less means no shake is scheduled. Shared with the runnable,
     * which reads it each time it reposts itself.
     */
    private int autoShakeTime;
    private boolean shakeEnabled = true;

    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            if (shakeEnabled) {
                shake();
            }
            // Reposts even while shaking is disabled, so a later setShakeEnabled(true) resumes
            // shaking without another setAutoShakeTime call. 1000L keeps the multiplication in
            // long.
            postDelayed(this, autoShakeTime * 1000L);
        }
    };

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Seconds between two shakes; 0 or less turns the timer off.
     */
    public void setAutoShakeTime(int seconds) {
        autoShakeTime = seconds;
        // Dropping the pending run first keeps at most one in the queue. Without it, every call
        // would add another timer and shakes would come more often.
        removeCallbacks(shakeRunnable);
        if (seconds > 0) {
            postDelayed(shakeRunnable, seconds * 1000L);
        }
    }

    public void setShakeEnabled(boolean enabled) {
        shakeEnabled = enabled;
    }

    private void shake() {
        Animation animation = new TranslateAnimation(0, AppUtils.dpToPx(6), 0, 0);
        animation.setDuration(600);
        // Three full sine cycles in 600 ms, up to 6 px each way. The interpolation ends at 0, so
        // the view comes back to its place.
        animation.setInterpolator(new CycleInterpolator(3));
        startAnimation(animation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting timer. Nothing restarts it on re-attach; setAutoShakeTime has
        // to be called again.
        removeCallbacks(shakeRunnable);
    }
}
