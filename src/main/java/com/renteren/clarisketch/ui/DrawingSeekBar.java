package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SeekDrawingCommand;
import com.renteren.clarisketch.model.EnabledFlag;
import com.renteren.clarisketch.model.PageSegmentList;
import com.renteren.clarisketch.model.ValueHolder;
import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;

import java.util.List;

/**
 * Seek bar that draws a drawing's page segments as separate track pieces with gaps between them,
 * with elapsed and total time labels on either side. Progress uses the same units as segment
 * endTime, and maxProgress is their sum.
 */
public class DrawingSeekBar extends View {
    /**
     * Guards the segment list and the values derived from it.
     */
    private final Object lock = new Object();
    /**
     * List of point segments to be drawn.
     */
    private List<PageSegmentList.PageSegment> segments;
    /**
     * Height in px of the track, the bar on which progress is shown.
     */
    private int trackHeight = 5;
    /**
     * Thumb diameter in px. It is determined by track height.
     */
    private int thumbDiameter;
    /**
     * The size in px of the thumb halo, visible while dragging.
     */
    private int haloSize = 16;
    /**
     * Current progress.
     */
    private int progress;
    /**
     * Max progress, the sum of all segments.
     */
    private int maxProgress;
    /**
     * Color of the track beyond the progress point (inactive).
     */
    private int inactiveColor;
    /**
     * Color of the track behind the track point (active).
     */
    private int activeColor;
    /**
     * The color of the time labels.
     */
    private int labelColor;
    /**
     * Track paint object.
     */
    private Paint trackPaint;
    /**
     * Text paint object.
     */
    private Paint textPaint;
    /**
     * Min time bounds required for displaying time.
     */
    private Rect timeBounds = new Rect();
    /**
     * A gap between drawing segments.
     */
    private int segmentGap;
    /**
     * Minimum width in px of the active part of a segment.
     */
    private int minStepWidth;
    /**
     * Used to draw a halo around the drag position circle.
     * When thumb dragging is detected, we set it to `true`.
     */
    private boolean dragging = false;
    /**
     * Progress bar rectangle.
     */
    private Rect trackRect = new Rect();

    public DrawingSeekBar(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public DrawingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public DrawingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public DrawingSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Set progress based on touch point (x, y).
     */
    private void updateFromTouch(float x, float y) {
        int p, prevP;
        Rect bound = new Rect();
        // Segments and maxProgress are replaced by the bus handler, so the whole mapping is
        // computed under the lock.
        synchronized (lock) {
            if (segments != null && segments.size() > 0) {
                // Pixels per progress unit. This is the width left after padding, both time
                // labels, one gap beside each label and the gaps between segments. Example: width
                // 600, no padding, label 50, gap 5, 3 segments, maxProgress 100 gives
                // (600-100-10-10)/100 = 4.8.
                float segmentW = (float) (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * timeBounds.width() - 2 * segmentGap - (segments.size() - 1) * segmentGap) / maxProgress;
                // The first segment starts after the left padding, the left label and one gap.
                p = getPaddingLeft() + timeBounds.width() + segmentGap;
                prevP = 0;

                // prepare the area for a given segment
                for (PageSegmentList.PageSegment entry : segments) {
                    int currP = p + Math.round(entry.endTime * segmentW);
                    // The hit area includes the gap after the segment, so a touch in a gap maps to
                    // the end of the segment before it.
                    bound.set(p, 0, currP + segmentGap, getHeight());
                    // Only checked on the first pass: a touch left of the first segment maps to 0.
                    if (entry == segments.get(0) && x < p) {
                        // if first segment and out of bound, set 0 progress
                        setPositionByFinger(0);
                        return;
                    }
                    // Only checked on the last pass: a touch right of the last segment maps to
                    // maxProgress.
                    if (entry == segments.get(segments.size() - 1) && x > currP) {
                        // if last segment and out of bound, set max progress
                        setPositionByFinger(maxProgress);
                        invalidate();
                        return;
                    }
                    // A touch above or below the view matches no area and leaves progress
                    // unchanged.
                    if (bound.contains((int) x, (int) y)) {
                        // if segment is touched and has gap bounds set to segment end
                        // otherwise, set to relative position in the segment
                        if (x > bound.right - segmentGap) {
                            setPositionByFinger(entry.endTime + prevP);
                        } else {
                            // Example: bound.left 60, segment 48 px plus gap 5, x 84 gives
                            // fraction 0.5. With endTime 10 and prevP 20, progress becomes 25.
                            float fraction = (x - bound.left) / (bound.width() - segmentGap);
                            setPositionByFinger(Math.round(entry.endTime * fraction + prevP));
                        }
                        return;
                    }
                    // Advance to the next segment's left edge and to the progress already covered.
                    p = currP + segmentGap;
                    prevP += entry.endTime;
                }
            }
        }
    }

    /**
     * Read size, color and other attribute values from the styles.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawingSeekBar);
            // Indices 0 to 4 follow the attribute order of R.styleable.DrawingSeekBar. Size
            // strings are parsed as dimensions, with dp defaults.
            trackHeight = Math.round(DimenParser.parseOrDefault(a.getString(0), AppUtils.dpToPx(4.0F)));
            // Only set when attributes are given. Otherwise sizes keep their field values and
            // colors stay 0.
            thumbDiameter = trackHeight * 2;
            haloSize = Math.round(DimenParser.parseOrDefault(a.getString(1), AppUtils.dpToPx(28.0F)));
            inactiveColor = a.getColor(2, 0x44757575);
            activeColor = a.getColor(3, 0xff757575);
            labelColor = a.getColor(4, 0xff757575);
            a.recycle();
        }
        trackPaint = new Paint();
        trackPaint.setStrokeWidth(AppUtils.dpToPx(1.0F));
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(inactiveColor);
        trackPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(AppUtils.spToPx(14.0F));
        textPaint.setColor(labelColor);
        // The sample "00:00" sizes both label slots, and the track geometry in touch and draw
        // depends on its width.
        textPaint.getTextBounds("00:00", 0, 5, timeBounds);

        // Initial gap. It is replaced by a count-based gap when segments arrive.
        segmentGap = AppUtils.dpToPx(5.0F);
        minStepWidth = AppUtils.dpToPx(1.0F);
    }

    /**
     * Set drag states on drag start.
     */
    private void onTouchStart(MotionEvent event) {
        // Announces the start of a drag. onTouchEnd posts false.
        de.greenrobot.event.EventBus.getDefault().post(new EnabledFlag(true));
        dragging = true;
        updateFromTouch(event.getX(), event.getY());
    }

    /**
     * Remove drag states on drag stop (finger up).
     */
    private void onTouchEnd(MotionEvent event) {
        de.greenrobot.event.EventBus.getDefault().post(new EnabledFlag(false));
        dragging = false;
        // The finger-up position is applied as the final seek.
        updateFromTouch(event.getX(), event.getY());
    }

    /**
     * Assign the bounded position of the progress.
     */
    private void onTouchMove(MotionEvent event) {
        updateFromTouch(event.getX(), event.getY());
    }

    /**
     * Set internal progress and notify listeners about it.
     *
     * @param position {@code int} The progress to be set.
     */
    private void setPositionByFinger(int position) {
        // Not clamped, since updateFromTouch only produces values from 0 to maxProgress. Listeners
        // get a SeekDrawingCommand only when the context implements CommandListener.
        progress = position;
        invalidate();
        if (getContext() instanceof CommandListener) {
            ((CommandListener) getContext()).onCommand(new SeekDrawingCommand(progress));
        }
    }

    /**
     * Set the internal progress of the drawing seek bar, beyond touch.
     *
     * @param progressValue {@code int} The progress to be set.
     */
    private void setProgress(int progressValue) {
        // Clamped to 0..maxProgress. No command is sent, so progress coming from the bus is not
        // echoed back as a seek.
        progress = Math.max(0, Math.min(progressValue, maxProgress));
        invalidate();
    }

    /**
     * Without this, the event bus would not be used.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration delivers the last PageSegmentList and ValueHolder posted before this
        // view was attached.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    /**
     * Without this, the event bus would not be unsubscribed.
     */
    @Override
    protected void onDetachedFromWindow() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Main point to draw the widget: the track lines and progress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The track is centered in the halo height below top padding. Example: padding 0, halo 16,
        // track 4 gives trackY 8 and trackItemY 6.
        int trackY = getPaddingTop() + Math.round((float) haloSize / 2);
        int trackItemY = getPaddingTop() + Math.round(((float) haloSize / 2) - ((float) trackHeight / 2));
        synchronized (lock) {
            if (segments != null && segments.size() > 0) {
                // currP is the position marker for a current segment while p is for the previous series of segments
                int p, prevP, currP;
                // Same formula as updateFromTouch. The two must stay in sync or touches will not
                // match what is drawn.
                float segmentW = (float) (canvas.getWidth() - getPaddingLeft() - getPaddingRight() - 2 * timeBounds.width() - 2 * segmentGap - (segments.size() - 1) * segmentGap) / maxProgress;

                p = getPaddingLeft() + timeBounds.width() + segmentGap;
                prevP = 0;

                // draw track background for each segment w/o rounded pads
                for (PageSegmentList.PageSegment pl : segments) {
                    int offsetP = progress - prevP;
                    currP = p + Math.round(pl.endTime * segmentW);
                    trackRect.set(p, trackItemY, currP, trackItemY + trackHeight);
                    if (progress >= prevP + pl.endTime) {
                        // progress is beyond this block
                        trackPaint.setColor(activeColor);
                        canvas.drawRect(trackRect, trackPaint);
                    } else if (offsetP < 0) {
                        // progress has not reached this block yet, draw it as inactive
                        trackPaint.setColor(inactiveColor);
                        canvas.drawRect(trackRect, trackPaint);
                    } else {
                        // progress is within this block: at first draw the active part
                        int leftB = p;
                        // The active part is at least minStepWidth wide, so progress at a
                        // segment's start is still visible.
                        int rightB = p + Math.max(minStepWidth, Math.round(offsetP * segmentW));
                        trackRect.set(leftB, trackItemY, rightB, trackItemY + trackHeight);
                        trackPaint.setColor(activeColor);
                        canvas.drawRect(trackRect, trackPaint);

                        // secondly, process inactive part
                        leftB = p + Math.max(minStepWidth, Math.round(offsetP * segmentW));
                        rightB = currP;
                        trackRect.set(leftB, trackItemY, rightB, trackItemY + trackHeight);
                        trackPaint.setColor(inactiveColor);
                        canvas.drawRect(trackRect, trackPaint);
                    }
                    // A boundary value belongs to the next segment's left edge. Only the last
                    // segment draws the thumb at maxProgress.
                    if (progress >= prevP && (progress < prevP + pl.endTime || prevP + pl.endTime == maxProgress)) {
                        // progress is within this block, or at the end of the last one
                        trackPaint.setColor(activeColor);
                        int progressPos = p + Math.max(minStepWidth, Math.round(offsetP * segmentW));
                        canvas.drawCircle(progressPos, trackY, (float) thumbDiameter / 2, trackPaint);
                        if (dragging) {
                            // The halo is the active color at reduced alpha.
                            trackPaint.setAlpha(64);
                            canvas.drawCircle(progressPos, trackY, ((float) haloSize / 2), trackPaint);
                            trackPaint.setAlpha(256);
                        }
                    }
                    p = currP + segmentGap;
                    prevP += pl.endTime;
                }
            }
        }
        // draw time markers
        canvas.drawText(AppUtils.formatTime(progress), getPaddingLeft(), trackY + (float) timeBounds.height() / 2, textPaint);
        canvas.drawText(AppUtils.formatTime(maxProgress), canvas.getWidth() - getPaddingRight() - timeBounds.width(), trackY + (float) timeBounds.height() / 2, textPaint);
    }

    /**
     * Draw segments on the progress bar.
     */
    public void onEventMainThread(PageSegmentList event) {
        synchronized (lock) {
            segments = event.getSegments();
            // Recomputed from scratch on every segment list.
            maxProgress = 0;
            for (PageSegmentList.PageSegment pl : segments) {
                maxProgress += pl.endTime;
            }
            // The gap shrinks as segments grow: up to 5 gives 5dp, 6 to 15 gives 3dp, more than 15
            // gives 1dp.
            if (segments != null && segments.size() > 5) {
                if (segments.size() > 5 && segments.size() <= 15) {
                    segmentGap = AppUtils.dpToPx(3.0F);
                } else {
                    segmentGap = AppUtils.dpToPx(1.0F);
                }
            } else {
                segmentGap = AppUtils.dpToPx(5.0F);
            }
        }
        // Redraw is requested outside the lock.
        invalidate();
    }

    /**
     * Receive the current progress event from a drawing.
     */
    public void onEventMainThread(ValueHolder event) {
        setProgress(event.getValue());
    }

    /**
     * Calculate bounds of the drawing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Enough for padding plus the taller of halo and track.
        int desiredHeight = (int) Math.floor(getPaddingTop() + Math.max(haloSize, trackHeight) + getPaddingBottom());
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int height;
        // Width always takes the spec size, whatever the mode.
        int width = widthSize;

        // Measure drawing height
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        // MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Process touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the whole gesture, including moves and up.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onTouchStart(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onTouchMove(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            onTouchEnd(event);
        }
        return true;
    }
}
