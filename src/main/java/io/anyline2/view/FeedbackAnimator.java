/*
 * Runs a linear 0-to-1 animation over 1.5 seconds and invalidates the given view on every step, so
 * the view redraws and can read the current fraction; startAnimation restarts a running animation,
 * stopAnimation cancels it.
 */
package io.anyline2.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Drives the ANIMATED_RECT feedback: a 0..1 fraction that FeedbackDrawer reads on every frame.
 */
public class FeedbackAnimator {

    private static final long DURATION_MS = 1500L;

    private final ValueAnimator animator;

    public FeedbackAnimator(final AnylineFeedbackView view) {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> view.invalidate());
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    public void startAnimation() {
        animator.start();
    }

    public void stopAnimation() {
        animator.cancel();
    }
}
