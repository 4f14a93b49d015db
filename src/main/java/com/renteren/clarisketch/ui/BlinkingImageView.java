/*
 * Shows an image that blinks while attached to a window. Each attach builds a fresh alpha
 * animation and starts it; detach clears it and drops the reference, so every attach starts a new
 * cycle.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class BlinkingImageView extends ImageView {
    private Animation blinkAnimation;

    public BlinkingImageView(Context context) {
        super(context);
    }

    public BlinkingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlinkingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void createAnimation() {
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new BlinkInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        // With the step interpolator and reverse repeats, the view is visible 250 ms, hidden 500
        // ms, visible 500 ms, and so on.
        blinkAnimation.setRepeatMode(Animation.REVERSE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createAnimation();
        if (blinkAnimation != null) {
            startAnimation(blinkAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        blinkAnimation = null;
        super.onDetachedFromWindow();
    }

    class BlinkInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Maps the first half of each 500 ms pass to alpha 1 and the second half to alpha 0,
            // so visibility switches with no gradual fade.
            if (input <= 0.5f) return 0.0f;
            else return 1.0f;
        }
    }
}
