/*
 * Draws a compact recording indicator: a row of level bars (or a muted or limit message in their
 * place), a progress bar against the recorder's time limit, the elapsed time, and a mic icon that
 * pulses on each new sample. StyleSettings events reach onEventMainThread through EventBus. That
 * method updates the level queue, duration and muted flag and then invalidates, and onDraw reads
 * only that state. onMeasure sets the bar geometry and icon size, and onAttachedToWindow loads the
 * icons, so both must run before the first draw. A tap sends a mute-toggle command to a hosting
 * CommandListener context.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.media.VoiceRecorder;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;
import com.renteren.language.ThemeColors;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecordingStatus extends View {
    /**
     * Number of bar slots drawn and the cap on how many samples levels keeps; default 15,
     * overridable from the layout attribute.
     */
    private int barCount = 15;
    private float barHeight;
    private float barWidth;
    private float barSpacing;
    private float progressHeight;
    private float progressMargin;

    private Paint paint;
    private RectF bounds = new RectF();
    private boolean pressed = false;
    private float textSize;
    private float smallTextSize;

    private RectF barRect = new RectF();

    private String timeText = "";
    private int barsWidth;

    private Rect iconBounds = new Rect();
    private PointF iconSize = new PointF();
    private BitmapDrawable micGrayIcon;
    private BitmapDrawable micRedIcon;

    /**
     * Accepted samples, oldest at the head; new ones are appended at the tail.
     */
    private ArrayDeque<Integer> levels = new ArrayDeque<>();
    /**
     * Largest value left in levels, used as the full-height reference; recomputed by trimLevels.
     */
    private int maxLevel = 0;

    /**
     * Opacity of the red mic overlay: set to 1 on each accepted sample and halved on every draw.
     */
    private float pulseAlpha = 0;

    private boolean muted = false;
    private Animation blinkAnimation;
    private int duration;
    private boolean maxReached = false;


    public RecordingStatus(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public RecordingStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RecordingStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RecStatus);
            // Index 0 is the first attribute of the RecStatus styleable; 15 stays when the
            // attribute is absent.
            barCount = ta.getInt(0, 15);
            ta.recycle();
        }
        textSize = DimenParser.parse("20dp");
        smallTextSize = DimenParser.parse("14dp");
        // One paint serves all drawing; onDraw sets color and text size before each use, so values
        // left from an earlier step do not leak.
        paint = new Paint();
        paint.setColor(ThemeColors.accentColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        // Stroke width only affects the diagonal line drawn over the icon when muted.
        paint.setStrokeWidth(AppUtils.dpToPx(1));
    }

    /**
     * Draw text that will fit inside give width, otherwise elide and append '.'
     **/
    private void drawTruncatedText(Canvas canvas, String text, float width, float y, Paint paint) {
        // width is both the widest allowed text and the x of its right edge, so the text ends at
        // width. When too wide, the last char becomes '.', then each pass drops two chars and adds
        // '.', one shorter per pass until it fits or is two chars long; "Muted" goes "Mute.",
        // "Mut.", "Mu.", "M.".
        float tw = 0;
        tw = paint.measureText(text);
        if (tw>width) {
            text = text.substring(0, text.length() - 1) + ".";
        }

        while (tw>width && text.length()>2) {
            text = text.substring(0, text.length() - 2) + ".";
            tw = paint.measureText(text);
        }

        canvas.drawText(text, width - tw, y, paint);
    }

    class BlinkInterpolator implements Interpolator
    {
        @Override
        public float getInterpolation(float input) {
            // A step curve: 0 until 80% of each pass, then 1, so alpha jumps between opaque and
            // transparent instead of fading.
            return (input <= 0.8f) ? (0) : (1);
        }
    }

    private void startBlink() {
        // Animates the whole view; REVERSE with INFINITE mirrors each 500 ms pass, blinking until
        // clearAnimation.
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new BlinkInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        startAnimation(blinkAnimation);
    }

    private void stopBlink() {
        if (blinkAnimation != null) {
            clearAnimation();
            // Nulling allows onEventMainThread to start a new blink later, since it only starts
            // one while blinkAnimation is null.
            blinkAnimation = null;
        }
    }

    protected void trimLevels() {
        while (levels.size() > barCount) {
            // remove() takes from the head, so the oldest go first; with barCount 15, adding a
            // 16th sample drops one.
            levels.remove();
        }

        // Find highest sample to scale other samples against.
        int highest = 0;
        for (int i : levels) {
            highest = Math.max(i, highest);
        }
        // Recomputed after trimming because a dropped sample may have been the maximum.
        maxLevel = highest;
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration routes StyleSettings events to onEventMainThread; undone in
        // onDetachedFromWindow.
        EventBus.getDefault().register(this);
        micGrayIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mic_gray));
        micRedIcon  = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.mic_red));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (micGrayIcon != null) {
            // Bitmaps are recycled and dropped on detach and decoded again on the next attach;
            // onDraw uses them without a null check.
            micGrayIcon.getBitmap().recycle();
            micGrayIcon = null;
        }
        if (micRedIcon != null) {
            micRedIcon.getBitmap().recycle();
            micRedIcon = null;
        }
        stopBlink();
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Container (for click highlighting)
        paint.setColor(pressed ? 0xdddddddd : 0xddffffff);
        canvas.drawRoundRect(bounds, 6, 6, paint);

        paint.setColor(ThemeColors.accentColor);

        int offset = getPaddingTop();
        // Bars are right-aligned: with barCount 15 and 5 samples the first bar starts at slot 10,
        // so the newest is in the last slot.
        int left = (int)((barCount-levels.size()) * (barWidth+barSpacing)) + getPaddingLeft();
        if (!muted) {
            for (int l : levels) {
                // Each bar rises from the bottom of the bar area by l / maxLevel of barHeight;
                // maxLevel 200 and l 50 give a quarter-height bar.
                barRect.set(left, offset + barHeight - ((l / (float)maxLevel) * barHeight), left + barWidth, offset + barHeight);
                canvas.drawRect(barRect, paint);

                left += barWidth+barSpacing;
            }
        } else {
            // While muted, a message replaces the bars, right-aligned to the bar area with its
            // baseline at their bottom; the limit message wins over the muted one.
            if (maxReached) {
                // Max recording length reached
                paint.setTextSize(smallTextSize);
                drawTruncatedText(canvas, getResources().getString(R.string.max_rec_reached), getPaddingLeft() + barsWidth, offset+barHeight, paint);
            } else {
                // Muted mic
                paint.setTextSize(smallTextSize);
                drawTruncatedText(canvas, getResources().getString(R.string.mic_muted), getPaddingLeft() + barsWidth, offset + barHeight, paint);
            }
        }

        // Progress bar (below waveform)
        int progressTop = (int)(getPaddingTop() + barHeight + progressMargin);
        paint.setColor(0x44999999);
        barRect.set(getPaddingLeft(),                   progressTop, getPaddingLeft() + barsWidth,                  progressTop + progressHeight);
        canvas.drawRect(barRect, paint);
        paint.setColor(ThemeColors.accentColor);
        // The accent fill covers duration / limit of barsWidth, capped at barsWidth; limit 60000,
        // duration 15000 and barsWidth 100 give 25 px.
        barRect.set(getPaddingLeft(),                   progressTop, getPaddingLeft() + Math.min(barsWidth, Math.round(duration / (float)VoiceRecorder.getMaxLimitMs()*barsWidth)), progressTop + progressHeight);
        canvas.drawRect(barRect, paint);

        // Text time
        paint.setTextSize(textSize);
        float timeWidth = paint.measureText(timeText);
        // Baseline one textSize below the bars and progress bar, right-aligned to the bar area.
        canvas.drawText(timeText, getPaddingLeft() + barsWidth - timeWidth, getPaddingTop() + textSize + barHeight + progressHeight, paint);
        // Almost over limit sign
        if (!maxReached && duration >= VoiceRecorder.getMaxLimitMs() - 15000) {
            timeWidth = paint.measureText(" !");
            canvas.drawText(" !", getPaddingLeft() + barsWidth, getPaddingTop() + textSize + barHeight + progressHeight, paint);
        }

        // Mic icon
        int center = (int)(getPaddingLeft() + (barCount * (barWidth + barSpacing)));
        center += Math.round(barSpacing);   // Apply some spacing
        iconBounds.set(center,                 offset, Math.round(center + iconSize.x),   Math.round(offset + iconSize.y));
        micGrayIcon.setBounds(iconBounds);
        micGrayIcon.draw(canvas);

        // Pulse icon
        micRedIcon.setBounds(iconBounds);
        micRedIcon.setAlpha((int)(pulseAlpha * 255));
        micRedIcon.draw(canvas);
        // Halving per draw fades the overlay: alpha 255, 127, 63 and so on until the next accepted
        // sample.
        pulseAlpha /= 2.0f;

        if (muted) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom, paint);
            // Style goes back to FILL because the next draw's rectangles assume it.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public void onEventMainThread(StyleSettings levelEvent) {
        // getHidden() drives the muted display, getScale() is the sample, getWidth() the value it
        // must exceed, getHeight() the elapsed duration.
        muted = levelEvent.getHidden();

        // Add sample to level array if it's above minimum.
        int level = (int)levelEvent.getScale();
        if (level > levelEvent.getWidth()) {
            levels.add(level);
            trimLevels();
            // Only accepted samples restart the pulse; others still update duration and time text.
            pulseAlpha = 1;
        }

        duration = levelEvent.getHeight();
        maxReached = duration >= VoiceRecorder.getMaxLimitMs();

        // Blink button time if about to reach max
        if (!maxReached && duration >= VoiceRecorder.getMaxLimitMs() - 15000 && blinkAnimation == null) {
            startBlink();
        } else if (maxReached) {
            stopBlink();
        }

        // Setup for next draw operation
        int elapsedMillis = Math.max(0, levelEvent.getHeight());
        SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss", Locale.US);
        // Format as a duration, independent of the device time zone
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Negative durations are clamped to 0; formatting in UTC shows minute-of-hour and seconds,
        // so 75000 gives "1:15".
        timeText = timeFormat.format(new Date(elapsedMillis));

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // All bar geometry is set here, so onDraw depends on a prior measure pass.
        barHeight      = DimenParser.parse("17dp");
        progressHeight = DimenParser.parse( "3dp");
        progressMargin = DimenParser.parse( "1dp");
        barWidth       = DimenParser.parse( "2pt");
        barSpacing     = DimenParser.parse( "1dp");

        // Cast to whole pixels; the icon position in onDraw uses the uncast product.
        barsWidth = (int)((barWidth + barSpacing) * barCount);

        // We need to sort of "shrink to fit" the icons (from 32x32 to desired size)
        float iconRatio =  barHeight / AppUtils.dpToPx(32);
        // The icon keeps a 21:32 width-to-height ratio with height equal to barHeight; a 17dp bar
        // gives a width near 11.2dp.
        iconSize.set( iconRatio*AppUtils.dpToPx(21), barHeight);

        // Width adds bars, a spacing, the icon and both paddings, then one more barSpacing after
        // flooring; height stacks bars, progress bar and one text line.
        int desiredWidth = (int)(Math.floor(getPaddingLeft() + barsWidth + barSpacing + iconSize.x + getPaddingRight()) + barSpacing);
        int desiredHeight = (int)(Math.floor(getPaddingTop() + barHeight + progressHeight + textSize + getPaddingBottom()) + barSpacing);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        bounds.set(0, 0, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                // Returning true on DOWN keeps this view receiving the rest of the gesture.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                // Only UP sends the toggle, and only when the context is a CommandListener; CANCEL
                // just clears the highlight.
                if (event.getAction() == MotionEvent.ACTION_UP && getContext() instanceof CommandListener) {
                    ((CommandListener)getContext()).onCommand(new Command(CommandType.MicMuteToggle));
                }
                return true;
        }

        return false;
    }
}
