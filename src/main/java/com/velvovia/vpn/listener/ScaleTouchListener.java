/*
 * Shrinks a touched view while a finger is held on it and restores it on release. It reports a tap
 * on its AppEntry only when the finger lifts without having drifted past the slop. Down starts the
 * press animation and sets the pressed flag. A move beyond touchSlop, or any other action such as
 * cancel, releases the view and clears the flag. Up releases the view but leaves the flag set.
 * When the release animation ends, the listener checks that shared flag and only then calls
 * onEntryClick.
 */
package com.velvovia.vpn.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.util.AppUtils;

public class ScaleTouchListener implements View.OnTouchListener {
    private AppEntry target;
    private AdLoadListener callback;
    private boolean pressed = false;
    private float downX = 0, downY = 0;
    /**
     * Pixel slop converted from 8 dp. It is compared against the distance moved from the down
     * position on each axis.
     */
    private float touchSlop;
    /**
     * Scale of the view at full press, with 1.0 as the resting size. Both animations use it as one
     * end of their range.
     */
    private float pressScale = 0.7f;
    private long animDuration = 100;

    public ScaleTouchListener(AppEntry target, AdLoadListener callback) {
        this.target = target;
        this.callback = callback;
        touchSlop = AppUtils.dpToPx(8);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A repeated down while already pressed keeps the original position and does not
                // restart the animation.
                if (!pressed) {
                    downX = event.getX();
                    downY = event.getY();
                    v.startAnimation(createPressAnimation());
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked on its own. For example, with a 16 px slop, a 20 px
                // horizontal drift cancels the press even if the vertical drift is zero.
                if (pressed && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) ) {
                    v.startAnimation(createReleaseAnimation());
                    // The flag is cleared before the release animation ends, so its end listener
                    // skips the callback.
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // pressed stays set so the end of the release animation notifies the callback
                if (pressed) {
                    v.startAnimation(createReleaseAnimation());
                }
                // performClick runs on every up, including after a drag cancelled the press. The
                // entry callback is the only action gated by the flag.
                v.performClick();
                break;
            default:
                // This covers cancel and any other action not handled above, and it ends the press
                // without a callback.
                if (pressed) {
                    v.startAnimation(createReleaseAnimation());
                    pressed = false;
                }
                break;
        }
        // Every event is consumed, so this listener receives the rest of the gesture.
        return true;
    }

    private Animation createPressAnimation() {
        // The scale pivots on the view's centre, at half its width and height.
        ScaleAnimation animation = new ScaleAnimation(1.0f, pressScale, 1.0f, pressScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDuration);
        // fillAfter holds the view at the pressed scale until the release animation starts.
        animation.setFillAfter(true);
        return animation;
    }

    private Animation createReleaseAnimation() {
        ScaleAnimation animation = new ScaleAnimation(pressScale, 1.0f, pressScale, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        // Only release animations carry the listener, so a press animation ending never triggers a
        // callback.
        animation.setAnimationListener(releaseListener);
        return animation;
    }

    private Animation.AnimationListener releaseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The flag is still true here only when the release was started by an up.
            if (pressed && callback != null) {
                callback.onEntryClick(target);
            }
            // The flag is reset so the next gesture starts unpressed.
            pressed = false;
        }
    };
}
