/*
 * Shows one page's thumbnail inside a frame whose padding on one side, chosen by the page's place,
 * opens a gap of slideOffset pixels. setPage stores the page, applies that padding at once and
 * loads the thumbnail with Picasso. The animated branch of updatePadding uses a single lazily
 * created ValueAnimator whose listener reads the current page's place on every frame, so a place
 * change while it runs changes which side grows. The width and height getters subtract the current
 * padding to give the size of the area left for the content.
 */
package com.dorrivel.pagesorting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

public class PageView extends FrameLayout {

    /**
     * The side of the view on which padding is opened; NONE means no side gets padding.
     */
    public enum Place {
        NONE,
        TOP,
        RIGHT,
        BOTTOM,
        LEFT
    }

    private Page page;
    private ImageView thumbnail;
    private int slideOffset;
    private ValueAnimator animator;

    public PageView(Context context) {
        super(context);
        init(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.page_view, this);
        thumbnail = (ImageView) findViewById(R.id.image);
        // The 30dp gap is converted to pixels once here, so every padding step uses the same pixel
        // value.
        slideOffset = AppUtils.dpToPx(30.0F);
    }

    private void updatePadding(boolean animated) {
        if (page != null) {
            if (animated) {
                final ValueAnimator animator = getAnimator();
                // Only the end value is set here; if the animator is already running it is not
                // restarted, and the running animation just moves toward the new target.
                animator.setIntValues(slideOffset);
                if (!animator.isRunning())
                    animator.start();
            } else {
                // Applies the final padding directly: RIGHT, for example, gives slideOffset on the
                // right and zero on the other three sides.
                switch (page.place) {
                    case NONE:
                        setPadding(0, 0, 0, 0);
                        break;
                    case TOP:
                        setPadding(0, slideOffset, 0, 0);
                        break;
                    case RIGHT:
                        setPadding(0, 0, slideOffset, 0);
                        break;
                    case BOTTOM:
                        setPadding(0, 0, 0, slideOffset);
                        break;
                    case LEFT:
                        setPadding(slideOffset, 0, 0, 0);
                        break;
                }
            }
        }
    }

    private ValueAnimator getAnimator() {
        if (animator == null) {
            animator = new ValueAnimator();
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (page != null) {
                        // The side of the current place takes the animated value, the other sides shrink towards zero.
                        float percent = animation.getAnimatedFraction();
                        int placePadding = (int) animation.getAnimatedValue();
                        // Each frame scales the padding the view has now, not the padding it had
                        // when the animation began, so these sides fall faster than linearly but
                        // still reach zero at fraction 1; for example, 30 at fraction 0.5 becomes
                        // 15, and at 0.6 that 15 becomes 6.
                        int paddingLeft = Math.round(getPaddingLeft() * (1 - percent));
                        int paddingTop = Math.round(getPaddingTop() * (1 - percent));
                        int paddingRight = Math.round(getPaddingRight() * (1 - percent));
                        int paddingBottom = Math.round(getPaddingBottom() * (1 - percent));
                        switch (page.place) {
                            case NONE:
                                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                break;
                            case TOP:
                                setPadding(paddingLeft, placePadding, paddingRight, paddingBottom);
                                break;
                            case RIGHT:
                                setPadding(paddingLeft, paddingTop, placePadding, paddingBottom);
                                break;
                            case BOTTOM:
                                setPadding(paddingLeft, paddingTop, paddingRight, placePadding);
                                break;
                            case LEFT:
                                setPadding(placePadding, paddingTop, paddingRight, paddingBottom);
                                break;
                        }
                    }
                }
            });
        }
        return animator;
    }

    public void setPage(final Page page) {
        // A null page is ignored, which leaves the previous page, its padding and its thumbnail in
        // place.
        if (page != null) {
            this.page = page;
            updatePadding(false);
            if (thumbnail != null) {
                Picasso.with(getContext()).load(String.format("pagethumb://%s?pageId=%d", page.name, page.pageId)).into(thumbnail);
            }
        }
    }

    public int getHeightWithoutPlace() {
        // Subtracts the vertical padding that a TOP or BOTTOM place adds: a view 200px high with
        // TOP and a 30px offset gives 170.
        return getHeight() - (getPaddingBottom() + getPaddingTop());
    }

    public Page getPage() {
        return page;
    }

    public Place getPlace() {
        // Falls back to NONE until a page has been set.
        return page != null ? page.place : Place.NONE;
    }

    public int getWidthWithoutPlace() {
        return getWidth() - (getPaddingLeft() + getPaddingRight());
    }

    @Override
    public String toString() {
        return String.format("%s", page.name);
    }

}
