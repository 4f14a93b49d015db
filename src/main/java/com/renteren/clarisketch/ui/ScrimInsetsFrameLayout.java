/*
 * FrameLayout that paints a scrim drawable over the system window inset areas after its children
 * are drawn. fitSystemWindows keeps a copy of the insets, enables drawing when a scrim exists,
 * schedules a redraw and passes the insets to an optional callback. draw then fills top, bottom,
 * left and right strips from those insets. Until insets arrive, nothing extra is painted.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renteren.clarisketch.R;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface InsetsCallback {
        void onInsetsChanged(Rect insets);
    }

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the ScrimInsetsView styleable is the scrim drawable; setWillNotDraw(true)
        // skips drawing until fitSystemWindows enables it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if(a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if(insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible area instead of
            // moving with scrolled content.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a scrim to paint.
        this.setWillNotDraw(scrimDrawable == null);
        postInvalidateOnAnimation();
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        // The insets are not applied as padding here, and returning true reports them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the scrim request redraws of this view; it is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Allows the calling container to specify a callback for custom processing when insets change.
     * @param insetsCallback a callback to trigger upon changes to the insets.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
