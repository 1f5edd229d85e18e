package com.velvovia.vpn.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ProgressAnimator {

    /**
     * Moves the view around a circle of the given radius, one turn a second, and puts it back in
     * place when cancelled or done.
     */
    public static ValueAnimator animate(final View target, final int radius, boolean repeat) {
        // One turn is 0 to 2π radians. It starts at angle 0, i.e. radius pixels to the right of
        // the view's place.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(repeat ? ValueAnimator.INFINITE : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                target.setTranslationX((float) (radius * Math.cos(angle)));
                // Screen y grows downward: at angle π/2 with radius 10, the view sits 10 px below
                // its place.
                target.setTranslationY((float) (radius * Math.sin(angle)));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs after cancel. A repeating animator only ends that way, so callers
                // must keep it to cancel it.
                target.setTranslationX(0);
                target.setTranslationY(0);
            }
        });
        animator.start();
        return animator;
    }
}
