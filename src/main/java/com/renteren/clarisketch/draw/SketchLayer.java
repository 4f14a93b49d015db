/*
 * Holds one layer of a sketch: two ordered lists of drawn items (background, then foreground) and
 * an optional background image identified by a bitmap id, placed by imageBounds and an optional
 * transform matrix. A layer is built empty, from a bitmap id and rectangle, or from a serialized
 * Section; the Section's items are turned into DrawPath objects only when loadItems runs, and
 * toData writes the layer back out. drawLayer culls items against the clip region, draws them,
 * then draws the image or posts an event to request it; Picasso's Target callbacks store the
 * loaded bitmap. Each item list is its own lock, and boundsLock and pathLock guard two lazily
 * rebuilt caches, the padded bounds rectangle and the padded region with its outline path. Every
 * mutation is expected to call invalidate so those caches are rebuilt on next use.
 */
package com.renteren.clarisketch.draw;

import de.greenrobot.event.EventBus;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.renteren.cache.SketchProto;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.model.DrawableStore;
import com.renteren.clarisketch.model.NameSourceHolder;
import com.renteren.clarisketch.history.CompositeCommand;
import com.renteren.clarisketch.history.LayerBatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

public class SketchLayer implements com.squareup.picasso.Target, Cloneable {
    /**
     * Shared counter that gives each constructed layer the next serialId; copies made by copyLayer
     * get a fresh id as well.
     */
    private static int nextId = 0;
    /**
     * The four paints are static, so every layer shares them; drawPulse changes pulsePaint's
     * colour on each call, so it affects all layers.
     */
    public static Paint pulsePaint = createPulsePaint();
    public static Paint highlightPaint = createHighlightPaint();
    public static Paint bitmapPaint = createBitmapPaint();
    public static Paint fillPaint = createFillPaint();
    /**
     * Drawn items; background items are culled and drawn before foreground ones, so foreground
     * items paint over them. Each list is also used as the monitor that guards it.
     */
    private ArrayList<DrawPath> foregroundItems;
    private ArrayList<DrawPath> backgroundItems;
    private boolean foregroundOnTop;
    /**
     * Padded union of item and image bounds, guarded by boundsLock and rebuilt by fillBounds
     * whenever it is null or boundsDirty is set.
     */
    private Rect cachedBounds;
    private Object boundsLock;
    private Path cachedPath;
    /**
     * Padded region of item and image bounds and its outline path, both guarded by pathLock and
     * rebuilt together in getCachedRegion when regionDirty is set.
     */
    private Region cachedRegion;
    private Object pathLock;
    private boolean boundsDirty;
    private boolean regionDirty;
    /**
     * elapsedRealtime in milliseconds when the current 2000 ms pulse began; it starts at zero, so
     * no pulse shows until startPulse runs.
     */
    private long pulseStartTime;

    private int serialId;

    private Bitmap bitmap;
    private Rect imageBounds;
    private Drawable drawable;
    /**
     * Id of the background image, or -1 when the layer has none; isEmpty, hasBitmapId and toData
     * all test it against zero.
     */
    private int bitmapId;
    /**
     * Set once a load request has been posted, so drawLayer posts only one request per missing
     * bitmap; it is cleared again whenever a bitmap is drawn.
     */
    private boolean bitmapRequested;
    private Matrix transform;
    /**
     * Scratch list refilled by collectVisibleItems on each drawLayer call and read by drawItems.
     */
    private ArrayList<DrawPath> visibleItems;
    private boolean editMode;
    private Rect tempBounds;
    private Path pulsePath;
    private Matrix tempMatrix;
    private Rect scratchRect;

    private com.squareup.picasso.Picasso.LoadedFrom bitmapInfo;
    private boolean pointerMode;
    /**
     * Serialized data waiting for loadItems; it is non-null only between the Section constructor
     * and the first loadItems call.
     */
    private SketchProto.Cache.Section sourceData;

    public SketchLayer() {
        foregroundItems = new ArrayList<DrawPath>();
        backgroundItems = new ArrayList<DrawPath>();
        foregroundOnTop = true;
        cachedBounds = null;
        boundsLock = new Object();
        cachedPath = null;
        cachedRegion = null;
        pathLock = new Object();
        serialId = 0;
        bitmapId = -1;
        bitmapRequested = false;
        visibleItems = new ArrayList<DrawPath>();
        tempBounds = new Rect();
        pulsePath = new Path();
        tempMatrix = new Matrix();
        scratchRect = new Rect();
        serialId = nextId++;
    }

    public SketchLayer(int expectedBitmapId, Rect bounds) {
        this();
        bitmapId = expectedBitmapId;
        imageBounds = bounds;
    }

    public SketchLayer(SketchProto.Cache.Section section) {
        this();

        // Each field is read only when the Section reports it as present, so missing fields keep
        // the defaults set by this().
        if (section.hasPointerMode()) {
            pointerMode = section.getPointerMode();
        }

        if (section.hasTab() && section.getTab().hasBitmapId()) {
            bitmapId = section.getTab().getBitmapId();
            SketchProto.Cache.Bounds bounds = section.getTab().getBounds();
            // The image rectangle is rebuilt from its four edges; a tab without a bitmap id leaves
            // bitmapId at -1 and imageBounds null.
            imageBounds = new Rect(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom());
        }

        if (section.hasWidths()) {
            Matrix transform = new Matrix();
            float[] values = new float[9];
            // The stored values fill a 3x3 Matrix in the row-major order that toData writes with
            // getValues, so nine values are expected.
            Iterator<Float> iter = section.getWidths().getValuesList().iterator();
            int i = 0;
            while (iter.hasNext()) {
                values[i] = iter.next();
                ++i;
            }
            transform.setValues(values);
            this.transform = transform;
        }
        // Items are not built here; the Section is kept so loadItems can create them later with
        // the caller's paints and timeline.
        sourceData = section;
    }

    /**
     * Chooses the item class from the page's type code: 1 to 5 map to the five shape classes
     * below, and a missing or any other type gives a plain DrawPath.
     */
    private DrawPath createItem(Paint paint, Paint backgroundPaint, SketchProto.Cache.Page page) {
        DrawPath item;

        if (page.hasType()) {
            switch (page.getType()) {
                case 1:
                    item = new DrawPointerPath(paint, backgroundPaint, page);
                    break;
                case 2:
                    item = new RectPath(paint, backgroundPaint, page);
                    break;
                case 3:
                    item = new OvalShape(paint, backgroundPaint, page);
                    break;
                case 4:
                    item = new PolylineShape(paint, backgroundPaint, page);
                    break;
                case 5:
                    item = new LineShape(paint, backgroundPaint, page);
                    break;
                default:
                    item = new DrawPath(paint, backgroundPaint, page);
                    break;
            }
        } else {
            item = new DrawPath(paint, backgroundPaint, page);
        }

        return item;
    }

    /**
     * Erases at most one foreground item: the scan stops at the first item whose hit test at the
     * rounded point succeeds within threshold. The item's index is recorded in the batch before it
     * is removed, because indexOf returns -1 once the item is gone.
     */
    private void eraseForegroundAt(PointF end, float threshold, LayerBatch batch) {
        ArrayDeque<DrawPath> hits;

        synchronized (foregroundItems) {
            hits = new ArrayDeque<DrawPath>();
            for (DrawPath item : foregroundItems) {
                collectEraseHit(end, threshold, item, foregroundItems, batch, hits, Layer.Foreground);
                if (!hits.isEmpty()) {
                    break;
                }
            }

            while (!hits.isEmpty()) {
                DrawPath item = hits.pop();
                batch.addShape(foregroundItems.indexOf(item),
                        item, Layer.Foreground);
                foregroundItems.remove(item);
            }
        }
    }

    /**
     * Adds the item to hits when it passes the hit test at the point rounded to whole pixels; the
     * list, batch and layer arguments are not used here.
     */
    private void collectEraseHit(PointF end, float threshold, DrawPath item,
                                 ArrayList<DrawPath> drawPaths,
                                 LayerBatch batch,
                                 ArrayDeque<DrawPath> hits,
                                 Layer layer) {
        if (item.hitTest(threshold, new Point(Math.round(end.x), Math.round(end.y)))) {
            hits.add(item);
        }
    }

    /**
     * Unlike erasing, selection collects every foreground item whose geometry intersects the
     * start-end segment and records each one, with its current index, in the command without
     * removing it.
     */
    private void selectForeground(final PointF start, final PointF end, CompositeCommand command) {
        synchronized (foregroundItems) {
            final ArrayDeque<DrawPath> hits = new ArrayDeque<DrawPath>();
            for (final DrawPath item : foregroundItems)
                collectSelectHit(start, end, item, foregroundItems, command, hits, Layer.Foreground);
            // hits fills at the tail and pop takes from the head, so changes are recorded in list
            // order.
            while (!hits.isEmpty()) {
                final DrawPath item = hits.pop();
                command.recordChange(this,
                        foregroundItems.indexOf(item), item, Layer.Foreground);
            }
        }
    }

    private void collectSelectHit(PointF start, PointF end, DrawPath item, ArrayList<DrawPath> drawPaths, CompositeCommand command, ArrayDeque<DrawPath> hits, Layer layer) {
        // The contains check keeps an item from being queued twice.
        if (item.intersects(start, end) && !hits.contains(item)) {
            hits.add(item);
        }
    }

    /**
     * Same single-item erase as eraseForegroundAt, applied to the background list.
     */
    private void eraseBackgroundAt(PointF end, float threshold, LayerBatch batch) {
        ArrayDeque<DrawPath> hits;
        synchronized (backgroundItems) {
            hits = new ArrayDeque<DrawPath>();
            for (DrawPath item : backgroundItems) {
                collectEraseHit(end, threshold, item, backgroundItems, batch, hits, Layer.Background);
                if (!hits.isEmpty()) {
                    break;
                }
            }

            while (!hits.isEmpty()) {
                DrawPath item = hits.pop();
                batch.addShape(backgroundItems.indexOf(item),
                        item, Layer.Background);
                backgroundItems.remove(item);
            }
        }
    }

    private void selectBackground(final PointF start, final PointF end, CompositeCommand command) {
        synchronized (backgroundItems) {
            final ArrayDeque<DrawPath> hits = new ArrayDeque<DrawPath>();
            for (final DrawPath item : backgroundItems)
                collectSelectHit(start, end, item, backgroundItems, command, hits, Layer.Background);
            while (!hits.isEmpty()) {
                final DrawPath item = hits.pop();
                command.recordChange(this,
                        backgroundItems.indexOf(item), item, Layer.Background);
            }
        }
    }

    /**
     * Rebuilds visibleItems, background items first, then foreground, and returns the total
     * nanoseconds spent inside getBounds calls for profiling. An item is kept when there is no
     * clip region, when its bounds are not quickly rejected by the clip, or when it is listed in
     * context.shapes, so items that are animating still draw.
     */
    private long collectVisibleItems(DrawContext context) {
        visibleItems.clear();

        long boundsNanos = 0;

        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                long measureStart = System.nanoTime();
                item.getBounds(tempBounds);
                long measureEnd = System.nanoTime();
                boundsNanos += (measureEnd - measureStart);
                if (context.clipRegion == null ||
                        !context.clipRegion.quickReject(tempBounds) ||
                        (context.shapes != null && context.shapes.containsKey(item.getId()))) {
                    visibleItems.add(item);
                }
            }
        }

        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                long measureStart = System.nanoTime();
                item.getBounds(tempBounds);
                long measureEnd = System.nanoTime();
                boundsNanos += (measureEnd - measureStart);
                if (context.clipRegion == null ||
                        !context.clipRegion.quickReject(tempBounds) ||
                        (context.shapes != null && context.shapes.containsKey(item.getId()))) {
                    visibleItems.add(item);
                }
            }
        }

        return boundsNanos;
    }

    /**
     * Items listed in context.shapes are replayed through play at context.time. Once play returns
     * false, the item is drawn normally once and removed from the map, so later frames draw it
     * like any other item.
     */
    private void drawItems(DrawContext context) {
        for (DrawPath item : visibleItems) {
            if (context.shapes != null && context.shapes.containsKey(item.getId())) {
                if (!item.play(context.canvas, context.time)) {
                    item.draw(context);
                    context.shapes.remove(item.getId());
                }
            } else {
                item.draw(context);
            }
        }
    }

    private static Paint createPulsePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(1);
        // The corner effect rounds the corners of the region outlines that these paints stroke.
        paint.setPathEffect(new CornerPathEffect(20));
        return paint;
    }

    private static Paint createHighlightPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        // Alpha 32 out of 255 makes the blue edit-mode outline faint.
        paint.setAlpha(32);
        paint.setStrokeWidth(3);
        paint.setPathEffect(new CornerPathEffect(20));
        return paint;
    }

    private static Paint createBitmapPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    private static Paint createFillPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Draws one layer and returns the bounds-timing figure from collectVisibleItems. In edit mode
     * with a non-identity context matrix, the items, image and highlight outline are all drawn
     * through that matrix inside one save and restore pair.
     */
    public long drawLayer(final DrawContext context) {
        long boundsNanos = collectVisibleItems(context);

        // For a Copy command in edit mode, the items are drawn once here before the matrix is
        // applied and again below through it, so they show at both the original and the moved
        // position.
        if (context.commandType == CommandType.Copy &&
                context.mode ==  DrawingView.Mode.EDITING && getEditMode()) {
            drawItems(context);
        }

        boolean restore = false;

        if (context.mode == DrawingView.Mode.EDITING &&
                getEditMode() && context.matrix != null && !context.matrix.isIdentity()) {
            context.canvas.save();
            context.canvas.concat(context.matrix);
            restore = true;
        }

        drawItems(context);

        // The image is drawn after the items, so it paints over them. A recycled bitmap is treated
        // as missing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmapRequested = false;

            if (transform != null) {
                context.canvas.save();
                context.canvas.concat(transform);
            }

            if (imageBounds != null) {
                // If drawBitmap throws, the bitmap reference is dropped; bitmapRequested was just
                // cleared, so the next frame takes the request branch and posts a new load.
                try {
                    context.canvas.drawBitmap(bitmap, null, imageBounds, bitmapPaint);
                } catch (Exception ex) {
                    bitmap = null;
                }
            }


            if (transform != null) {
                context.canvas.restore();
            }
        } else if (bitmapId >= 0 && !bitmapRequested) {
            bitmap = null;
            EventBus.getDefault().post(new NameSourceHolder(this, String.format("claskimage://%s?bitmapId=%d", context.documentPath, bitmapId)));
            bitmapRequested = true;
        }

        if (context.mode == DrawingView.Mode.EDITING && getEditMode()) {
            // The outline is the cached region's boundary, which pads every item and the image by
            // 30 pixels.
            Path path = getBoundaryPath();
            context.canvas.drawPath(path, highlightPaint);
        }

        if (restore) {
            context.canvas.restore();
        }

        return boundsNanos;
    }

    // Bounds of the background image rotated by the given degrees around its centre
    public void computeRotatedBounds(final float degrees, Rect bounds) {
        // The result is the image rectangle padded by 30 pixels per side, passed through a copy of
        // transform followed by the rotation, then rounded outward. The pivot is half the image
        // width and height. Without an image the region stays empty, so bounds becomes an empty
        // rectangle. The layer's own transform is not changed.
        synchronized (boundsLock) {
            Region region = new Region();
            Rect layerBounds = new Rect();

            if (imageBounds != null) {
                layerBounds.set(imageBounds);
                layerBounds.inset(-30, -30);

                Matrix rotation;
                if (transform != null) {
                    rotation = new Matrix(transform);
                } else {
                    rotation = new Matrix();
                }

                rotation.postRotate(degrees,
                        imageBounds.width() / 2f, imageBounds.height() / 2f);
                if (rotation != null) {
                    RectF rectF = new RectF(layerBounds);
                    rotation.mapRect(rectF);
                    rectF.roundOut(layerBounds);
                }
                region.op(layerBounds, Region.Op.UNION);
            }

            bounds.set(new Rect(region.getBounds()));
        }
    }

    /**
     * Gives every item whose cutoff is still 0 the supplied cutoff. Items that already have a
     * non-zero value keep it, and clearTransient later removes only items still at 0.
     */
    public void applyToItems(final int cutoff) {
        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                if (item.getCutoff() == 0) {
                    item.setCutoff(cutoff);
                }
            }
        }

        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                if (item.getCutoff() == 0) {
                    item.setCutoff(cutoff);
                }
            }
        }

        invalidate();
    }

    /**
     * Inserts at an exact position, the form that matches the indexes recorded by the erase and
     * select paths; index must be between 0 and the list size or ArrayList throws.
     */
    public void addItemAt(final int index, final DrawPath item, final Layer layer) {
        switch (layer) {
            case Foreground:
                synchronized (foregroundItems) {
                    foregroundItems.add(index, item);
                }
                break;
            case Background:
                synchronized (backgroundItems) {
                    backgroundItems.add(index, item);
                }
                break;
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadInfo) {
        // Picasso callback: stores the loaded bitmap, which the next drawLayer uses, and posts a
        // DrawableStore event for this layer.
        this.bitmap = bitmap;
        bitmapInfo = loadInfo;
        EventBus.getDefault().post(new DrawableStore(this));
    }

    /**
     * Draws the image with an extra rotation of angle degrees in image space. preRotate applies it
     * before the stored transform, about half the image width and height, which uses integer
     * division here. Nothing is drawn without a live bitmap and bounds.
     */
    public void drawRotatedBitmap(final Canvas canvas, final float angle) {
        if (bitmap != null && !bitmap.isRecycled() && imageBounds != null) {
            canvas.save();
            if (transform != null) {
                tempMatrix.set(transform);
            } else {
                tempMatrix.reset();
            }

            tempMatrix.preRotate(angle, imageBounds.width() / 2, imageBounds.height() / 2);
            canvas.concat(tempMatrix);
            try {
                canvas.drawBitmap(bitmap, null, imageBounds, null);
            } catch (Exception e) {
                bitmap = null;
            }
            canvas.restore();
        }
    }

    /**
     * Strokes the layer outline, mapped through the given matrix, in green for 2000 ms after
     * pulseStartTime. Alpha holds at 64 between 250 and 1750 ms and follows a quarter sine wave
     * over the first and last 250 ms. At 125 ms, f is 0.5 and alpha is 64 times sin(pi/4), about
     * 45. At 1875 ms, 125 ms remain, so f is 1 minus 125/250, again about 45, and it falls to 0 at
     * 2000 ms.
     */
    public void drawPulse(final Canvas canvas, final Matrix transform) {
        long time = SystemClock.elapsedRealtime();

        // Outside the window, nothing is drawn; before the first startPulse, pulseStartTime is 0,
        // so this returns at once.
        if (time < pulseStartTime || time > pulseStartTime + 2000) return;

        Path path = getBoundaryPath();
        pulsePath.set(path);
        pulsePath.transform(transform);

        int color;

        if (time >= pulseStartTime + 250 && time <= pulseStartTime + 2000 - 250) {
            color = Color.argb(64, 0, 150, 0);
        } else if (time >= pulseStartTime && time <= pulseStartTime + 250) {
            float f = (time - pulseStartTime) / 250f;
            color = Color.argb((int)(64 * Math.sin(f * (float)(Math.PI / 2))), 0, 150, 0);
        } else {
            float f = 1 - (250 - (pulseStartTime + 2000 - time)) / 250f;
            color = Color.argb((int)(64 * Math.sin(f * (float)(Math.PI / 2))), 0, 150, 0);
        }

        pulsePaint.setColor(color);
        canvas.drawPath(pulsePath, pulsePaint);
    }

    // Transform background image
    public void setTransform(final Matrix matrix) {
        transform = matrix;
        invalidate();
    }

    // Transform draw items
    public void transformItems(final Matrix matrix, final float strokeWidth) {
        synchronized (foregroundItems) {
            for (final DrawPath item : foregroundItems) {
                item.scale(matrix, strokeWidth);
            }
        }

        synchronized (backgroundItems) {
            for (final DrawPath item : backgroundItems) {
                item.scale(matrix, strokeWidth);
            }
        }

        invalidate();
    }

    /**
     * Turns the pending Section into items, foreground then background, appends each to its list
     * and to the timeline at offset, then clears sourceData so a second call does nothing. In
     * pointer mode, foreground pages all become plain DrawPath items with copied dashed paints,
     * whatever their type; background pages always go through createItem.
     */
    public void loadItems(final Paint paint, final Paint backgroundPaint, final Timeline timeline, final int offset) {
        if (sourceData != null) {
            DashedPaint dashedPaint = new DashedPaint(null);
            Rect bounds = new Rect();
            DrawPath item;
            for (SketchProto.Cache.Page page : sourceData.getForegroundList()) {
                if (pointerMode) {
                    item = new DrawPath(DrawingController.copyDefaultPaint(dashedPaint), DrawingController.copyHighlightPaint(dashedPaint), page);
                } else {
                    item = createItem(paint, backgroundPaint, page);
                }
                // bounds is filled and then not read again in this method.
                item.getBounds(bounds);
                synchronized (foregroundItems) {
                    foregroundItems.add(item);
                }
                timeline.add(item, offset);
            }

            for (SketchProto.Cache.Page page : sourceData.getBackgroundList()) {
                item = createItem(paint, backgroundPaint, page);
                item.getBounds(bounds);
                synchronized (backgroundItems) {
                    backgroundItems.add(item);
                }
                timeline.add(item, offset);
            }

            sourceData = null;
            invalidate();
        }
    }

    /**
     * Erases from the list the paint targets. A paint that targets neither list tries foreground
     * first and falls back to background only when the batch is still empty, so one call erases
     * from at most one list.
     */
    public void eraseAt(PointF end, float threshold, LayerPaint paint, LayerBatch batch) {
        if (paint.isForeground()) {
            eraseForegroundAt(end, threshold, batch);
        } else if (paint.isBackground()) {
            eraseBackgroundAt(end, threshold, batch);
        } else {
            eraseForegroundAt(end, threshold, batch);

            if (batch.isEmpty()) {
                eraseBackgroundAt(end, threshold, batch);
            }
        }
    }

    /**
     * Same routing as eraseAt, but the background fallback runs only when the command still has no
     * changes after the foreground pass.
     */
    public void selectIn(final PointF start, final PointF end, final DashedPaint paint, CompositeCommand command) {
        if (paint.isForeground()) {
            selectForeground(start, end, command);
        } else if (paint.isBackground()) {
            selectBackground(start, end, command);
        } else {
            selectForeground(start, end, command);
            if (!command.hasChanges) {
                selectBackground(start, end, command);
            }
        }
    }

    /**
     * Returns the cached padded bounds, rebuilding them when missing or dirty. Each item's bounds
     * and the image rectangle are grown by 30 pixels per side and unioned; for example, an item at
     * (10,10,20,20) contributes (-20,-20,50,50). The image rectangle is mapped through transform.
     * With no items and no image, the result is an empty rectangle.
     */
    public void fillBounds(Rect bounds) {
        synchronized (boundsLock) {
            if (cachedBounds == null || boundsDirty) {
                Region region = new Region();
                Rect layerBounds = new Rect();

                synchronized (backgroundItems) {
                    for (DrawPath item : backgroundItems) {
                        item.getBounds(layerBounds);
                        layerBounds.inset(-30, -30);
                        region.op(layerBounds, Region.Op.UNION);
                    }
                }

                synchronized (foregroundItems) {
                    for (DrawPath item : foregroundItems) {
                        item.getBounds(layerBounds);
                        layerBounds.inset(-30, -30);
                        region.op(layerBounds, Region.Op.UNION);
                    }
                }
                if (imageBounds != null) {
                    layerBounds.set(imageBounds);
                    layerBounds.inset(-30, -30);

                    if (transform != null) {
                        // mapRect gives the axis-aligned box of the transformed rectangle, and
                        // roundOut rounds outward so no covered pixel is lost.
                        RectF rectF = new RectF(layerBounds);
                        transform.mapRect(rectF);
                        rectF.roundOut(layerBounds);
                    }
                    region.op(layerBounds, Region.Op.UNION);
                }
                cachedBounds = new Rect(region.getBounds());
                boundsDirty = false;
            }
            bounds.set(cachedBounds);
        }
    }

    /**
     * A float copy of fillBounds for callers that work in RectF.
     */
    public void fillRectF(RectF rectF) {
        Rect rect = new Rect();
        fillBounds(rect);
        rectF.set(rect);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        // Picasso failure callback: keeps the supplied drawable. bitmap stays null, and
        // bitmapRequested stays set, so drawLayer does not post another request.
        this.drawable = drawable;
    }

    /**
     * Appends the item to the list chosen by its own getLayer value, marks it hidden, records
     * which list was added to last, and invalidates the caches.
     */
    public void addItem(DrawPath item) {
        switch (item.getLayer()) {
            case Foreground:
                synchronized (foregroundItems) {
                    foregroundItems.add(item);
                    item.hidden = true;
                }
                foregroundOnTop = true;
                break;
            case Background:
                synchronized (backgroundItems) {
                    backgroundItems.add(item);
                    item.hidden = true;
                }
                foregroundOnTop = false;
                break;
        }
        invalidate();
    }

    /**
     * Writes the two list sizes as foreground/background, for example "3/5".
     */
    public void appendCounts(StringBuilder builder) {
        synchronized (foregroundItems) {
            builder.append(String.format("%d/", foregroundItems.size()));
        }
        synchronized (backgroundItems) {
            builder.append(String.format("%d", backgroundItems.size()));
        }
    }

    public void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

    public boolean hasBitmapId() {
        return bitmapId >= 0;
    }

    /**
     * First a coarse check: the layer's padded bounds are mapped through the matrix and grown by
     * another 30 units. Only when the point falls inside are the items tested one by one with the
     * same matrix; the image itself is never hit-tested.
     */
    public boolean hitTest(final Matrix matrix, final Point point) {
        Rect bounds = new Rect();
        fillBounds(bounds);
        RectF rectF = new RectF();
        matrix.mapRect(rectF, new RectF(bounds));
        rectF.inset(-30, -30);
        if (rectF.contains(point.x, point.y)) {
            synchronized (foregroundItems) {
                for (DrawPath item : foregroundItems) {
                    if (item.hitTestTransformed(matrix, point)) {
                        return true;
                    }
                }
            }

            synchronized (backgroundItems) {
                for (DrawPath item : backgroundItems) {
                    if (item.hitTestTransformed(matrix, point)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The cached region, already padded by 30 pixels, rejects far rectangles cheaply. Otherwise
     * each item's bounds, grown by margin on every side, are tested for overlap; the image does
     * not count as a hit in this loop.
     */
    public boolean intersectsWithMargin(Rect rect, int margin) {
        if (getCachedRegion().quickReject(rect)) return false;

        Rect tmpRect = new Rect();
        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                item.getBounds(tmpRect);
                tmpRect.inset(-margin, -margin);
                if (Rect.intersects(rect, tmpRect)) return true;
            }
        }

        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                item.getBounds(tmpRect);
                tmpRect.inset(-margin, -margin);
                if (Rect.intersects(rect, tmpRect)) return true;
            }
        }

        return false;
    }

    /**
     * Same two-step test as intersectsWithMargin but against a region with no extra margin. It
     * returns true as soon as one item's bounds are not quickly rejected by the region.
     */
    public boolean intersectsRegion(Region region) {
        if (getCachedRegion().quickReject(region)) return false;

        Rect tmpRect = new Rect();
        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                item.getBounds(tmpRect);
                if (!region.quickReject(tmpRect)) return true;
            }
        }

        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                item.getBounds(tmpRect);
                if (!region.quickReject(tmpRect)) return true;
            }
        }

        return false;
    }

    public boolean intersectsRect(Rect rect) {
        return intersectsWithMargin(rect, 0);
    }

    /**
     * True while the layer names an image that has not yet arrived or has been dropped after a
     * draw failure.
     */
    public boolean hasPendingBitmap() {
        return hasBitmapId() && bitmap == null;
    }

    /**
     * Calling getCachedRegion first rebuilds cachedPath if needed; both run under pathLock, so the
     * region and the path returned always match.
     */
    public Path getBoundaryPath() {
        synchronized (pathLock) {
            getCachedRegion();
            return cachedPath;
        }
    }

    /**
     * Lazily rebuilds the padded region from item bounds and the image rectangle, each grown by 30
     * pixels. Unlike fillBounds, the image rectangle is added here without applying transform. The
     * outline path is refreshed together with the region.
     */
    public Region getCachedRegion() {
        synchronized (pathLock) {
            if (cachedRegion == null || regionDirty) {
                cachedRegion = new Region();
                Rect bounds = new Rect();
                synchronized (backgroundItems) {
                    for (DrawPath item : backgroundItems) {
                        item.getBounds(bounds);
                        bounds.inset(-30, -30);
                        cachedRegion.op(bounds, Region.Op.UNION);
                    }
                }

                synchronized (foregroundItems) {
                    for (DrawPath item : foregroundItems) {
                        item.getBounds(bounds);
                        bounds.inset(-30, -30);
                        cachedRegion.op(bounds, Region.Op.UNION);
                    }
                }
                if (imageBounds != null) {
                    bounds.set(imageBounds);
                    bounds.inset(-30, -30);
                    cachedRegion.op(bounds, Region.Op.UNION);
                }

                cachedPath = cachedRegion.getBoundaryPath();
                regionDirty = false;
            }

            return cachedRegion;
        }
    }

    /**
     * Marks both caches stale, each under its own lock; nothing is recomputed until fillBounds or
     * getCachedRegion is next called.
     */
    public void invalidate() {
        synchronized (boundsLock) {
            boundsDirty = true;
        }
        synchronized (pathLock) {
            regionDirty = true;
        }
    }

    public int getBitmapId() {
        return bitmapId;
    }

    /**
     * Copies the layer by serializing it with toData, building a new layer from that Section and
     * loading its items. The copy therefore has new DrawPath objects, a new serialId and entries
     * added to the timeline, while items whose toData returns null are left out.
     */
    public SketchLayer copyLayer(final Paint paint, final Paint backgroundPaint, final Timeline timeline, final int offset) {

        SketchProto.Cache.Section section = toData().build();
        SketchLayer layer = new SketchLayer(section);
        layer.loadItems(paint, backgroundPaint, timeline, offset);
        return layer;
    }

    // Rotate background image
    public void rotate(final int angle) {
        // Adds a rotation to any existing image transform, pivoting at half the image width and
        // height. It does nothing when there is no image rectangle.
        if (imageBounds != null) {
            Matrix matrix = transform == null ? new Matrix() : new Matrix(transform);
            matrix.postRotate(angle, imageBounds.width() / 2f, imageBounds.height() / 2f);
            transform = matrix;
            invalidate();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolder) {
    }

    /**
     * Mirror of addItem: removes the item from the list named by its getLayer value, clears its
     * hidden flag and invalidates the caches.
     */
    public void removeItem(DrawPath item) {
        switch (item.getLayer()) {
            case Foreground:
                synchronized (foregroundItems) {
                    foregroundItems.remove(item);
                    item.hidden = false;
                }
                break;
            case Background:
                synchronized (backgroundItems) {
                    backgroundItems.remove(item);
                    item.hidden = false;
                }
                break;
        }
        invalidate();
    }

    public void setPointerMode(final boolean pointerMode) {
        this.pointerMode = pointerMode;
    }

    /**
     * Starts a new 2000 ms pulse. If one is already showing, the start is moved to 251 ms in the
     * past, so the new pulse skips the fade-in and stays at full alpha, ending 1749 ms from now.
     */
    public void startPulse() {
        long time = SystemClock.elapsedRealtime();

        if (time < pulseStartTime || time > pulseStartTime + 2000) {
            pulseStartTime = time;
        } else {
            // Do not add 250ms fade at the beginning if already shown
            pulseStartTime = time - 250 - 1;
        }
    }

    /**
     * Uses the same window bounds as drawPulse, so it is true exactly when drawPulse would draw.
     */
    public boolean isPulsing() {
        long time = SystemClock.elapsedRealtime();
        return time >= pulseStartTime && time <= pulseStartTime + 2000;
    }

    /**
     * Builds the serialized form read by the Section constructor: foreground pages, then
     * background pages, skipping items whose toData returns null. A tab with the id and optional
     * bounds follows only when there is an image, with the transform's nine values after it. The
     * pointer mode is always written.
     */
    public SketchProto.Cache.Section.SectionBuilder toData() {
        SketchProto.Cache.Section.SectionBuilder sectionBuilder = SketchProto.Cache.Section.newBuilder();

        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                SketchProto.Cache.Page.PageBuilder pageBuilder = item.toData();
                if (pageBuilder != null) {
                    sectionBuilder.addForeground(pageBuilder);
                }
            }
        }

        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                SketchProto.Cache.Page.PageBuilder pageBuilder = item.toData();
                if (pageBuilder != null) {
                    sectionBuilder.addBackground(pageBuilder);
                }
            }
        }

        if (bitmapId >= 0) {
            SketchProto.Cache.Tab.TabBuilder tab = SketchProto.Cache.Tab.newBuilder();
            tab.setBitmapId(bitmapId);

            if (imageBounds != null) {
                SketchProto.Cache.Bounds.BoundsBuilder boundsBuilder = SketchProto.Cache.Bounds.newBuilder();
                boundsBuilder.setTop(imageBounds.top);
                boundsBuilder.setRight(imageBounds.right);
                boundsBuilder.setLeft(imageBounds.left);
                boundsBuilder.setBottom(imageBounds.bottom);
                tab.setBounds(boundsBuilder);
            }

            sectionBuilder.setTab(tab);
            // The transform is written only inside the image branch, so a transform on a layer
            // without a bitmap id is not saved.
            if (transform != null) {
                SketchProto.Cache.Widths.WidthsBuilder widths = SketchProto.Cache.Widths.newBuilder();
                float[] values = new float[9];
                transform.getValues(values);

                for (float value : values) {
                    widths.addValue(value);
                }
                sectionBuilder.setWidths(widths);
            }
        }

        sectionBuilder.setPointerMode(pointerMode);

        return sectionBuilder;
    }

    /**
     * Empty means no items in either list and no image id; compare hasItems, which ignores the
     * image.
     */
    public boolean isEmpty() {
        synchronized (foregroundItems) {
            if (!foregroundItems.isEmpty()) return false;
        }

        synchronized (backgroundItems) {
            if (!backgroundItems.isEmpty()) return false;
        }

        return bitmapId < 0;
    }

    public boolean hasItems() {
        boolean foreground = false;
        synchronized (foregroundItems) {
            if (!foregroundItems.isEmpty()) {
                foreground = true;
            }
        }

        // The foreground result is taken first, so the two list locks are never held together.
        synchronized (backgroundItems) {
            return foreground || !backgroundItems.isEmpty();
        }
    }

    public boolean getEditMode() {
        return editMode;
    }

    public boolean getPointerMode() {
        return pointerMode;
    }

    /**
     * Removes every item whose cutoff is still 0, meaning applyToItems has not yet stamped it.
     * Items are collected first and removed after the loop, because removing inside the for-each
     * loop would throw ConcurrentModificationException. The same deque is reused, since it is
     * empty after the first pass.
     */
    public void clearTransient() {
        ArrayDeque<DrawPath> pending = new ArrayDeque<DrawPath>();
        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                if (item.getCutoff() == 0) {
                    pending.add(item);
                }
            }

            while (!pending.isEmpty()) {
                DrawPath item = pending.pop();
                foregroundItems.remove(item);
            }
        }
        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                if (item.getCutoff() == 0) {
                    pending.add(item);
                }
            }

            while (!pending.isEmpty()) {
                DrawPath item = pending.pop();
                backgroundItems.remove(item);
            }
        }

        invalidate();
    }

    public int getForegroundCount() {
        return foregroundItems.size();
    }

    public int getBackgroundCount() {
        return backgroundItems.size();
    }

    /**
     * True when either list holds a DrawPointerPath, the class createItem builds for page type 1.
     */
    public boolean hasPointerPath() {
        synchronized (foregroundItems) {
            for (DrawPath item : foregroundItems) {
                if (item instanceof DrawPointerPath) {
                    return true;
                }
            }
        }

        synchronized (backgroundItems) {
            for (DrawPath item : backgroundItems) {
                if (item instanceof DrawPointerPath) {
                    return true;
                }
            }
        }

        return false;
    }
}
