package com.renteren.clarisketch.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.DocumentProgressEvent;
import com.renteren.language.AppUtils;
import com.renteren.language.ThemeColors;

/**
 * Checkable tile. The checked state is shown by the selector view, and while a busy id is set the
 * tile follows that document's progress over the bus.
 */
public class DrawingTileView extends RelativeLayout implements Checkable {
    /**
     * Shared by all tiles.
     */
    private static Paint tintPaint = createTintPaint();
    private static Paint outlinePaint = createOutlinePaint();
    /**
     * Image for displaying the preview of drawing.
     */
    public ImageView image;
    /**
     * Title of the drawing.
     */
    public TextView nameView;
    /**
     * Duration label.
     */
    public TextView durationView;
    /**
     * A background of description.
     */
    public View descView;
    /**
     * A selector cover view.
     */
    public View selectorView;
    /**
     * A cloud shared marker.
     */
    public View cloudView;
    /**
     * Whether this tile is checked or not.
     */
    private boolean checked;
    private RectF drawRect = new RectF();
    /**
     * Path matched against DocumentProgressEvent. Null means the tile is not busy.
     */
    private String busyId = null;
    private String previousBusyId = null;
    private Float busyProgress = null;
    private RectF progressRect = new RectF();

    public DrawingTileView(Context context) {
        super(context);
        initViews(context);
    }

    public DrawingTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Reset busy state and unregister from the bus.
     */
    private void resetBusy() {
        busyProgress = null;
        busyId = null;
        // The tile is only registered while busy, so registration is checked before unregistering.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            // previousBusyId is logged because busyId was already cleared.
            Log.d("clarisketch", String.format("ITEM bus unregistered: %s.", previousBusyId));
        }
        invalidate();
    }

    /**
     * Initialize views and internal state.
     *
     * @param context {@code Context} Current context.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.drawing_tile_view, this);
        image = (ImageView) findViewById(R.id.image);
        nameView = (TextView) findViewById(R.id.name);
        durationView = (TextView) findViewById(R.id.duration);
        selectorView = findViewById(R.id.selector);
        descView = findViewById(R.id.desc);
        cloudView = findViewById(R.id.cloudShared);
    }

    /**
     * Create the tint paint object.
     */
    private static Paint createTintPaint() {
        Paint paint = new Paint();
        paint.setColor(ThemeColors.tileTint);
        return paint;
    }

    /**
     * Create an anti-aliased fill paint object.
     */
    private static Paint createOutlinePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(AppUtils.dpToPx(1.0F)); // stroke width scaled to the screen density
        return paint;
    }

    /**
     * Get checked state of this view.
     *
     * @return {@code boolean}: true if the view is checked, false otherwise.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Without this, the event bus would not be unsubscribed.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Ends busy state and bus registration so detached tiles stop receiving events.
        resetBusy();
        super.onDetachedFromWindow();
    }

    /**
     * Receiving bus event to track this view's busy state.
     */
    public void onEventMainThread(DocumentProgressEvent event) {
        // With busyId null no path matches, so the event is ignored.
        if (event.getPath().equals(busyId)) {
            if (event.hasProgress()) {
                busyProgress = event.getProgress().getValue();
                invalidate();
            } else {
                // An event without progress ends the busy state.
                resetBusy();
            }
        }
    }

    /**
     * Set the item busy and registering to bus.
     *
     * @param id {@code String} Item id.
     */
    public void setBusy(String id) {
        // Acts only when the id changes. Repeating the same id keeps current progress and
        // registration.
        if ((id == null && busyId != null) || (id != null && !id.equals(busyId))) {
            previousBusyId = busyId;
            busyId = id;
            if (busyId != null) {
                // A new id restarts progress at 0.
                busyProgress = 0f;
                // Registered once. Switching directly between ids keeps the existing registration.
                if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
                    de.greenrobot.event.EventBus.getDefault().register(this);
                    Log.d("clarisketch", String.format("ITEM bus registered: %s.", busyId));
                }
            } else {
                resetBusy();
            }
        }
    }

    /**
     * Change the checked state of this view.
     *
     * @param value The new checked state
     */
    @Override
    public void setChecked(boolean value) {
        checked = value;
        // The selector is visible only while checked.
        selectorView.setVisibility(value ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    public void toggle() {
        checked = !checked;
        selectorView.setVisibility(checked ? VISIBLE : GONE);
        invalidate();
    }
}
