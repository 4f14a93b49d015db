/*
 * Toolbar button whose icon is a striped swatch painted with a pen paint, and which can be bound
 * to a named palette held in EventBusHolder. Attributes read at construction set the icon size,
 * where the swatch paint comes from, and the palette id. The swatch is refreshed only after both a
 * PenAction and a TransformAction have arrived through apply. With a palette id set, the click
 * command is built from that palette's stored settings, and selecting the button marks the palette
 * as selected. A TextAction carrying the id, or an ObjectAction while this palette is selected,
 * dispatches the command again. Opening a PenAttrView popup loads it with the same palette.
 */
package com.renteren.clarisketch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.draw.DrawAction;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.ObjectAction;
import com.renteren.clarisketch.draw.PenAction;
import com.renteren.clarisketch.draw.TextAction;
import com.renteren.clarisketch.draw.TransformAction;
import com.renteren.language.AppUtils;
import com.renteren.language.DimenParser;
import com.renteren.language.EventBusHolder;
import com.renteren.language.PenSettings;

/**
 * Special button for switching drawing parameters.
 */
public class PenButton extends ToolbarButton {

    private int iconSize;
    private StripedDrawable iconDrawable;
    /**
     * Chooses which paint the icon swatch copies; its value is read as an ordinal of the enum
     * below, so the declared order must match the attribute values.
     */
    private PaintSource paintSource = PaintSource.None;
    /**
     * Null until a TransformAction arrives; updateDrawable refuses to update while it is null.
     */
    private Float strokeScale = null;
    /**
     * Last PenAction seen; updateDrawable needs it before it changes the icon.
     */
    private PenAction currentPalette = null;
    private RectF bounds = new RectF();
    /**
     * Key of this button's settings in EventBusHolder; the first letter marks foreground ("f") or
     * background ("b").
     */
    protected String paletteId;
    protected Paint inkPaint;

    private static enum PaintSource {
        None,
        CurrentFore,
        CurrentBack,
        CurrentForeInked,
        CurrentBackInked,
        Ink
    }

    public PenButton(Context context) {
        super(context);
        if (!isInEditMode()) {
            readAttributes(context, null);
        }
    }

    /**
     * Software layering is switched on from Honeycomb onward, before the drawable is set. Index 14
     * gives an optional icon size string, otherwise 32 dp. Index 12 is the PaintSource ordinal (0
     * is None) and index 13 is the palette id.
     */
    @SuppressLint("NewApi")
    private void readAttributes(Context context, AttributeSet attr) {

        if (AppUtils.isHoneycombOrLater()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.MenuCommand);
        String iconSizeString = ta.getString(14);
        if (iconSizeString != null) {
            iconSize = Math.round(DimenParser.parse(iconSizeString));
        } else {
            iconSize = AppUtils.dpToPx(32.0F);
        }

        paintSource = PaintSource.values()[ta.getInt(12, 0)];
        paletteId = ta.getString(13);
        // When a palette id exists, the pen settings are registered as that palette's defaults so
        // later lookups by id succeed.
        if (penSettings != null && paletteId != null) {
            inkPaint = penSettings.getPaint();
            EventBusHolder.getInstance().setDefaultPenSettings(paletteId, penSettings);
        }
        iconDrawable = new StripedDrawable(DrawingController.createDefaultPaint(), iconSize, 0.0F);
        setImageDrawable(iconDrawable);

        ta.recycle();

    }

    /**
     * Returns true only when the swatch paint was replaced, so callers redraw only then. A palette
     * id overrides PaintSource and uses the stored palette paint. The Current* sources copy the
     * current pen only when its foreground flag matches, and the Inked variants then apply
     * penSettings on top.
     */
    private boolean updateDrawable() {

        if (paintSource == PaintSource.None || currentPalette == null || strokeScale == null) {
            return false;
        }

        Paint forUpdate = null;

        if (paletteId != null) {
            PenSettings settings = EventBusHolder.getInstance().getPenSettings(paletteId);
            if (settings != null) {
                forUpdate = settings.getPaint();
            }
        } else {
            switch (paintSource) {
                case CurrentFore:
                    if (currentPalette.foreground) {
                        forUpdate = new Paint(currentPalette.paint);
                    }
                    break;
                case CurrentBack:
                    if (!currentPalette.foreground) {
                        forUpdate = new Paint(currentPalette.paint);
                    }
                    break;
                case CurrentForeInked:
                    if (currentPalette.foreground) {
                        forUpdate = new Paint(currentPalette.paint);
                        if (penSettings != null) {
                            penSettings.applyTo(forUpdate);
                        }
                    }
                    break;
                case CurrentBackInked:
                    if (!currentPalette.foreground) {
                        forUpdate = new Paint(currentPalette.paint);
                        if (penSettings != null) {
                            penSettings.applyTo(forUpdate);
                        }
                    }
                    break;
                case Ink:
                    if (penSettings != null) {
                        forUpdate = penSettings.getPaint();
                    }
                    break;
            }
        }

        // The stroke width is scaled to match the canvas transform; for example, width 4 with
        // scale 0.5 gives 2.
        if (forUpdate != null) {
            if (strokeScale != null) {
                forUpdate.setStrokeWidth(forUpdate.getStrokeWidth() * strokeScale);
            }
            iconDrawable.setPaint(forUpdate);
            return true;
        } else {
            return false;
        }
    }

    private void recycleDrawableBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
        }
    }

    /**
     * Sends the command to the Context if it listens, then makes a toggling button the only
     * selected one. If targetViewId is set, it passes the command and unlockedIconRes to that
     * toolbar button. The Context must be an Activity for the target lookup.
     */
    private void dispatchCommand() {

        // clicked command button
        if (getCommand() != null && getContext() instanceof CommandListener) {
            CommandListener listener = (CommandListener)getContext();
            listener.onCommand(getCommand());
        }
        if (toggles) {
            setSelected(true);
            selectExclusive();
        }

        if (targetViewId < 0) {
            return;
        }

        Window window = ((Activity)getContext()).getWindow();
        View mainView = window.getDecorView().findViewById(android.R.id.content);
        View target = mainView.findViewById(targetViewId);
        if (target instanceof ToolbarButton) {
            ((ToolbarButton)target).setCommand(getCommand(), unlockedIconRes);
        }

    }

    private void setBitmap(Bitmap bitmap) {
        recycleDrawableBitmap();
        setImageBitmap(bitmap);
    }

    /**
     * Only a PenAttrView popup for a palette button is filled in: it gets the command and label,
     * then a PenAction built from the stored settings so its grids show that palette.
     */
    @Override
    protected void onPopupShown(View contentView) {
        if (paletteId != null && contentView instanceof PenAttrView) {
            PenAttrView penPalette = (PenAttrView)contentView;
            penPalette.onCommand(getCommand());
            penPalette.setPaletteId(paletteId);
            PenSettings settings = EventBusHolder.getInstance().getPenSettings(paletteId);
            if (settings != null) {
                penPalette.apply(new PenAction(settings.getPaint(), settings.getLevel(), paletteId));
            }
        }
    }

    /**
     * The superclass sees every action first. PenAction and TransformAction feed the swatch, and
     * the last two branches re-dispatch the click command for this palette.
     */
    @Override
    public void apply(DrawAction action) {
        super.apply(action);
        if (action instanceof PenAction) {
            currentPalette = (PenAction)action;
            if (updateDrawable()) {
                invalidate();
            }
        } else if (action instanceof TransformAction) {
            TransformAction transformAction = (TransformAction)action;
            strokeScale = transformAction.getScale();
            if (updateDrawable()) {
                invalidate();
            }
        } else if (action instanceof TextAction && paletteId != null) {
            TextAction textAction = (TextAction)action;
            if (paletteId.equals(textAction.getText())) {
                dispatchCommand();
            }
        } else if (action instanceof ObjectAction) {
            if (paletteId != null && paletteId.equals(EventBusHolder.getInstance().getSelectedPaletteId())) {
                dispatchCommand();
            }
        }
    }

    /**
     * Foreground and background are told apart only by the palette id prefix; a button without an
     * id is neither.
     */
    public boolean isForeground() {
        return paletteId != null && paletteId.startsWith("f");
    }

    public boolean isBackground() {
        return paletteId != null && paletteId.startsWith("b");
    }

    public PenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    public PenButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    /**
     * Clears selection from the other toolbar buttons anywhere under the activity's content view.
     */
    @Override
    protected void selectExclusive() {
        Activity activity = (Activity)getContext();
        Window window = activity.getWindow();
        ViewGroup mainView = (ViewGroup)window.getDecorView().findViewById(android.R.id.content);
        deselectSiblings(mainView, true);
    }

    /**
     * Builds a new SetPenCommand from the palette's current settings on each call, so edits to the
     * palette are picked up; without settings it falls back to the superclass command.
     */
    @Override
    protected Command getCommand() {
        String assignedPaletteId = paletteId;
        if (assignedPaletteId != null) {
            PenSettings settings = EventBusHolder.getInstance().getPenSettings(assignedPaletteId);
            if (settings != null) {
                return new SetPenCommand(settings.getPaint(), settings.getLevel());
            }
        }
        return super.getCommand();
    }

    public String getPaletteId() {
        return paletteId;
    }

    /**
     * The wanted size is the icon plus padding; EXACTLY overrides it and AT_MOST caps it. Example:
     * a 32 px icon with 4 px padding on each side wants 40 px, and an AT_MOST limit of 36 gives
     * 36.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            int width = getPaddingLeft() + getPaddingRight();
            int height = getPaddingTop() + getPaddingBottom();

            width += iconSize;
            height += iconSize;

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY)
                width = widthSize;
            else if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(width, widthSize);

            if (heightMode == MeasureSpec.EXACTLY)
                height = heightSize;
            else if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(height, heightSize);

            setMeasuredDimension(width, height);
        }
    }

    /**
     * Selecting records this palette as selected in EventBusHolder; deselecting leaves that record
     * unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected && paletteId != null) {
            EventBusHolder.getInstance().selectPalette(paletteId);
        }
    }
}
