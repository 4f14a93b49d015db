/*
 * Popup base view that becomes visible with a scale-and-slide animation growing from the point
 * held in center toward its own center. Devices before Honeycomb MR1, or durations under 50 ms,
 * show it at once without animating.
 */
package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.renteren.language.AppUtils;

/**
 * View that is shown as a simple popup with a scale-in animation.
 */
public class PopupView extends HintView {

    private int animationDuration = 250;

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopupView(Context context) {
        super(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    private void animateIn(final View view, int duration) {
        if (!AppUtils.isHoneycombMr1OrLater() || duration < 50) {
            view.setVisibility(VISIBLE);
            return;
        }
        final PointF origin = new PointF();
        if (center != null) {
            origin.set(center.x - (getLeft() + Math.round(getWidth() / 2f)), center.y - (getTop() + Math.round(getHeight() / 2f)));
        }
        // The start state is set before VISIBLE so the first frame does not show the full-size
        // view.
        view.setScaleX(0);
        view.setScaleY(0);
        view.setTranslationX(origin.x);
        view.setTranslationY(origin.y);
        view.setVisibility(VISIBLE);
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.setScaleX(interpolatedTime);
                view.setScaleY(interpolatedTime);
                view.setTranslationX((1f - interpolatedTime) * origin.x);
                view.setTranslationY((1f - interpolatedTime) * origin.y);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        view.startAnimation(anim);
    }

    public void show() {
        animateIn(this, animationDuration);
    }

    /**
     * Returns minus 10 dp as the position correction.
     */
    @Override
    protected int getPositionCorrection() {
        return -AppUtils.dpToPx(10.0F);
    }
}
