/*
 * Keeps a sketch document's pages of layered strokes and images, turns touch input into strokes,
 * erasures, pointer traces and selection transforms, and paints the current page into an offscreen
 * bitmap that is repainted either fully or only inside a dirty region. The pages lie end to end on
 * one timeline: each page's getEndTime adds to a running offset, and currentPosition minus
 * pageOffset gives the page-local index that decides which timeline items are drawn. Most shared
 * state (pages, the current page's layers, the view matrices, the touch state) is guarded by
 * groupsLock, while currentStroke, pointerPaths, dirtyRegion and the bitmap have their own
 * monitors. CommandHistory calls back into the undo and redo methods here, and EventBus delivers
 * loading results, page order, thumbnail requests and page selections. A session must be set
 * through openDocument, loadPages or setDocument before touch handling or navigation reads
 * document.
 */
package com.renteren.clarisketch.draw;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.Hints;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.model.CountHolder;
import com.renteren.clarisketch.model.CountHolderProxy;
import com.renteren.clarisketch.model.DrawableStore;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.IndexHolder;
import com.renteren.clarisketch.model.IntStore;
import com.renteren.clarisketch.model.LoadResult;
import com.renteren.clarisketch.model.PageListRequest;
import com.renteren.clarisketch.model.PageOrderListHolder;
import com.renteren.clarisketch.model.PageSelection;
import com.renteren.clarisketch.model.PathHolder;
import com.renteren.clarisketch.model.PointHolder;
import com.renteren.clarisketch.model.PageSegmentList;
import com.renteren.clarisketch.model.PageThumbRequest;
import com.renteren.clarisketch.model.SelectionHolder;
import com.renteren.clarisketch.model.TitleHolder;
import com.renteren.clarisketch.model.UriHolder;
import com.renteren.clarisketch.model.ValueHolder;
import com.renteren.clarisketch.model.VisibleFlag;
import com.renteren.storage.Cell;
import com.renteren.storage.ModelUtils;
import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.history.AddStrokeCommand;
import com.renteren.clarisketch.history.CommandHistory;
import com.renteren.clarisketch.history.CompositeCommand;
import com.renteren.clarisketch.history.LayerBatch;
import com.renteren.clarisketch.history.LayerCommand;
import com.renteren.clarisketch.history.LayerRecord;
import com.renteren.clarisketch.history.ShapeEntry;
import com.renteren.clarisketch.history.PlacedShape;
import com.renteren.clarisketch.history.UndoStep;
import com.renteren.clarisketch.history.ViewStateCommand;
import com.renteren.curve.TileGrid;
import com.renteren.language.ImageInfo;
import com.renteren.language.DimenParser;
import com.renteren.language.Logger;
import com.renteren.language.StorageLocations;
import com.renteren.util.Timing;
import com.renteren.language.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns one drawing surface's model and render state; the DrawingView passes touches and canvases
 * in, and other parts of the app talk to it mostly through EventBus events.
 */
public class DrawingController {
    /**
     * Shared by all instances; each constructor call increments it to give instanceId, which the
     * image appender writes to the log.
     */
    private static int instanceCount = 0;
    /**
     * Page order here is timeline order: every offset and total length is a sum of getEndTime over
     * this list in sequence. The page-order event replaces the whole list.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Highest page id handed out or loaded since the last clear(); nextPageNumber also takes it
     * into account, so a new id stays above ids whose pages are no longer in the list.
     */
    private int maxPageIndex = 0;
    /**
     * Main monitor for pages, the current page's layer list, the view matrices and the selection
     * state; nested locks elsewhere take this one before dirtyRegion.
     */
    private final Object groupsLock = new Object();
    private ArrayList<SketchLayer> unusedElements = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * The stroke under the finger; it is swapped under strokeLock because the render pass reads it
     * under the same lock to draw it live.
     */
    private DrawPath currentStroke = null;
    /**
     * Most recently finished stroke: its bounds are re-dirtied for 500 ms after it ends, and
     * updateStrokeSampling re-commits it when the smoothing settings change.
     */
    private DrawPath lastStroke = null;
    /**
     * A finished stroke kept so that the next touch in Lines mode can extend it; any change of
     * paint, width, colour, alpha, shape or layer discards it through takePendingStroke.
     */
    private DrawPath pendingStroke = null;
    private CommandHistory history;
    /**
     * One DrawContext reused by every render pass; its commandType also decides whether finishing
     * a transform moves the selected layers or copies them.
     */
    DrawContext renderer = new DrawContext();
    private Paint debugPaint;
    /**
     * Set by every change that needs saving or painting; isRedrawPending reports it, and
     * saveDocument and the end of loading clear it.
     */
    private boolean dirty;
    private DrawingView view;
    /**
     * Live pointer traces being drawn; each stays until its drawPointer call returns false, and it
     * has its own monitor because the touch and render paths both touch it.
     */
    private ArrayList<DrawPointerPath> pointerPaths = new ArrayList<>();
    public Paint defaultPaint;
    public Paint thickPaint;
    /**
     * Layer that new strokes go to; foregroundPaint and backgroundPaint remember the last paint
     * used on each layer so setLayer can switch back to it.
     */
    private Layer layer;
    private Paint foregroundPaint;
    private Paint backgroundPaint;
    private Paint activePaint;
    private Bitmap backgroundBitmap;
    private boolean bezierMode = false;
    private int smoothing = 1;
    private int sampling = 100;
    private Paint highlightPaint;
    private boolean pendingRedraw = false;
    private boolean showDebugInfo = false;
    private int strokeCount = 0;
    private int bezierPointCount = 0;
    private final Object strokeLock = new Object();
    /**
     * Maps page coordinates to bitmap pixels; inverseMatrix must be recomputed each time it
     * changes, because mapToPage uses the inverse to turn screen touches into page points.
     */
    private Matrix viewMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    /**
     * Places the offscreen bitmap on the screen canvas while the tile renderer is in use; it is
     * reset when plain drawing resumes.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * When true, the next frame repaints every layer into the bitmap instead of only the dirty
     * region.
     */
    private boolean fullRedraw = false;
    /**
     * lastTouchPoint is where the permanent-erase cursor is drawn; lastHintPoint throttles drawDot
     * to steps of 4 dp; lastErasePoint is the start of the next erase segment.
     */
    private PointF lastTouchPoint = new PointF();
    private PointF lastHintPoint = new PointF();
    private PointF lastErasePoint = new PointF();
    private ShapeType shapeType = ShapeType.Line;
    private DrawMode drawMode = DrawMode.Draw;
    private PageAnimation animation;
    /**
     * Set by markBitmapStale; ensureBitmap then rebuilds the bitmap if the canvas size no longer
     * matches.
     */
    private boolean needsBitmapResize = false;
    private long lastStrokeTime;
    private Object canvasLock = new Object();
    private Paint bitmapPaint;
    private Timeline timeline;
    /**
     * currentPosition is a position on the whole multi-page timeline; pendingPosition holds where
     * goToPageFromPending should go once loading ends, and null means the very end.
     */
    private int currentPosition = 0;
    private Integer pendingPosition = null;
    /**
     * Page-local index the bitmap was last fully painted for; -1 forces the next check to repaint.
     */
    private int cachedDrawId;
    /**
     * Timeline position at which currentPage starts, the sum of the end times of the pages before
     * it.
     */
    private int pageOffset = 0;
    private boolean pendingFlag = false;
    /**
     * Area in page coordinates still to repaint; strokes and layers union their bounds into it,
     * and the render pass clips to it and then empties it.
     */
    private Region dirtyRegion = new Region();
    /**
     * Whether the previous frame used the tile renderer; the first frame after it resets
     * drawMatrix and forces a full repaint.
     */
    private boolean lastFullDraw;
    private boolean clearNeeded = true;
    private TileGrid pageRenderer = new TileGrid();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DrawPath> elementsById = new HashMap<>();
    /**
     * Recorded pointer traces pulled from the timeline and replayed each frame until play returns
     * false.
     */
    private ArrayList<DrawPointerPath> pointerPathsInPage = new ArrayList<>();
    /**
     * lastPageId lets the render pass notice a page switch and force a full repaint.
     */
    private int lastDrawId = -1;
    private int lastPageId = -1;
    DrawingView.Mode currentDrawMode = null;
    /**
     * Scratch list reused to remove finished pointer paths after iterating, since removing inside
     * a for-each over an ArrayList throws ConcurrentModificationException.
     */
    ArrayList<DrawPointerPath> pathsToRemove = new ArrayList<>();
    private ImageAppender imageAppender = new ImageAppender();
    private DocumentSession document;
    private boolean documentModified;
    private Page currentPage;
    private PointF touchDownPoint = null;
    private boolean rotating;
    private SketchLayer selectedElement = null;
    /**
     * transformMatrix is the move, scale and rotation the current gesture applies to the selected
     * layers; previousTransform holds the last frame's version so the area the layers left is
     * repainted too.
     */
    private Matrix transformMatrix = new Matrix();
    private Matrix previousTransform = new Matrix();
    private boolean transformActive = false;
    /**
     * Gesture state: Select after a hit, Move once dragged, Translate with two fingers, Zoom while
     * zoom mode disables these handlers.
     */
    private TouchState touchState = TouchState.None;
    /**
     * Centre for scaling and rotation, the midpoint of the two fingers when a pinch starts with no
     * transform yet accumulated.
     */
    private PointF pivotPoint = new PointF();
    private float pinchStartDistance;
    /**
     * Page point where the current drag began; translations are measured from it.
     */
    private PointF touchAnchor = new PointF();
    /**
     * Screen positions of the two fingers that the rotation angle is measured against.
     */
    private PointF[] touchPoints = new PointF[2];
    private ViewTransform viewTransform = new ViewTransform();
    /**
     * permanentEraseCommand gathers items removed during an ErasePermanent drag; eraseCommand
     * gathers cutoffs and the eraser stroke during an Erase drag.
     */
    private LayerCommand permanentEraseCommand;
    private CompositeCommand eraseCommand;
    /**
     * Layer that new strokes join; setting it to null makes the next stroke open a new layer.
     */
    private SketchLayer currentElement;
    private int instanceId = ++DrawingController.instanceCount;
    private Point viewSize;
    public boolean micMuted;
    public boolean paletteHintDue;
    boolean lastDrew;
    private Bitmap pageBitmap;
    /**
     * Cached page background layer, checked against the page's current background so a page switch
     * is noticed.
     */
    private SketchLayer cachedElement;

    public DrawingController(DrawingView view) {
        // Sticky registration also hands already-posted sticky events to the matching onEvent
        // methods; priority 9 orders this subscriber against others for the same event.
        EventBus.getDefault().registerSticky(this, 9);
        PointHolder point = EventBus.getDefault().getStickyEvent(PointHolder.class);
        if (point != null) {
            viewSize = point.getPoint();
        }
        this.view = view;
        history = new CommandHistory();
        debugPaint = new Paint();
        debugPaint.setColor(Color.GRAY);
        debugPaint.setStrokeWidth(0.7f);
        debugPaint.setAntiAlias(true);
        debugPaint.setTextSize(AppUtils.spToPx(10.0f));
        defaultPaint = createDefaultPaint();
        thickPaint = createHighlightPaint();
        foregroundPaint = createDefaultPaint();
        backgroundPaint = createHighlightPaint();
        activePaint = new Paint(defaultPaint);
        layer = Layer.Foreground;
        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(5);
        highlightPaint.setColor(Color.MAGENTA);
        highlightPaint.setAlpha(92);
        highlightPaint.setStyle(Paint.Style.STROKE);
        // lastStroke is still null here, so the resampling these setters trigger does nothing yet.
        setBezierMode(true);
        setSmoothing(2);
        setSampling(1);
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        timeline = new Timeline();
    }

    /**
     * Returns the newest live pointer path or null; the list lock is held because the render
     * thread iterates the same list.
     */
    private DrawPointerPath getLastPointerPath() {
        DrawPointerPath path = null;
        synchronized (pointerPaths) {
            if (pointerPaths.size() > 0) {
                path = pointerPaths.get(pointerPaths.size() - 1);
            }
        }
        return path;
    }

    /**
     * Finishes an Erase drag that recorded something: each recorded shape gets its cutoff and
     * order set to the document's current level and is entered in the timeline's cutoffs, so it is
     * hidden from that level on. Records are walked newest first, and each touched layer is
     * invalidated and queued for repaint.
     */
    private void commitEraseCommand() {
        synchronized (groupsLock) {
            int level = document.getLevel();
            currentElement.applyToItems(level);
            ArrayList<LayerRecord> layers = eraseCommand.getRecords();
            for (int i = layers.size() - 1; i >= 0; i--) {
                LayerRecord record = layers.get(i);
                SketchLayer layer = record.getLayer();
                for (ShapeEntry entry : record.getEntries()) {
                    entry.getShape().setCutoff(level);
                    entry.setOrder(level);
                    timeline.addCutoff(entry.getShape(), getCurrentPageId());
                }
                layer.invalidate();
                addElementRedraw(layer);
            }
        }
    }

    /**
     * Used when an Erase drag recorded nothing: the eraser's own layer drops its transient state
     * and is repainted.
     */
    private void finishEraseOnElement() {
        synchronized (groupsLock) {
            currentElement.clearTransient();
            addElementRedraw(currentElement);
        }
    }

    /**
     * Runs on every move of a background-layer stroke that is not hidden: the stroke is added to
     * whichever topmost layer its bounds currently hit, which also becomes currentElement.
     */
    private void updateStrokeElement() {
        Rect bounds = new Rect();
        if (currentStroke.isBackground()) {
            if (!currentStroke.hidden) {
                currentStroke.getBounds(bounds);
                SketchLayer topElement = findTopElement(bounds);
                if (topElement != null) {
                    currentElement = topElement;
                    topElement.addItem(currentStroke);
                }
            }
        }
    }

    /**
     * Chooses the layer a finished stroke joins. A visible background stroke joins the topmost
     * layer it touches. Otherwise a non-empty, non-pointer current layer takes it if the stroke
     * lies within 30 px of it or the layer is pulsing; a stroke 20 px away joins, one 40 px away
     * starts a new layer. Hidden strokes are added nowhere.
     */
    private void commitCurrentStroke() {
        if (currentStroke != null) {
            Rect bounds = new Rect();
            if (currentStroke.isBackground()) {
                if (!currentStroke.hidden) {
                    currentStroke.getBounds(bounds);
                    SketchLayer topElement = findTopElement(bounds);
                    if (topElement != null) {
                        currentElement = topElement;
                        topElement.addItem(currentStroke);
                        // The background stroke is placed, so the foreground grouping below must
                        // not add it a second time.
                        return;
                    }
                }
            }
            if (!currentStroke.hidden) {
                if (currentElement != null && !currentElement.isEmpty() && !currentElement.getPointerMode()) {
                    currentStroke.getBounds(bounds);
                    if (currentElement.intersectsWithMargin(bounds, 30) || currentElement.isPulsing()) {
                        ensureCurrentElement().addItem(currentStroke);
                    } else {
                        newCurrentElement();
                        ensureCurrentElement().addItem(currentStroke);
                    }
                } else {
                    ensureCurrentElement().addItem(currentStroke);
                }
            }
        }
    }

    /**
     * Returns the current page's background layer, creating and attaching one if the page has
     * none; the cache is only trusted while it still equals the page's background, which catches
     * page switches.
     */
    private SketchLayer getOrCreateDrawingElement() {
        SketchLayer element;
        if (cachedElement == null) {
            synchronized (groupsLock) {
                element = currentPage.getBackground();
                if (element == null) {
                    element = new SketchLayer();
                    currentPage.setBackground(element);
                }
                cachedElement = element;
            }
        } else {
            if (!cachedElement.equals(currentPage.getBackground())) {
                synchronized (groupsLock) {
                    element = currentPage.getBackground();
                    if (element == null) {
                        element = new SketchLayer();
                        currentPage.setBackground(element);
                    }
                    cachedElement = element;
                }
            }
        }
        return cachedElement;
    }

    /**
     * Lazily opens a layer for new strokes; newCurrentElement adds it to the current page.
     */
    private SketchLayer ensureCurrentElement() {
        if (currentElement == null) {
            newCurrentElement();
        }
        return currentElement;
    }

    /**
     * Next page id is one above both the largest id in pages and maxPageIndex; with page ids 1, 2
     * and 5 and maxPageIndex 7 the result is 8, which is then recorded as the new maximum.
     */
    private int nextPageNumber() {
        int lastId = 0;
        synchronized (groupsLock) {
            for (Page page : pages) {
                lastId = Math.max(lastId, page.getId());
            }
        }
        lastId = Math.max(lastId, maxPageIndex) + 1;
        updateMaxPageIndex(lastId);
        return lastId;
    }

    /**
     * Remembers the active paint as the current layer's paint so setLayer can restore it;
     * LayerPaint instances are not stored.
     */
    private void storeActivePaint() {
        if (!(activePaint instanceof LayerPaint)) {
            if (layer == Layer.Foreground) {
                foregroundPaint = activePaint;
            } else {
                backgroundPaint = activePaint;
            }
        }
    }

    /**
     * While recording, currentPosition is first synced from the session; while the session is
     * adjusting, Integer.MAX_VALUE is returned instead. Otherwise, with currentPosition 7000 and
     * pageOffset 5000 the local index is 2000.
     */
    private int getLocalPageIndex() {
        if (document != null) {
            if (document.isRecording()) {
                currentPosition = document.getPosition();
            } else if (document.isAdjusting()) {
                return Integer.MAX_VALUE;
            }
        }
        return currentPosition - pageOffset;
    }

    /**
     * Builds the page list under the lock but posts after releasing it, so subscribers can call
     * back into this class; nothing is posted when there are no pages.
     */
    private void notifyPagesChanged() {
        PageSegmentList pagesList;
        synchronized (groupsLock) {
            if (pages == null || pages.size() == 0) {
                return;
            }
            pagesList = new PageSegmentList(pages);
        }
        EventBus.getDefault().post(pagesList);
    }

    /**
     * Ends any selection gesture: state, selection, both transform matrices and the accumulated
     * gesture values all go back to their start values.
     */
    private void resetTouchState() {
        synchronized (groupsLock) {
            touchState = TouchState.None;
            rotating = false;
            selectedElement = null;
            touchDownPoint = null;
            transformMatrix.reset();
            previousTransform.reset();
            transformActive = false;
            viewTransform.reset();
        }
    }

    private float distance(PointF point1, PointF point2) {
        float dx = point1.x - point2.x;
        float dy = point1.y - point2.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Full repaint: white, the optional background bitmap, then every layer of the current page
     * under viewMatrix, into the given canvas or a new one on pageBitmap. The layer list is copied
     * under groupsLock and drawn outside it, and cachedDrawId records the index painted so later
     * frames can skip.
     */
    private Canvas renderPage(Canvas baseCanvas, DrawingView.Mode mode) {
        long totalNs = 0;
        int localIndex = getLocalPageIndex();
        synchronized (canvasLock) {
            Canvas canvas = baseCanvas == null ? new Canvas(pageBitmap) : baseCanvas;
            canvas.setMatrix(viewMatrix);
            canvas.drawColor(Color.WHITE);
            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
            SketchLayer[] elements;
            synchronized (groupsLock) {
                elements = currentPage.getLayers().toArray(
                        new SketchLayer[currentPage.getLayers().size()]
                );
            }
            renderer.begin(canvas, null, mode, null, localIndex, null, getDocumentPath());
            for (SketchLayer element : elements) {
                totalNs += element.drawLayer(renderer);
            }
            // drawLayer returns nanoseconds, so dividing the sum by 1,000,000 logs milliseconds.
            Log.d("clarisketch", String.format("(meas) getBounds() duration: %fms", (float) totalNs / 1000000));
            cachedDrawId = localIndex;
            return canvas;
        }
    }

    /**
     * Builds a default round-capped paint carrying the source's colour, width and any path effect.
     */
    public static Paint copyDefaultPaint(Paint source) {
        Paint paint = createDefaultPaint();
        paint.setColor(source.getColor());
        paint.setStrokeWidth(source.getStrokeWidth());
        if (source.getPathEffect() != null) {
            paint.setPathEffect(source.getPathEffect());
        }
        return paint;
    }

    /**
     * Collects layers touching rect, topmost first; quickReject on the cached region is a cheap
     * rejection before the exact intersectsRect test. The exclude layer is skipped.
     */
    private ArrayList<SketchLayer> findElementsInRect(Rect rect, SketchLayer exclude) {
        ArrayList<SketchLayer> elements = new ArrayList<>();
        synchronized (groupsLock) {
            ArrayList<SketchLayer> items = currentPage.getLayers();
            for (int i = items.size() - 1; i >= 0; i--) {
                SketchLayer item = items.get(i);
                if (exclude == null || item != exclude) {
                    if (!item.getCachedRegion().quickReject(rect)) {
                        if (item.intersectsRect(rect)) {
                            elements.add(item);
                        }
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Shows a dot of the eraser's paint at the last touch, in page coordinates, only during a
     * permanent erase.
     */
    private void drawEraseCursor(Canvas canvas) {
        if (drawMode == DrawMode.ErasePermanent) {
            synchronized (groupsLock) {
                canvas.save();
                canvas.setMatrix(viewMatrix);
                canvas.drawPoint(lastTouchPoint.x, lastTouchPoint.y, activePaint);
                canvas.restore();
            }
        }
    }

    /**
     * Draws live pointer paths, then replays recorded ones from the timeline for the given index;
     * paths that report they are done are collected first and removed after each loop.
     */
    private void drawStrokes(Canvas canvas, int activeId) {
        synchronized (pointerPaths) {
            for (DrawPointerPath element : pointerPaths) {
                if (!element.drawPointer(canvas)) {
                    pathsToRemove.add(element);
                }
            }
            while (pathsToRemove.size() > 0) {
                pointerPaths.remove(pathsToRemove.remove(0));
            }
        }
        synchronized (groupsLock) {
            // Timeline pointers for this index are appended to the replay list each frame and
            // leave it only when play returns false.
            for (TimelineItem item : timeline.queryPointers(activeId, currentPage.getId())) {
                pointerPathsInPage.add((DrawPointerPath) item);
            }
            for (DrawPointerPath element : pointerPathsInPage) {
                if (!element.play(canvas, activeId)) {
                    pathsToRemove.add(element);
                }
            }
            while (pathsToRemove.size() > 0) {
                pointerPathsInPage.remove(pathsToRemove.remove(0));
            }
        }
    }

    /**
     * Each selected layer is dirtied at its plain bounds and at its bounds under both the new and
     * the previous gesture transform, so moving a layer leaves no trace behind.
     */
    private void updateElementsTransform(Matrix latestTransform, Matrix prevTransform) {
        synchronized (groupsLock) {
            for (SketchLayer layer : currentPage.getLayers()) {
                if (layer.getEditMode()) {
                    addElementRedraw(layer);
                    addElementTransform(layer, latestTransform);
                    addElementTransform(layer, prevTransform);
                }
            }
        }
    }

    /**
     * Shifts the view by half the difference between bitmap and display size; a 1200 px wide
     * bitmap on a 1000 px display shifts by 100. The division is integer, so odd differences round
     * toward zero.
     */
    private void centerView(Point displaySize) {
        if (pageBitmap != null) {
            synchronized (groupsLock) {
                PointF translate = new PointF((pageBitmap.getWidth() - displaySize.x) / 2, (pageBitmap.getHeight() - displaySize.y) / 2);
                viewMatrix.postTranslate(translate.x, translate.y);
                viewMatrix.invert(inverseMatrix);
                applyViewMatrixToView(viewMatrix);
            }
        }
    }

    private void midpoint(PointF result, PointF point1, PointF point2) {
        result.set((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);
    }

    /**
     * Erases along the finger path in steps of at least 20 dp unless forced. The box spanning the
     * last and current point, grown by a 6 dp radius, finds candidate layers, skipping
     * currentElement, which holds the eraser stroke itself. Only the first layer whose selectIn
     * sets the command dirty is changed and repainted per step.
     */
    private void eraseAlongPath(PointF currentPoint, boolean forceErase) {
        float distance = AppUtils.distance(currentPoint, lastErasePoint);
        if (forceErase || distance >= AppUtils.dpToPx(20.0f)) {
            float radius = AppUtils.dpToPx(6.0f);
            Rect bounds = new Rect();
            RectF path = new RectF(
                    Math.min(currentPoint.x, lastErasePoint.x),
                    Math.min(currentPoint.y, lastErasePoint.y),
                    Math.max(currentPoint.x, lastErasePoint.x),
                    Math.max(currentPoint.y, lastErasePoint.y)
            );
            path.inset(-radius, -radius);
            path.roundOut(bounds);
            ArrayList<SketchLayer> elements = findElementsInRect(bounds, currentElement);
            synchronized (groupsLock) {
                Rect area = new Rect();
                for (SketchLayer element : elements) {
                    if (element.getPointerMode()) continue;
                    element.fillBounds(area);
                    // Cleared before each layer so that only this layer's selectIn decides whether
                    // the step changed something.
                    eraseCommand.dirty = false;
                    if (activePaint instanceof DashedPaint) {
                        element.selectIn(lastErasePoint, currentPoint, (DashedPaint) activePaint, eraseCommand);
                    }
                    if (eraseCommand.dirty) {
                        addDirtyRect(area);
                        element.invalidate();
                        dirty = true;
                        break;
                    }
                }
            }
            lastErasePoint.set(currentPoint);
        }
    }

    /**
     * Adds an image layer the size of the image to the given page, rotated about its centre when
     * rotation is not zero.
     */
    private void addBitmapElement(Page page, int bitmapId, Point displaySize, int rotation) {
        synchronized (groupsLock) {
            SketchLayer element = new SketchLayer(bitmapId, new Rect(0, 0, displaySize.x, displaySize.y));
            if (rotation != 0) {
                Matrix rotate = new Matrix();
                rotate.preRotate(rotation, displaySize.x / 2, displaySize.y / 2);
                element.setTransform(rotate);
            }
            page.addLayer(element);
            element.invalidate();
        }
    }

    /**
     * Walks the pages summing end times to find nextPage's offset, then moves the position to its
     * first index (Begin) or its last (End). With end times 3000 and 2000, End on the second page
     * gives 3000 + 2000 - 1 = 4999. The session player is sought, the position optionally posted,
     * zoom-all requested and the page's image flag updated.
     */
    private void navigateToPage(PageSeek seek, Page nextPage, boolean notifySeek) {
        synchronized (groupsLock) {
            // Local running offset; the field of the same name is only set once the page is found.
            int pageOffset = 0;
            for (Page page : pages) {
                if (nextPage == page) {
                    switch (seek) {
                        case Begin:
                            currentPosition = pageOffset;
                            break;
                        case End:
                            currentPosition = pageOffset + nextPage.getEndTime() - 1;
                            break;
                    }
                    currentPage = nextPage;
                    this.pageOffset = pageOffset;
                    currentElement = null;
                    document.seekPlayer(currentPosition);
                    if (notifySeek) {
                        EventBus.getDefault().post(new ValueHolder(currentPosition));
                    }
                    EventBus.getDefault().post(new CommandEvent(new Command(CommandType.ZoomAll)));
                    notifyPageChanged(nextPage);
                    break;
                }
                pageOffset += page.getEndTime();
            }
        }
    }

    /**
     * Callers must hold groupsLock. Without a bitmap nothing happens; otherwise an animation of
     * 184 ms runs from the current view to a matrix fitting the rotated image into displaySize,
     * and its callback applies the rotation to the layer and refits the view.
     */
    private void startRotateAnimation(SketchLayer element, int degrees, Point displaySize) {
        if (!Thread.holdsLock(groupsLock)) {
            throw new Error("Must be called within lock(groupsLock)");
        }
        if (pageBitmap != null) {
            AnimationCallback listener = new AnimationCallback() {
                @Override
                public void onMatrixChanged(Matrix target) {
                    synchronized (groupsLock) {
                        animation = null;
                        element.rotate(degrees);
                    }
                    view.fitToView();
                }
            };
            Rect elementBounds = new Rect();
            element.computeRotatedBounds(degrees, elementBounds);
            Matrix endMatrix = new Matrix();
            endMatrix.setRectToRect(new RectF(elementBounds), new RectF(0, 0, displaySize.x, displaySize.y), Matrix.ScaleToFit.CENTER);
            animation = new PageAnimation(
                    element,
                    degrees,
                    new Matrix(viewMatrix),
                    endMatrix,
                    184,
                    listener
            );
        }
    }

    /**
     * Makes current the page whose span [offset, offset + endTime) contains the position: with end
     * times 3000 and 2000, position 3500 picks the second page at offset 3000. A real page switch
     * also drops currentElement and requests zoom-all; a position past every page changes nothing.
     */
    private void selectPage(Integer specificPos) {
        int pagePos = specificPos != null ? specificPos : currentPosition;
        synchronized (groupsLock) {
            int offset = 0;
            for (Page page : pages) {
                if (pagePos >= offset && pagePos < offset + page.getEndTime()) {
                    pageOffset = offset;
                    if (currentPage != page) {
                        currentPage = page;
                        currentElement = null;
                        EventBus.getDefault().post(new CommandEvent(new Command(CommandType.ZoomAll)));
                        notifyPageChanged(page);
                    }
                    break;
                }
                offset += page.getEndTime();
            }
        }
    }

    /**
     * Rebuilds the gesture transform from scratch each move: scale about the pivot, rotation only
     * once the rotation threshold was passed, then translation. The old matrix is kept so both
     * extents get repainted.
     */
    private void applyTransform() {
        synchronized (groupsLock) {
            previousTransform.set(transformMatrix);
            transformMatrix.reset();
            transformMatrix.postScale(viewTransform.getScale(), viewTransform.getScale(), pivotPoint.x, pivotPoint.y);
            if (rotating) {
                transformMatrix.postRotate(viewTransform.getRotation(), pivotPoint.x, pivotPoint.y);
            }
            PointF newTranslation = viewTransform.getTranslation();
            transformMatrix.postTranslate(newTranslation.x, newTranslation.y);
            updateElementsTransform(transformMatrix, previousTransform);
            transformActive = true;
        }
    }

    /**
     * Ends a gesture: the view state is pushed to history before layers change, so undo can
     * restore it. In copy mode each selected layer is copied and the copy transformed; otherwise
     * the layers themselves are transformed. Copies are added after the loop so the layer list is
     * not modified while being iterated.
     */
    private void commitTransform() {
        transformActive = false;
        if (!transformMatrix.isIdentity()) {
            saveViewState();
            synchronized (groupsLock) {
                ArrayList<SketchLayer> copies = new ArrayList<>();
                for (SketchLayer element : currentPage.getLayers()) {
                    if (element.getEditMode()) {
                        if (renderer.commandType == CommandType.Copy) {
                            SketchLayer copy = element.copyLayer(defaultPaint, thickPaint, timeline, getCurrentPageId());
                            copy.transformItems(transformMatrix, viewTransform.getScale());
                            copy.setEditMode(true);
                            copies.add(copy);
                        } else {
                            element.transformItems(transformMatrix, viewTransform.getScale());
                        }
                    }
                }
                for (SketchLayer copy : copies) {
                    currentPage.addLayer(copy);
                }
                updateElementsTransform(transformMatrix, previousTransform);
                // After a copy only the originals are still selected, so everything is deselected.
                if (renderer.commandType == CommandType.Copy) {
                    deselectAll();
                }
            }
        }
    }

    private void deselectAll() {
        synchronized (groupsLock) {
            for (SketchLayer element : currentPage.getLayers()) {
                if (element.getEditMode()) {
                    element.setEditMode(false);
                    addElementRedraw(element);
                }
            }
        }
    }

    private Resources getViewResources() {
        return view.getResources();
    }

    private void selectCurrentPage() {
        selectPage(null);
    }

    /**
     * Length of the whole timeline, the sum of each page's end time; positions run from 0 to this
     * value minus 1.
     */
    private int getTotalLength() {
        synchronized (groupsLock) {
            int length = 0;
            for (Page page : pages) {
                length += page.getEndTime();
            }
            return length;
        }
    }

    /**
     * Sums getDuration rather than getEndTime; isLargeDocument compares this total against 120000.
     */
    private int getTotalSize() {
        synchronized (groupsLock) {
            int size = 0;
            for (Page page : pages) {
                size += page.getDuration();
            }
            return size;
        }
    }

    /**
     * The id is computed before the page list lock is taken, and listeners are told about the new
     * page.
     */
    private Page addNewPage() {
        Page page = new Page(nextPageNumber());
        synchronized (groupsLock) {
            pages.add(page);
        }
        notifyPagesChanged();
        return page;
    }

    /**
     * Reports 1 when pages is null.
     */
    private int getPageCount() {
        synchronized (groupsLock) {
            return pages != null ? pages.size() : 1;
        }
    }

    /**
     * True when any page's background layer holds a pointer path.
     */
    private boolean hasFlaggedPage() {
        synchronized (groupsLock) {
            for (Page page : pages) {
                if (page.getBackground() != null && page.getBackground().hasPointerPath()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like copyDefaultPaint but starting from the wide highlight paint.
     */
    public static Paint copyHighlightPaint(Paint paint) {
        Paint copy = createHighlightPaint();
        copy.setColor(paint.getColor());
        copy.setStrokeWidth(paint.getStrokeWidth());
        if (paint.getPathEffect() != null) {
            copy.setPathEffect(paint.getPathEffect());
        }
        return copy;
    }

    /**
     * Turns a plain paint into the paint type for the current shapeType, on a new object each
     * call, so later edits never touch the caller's paint; handleTouchStart reads the draw mode
     * back from that type. DashedPaint and LayerPaint instances are returned unchanged.
     */
    private android.graphics.Paint wrapPaint(android.graphics.Paint paint, Layer layerType) {
        if (!(paint instanceof DashedPaint) && !(paint instanceof LayerPaint)) {
            switch (shapeType) {
                case Line:
                    paint = new Paint(paint);
                    break;
                case Arrow:
                    paint = new ArrowPaint(paint, layerType);
                    break;
                case Oval:
                    paint = new OvalPaint(paint, layerType);
                    break;
                case Rect:
                    paint = new RectPaint(paint, layerType);
                    break;
                case Lines:
                    paint = new LinesPaint(paint, layerType);
                    break;
                case Pointer:
                    paint = new PointerPaint(paint, layerType);
            }
        }
        return paint;
    }

    /**
     * Topmost non-pointer layer whose area touches rect, or null.
     */
    private SketchLayer findTopElement(Rect rect) {
        synchronized (groupsLock) {
            ArrayList<SketchLayer> elements = currentPage.getLayers();
            for (int i = elements.size() - 1; i >= 0; i--) {
                SketchLayer element = elements.get(i);
                if (!element.getPointerMode() && !element.getCachedRegion().quickReject(rect)) {
                    if (element.intersectsRect(rect)) {
                        return element;
                    }
                }
            }
        }
        return null;
    }

    /**
     * When marked stale and the canvas size changed, the view is shifted by half the size change
     * to keep content centred and the bitmap is dropped; a 1000 px bitmap on a 1200 px canvas
     * shifts by 100. A missing bitmap is then created at the canvas size, and the fullRedraw set
     * here repaints it.
     */
    private void ensureBitmap(Canvas canvas) {
        if (pageBitmap != null) {
            if (needsBitmapResize) {
                if (pageBitmap.getWidth() != canvas.getWidth() || pageBitmap.getHeight() != canvas.getHeight()) {
                    PointF displaySize = new PointF(
                            (canvas.getWidth() - pageBitmap.getWidth()) / 2,
                            (canvas.getHeight() - pageBitmap.getHeight()) / 2
                    );
                    synchronized (groupsLock) {
                        viewMatrix.postTranslate(displaySize.x, displaySize.y);
                        viewMatrix.invert(inverseMatrix);
                        needsBitmapResize = false;
                        pageBitmap.recycle();
                        pageBitmap = null;
                        fullRedraw = true;
                    }
                    applyViewMatrixToView(viewMatrix);
                }
            }
        }
        synchronized (groupsLock) {
            if (pageBitmap == null) {
                pageBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * One step of the permanent eraser, taken only after moving 4 dp or when forced. A square the
     * size of the stroke width around the point finds candidate layers; the first layer that loses
     * items records them in permanentEraseCommand, is repainted, and ends the step. ErasePermanent
     * is only chosen when activePaint is a LayerPaint, which the cast relies on.
     */
    private void drawDot(PointF currentPoint, boolean forceErase) {
        lastTouchPoint.set(currentPoint);
        if (forceErase || AppUtils.distance(currentPoint, lastHintPoint) >= AppUtils.dpToPx(4.0f)) {
            lastHintPoint.set(currentPoint);
            float radius = activePaint.getStrokeWidth() / 2;
            Rect bounds = new Rect();
            RectF region = new RectF(
                    currentPoint.x - radius,
                    currentPoint.y - radius,
                    currentPoint.x + radius,
                    currentPoint.y + radius
            );
            region.roundOut(bounds);
            ArrayList<SketchLayer> elements = findElementsAt(bounds);
            synchronized (groupsLock) {
                Rect area = new Rect();
                for (SketchLayer element : elements) {
                    LayerBatch group = new LayerBatch(element);
                    element.fillBounds(area);
                    element.eraseAt(currentPoint, radius, (LayerPaint) activePaint, group);
                    if (!group.isEmpty()) {
                        permanentEraseCommand.addLayer(group);
                        addDirtyRect(area);
                        element.invalidate();
                        dirty = true;
                        return;
                    }
                }
            }
        }
    }

    private SketchLayer getPageBackground(Page page) {
        return page.getBackground();
    }

    private ArrayList<SketchLayer> findElementsAt(Rect rect) {
        return findElementsInRect(rect, null);
    }

    /**
     * Default pen: black, anti-aliased, 1 pt wide, with round caps and joins.
     */
    public static Paint createDefaultPaint() {
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DimenParser.parse("1pt"));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * Warms the Picasso cache with the first image layer of the page; fetch loads without a
     * target, and the loop stops after one image.
     */
    private void prefetchImages(Page page) {
        for (SketchLayer element : page.getLayers()) {
            if (element.hasBitmapId()) {
                Log.d("Prefetch", String.format("Image: %d for page: %d prefetched.",
                        element.getBitmapId(), page.getId()));
                com.squareup.picasso.Picasso.with(view.getContext())
                        .load(String.format("claskimage://%s?bitmapId=%d",
                                getDocumentPath(), element.getBitmapId()))
                        .fetch();
                break;
            }
        }
    }

    /**
     * Highlighter pen: the same shape as the default pen but 10 pt wide and a fixed light colour.
     */
    public static Paint createHighlightPaint() {
        final Paint paint = new Paint();
        paint.setColor(0xFFE2F4FB);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DimenParser.parse("10pt"));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * Screen point to page point through the inverse view matrix.
     */
    private PointF mapToPage(PointF screenPoint) {
        float[] points = new float[]{screenPoint.x, screenPoint.y};
        inverseMatrix.mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    /**
     * Posts a sticky VisibleFlag that is true only when the page has no background items and
     * exactly one layer, and that layer is an image. Counting stops at the second layer, so an
     * image plus a stroke layer gives false. Callers must hold groupsLock.
     */
    private void notifyPageChanged(Page page) {
        if (!Thread.holdsLock(groupsLock)) {
            throw new Error("Must be called from within synchronized(groupsLock)");
        }
        boolean hasImage = false;
        int elementCount = 0;
        if (!page.hasBackground() || page.getBackground().isEmpty()) {
            for (SketchLayer element : page.getLayers()) {
                elementCount++;
                if (elementCount > 1) {
                    break;
                }
                if (element.hasBitmapId()) {
                    hasImage = true;
                }
            }
        }
        EventBus.getDefault().postSticky(new VisibleFlag(hasImage && elementCount == 1));
    }

    private void eraseAt(PointF currentPoint) {
        drawDot(currentPoint, false);
    }

    /**
     * Hit test on the rounded screen point, topmost layer first; each layer tests through
     * viewMatrix itself.
     */
    private SketchLayer findElementAt(PointF screenPoint) {
        Point displayPoint = new Point(Math.round(screenPoint.x), Math.round(screenPoint.y));
        synchronized (groupsLock) {
            ArrayList<SketchLayer> elements = currentPage.getLayers();
            for (int i = elements.size() - 1; i >= 0; i--) {
                SketchLayer element = elements.get(i);
                if (element.hitTest(viewMatrix, displayPoint)) {
                    return element;
                }
            }
        }
        return null;
    }

    private void updateMaxPageIndex(int pageIndex) {
        maxPageIndex = Math.max(maxPageIndex, pageIndex);
    }

    /**
     * Throws IndexOutOfBoundsException when there are no pages.
     */
    private void goToEndOfFirstPage(boolean notifySeek) {
        Page firstPage;
        synchronized (groupsLock) {
            firstPage = pages.get(0);
        }
        navigateToPage(PageSeek.End, firstPage, notifySeek);
    }

    /**
     * Stops as soon as the running count of foreground items across layers reaches count; the
     * hints ask for 5.
     */
    private boolean hasForegroundItems(int count) {
        synchronized (groupsLock) {
            int elementCount = 0;
            for (SketchLayer element : currentPage.getLayers()) {
                elementCount += element.getForegroundCount();
                if (elementCount >= count) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasBackgroundItems(int count) {
        synchronized (groupsLock) {
            int itemCount = 0;
            for (SketchLayer element : currentPage.getLayers()) {
                itemCount += element.getBackgroundCount();
                if (itemCount >= count) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Content exists when there is more than one page, the current page has a duration, or any
     * layer or the background holds items.
     */
    public boolean hasContent() {
        synchronized (groupsLock) {
            if (pages.size() > 1) {
                return true;
            } else if (currentPage != null) {
                if (currentPage.getDuration() > 0) {
                    return true;
                } else {
                    for (SketchLayer element : currentPage.getLayers()) {
                        if (element.hasItems()) {
                            return true;
                        }
                    }
                }
            }
            return currentPage != null && currentPage.hasBackground() && currentPage.getBackground().hasItems();
        }
    }

    /**
     * Editing is allowed only while the current page draws nothing and the session is absent or
     * writable.
     */
    public boolean canEdit() {
        return !hasDrawing() && (document == null || !document.isReadOnly());
    }

    public Layer getLayer() {
        return layer;
    }

    public boolean canUndo() {
        return history.canUndo();
    }

    public boolean canRedo() {
        return history.canRedo();
    }

    public PathIndex getCurrentRenderInfo() {
        return timeline.getIndex(getCurrentPageId());
    }

    /**
     * A pending position of at most 100 lands at the end of the first page; a larger one is sought
     * as given, and null seeks to the last position of the whole timeline.
     */
    public void goToPageFromPending() {
        if (pendingPosition != null && pendingPosition <= 100) {
            goToEndOfFirstPage(true);
        } else {
            seekTo(pendingPosition != null ? pendingPosition : Integer.MAX_VALUE, true);
        }
    }

    public void startPlayback() {
        synchronized (groupsLock) {
            document.startPlayback(currentPosition, pages);
        }
    }

    /**
     * Appends a page, makes it current and drops the stroke and layer in progress so nothing
     * carries over; ZoomOne is requested for the empty page.
     */
    public Page startNewPage() {
        currentPage = addNewPage();
        synchronized (strokeLock) {
            currentStroke = null;
        }
        synchronized (groupsLock) {
            currentElement = null;
        }
        EventBus.getDefault().post(new CommandEvent(new Command(CommandType.ZoomOne)));
        dirty = true;
        return currentPage;
    }

    /**
     * Jumps to the end of the page just recorded and refreshes its image flag.
     */
    public void stopRecording() {
        getDocument().stopRecording();
        goToEndOfPage(true);
        synchronized (groupsLock) {
            notifyPageChanged(currentPage);
        }
    }

    public int getCurrentPageId() {
        return currentPage.getId();
    }

    /**
     * Hands the continuable stroke to the caller and forgets it, which also stops Lines mode from
     * extending it.
     */
    public DrawPath takePendingStroke() {
        DrawPath pathstroke = pendingStroke;
        pendingStroke = null;
        return pathstroke;
    }

    /**
     * True for more than one page, a summed duration above 120000, or any page whose background
     * has a pointer path.
     */
    public boolean isLargeDocument() {
        return getPageCount() > 1 || getTotalSize() > 120000 || hasFlaggedPage();
    }

    public List<com.dorrivel.pagesorting.Page> getPageSortItems() {
        List<com.dorrivel.pagesorting.Page> listItems = new ArrayList<>();
        synchronized (groupsLock) {
            for (Page pageItem : pages) {
                listItems.add(
                        new com.dorrivel.pagesorting.Page(pageItem.getId(), getDocumentPath(), 0));
            }
        }
        return listItems;
    }

    /**
     * Union of every layer's bounds and the background's; a page with nothing gives an empty
     * rectangle.
     */
    public Rect getPageBounds(Page page) {
        Region pageBounds = new Region();
        synchronized (groupsLock) {
            Rect elementBounds = new Rect();
            for (SketchLayer element : page.getLayers()) {
                element.fillBounds(elementBounds);
                pageBounds.op(elementBounds, Region.Op.UNION);
            }
            SketchLayer background = getPageBackground(page);
            if (background != null) {
                background.fillBounds(elementBounds);
                pageBounds.op(elementBounds, Region.Op.UNION);
            }
        }
        return pageBounds.getBounds();
    }

    /**
     * Creates a fresh session under the base storage directory with a first empty page; a sticky
     * PathHolder with null is posted.
     */
    public DocumentSession openDocument(DocumentService factory) {
        document = factory.createDocument(new StorageLocations().getBaseDir());
        document.setResources(getViewResources());
        currentPage = addNewPage();
        synchronized (groupsLock) {
            notifyPageChanged(currentPage);
        }
        dirty = false;
        EventBus.getDefault().postSticky(new PathHolder(null));
        return document;
    }

    public String getDocumentPath() {
        return document != null ? document.getPath() : null;
    }

    /**
     * The paint is wrapped first so the width lands on a new paint of the current shape, then
     * stored for the layer; any pending polyline is dropped so the change starts a new stroke.
     */
    public void setStrokeWidth(float value) {
        activePaint = wrapPaint(activePaint, layer);
        activePaint.setStrokeWidth(value);
        storeActivePaint();
        takePendingStroke();
    }

    public void setSmoothing(int value) {
        smoothing = value;
        updateStrokeSampling();
    }

    /**
     * Rotates only when the page's single layer is an image; the loop stops at a second layer, so
     * two layers never qualify.
     */
    public void rotateImage(int degrees, Point displaySize) {
        if (currentPage != null) {
            synchronized (groupsLock) {
                SketchLayer target = null;
                int elementCount = 0;
                for (SketchLayer layer : currentPage.getLayers()) {
                    elementCount++;
                    if (elementCount > 1) {
                        break;
                    }
                    if (layer.hasBitmapId() && elementCount == 1) {
                        target = layer;
                    }
                }
                if (target != null && elementCount == 1) {
                    startRotateAnimation(target, degrees, displaySize);
                }
            }
        }
    }

    /**
     * Clamps the controller's position to the last valid index: with a total length of 5000,
     * Integer.MAX_VALUE or 6000 give 4999. The page is then re-selected, while the player and the
     * posted ValueHolder receive the requested target as given.
     */
    public void seekTo(int seekTarget, boolean notifySeek) {
        int maxTarget = getTotalLength();
        if (seekTarget != Integer.MAX_VALUE && seekTarget < maxTarget) {
            currentPosition = seekTarget;
        } else {
            currentPosition = maxTarget - 1;
        }
        selectCurrentPage();
        if (document != null) {
            document.seekPlayer(seekTarget);
        }
        if (notifySeek) {
            EventBus.getDefault().post(new ValueHolder(seekTarget));
        }
    }

    /**
     * Copies the transform into viewMatrix and refreshes its inverse under the lock so touch
     * mapping never sees a mismatched pair.
     */
    public void applyViewMatrix(Matrix transform) {
        synchronized (groupsLock) {
            viewMatrix.set(transform);
            viewMatrix.invert(inverseMatrix);
        }
        dirty = true;
    }

    /**
     * Puts back a saved view: matrix, the page's layer list and the layer new strokes join, then
     * resets drawMatrix and repaints everything.
     */
    public void restoreView(Matrix restoredMatrix, ArrayList<SketchLayer> restoredElements, SketchLayer restoredLayer) {
        applyViewMatrix(restoredMatrix);
        synchronized (groupsLock) {
            currentPage.setLayers(restoredElements);
        }
        currentElement = restoredLayer;
        drawMatrix = new Matrix();
        fullRedraw = true;
    }

    /**
     * Sets the paint and layer in one step; the paint is wrapped by shape type before being stored
     * for that layer.
     */
    public void setPaint(Paint paint, Layer paintLayer) {
        activePaint = wrapPaint(paint, paintLayer);
        layer = paintLayer;
        storeActivePaint();
        takePendingStroke();
    }

    /**
     * Starts a touch: the draw mode comes from the active paint's class, and the point is mapped
     * to page coordinates. Permanent erase and pointer traces return early with their own objects;
     * Erase opens a pointer-mode layer for the eraser stroke and then builds that stroke like a
     * freehand one. In Lines mode a continuable pending polyline is resumed instead of starting a
     * new one.
     */
    public void handleTouchStart(PointF screenPoint) {
        if (Hints.isHintDue(R.id.hint_draw_and_speak, 500)) {
            view.hints.hideHint(R.id.hint_draw_and_speak);
        }
        if (activePaint instanceof LayerPaint) {
            drawMode = DrawMode.ErasePermanent;
        } else if (activePaint instanceof DashedPaint) {
            drawMode = DrawMode.Erase;
        } else {
            // A shape must not join the layer that holds an eraser stroke, so a new layer is
            // opened.
            if (currentElement != null && currentElement.getPointerMode()) {
                newCurrentElement();
            }
            if (activePaint instanceof OvalPaint) {
                drawMode = DrawMode.DrawOval;
            } else if (activePaint instanceof RectPaint) {
                drawMode = DrawMode.DrawRect;
            } else if (activePaint instanceof ArrowPaint) {
                drawMode = DrawMode.DrawArrow;
            } else if (activePaint instanceof LinesPaint) {
                drawMode = DrawMode.DrawLines;
            } else if (activePaint instanceof PointerPaint) {
                drawMode = DrawMode.Pointer;
            } else {
                drawMode = DrawMode.Draw;
            }
        }
        PointF pagePoint = mapToPage(screenPoint);
        switch (drawMode) {
            case ErasePermanent:
                permanentEraseCommand = new LayerCommand();
                drawDot(pagePoint, true);
                return;
            case Pointer:
                DrawPointerPath pointerPath = new DrawPointerPath(activePaint, layer);
                // Start time is the session level at touch down; the end time is set when the
                // finger lifts.
                pointerPath.setStartTime(document.getLevel());
                if (pointerPath.addPointer(new DrawPoint(pagePoint, screenPoint), inverseMatrix)) {
                    strokeCount++;
                }
                synchronized (pointerPaths) {
                    pointerPaths.add(pointerPath);
                }
                dirty = true;
                return;
            case Erase:
                eraseCommand = new CompositeCommand();
                lastErasePoint.set(pagePoint);
                // Reuses the current layer when it already is a pointer-mode layer, otherwise
                // opens a new one marked as such.
                if (currentElement == null || !currentElement.getPointerMode()) {
                    SketchLayer activeElement = newCurrentElement();
                    activeElement.setPointerMode(true);
                }
                break;
        }
        boolean bypassDraw = false;
        synchronized (strokeLock) {
            switch (drawMode) {
                case Erase:
                case Draw:
                    currentStroke = new DrawPath(activePaint, layer);
                    break;
                case DrawArrow:
                    currentStroke = new LineShape(activePaint, layer);
                    break;
                case DrawOval:
                    currentStroke = new OvalShape(activePaint, layer);
                    break;
                case DrawRect:
                    currentStroke = new RectPath(activePaint, layer);
                    break;
                case DrawLines:
                    if (pendingStroke != null) {
                        if (((Continuable) pendingStroke).canContinue()) {
                            // A resumed polyline keeps its original start time, so the start-time
                            // update below is skipped.
                            bypassDraw = true;
                            currentStroke = pendingStroke;
                            pendingStroke = null;
                        } else {
                            currentStroke = new PolylineShape(activePaint, layer);
                            pendingStroke = null;
                        }
                    } else {
                        currentStroke = new PolylineShape(activePaint, layer);
                        pendingStroke = null;
                    }
                    break;
            }
            if (!bypassDraw) {
                currentStroke.setStartTime(document.getLevel());
            }
        }
        // Adding the first point counts a stroke and dirties its bounds so it shows at once.
        if (currentStroke.addPoint(new DrawPoint(pagePoint, screenPoint))) {
            strokeCount++;
            addStroke(currentStroke);
        }
        dirty = true;
    }

    /**
     * Unions the rect grown by 5 px on each side into the dirty region: (10, 10, 20, 20) becomes
     * (5, 5, 25, 25). groupsLock is taken before the region's own lock, matching the order used
     * elsewhere.
     */
    public void addDirtyRect(Rect bounds) {
        synchronized (groupsLock) {
            Rect inflatedBounds = new Rect(bounds);
            inflatedBounds.inset(-5, -5);
            synchronized (dirtyRegion) {
                dirtyRegion.op(inflatedBounds, Region.Op.UNION);
            }
        }
    }

    /**
     * Removes each recorded item from its layer and from the current page's timeline, then
     * invalidates the layer; undoInsertions reverses this.
     */
    public void redoInsertions(LayerCommand layerCommand) {
        synchronized (groupsLock) {
            for (LayerBatch record : layerCommand.getBatches()) {
                SketchLayer layer = record.getLayer();
                addElementRedraw(layer);
                for (PlacedShape item : record.getItems()) {
                    layer.removeItem(item.getItem());
                    timeline.remove(item.getItem(), getCurrentPageId());
                }
                layer.invalidate();
            }
        }
    }

    /**
     * Re-applies each shape's recorded cutoff order and enters it in the timeline again, hiding it
     * as the erase did.
     */
    public void redoErase(CompositeCommand command) {
        synchronized (groupsLock) {
            for (LayerRecord layerRecord : command.getRecords()) {
                SketchLayer layer = layerRecord.getLayer();
                addElementRedraw(layer);
                for (ShapeEntry entry : layerRecord.getEntries()) {
                    entry.getShape().setCutoff(entry.getOrder());
                    timeline.addCutoff(entry.getShape(), getCurrentPageId());
                }
                layer.invalidate();
            }
        }
    }

    /**
     * Builds one page per selected image, each with an image layer; pendingPosition 0 makes
     * goToPageFromPending go to the end of the first page. The selection must contain at least one
     * image, since the first page is read directly.
     */
    public void loadPages(SelectionHolder selection) {
        pendingPosition = 0;
        document = selection.getGroup();
        document.setResources(getViewResources());
        for (ImageInfo image : selection.getItems()) {
            Page page = new Page(nextPageNumber());
            synchronized (groupsLock) {
                pages.add(page);
            }
            addBitmapElement(page, image.id, new Point(image.width, image.height), image.rotation);
        }
        currentPage = pages.get(0);
        synchronized (groupsLock) {
            notifyPageChanged(currentPage);
        }
        dirty = true;
        notifyPagesChanged();
        EventBus.getDefault().postSticky(new PathHolder(null));
    }

    /**
     * clear() runs first and calls delete() on whatever session is still set; then the reloaded
     * session replaces it and the image appender learns the service and URI.
     */
    public void setDocument(DocumentService factory, String uriString) {
        clear();
        document = factory.reloadDocument(uriString);
        document.setResources(getViewResources());
        imageAppender.onDocumentService(factory, uriString);
    }

    /**
     * Strokes dirty their bounds; layers dirty their bounds grown by 5 px. Other item types are
     * ignored.
     */
    public void addItem(TimelineItem item) {
        if (item instanceof DrawPath) {
            addStroke((DrawPath) item);
        } else if (item instanceof SketchLayer) {
            addElementRedraw((SketchLayer) item);
        }
    }

    /**
     * Switches layer and restores the paint last used on it; the pending polyline is dropped.
     */
    public void setLayer(Layer paintLayer) {
        layer = paintLayer;
        activePaint = paintLayer == Layer.Foreground ? foregroundPaint : backgroundPaint;
        takePendingStroke();
    }

    /**
     * Dirties the stroke's bounds without the 5 px margin that layers get.
     */
    public void addStroke(DrawPath stroke) {
        Rect pathBounds = new Rect();
        synchronized (groupsLock) {
            stroke.getBounds(pathBounds);
            synchronized (dirtyRegion) {
                dirtyRegion.op(pathBounds, Region.Op.UNION);
            }
        }
    }

    public void setShapeType(ShapeType drawShapeType) {
        shapeType = drawShapeType;
        takePendingStroke();
    }

    /**
     * Dirties the layer's bounds grown by 5 px.
     */
    public void addElementRedraw(SketchLayer element) {
        synchronized (groupsLock) {
            Rect bounds = new Rect();
            element.fillBounds(bounds);
            bounds.inset(-5, -5);
            synchronized (dirtyRegion) {
                dirtyRegion.op(bounds, Region.Op.UNION);
            }
        }
    }

    /**
     * Dirties the layer's area as it appears under transform, grown by 5 px before mapping and
     * rounded outward after; an identity transform uses the plain bounds.
     */
    public void addElementTransform(SketchLayer element, Matrix transform) {
        if (!transform.isIdentity()) {
            RectF bounds = new RectF();
            element.fillRectF(bounds);
            bounds.inset(-5, -5);
            transform.mapRect(bounds);
            Rect roundBounds = new Rect();
            bounds.roundOut(roundBounds);
            synchronized (dirtyRegion) {
                dirtyRegion.op(roundBounds, Region.Op.UNION);
            }
        } else {
            addElementRedraw(element);
        }
    }

    public void appendImage(ImageInfo bd) {
        imageAppender.onBitmapData(bd);
    }

    /**
     * Adds an image layer to the page with pageId, switching currentPage to it if needed. When no
     * page has that id nothing is added, though the change flag is still set. The layer being
     * drawn and the stroke in progress are dropped so the next stroke starts a new layer.
     */
    public void appendPageImage(ImageInfo bd, int pageId) {
        synchronized (groupsLock) {
            Log.d("clarisketch", String.format("ProcessAppendImage " +
                            "addBitmap(%d, %d, [%d, %d]) called", bd.id, pageId,
                    bd.width, bd.height));
            SketchLayer element = new SketchLayer(bd.id, new Rect(0, 0, bd.width, bd.height));
            if (bd.rotation != 0) {
                Matrix rotate = new Matrix();
                rotate.preRotate(bd.rotation, bd.width / 2, bd.height / 2);
                element.setTransform(rotate);
            }
            if (currentPage == null || currentPage.getId() != pageId) {
                for (Page page : pages) {
                    if (page.getId() == pageId) {
                        currentPage = page;
                        break;
                    }
                }
            }
            if (currentPage != null && currentPage.getId() == pageId) {
                currentPage.addLayer(element);
                element.invalidate();
                currentElement = null;
                synchronized (strokeLock) {
                    currentStroke = null;
                }
                notifyPageChanged(currentPage);
            }
        }
        dirty = true;
    }

    /**
     * Bezier mode chooses how finished strokes are simplified; the last stroke is re-committed
     * with the new mode.
     */
    public void setBezierMode(boolean value) {
        bezierMode = value;
        updateStrokeSampling();
    }

    /**
     * Paints one frame. During a rotation animation only the animation is drawn. With
     * usePageRenderer the stale bitmap is shown through drawMatrix under the tile grid. Otherwise
     * the bitmap is brought up to date, by full repaint or by repainting the dirty region, copied
     * to the canvas, and pointer traces are drawn over it. Returns whether the bitmap was
     * repainted fully or found already current.
     */
    public boolean renderPageOrDraw(Canvas canvas, boolean usePageRenderer, DrawingView.Mode drawMode,
                                    boolean useMatrixRenderer, boolean showIndex) {
        if (currentPage == null) {
            // With no page there is nothing to paint; the previous answer is repeated.
            return lastDrew;
        }
        int pageIndex = getLocalPageIndex();
        if (!drawMode.equals(currentDrawMode)) {
            Log.d("clarisketch", String.format("(meas) doDraw() DrawMode: %s", drawMode));
            currentDrawMode = drawMode;
            // Entering playback aligns the timeline to the current local index.
            if (drawMode == DrawingView.Mode.PLAYING) {
                timeline.setTimes(pageIndex, currentPage.getId());
            }
        }
        PageAnimation currentAnimation = null;
        // The reference is taken under the lock because the animation's callback clears it from
        // another frame.
        if (animation != null) {
            synchronized (groupsLock) {
                currentAnimation = animation;
            }
        }
        if (currentAnimation != null) {
            currentAnimation.drawFrame(canvas);
            return lastDrew;
        }
        ensureBitmap(canvas);
        Canvas pageCanvas = null;
        int insertionCount = 0;
        int deletionCount = 0;
        if (usePageRenderer) {
            // Both matrices are copied under the lock so the tile pass uses one consistent pair.
            Matrix matrix, drawMatrix;
            synchronized (groupsLock) {
                matrix = new Matrix(viewMatrix);
                drawMatrix = new Matrix(this.drawMatrix);
            }
            canvas.save();
            canvas.setMatrix(drawMatrix);
            canvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
            canvas.restore();
            pageRenderer.draw(canvas, matrix, drawMatrix, currentPage.getLayers(), bitmapPaint, drawMode,
                    backgroundBitmap, pageIndex, getDocumentPath());
        } else {
            // First plain frame after tile rendering: the bitmap was not kept current, so it is
            // fully repainted.
            if (lastFullDraw) {
                drawMatrix.reset();
                synchronized (dirtyRegion) {
                    dirtyRegion.setEmpty();
                }
                fullRedraw = true;
                pageRenderer.clear();
            }
            if (clearNeeded) {
                pageCanvas = pageCanvas == null ? new Canvas(pageBitmap) : pageCanvas;
                pageCanvas.drawColor(Color.WHITE);
                clearNeeded = false;
            }
            // A different page than last frame means the bitmap shows the wrong page.
            if (lastPageId != currentPage.getId()) {
                requestRedraw();
            }
            lastPageId = currentPage.getId();
            SketchLayer[] elements;
            // After a large jump in the timeline the active-stroke cache no longer applies.
            boolean invalidateCache = timeline.isBigStep(pageIndex);
            if (invalidateCache) {
                elementsById.clear();
            }
            boolean skipped = false;
            // Full repaint resets the cache marker. When not playing and not using the matrix
            // renderer, or after a big jump, an unchanged index skips painting while a changed
            // index forces a full repaint. Playback with the matrix renderer falls to the
            // incremental path.
            if (fullRedraw) {
                cachedDrawId = -1;
            } else if (!drawMode.isPlaying() && !useMatrixRenderer || invalidateCache) {
                if (cachedDrawId == pageIndex) {
                    // cached
                    skipped = true;
                } else {
                    fullRedraw = true;
                }
            }
            // A full repaint covers everything, so the incremental steps below are skipped.
            if (!skipped && (fullRedraw || animation != null)) {
                pageCanvas = renderPage(pageCanvas, drawMode);
                fullRedraw = false;
                skipped = true;
            }
            synchronized (groupsLock) {
                elements = currentPage.getLayers().toArray(
                        new SketchLayer[currentPage.getLayers().size()]
                );
            }
            if (!skipped) {
                // A stroke finished within the last 500 ms is dirtied again in drawing modes.
                if (drawMode.isDrawingMode() && lastStroke != null
                        && lastStrokeTime + 500L > System.currentTimeMillis()) {
                    addStroke(lastStroke);
                }
                // Items starting at this index are dirtied and counted.
                for (TimelineItem item : timeline.queryStart(pageIndex, currentPage.getId())) {
                    addItem(item);
                    insertionCount++;
                }
                for (TimelineItem item : timeline.queryTime(pageIndex, currentPage.getId())) {
                    if (item instanceof DrawPath) {
                        elementsById.put(item.getId(), (DrawPath) item);
                    }
                }
                if (drawMode.isPlaying()) {
                    int frameDelay = Timing.frameDelay;
                }
                TimelineItem[] itemArray = elementsById.values().toArray(new TimelineItem[elementsById.values().size()]);
                for (TimelineItem item : itemArray) {
                    // A stroke stays in the cache while the index lies within 3000 of its span and
                    // is dirtied each frame; at index 10000 a stroke from 6000 to 6500 ends 3500
                    // before it and is evicted.
                    if (item.getEndTime() + 3000 >= pageIndex && item.getStartTime() - 3000 <= pageIndex) {
                        if (item instanceof DrawPath) {
                            addItem(item);
                            deletionCount++;
                        }
                    } else {
                        elementsById.remove(item.getId());
                    }
                }
            }
            lastDrew = skipped;
            // Repaints only inside the dirty region: clip to its outline under viewMatrix, clear
            // to white, background bitmap, every layer, then the live stroke under strokeLock. The
            // region is emptied afterwards so the next frame starts clean.
            if (!dirtyRegion.isEmpty()) {
                synchronized (canvasLock) {
                    pageCanvas = pageCanvas == null ? new Canvas(pageBitmap) : pageCanvas;
                    Path path = dirtyRegion.getBoundaryPath();
                    pageCanvas.save();
                    pageCanvas.setMatrix(viewMatrix);
                    pageCanvas.clipPath(path);
                    pageCanvas.drawColor(Color.WHITE);
                    if (backgroundBitmap != null) {
                        pageCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                    }
                    renderer.begin(pageCanvas, dirtyRegion, drawMode, transformMatrix, pageIndex, elementsById, getDocumentPath());
                    for (SketchLayer element : elements) {
                        element.drawLayer(renderer);
                    }
                    synchronized (strokeLock) {
                        if (currentStroke != null) {
                            if (!currentStroke.hidden) {
                                currentStroke.draw(renderer);
                            }
                        }
                    }
                    pageCanvas.restore();
                    synchronized (dirtyRegion) {
                        dirtyRegion.setEmpty();
                    }
                }
            }
            // Pointer traces are drawn on the screen canvas, not into the bitmap, so they can
            // change every frame without dirtying it.
            canvas.drawBitmap(pageBitmap, 0, 0, null);
            canvas.save();
            canvas.setMatrix(viewMatrix);
            drawStrokes(canvas, pageIndex);
            canvas.restore();
        }
        if (showDebugInfo) {
            synchronized (groupsLock) {
                for (SketchLayer element : currentPage.getLayers()) {
                    element.drawPulse(canvas, viewMatrix);
                }
            }
        }
        drawEraseCursor(canvas);
        lastFullDraw = usePageRenderer;
        if (pageIndex != lastDrawId) {
            lastDrawId = pageIndex;
        }
        // Debug text: the first number counts items starting at this index, the second counts
        // strokes dirtied from the active cache.
        if (showIndex) {
            canvas.drawText(String.format("iit: %d, diit: %d", insertionCount, deletionCount),
                    4, canvas.getHeight() - 440, debugPaint);
        }
        return lastDrew;
    }

    /**
     * Remembers where the touch began, hit-tests for a layer and anchors the drag at the first
     * finger's page point. Returns true when a layer was hit or something is already selected, so
     * the caller knows this handler owns the touch.
     */
    public boolean handleTouchDown(MotionEvent event, PointF screenPoint) {
        touchDownPoint = new PointF(screenPoint.x, screenPoint.y);
        selectedElement = findElementAt(screenPoint);
        if (selectedElement != null) {
            touchState = TouchState.Select;
        }
        PointF firstPoint = new PointF(event.getX(0), event.getY(0));
        PointF pagePoint = mapToPage(firstPoint);
        touchAnchor.set(pagePoint);
        return selectedElement != null || hasSelection();
    }

    /**
     * Zoom mode returns false before resetting anything. A tap that ends on the same layer it
     * began on toggles that layer's selection; any other tap clears all selections. An active
     * transform is committed and reported through result, then the gesture is reset and a full
     * repaint requested.
     */
    public boolean handleTouchUp(MotionEvent event, PointF screenPoint, FlagHolder result) {
        boolean consumed = false;
        switch (touchState) {
            case Zoom:
                return false;
            case Move:
            case Translate:
                consumed = true;
                break;
            case Select:
                SketchLayer element = findElementAt(screenPoint);
                if (element != null && element == selectedElement) {
                    boolean selected = !selectedElement.getEditMode();
                    selectedElement.setEditMode(selected);
                    addElementRedraw(selectedElement);
                } else {
                    deselectAll();
                }
                consumed = true;
                break;
            case None:
                deselectAll();
                consumed = true;
                break;
        }
        if (transformActive) {
            commitTransform();
            result.enabled = true;
        }
        resetTouchState();
        requestRedraw();
        return consumed || hasSelection();
    }

    /**
     * Draws a page into a 256 px square: bounds grown by 10 px are moved to the origin, the
     * shorter side is centred and the longer side scaled to 256. Bounds 500 by 300 shift down by
     * 100 and scale by 0.512, filling rows 51.2 to 204.8. An empty page gives a 20 px box after
     * growing, so the scale never divides by zero. Pending images are loaded synchronously through
     * Picasso, with a placeholder on failure.
     */
    public Bitmap renderPageThumbnail(Page pageItem) {
        Rect pageBounds = getPageBounds(pageItem);
        pageBounds.inset(-10, -10);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-pageBounds.left, -pageBounds.top);
        int maxSize = Math.max(pageBounds.width(), pageBounds.height());
        float minSize = Math.min(pageBounds.width(), pageBounds.height());
        int deltaSize = Math.round((maxSize - minSize) / 2);
        if (pageBounds.width() > pageBounds.height()) {
            matrix.postTranslate(0, deltaSize);
        } else {
            matrix.postTranslate(deltaSize, 0);
        }
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        float scale = 256f / maxSize;
        matrix.postScale(scale, scale);
        canvas.setMatrix(matrix);
        canvas.drawColor(Color.WHITE);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }
        Log.d("PageSort", String.format("drawPageToBitmapSync() called. Page id: %d", pageItem.getId()));
        DrawContext context = new DrawContext();
        context.begin(canvas, null, DrawingView.Mode.DRAWING, null, Integer.MAX_VALUE, null,
                getDocumentPath());
        synchronized (groupsLock) {
            for (SketchLayer element : pageItem.getLayers()) {
                if (element.hasPendingBitmap()) {
                    try {
                        element.onBitmapLoaded(
                                com.squareup.picasso.Picasso.with(view.getContext())
                                        .load(String.format("claskimage://%s?bitmapId=%d",
                                                getDocumentPath(), element.getBitmapId()))
                                        .get(),
                                com.squareup.picasso.Picasso.LoadedFrom.MEMORY
                        );
                    } catch (IOException e) {
                        element.onBitmapFailed(getViewResources().getDrawable(R.drawable.ic_crop_original_grey600_24dp));
                    }
                }
                element.drawLayer(context);
            }
        }
        return bitmap;
    }

    /**
     * XOR with the default flags toggles exactly those bits; documentModified makes the next save
     * write even when the flag check would skip it.
     */
    public void toggleDocumentFlag() {
        if (document != null) {
            int flags = document.getFlags() ^ ModelUtils.defaultFlags;
            document.setFlags(flags);
            documentModified = true;
            EventBus.getDefault().postSticky(new IndexHolder(flags));
            dirty = true;
        }
    }

    /**
     * Recording starts from the current page and knows the whole page list.
     */
    public void startRecording(float micSensitivity) {
        getDocument().startRecording(micSensitivity, currentPage, pages);
    }

    public void setSampling(int value) {
        sampling = value;
        updateStrokeSampling();
    }

    /**
     * Keeps the caller's Matrix object itself, so later changes to that object show in the next
     * frame.
     */
    public void setDrawMatrix(Matrix transform) {
        synchronized (groupsLock) {
            drawMatrix = transform;
        }
        dirty = true;
    }

    /**
     * Finishes a touch. An Erase ends its last segment and then falls through to finish the eraser
     * stroke like a drawn one. A finished stroke is simplified, timed, placed in a layer, added to
     * the timeline and recorded for undo. Permanent erasures and pointer traces are recorded their
     * own way, the mode returns to Draw, and hints are updated.
     */
    public void handleTouchEnd(PointF screenPoint) {
        PointF pagePoint = mapToPage(screenPoint);
        switch (drawMode) {
            case Erase:
                eraseAlongPath(pagePoint, true);
            case Draw:
            case DrawArrow:
            case DrawOval:
            case DrawRect:
            case DrawLines:
                if (currentStroke != null) stroke: {
                    if (currentStroke.addPoint(new DrawPoint(pagePoint, screenPoint))) {
                        strokeCount++;
                    }
                    if (currentStroke.pointCount() <= 1) {
                        break stroke; // a single point makes no stroke; an erase still ends below
                    }
                    // Simplification uses Bezier or point mode per the current setting and returns
                    // the resulting point count, which is accumulated.
                    bezierPointCount += currentStroke.commit(isBezier()
                            ? DrawPath.SimplifyMode.Bezier
                            : DrawPath.SimplifyMode.Points, inverseMatrix);
                    currentStroke.setEndTime(document.getLevel());
                    addStroke(currentStroke);
                    lastStroke = currentStroke;
                    lastStrokeTime = System.currentTimeMillis();
                    pendingStroke = currentStroke instanceof DrawPath ? currentStroke : null;
                    commitCurrentStroke();
                    timeline.add(currentStroke, getCurrentPageId());
                    // A polyline is recorded for undo only once it has two points; an eraser
                    // stroke goes into the erase command so one undo step covers it and its
                    // cutoffs.
                    if (drawMode == DrawMode.DrawLines && currentStroke instanceof PolylineShape) {
                        if (((PolylineShape) currentStroke).hasTwoPoints()) {
                            history.add(new AddStrokeCommand(ensureCurrentElement(), currentStroke));
                        }
                    } else if (drawMode != DrawMode.Erase) {
                        history.add(new AddStrokeCommand(ensureCurrentElement(), currentStroke));
                    } else {
                        eraseCommand.add(new AddStrokeCommand(ensureCurrentElement(), currentStroke));
                    }
                    synchronized (strokeLock) {
                        currentStroke = null;
                    }
                    dirty = true;
                    ensureCurrentElement().invalidate();
                    addElementRedraw(ensureCurrentElement());
                    // The pulse lets the next stroke join this layer even when far away, through
                    // commitCurrentStroke.
                    ensureCurrentElement().startPulse();
                }
                // If the erase recorded anything it becomes one history step and its cutoffs take
                // effect; otherwise the eraser layer is just cleaned up.
                if (drawMode == DrawMode.Erase) {
                    if (!eraseCommand.isEmpty()) {
                        history.add(eraseCommand);
                        commitEraseCommand();
                    } else {
                        finishEraseOnElement();
                    }
                    eraseCommand = null;
                }
                break;
            case ErasePermanent:
                if (!permanentEraseCommand.isEmpty()) {
                    history.add(permanentEraseCommand);
                    permanentEraseCommand = null;
                }
                break;
            case Pointer:
                DrawPointerPath pointerPath = getLastPointerPath();
                if (pointerPath != null) {
                    if (pointerPath.addPointer(new DrawPoint(pagePoint, screenPoint), inverseMatrix)) {
                        strokeCount++;
                    }
                    if (pointerPath.pointCount() > 1) {
                        bezierPointCount += pointerPath.commit(isBezier()
                                ? DrawPath.SimplifyMode.Bezier
                                : DrawPath.SimplifyMode.Points, inverseMatrix);
                        // If the trace ends after the session's current level, the session's
                        // setGain receives that end time.
                        int level = document.getLevel();
                        pointerPath.setEndTime(level);
                        int endTime = pointerPath.getEndTime();
                        if (endTime > level) {
                            document.setGain(endTime);
                        }
                        timeline.add(pointerPath, getCurrentPageId());
                        // Finished pointer traces live in the page background layer.
                        getOrCreateDrawingElement().addItem(pointerPath);
                    }
                }
                break;
        }
        drawMode = DrawMode.Draw;
        Context context = view.getContext();
        // The palette hint shows once there are at least 5 foreground items and it was never
        // discovered; otherwise it is hidden when due, and the mic-mute hint shows when muted with
        // at least 5 background items.
        if (Hints.hasFlags(context, 3L)
                && !Hints.isHintDiscovered(context, R.id.hint_palette_back) && hasForegroundItems(5)) {
            view.hints.updateHint(R.id.hint_palette_back, true, 300, 250);
        } else if (Hints.isHintDue(R.id.hint_palette_back, 5000)) {
            view.hints.hideHint(R.id.hint_palette_back);
        } else if (micMuted && hasBackgroundItems(5)) {
            view.hints.updateHint(R.id.hint_mic_mute, true, 1000, 250);
        }
    }

    /**
     * Puts removed items back at their original index and level, newest batch first, so indexes
     * from earlier batches still fit; the timeline gets them back too.
     */
    public void undoInsertions(LayerCommand layerCommand) {
        synchronized (groupsLock) {
            ArrayList<LayerBatch> batches = layerCommand.getBatches();
            for (int i = batches.size() - 1; i >= 0; i--) {
                LayerBatch record = batches.get(i);
                SketchLayer layer = record.getLayer();
                for (PlacedShape item : record.getItems()) {
                    layer.addItemAt(item.getIndex(), item.getItem(), item.getLevel());
                    timeline.add(item.getItem(), getCurrentPageId());
                }
                layer.invalidate();
                addElementRedraw(layer);
            }
        }
    }

    /**
     * Lifts the erase: each shape's cutoff goes back to 0 and leaves the timeline's cutoffs,
     * newest record first.
     */
    public void undoErase(CompositeCommand command) {
        synchronized (groupsLock) {
            ArrayList<LayerRecord> records = command.getRecords();
            for (int i = records.size() - 1; i >= 0; i--) {
                LayerRecord record = records.get(i);
                SketchLayer layer = record.getLayer();
                for (ShapeEntry entry : record.getEntries()) {
                    entry.getShape().setCutoff(0);
                    timeline.removeCutoff(entry.getShape(), getCurrentPageId());
                }
                layer.invalidate();
                addElementRedraw(layer);
            }
        }
    }

    public void setPendingStroke(DrawPath pathstroke) {
        pendingStroke = pathstroke;
    }

    /**
     * Zoom makes the touch handlers decline events; turning it off returns to no gesture.
     */
    public void setZoomMode(boolean enabled) {
        touchState = enabled ? TouchState.Zoom : TouchState.None;
    }

    /**
     * Three or more fingers cancel the gesture. Two fingers with a selection start Translate: the
     * previous gesture is folded into the base values, the anchor moves to the first finger, and
     * the pivot is set only when nothing is accumulated yet, so repeated pinches keep one centre.
     * Distance is measured in page space, angle in screen space.
     */
    public boolean handleMultiTouchDown(MotionEvent event, PointF screenPoint) {
        boolean consumed = false;
        if (touchState != TouchState.Zoom) {
            if (event.getPointerCount() > 2) {
                resetTouchState();
                consumed = true;
            } else if (event.getPointerCount() > 1 && hasSelection()) {
                touchState = TouchState.Translate;
                viewTransform.commitPending();
                PointF firstPagePoint = mapToPage(new PointF(event.getX(0), event.getY(0)));
                PointF secondPagePoint = mapToPage(new PointF(event.getX(1), event.getY(1)));
                touchAnchor.set(firstPagePoint);
                if (viewTransform.isIdentity()) {
                    midpoint(pivotPoint, firstPagePoint, secondPagePoint);
                }
                pinchStartDistance = distance(firstPagePoint, secondPagePoint);
                touchPoints[0] = new PointF(event.getX(0), event.getY(0));
                touchPoints[1] = new PointF(event.getX(1), event.getY(1));
                consumed = true;
            }
        }
        return consumed;
    }

    public Rect getBoundsWithPadding(int padding) {
        Rect bounds = getElementsBounds();
        bounds.inset(-padding, -padding);
        return bounds;
    }

    /**
     * Stops event delivery and frees the bitmap; the controller should not draw afterwards.
     */
    public void release() {
        EventBus eb = EventBus.getDefault();
        if (eb != null) {
            eb.unregister(this);
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    /**
     * Hands the matrix to the view, which keeps its own copy of the transform.
     */
    public void applyViewMatrixToView(Matrix transform) {
        view.setMatrix(transform);
    }

    /**
     * Extends the gesture under the finger. An Erase step runs first and then falls through so the
     * eraser stroke also grows. Moves of a background stroke may move it onto another layer.
     */
    public void handleTouchUpdate(PointF screenPoint) {
        PointF pagePoint = mapToPage(screenPoint);
        switch (drawMode) {
            case Erase:
                eraseAlongPath(pagePoint, false);
            case Draw:
            case DrawArrow:
            case DrawOval:
            case DrawRect:
            case DrawLines:
                if (currentStroke != null) {
                    if (currentStroke.addPoint(new DrawPoint(pagePoint, screenPoint))) {
                        strokeCount++;
                        addStroke(currentStroke);
                    }
                    updateStrokeElement();
                    dirty = true;
                }
                break;
            case ErasePermanent:
                eraseAt(pagePoint);
                break;
            case Pointer:
                DrawPointerPath pointerPath = getLastPointerPath();
                if (pointerPath != null) {
                    if (pointerPath.addPointer(new DrawPoint(pagePoint, screenPoint), inverseMatrix)) {
                        strokeCount++;
                    }
                    dirty = true;
                }
                break;
        }
    }

    /**
     * Goes to the previous page, at its start while recording or its end otherwise. On the first
     * page the loop only remembers it; then recording wraps to the start of the last page, and
     * otherwise a position more than 200 into the first page returns to its start, while 150 or
     * less wraps to the end of the last page.
     */
    public void goToPreviousPage(boolean notifySeek) {
        synchronized (groupsLock) {
            Page beforePage = null;
            Page lastPage = null;
            int offset = 0;
            int beforeOffset = 0;
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                lastPage = page;
                if (currentPage == page) {
                    if (i - 1 >= 0) {
                        if (document.isRecording()) {
                            navigateToPage(PageSeek.Begin, pages.get(i - 1), notifySeek);
                        } else {
                            navigateToPage(PageSeek.End, pages.get(i - 1), notifySeek);
                        }
                        return;
                    }
                    beforePage = page;
                    beforeOffset = offset;
                }
                offset += page.getEndTime();
            }
            // on the first page: wrap around to the last page
            if (lastPage != null && beforePage != null) {
                if (document.isRecording()) {
                    navigateToPage(PageSeek.Begin, lastPage, notifySeek);
                } else {
                    if (currentPosition > beforeOffset + 200) {
                        navigateToPage(PageSeek.Begin, beforePage, notifySeek);
                    } else {
                        navigateToPage(PageSeek.End, lastPage, notifySeek);
                    }
                }
            }
        }
    }

    /**
     * Select turns into Move after the finger travels more than 30 dp. Move selects the touched
     * layer alone if needed and sets the translation to the full offset from the anchor. Translate
     * drops back to Move when one finger lifts, folding the gesture so far into the base; with two
     * fingers it updates rotation, scale and translation together.
     */
    public boolean handleTouchUpdateEvent(MotionEvent event, PointF screenPoint) {
        switch (touchState) {
            case Zoom:
                return false;
            case Select:
                if (AppUtils.distance(touchDownPoint, screenPoint) > AppUtils.dpToPx(30.0f)) {
                    touchState = TouchState.Move;
                    touchAnchor.set(mapToPage(new PointF(event.getX(0), event.getY(0))));
                }
                break;
            case Move:
                if (selectedElement != null && !selectedElement.getEditMode()) {
                    deselectAll();
                    selectedElement.setEditMode(true);
                    addElementRedraw(selectedElement);
                }
                if (hasSelection()) {
                    PointF pagePoint = mapToPage(screenPoint);
                    viewTransform.translateBy(
                            pagePoint.x - touchAnchor.x,
                            pagePoint.y - touchAnchor.y
                    );
                    applyTransform();
                }
                break;
            case Translate:
                if (event.getPointerCount() < 2) {
                    touchState = TouchState.Move;
                    viewTransform.commitPending();
                    PointF firstPoint = new PointF(event.getX(0), event.getY(0));
                    PointF pagePoint = mapToPage(firstPoint);
                    touchAnchor.set(pagePoint);
                } else {
                    PointF firstPoint = new PointF(event.getX(0), event.getY(0));
                    PointF firstPagePoint = mapToPage(firstPoint);
                    PointF secondPoint = new PointF(event.getX(1), event.getY(1));
                    PointF secondPagePoint = mapToPage(secondPoint);
                    float newAngle = AppUtils.angle(
                            touchPoints[0], touchPoints[1],
                            new PointF(event.getX(0), event.getY(0)),
                            new PointF(event.getX(1), event.getY(1))
                    );
                    // Rotation only takes effect once its total passes 10; at that moment the
                    // reference finger positions are reset, so later angles are measured from
                    // there.
                    viewTransform.setPendingRotation(newAngle);
                    if (!rotating) {
                        if (Math.abs(viewTransform.getRotation()) > 10) {
                            rotating = true;
                            touchPoints[0] = new PointF(event.getX(0), event.getY(0));
                            touchPoints[1] = new PointF(event.getX(1), event.getY(1));
                        }
                    }
                    // Scale is the current finger distance over the starting one: 300 over 200
                    // multiplies the base scale by 1.5.
                    float newPinchDistance = distance(firstPagePoint, secondPagePoint);
                    viewTransform.setScaleFactor(newPinchDistance / pinchStartDistance);
                    viewTransform.translateBy(
                            firstPagePoint.x - touchAnchor.x,
                            firstPagePoint.y - touchAnchor.y
                    );
                    applyTransform();
                }
                break;
        }
        return hasSelection();
    }

    /**
     * Like setStrokeWidth, the new alpha lands on a freshly wrapped paint that is then stored for
     * the layer.
     */
    public void setStrokeAlpha(int value) {
        activePaint = wrapPaint(activePaint, layer);
        activePaint.setAlpha(value);
        storeActivePaint();
        takePendingStroke();
    }

    /**
     * Not recording: if the position is more than 200 before this page's end, it first goes to
     * this page's end; otherwise to the end of the next page. On a page spanning 0 to 3000,
     * position 2700 goes to 2999 and 2850 goes on. The last page wraps to the first; recording
     * always goes to the start of the next or first page.
     */
    public void goToNextPage(boolean notifySeek) {
        synchronized (groupsLock) {
            int pageOffset = 0;
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                if (currentPage == page) {
                    if (i + 1 < pages.size()) {
                        if (document.isRecording()) {
                            navigateToPage(PageSeek.Begin, pages.get(i + 1), notifySeek);
                        } else {
                            if (currentPosition < pageOffset + page.getEndTime() - 200) {
                                navigateToPage(PageSeek.End, page, notifySeek);
                            } else {
                                navigateToPage(PageSeek.End, pages.get(i + 1), notifySeek);
                            }
                        }
                    } else {
                        // Last page.
                        if (document.isRecording()) {
                            navigateToPage(PageSeek.Begin, pages.get(0), notifySeek);
                        } else {
                            if (currentPosition < pageOffset + page.getEndTime() - 200) {
                                navigateToPage(PageSeek.End, page, notifySeek);
                            } else {
                                navigateToPage(PageSeek.End, pages.get(0), notifySeek);
                            }
                        }
                    }
                    break;
                }
                pageOffset += page.getEndTime();
            }
        }
    }

    /**
     * Drops the gesture and reports whether a selection remains.
     */
    public boolean cancelTouch(PointF screenPoint) {
        resetTouchState();
        return hasSelection();
    }

    /**
     * A Translate that lost its second finger becomes Move; otherwise the touch is claimed only
     * while something is selected, and never in zoom mode.
     */
    public boolean handleTouchMoveEvent(MotionEvent event, PointF screenPoint) {
        boolean consumed;
        if (touchState == TouchState.Zoom) {
            consumed = false;
        } else if (touchState == TouchState.Translate && event.getPointerCount() < 2) {
            touchState = TouchState.Move;
            consumed = true;
        } else {
            consumed = hasSelection();
        }
        return consumed;
    }

    /**
     * Paint.setColor replaces the alpha with the colour's own, so the previous alpha is read first
     * and put back.
     */
    public void setStrokeColor(int value) {
        activePaint = wrapPaint(activePaint, layer);
        int alpha = activePaint.getAlpha();
        activePaint.setColor(value);
        activePaint.setAlpha(alpha);
        storeActivePaint();
        takePendingStroke();
    }

    /**
     * Refreshes page listeners and the posted position after a save; a modified page also triggers
     * a CountHolderProxy post.
     */
    public void notifyDocumentSaved(boolean isPageModified) {
        notifyPagesChanged();
        EventBus.getDefault().post(new ValueHolder(currentPosition));
        if (isPageModified) {
            EventBus.getDefault().post(new CountHolderProxy());
        }
    }

    /**
     * Drops the gesture in progress without recording it. Erase modes are not handled. In Lines
     * mode the last unfinished point is removed, and a polyline that still has two points is kept
     * pending for continuation.
     */
    public void cancelStroke() {
        switch (drawMode) {
            case Draw:
            case DrawArrow:
            case DrawOval:
            case DrawRect:
                if (currentStroke != null) {
                    synchronized (strokeLock) {
                        currentStroke = null;
                    }
                }
                break;
            case Pointer:
                DrawPointerPath pointerPath = getLastPointerPath();
                if (pointerPath != null) {
                    synchronized (pointerPaths) {
                        pointerPaths.remove(pointerPath);
                    }
                }
                break;
            case DrawLines:
                if (currentStroke instanceof PolylineShape) {
                    PolylineShape lineStroke = ((PolylineShape) currentStroke);
                    lineStroke.dropPendingPoint();
                    synchronized (strokeLock) {
                        if (lineStroke.isUnderTwoPoints()) {
                            pendingStroke = null;
                        } else {
                            pendingStroke = currentStroke;
                        }
                        currentStroke = null;
                    }
                } else if (currentStroke != null) {
                    synchronized (strokeLock) {
                        currentStroke = null;
                    }
                }
                break;
        }
    }

    public void seekTo(int position) {
        seekTo(position, false);
    }

    public void goToEndOfPage(boolean notifySeek) {
        navigateToPage(PageSeek.End, currentPage, notifySeek);
    }

    /**
     * Resets to an empty drawing: counters, pages, view, bitmap background and timeline. The fresh
     * current page's id is computed before the old pages are cleared, so it exceeds their ids, and
     * it is not added to pages. Whatever session is still set is deleted at the end.
     */
    public void clear() {
        bezierPointCount = 0;
        strokeCount = 0;
        synchronized (groupsLock) {
            currentPage = new Page(nextPageNumber());
            pendingPosition = null;
            pages.clear();
            maxPageIndex = 0;
            currentElement = null;
            synchronized (groupsLock) {
                viewMatrix.set(new Matrix());
                viewMatrix.invert(inverseMatrix);
            }
            drawMatrix = new Matrix();
            clearNeeded = true;
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        timeline.clear();

        if (document != null) {
            document.delete();
        }
    }

    /**
     * Only the undo history is replaced; the drawing itself is untouched.
     */
    public void clearAll() {
        history = new CommandHistory();
    }

    // Takes the open sketch out of the drawing, so that a clear() does not close it: Clear all keeps the sketch open.
    public DocumentSession takeDocument() {
        DocumentSession open = document;
        document = null;
        return open;
    }

    // Sets the sketch back after such a clear(), with the page clear() started as its only page; the page's id is new to
    // the sketch, so the recording goes on no cleared page's audio. Leaving saves the emptied sketch.
    public void restoreDocument(DocumentSession open) {
        document = open;
        synchronized (groupsLock) {
            pages.add(currentPage);
        }
        notifyPagesChanged();
        dirty = true;
    }

    public boolean isBezier() {
        return bezierMode;
    }

    /**
     * Bounds of all layers on the current page plus its background, which is created if missing.
     */
    public Rect getElementsBounds() {
        Region elementsBounds = new Region();
        synchronized (groupsLock) {
            Rect elementBounds = new Rect();
            for (SketchLayer layer : currentPage.getLayers()) {
                layer.fillBounds(elementBounds);
                elementsBounds.op(elementBounds, Region.Op.UNION);
            }
            getOrCreateDrawingElement().fillBounds(elementBounds);
            elementsBounds.op(elementBounds, Region.Op.UNION);
        }
        return elementsBounds.getBounds();
    }

    /**
     * Re-simplifies the last finished stroke with the current mode.
     */
    public void updateStrokeSampling() {
        if (lastStroke != null) {
            lastStroke.commit(isBezier()
                            ? DrawPath.SimplifyMode.Bezier
                            : DrawPath.SimplifyMode.Points,
                    inverseMatrix);
        }
    }

    /**
     * Reuses the current layer only when it is empty and not in pointer mode, so repeated calls do
     * not pile up empty layers; otherwise a new layer is appended to the page and becomes current.
     */
    public SketchLayer newCurrentElement() {
        SketchLayer element;
        if (currentElement == null || !currentElement.isEmpty() || currentElement.getPointerMode()) {
            element = new SketchLayer();
            synchronized (groupsLock) {
                currentPage.addLayer(element);
                currentElement = element;
            }
        } else {
            element = currentElement;
        }
        return element;
    }

    /**
     * The bitmap is rebuilt on the next frame if the canvas size differs.
     */
    public void markBitmapStale() {
        needsBitmapResize = true;
        notifyPagesChanged();
    }

    public Paint getActivePaint() {
        return activePaint;
    }

    /**
     * Makes a 256 px PNG from the centred square of the page bitmap: 1200 by 800 gives offset 200
     * and source (200, 0, 1000, 800). The destination runs 8 px past the left and top and 16 px
     * past the right and bottom edges. PNG is lossless, so the quality value is ignored. Returns
     * null without a bitmap.
     */
    public byte[] toPngBytes() {
        synchronized (canvasLock) {
            if (pageBitmap != null) {
                Bitmap thumbnail = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(thumbnail);
                int sourceOffset = Math.abs((pageBitmap.getWidth() - pageBitmap.getHeight()) / 2);
                Rect source = pageBitmap.getHeight() < pageBitmap.getWidth()
                        ? new Rect(sourceOffset, 0, pageBitmap.getHeight() + sourceOffset, pageBitmap.getHeight())
                        : new Rect(0, sourceOffset, pageBitmap.getWidth(), pageBitmap.getWidth() + sourceOffset);
                canvas.drawBitmap(pageBitmap, source, new Rect(-8, -8, thumbnail.getWidth() + 16, thumbnail.getHeight() + 16), bitmapPaint);
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 0, dataOutput);
                byte[] pngBytes = byteOutput.toByteArray();
                thumbnail.recycle();
                return pngBytes;
            } else {
                return null;
            }
        }
    }

    /**
     * Serialises the view: bitmap size if present, the 9 matrix values only when not identity,
     * content bounds grown by 20 px, every page with its bounds, and the position.
     */
    public Cache buildCache() {
        Cache.CacheBuilder cacheBuilder = Cache.newBuilder();
        if (pageBitmap != null) {
            cacheBuilder.setWidth(pageBitmap.getWidth());
            cacheBuilder.setHeight(pageBitmap.getHeight());
        }
        if (!viewMatrix.isIdentity()) {
            Cache.Widths.WidthsBuilder matrixBuilder = Cache.Widths.newBuilder();
            float[] values = new float[9];
            viewMatrix.getValues(values);
            for (float item : values) {
                matrixBuilder.addValue(item);
            }
            cacheBuilder.setTransform(matrixBuilder);
        }
        Rect bounds = getBoundsWithPadding(20);
        Cache.Bounds.BoundsBuilder boundsBuilder = Cache.Bounds.newBuilder();
        boundsBuilder.setLeft(bounds.left);
        boundsBuilder.setTop(bounds.top);
        boundsBuilder.setRight(bounds.right);
        boundsBuilder.setBottom(bounds.bottom);
        cacheBuilder.setBounds(boundsBuilder.build());
        synchronized (groupsLock) {
            for (Page page : pages) {
                cacheBuilder.addGroup(page.toBuilder(getPageBounds(page)));
            }
        }
        cacheBuilder.setPosition(currentPosition);
        return cacheBuilder.build();
    }

    /**
     * A flagged session that was not modified since is not written; otherwise the cache, a
     * thumbnail and the total length are added as a chunk. A missing or closed session is only
     * logged.
     */
    public void saveDocument() throws IOException {
        if (document != null && document.exists()) {
            if (ModelUtils.hasFlag(document.getFlags()) && !documentModified) {
                dirty = false;
            } else {
                documentModified = false;
                Cache cache = buildCache();
                dirty = false;
                if (document != null) {
                    document.addChunk(cache, toPngBytes(), getTotalLength());
                }
            }
        } else {
            Log.w("clarisketch", "Cannot save non-existing or closed document.");
        }
    }

    /**
     * The URI feeds the image appender; removing the sticky event keeps it from being delivered
     * again.
     */
    public void onEvent(UriHolder holder) {
        imageAppender.onUriReady(holder.getUri());
        EventBus.getDefault().removeStickyEvent(holder);
    }

    /**
     * Loading hands over mixed values handled by type: a Cell in row 1 sets the current page's
     * duration, a Matrix sets the view, a Section becomes a layer on the current page and is
     * dropped if it loads empty, a Group becomes a page, a Point centres the view. A repeated page
     * id is logged, reported and stops the batch. Finished selects the first page, stores the
     * pending position, posts totals and session details and repaints.
     */
    public void onEvent(LoadResult result) {
        switch (result.getState()) {
            case Loading:
                for (Object item : result.getValues()) {
                    if (item instanceof Cell) {
                        Cell cell = (Cell) item;
                        if (cell.row == 1) {
                            currentPage.setDuration(cell.column);
                        }
                    } else if (item instanceof Matrix) {
                        applyViewMatrix((Matrix) item);
                        applyViewMatrixToView((Matrix) item);
                    } else if (item instanceof Cache.Section) {
                        SketchLayer element = new SketchLayer((Cache.Section) item);
                        synchronized (groupsLock) {
                            currentPage.addLayer(element);
                        }
                        element.loadItems(defaultPaint, thickPaint, timeline, currentPage.getId());
                        if (element.isEmpty()) {
                            synchronized (groupsLock) {
                                currentPage.removeLayer(element);
                            }
                        } else {
                            synchronized (groupsLock) {
                                // The current page joins the list only once one of its sections
                                // loaded items.
                                if (!pages.contains(currentPage)) {
                                    pages.add(currentPage);
                                    updateMaxPageIndex(currentPage.getId());
                                }
                            }
                        }
                    } else if (item instanceof Cache.Group) {
                        Page page;
                        boolean duplicate = false;
                        synchronized (groupsLock) {
                            page = new Page((Cache.Group) item);
                            for (Page p : pages) {
                                if (p.getId() == page.getId()) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate) {
                                String format = String.format("Duplicating pages BUG! Page id:%d has been already added.", page.getId());
                                Log.e("clarisketch", format);
                                Logger.report(format);
                            } else {
                                pages.add(page);
                                updateMaxPageIndex(page.getId());
                            }
                        }
                        if (duplicate) {
                            // stop loading the remaining items
                            break;
                        }
                        page.load(defaultPaint, thickPaint, timeline);
                    } else if (item instanceof Point) {
                        centerView((Point) item);
                    }
                }
                break;
            case Finished:
                if (!pages.isEmpty()) {
                    currentPage = pages.get(0);
                    synchronized (groupsLock) {
                        notifyPageChanged(currentPage);
                    }
                }
                pendingPosition = result.count;
                dirty = false;
                EventBus.getDefault().postSticky(new CountHolder(getTotalLength()));
                if (document != null) {
                    EventBus.getDefault().postSticky(new PathHolder(document.getSubtitle()));
                    EventBus.getDefault().postSticky(new IndexHolder(document.getFlags()));
                    StringBuilder pageLog = new StringBuilder();
                    synchronized (groupsLock) {
                        pageLog.append(String.format("Document loaded: %s, pages: %d, ", document.getSubtitle(), pages.size()));
                        for (Page page : pages) {
                            page.describe(pageLog);
                        }
                    }
                    Log.i("clarisketch", pageLog.toString());
                }
                notifyPagesChanged();
                fullRedraw = true;
                imageAppender.onDocumentReady();
                Log.d("clarisketch", "meas: drawing loading Finished.");
                break;
        }
    }

    /**
     * Rebuilds the page list in the order given; ids not found are skipped and pages not listed
     * are dropped. The view then seeks to the start.
     */
    public void onEvent(PageOrderListHolder holder) {
        ArrayList<Page> sortedPages = new ArrayList<>();
        synchronized (groupsLock) {
            for (com.dorrivel.pagesorting.Page pageOrder : holder.getPageOrders()) {
                int pageId = pageOrder.pageId;
                for (Page existingPage : pages) {
                    if (existingPage.getId() == pageId) {
                        sortedPages.add(existingPage);
                        break;
                    }
                }
            }
            pages = sortedPages;
        }
        dirty = true;
        notifyPagesChanged();
        seekTo(0, true);
    }

    public void onEvent(PageListRequest event) {
        notifyPagesChanged();
    }

    public void onEvent(PointHolder point) {
        viewSize = point.getPoint();
    }

    public void onEvent(TitleHolder title) {
        if (document != null) {
            document.setTitle(title.getTitle());
            setPendingRedraw();
        }
    }

    public void onEvent(DrawableStore store) {
        requestRedraw();
    }

    /**
     * onEvent runs on the posting thread, so the requester can read the bitmap as soon as post
     * returns; an unknown page id leaves the result untouched.
     */
    public void onEvent(PageThumbRequest request) {
        Page targetPage = null;
        synchronized (groupsLock) {
            for (Page page : pages) {
                if (page.getId() == request.getPageId()) {
                    targetPage = page;
                    break;
                }
            }
        }
        if (targetPage != null) {
            Bitmap resultBitmap = renderPageThumbnail(targetPage);
            request.getResult().bitmap = resultBitmap;
        }
    }

    /**
     * Runs on the main thread; republishes the total length and the page list.
     */
    public void onEventMainThread(IntStore sum) {
        EventBus.getDefault().postSticky(new CountHolder(getTotalLength()));
        notifyPagesChanged();
    }

    /**
     * Switches to the selected page at the offset the selection gives, then prefetches images of
     * the page right after it only.
     */
    public void onEventMainThread(PageSelection selection) {
        boolean focusFound = false;
        synchronized (groupsLock) {
            for (Page page : pages) {
                if (!focusFound) {
                    if (page.getId() == selection.getPageId()) {
                        if (currentPage != page || pageOffset != selection.getIndex()) {
                            currentPage = page;
                            pageOffset = selection.getIndex();
                            currentElement = null;
                            EventBus.getDefault().post(new CommandEvent(new Command(CommandType.ZoomAll)));
                            notifyPageChanged(page);
                        }
                        focusFound = true;
                    }
                } else {
                    prefetchImages(page);
                    break;
                }
            }
        }
    }

    public void resetImageAppender() {
        imageAppender.reset();
    }

    public DocumentSession getDocument() {
        return document;
    }

    public boolean isRedrawPending() {
        return dirty;
    }

    public void setPendingRedraw() {
        dirty = true;
    }

    /**
     * History calls back into this controller to apply the step.
     */
    public UndoStep undo() {
        return history.undo(this);
    }

    public UndoStep redo() {
        return history.redo(this);
    }

    /**
     * In copy mode the originals stay in place, so an identity transform and scale 1 are recorded
     * instead of the gesture.
     */
    public void saveViewState() {
        boolean copy = renderer.commandType == CommandType.Copy;
        history.add(new ViewStateCommand(viewMatrix, currentPage.getLayers(), currentElement, copy ? new Matrix() : transformMatrix, copy ? 1f : viewTransform.getScale()));
    }

    public void requestRedraw() {
        fullRedraw = true;
    }

    /**
     * True when any layer on the current page is in edit mode.
     */
    public boolean hasSelection() {
        synchronized (groupsLock) {
            for (SketchLayer element : currentPage.getLayers()) {
                if (element.getEditMode()) return true;
            }
            return false;
        }
    }

    /**
     * True when any layer or the background of the current page is non-empty.
     */
    public boolean hasDrawing() {
        synchronized (groupsLock) {
            if (currentPage != null) {
                for (SketchLayer element : currentPage.getLayers()) {
                    if (!element.isEmpty()) return true;
                }
                return currentPage.hasBackground() && !currentPage.getBackground().isEmpty();
            } else {
                return false;
            }
        }
    }

    /**
     * Like hasContent but without the duration check.
     */
    public boolean hasSelectableElement() {
        synchronized (groupsLock) {
            if (pages.size() > 1) {
                return true;
            } else if (currentPage != null) {
                for (SketchLayer element : currentPage.getLayers()) {
                    if (element.hasItems()) return true;
                }
            }
            return currentPage != null && currentPage.hasBackground() && currentPage.getBackground().hasItems();
        }
    }

    /**
     * Chosen per touch from the active paint's class in handleTouchStart.
     */
    public enum DrawMode {
        Draw,
        ErasePermanent,
        Erase,
        DrawOval,
        DrawArrow,
        DrawRect,
        DrawLines,
        Pointer
    }

    /**
     * Picks the paint type wrapPaint builds.
     */
    public enum ShapeType {
        Line,
        Arrow,
        Oval,
        Rect,
        Lines,
        Pointer
    }

    private enum TouchState {
        None,
        Select,
        Move,
        Translate,
        Zoom
    }

    private enum PageSeek {
        Begin,
        End
    }

    /**
     * Called once when the rotation animation ends.
     */
    interface AnimationCallback {
        void onMatrixChanged(Matrix newMatrix);
    }

    /**
     * Animates a rotated image by interpolating each of the nine matrix values linearly from start
     * to end while turning the image.
     */
    class PageAnimation {
        private SketchLayer element;
        private int degrees;
        float[] startValues = new float[9];
        float[] endValues = new float[9];
        float[] currentValues = new float[9];
        private Matrix currentMatrix;
        private Matrix startMatrix;
        private Matrix endMatrix;
        private int durationMs;
        private long startTime;
        private AnimationCallback listener;
        private boolean finished;

        public PageAnimation(SketchLayer element, int degrees, Matrix startMatrix,
                             Matrix endMatrix, int durationMs, AnimationCallback listener) {
            this.element = element;
            this.degrees = degrees;
            this.currentMatrix = new Matrix();
            this.startMatrix = new Matrix(startMatrix);
            this.endMatrix = new Matrix(endMatrix);
            this.durationMs = durationMs;
            this.listener = listener;
            this.startTime = System.currentTimeMillis();
            this.finished = false;
        }

        /**
         * factor 0.5 halfway between two matrices gives the mean of each pair of values.
         */
        private void interpolate(float factor) {
            startMatrix.getValues(startValues);
            endMatrix.getValues(endValues);
            for (int i = 0; i < 9; i++) {
                currentValues[i] = startValues[i] + (endValues[i] - startValues[i]) * factor;
            }
            currentMatrix.setValues(currentValues);
        }

        /**
         * Progress is elapsed time over duration, clamped to 1 for drawing: 92 ms into 184 ms with
         * 90 degrees draws at 45. The callback fires once, on the first frame after progress
         * passes 1.
         */
        public void drawFrame(Canvas canvas) {
            float progress = (float) (System.currentTimeMillis() - startTime) / durationMs;
            float angle = Math.min(1, progress) * degrees;
            interpolate(Math.min(1, progress));
            canvas.setMatrix(currentMatrix);
            canvas.drawColor(Color.WHITE);
            element.drawRotatedBitmap(canvas, angle);
            if (progress > 1 && !finished) {
                finished = true;
                listener.onMatrixChanged(endMatrix);
            }
        }
    }

    /**
     * Splits a gesture into committed base values and the current gesture's pending values; the
     * getters combine them, so a base scale of 2 with factor 1.5 gives 3.
     */
    private class ViewTransform {
        private float pendingRotation = 0;
        private float scaleFactor = 1;
        private PointF pendingTranslation = new PointF(0, 0);
        private float rotationBase = 0;
        private float scaleBase = 1;
        private PointF translationBase = new PointF(0, 0);

        public void reset() {
            pendingRotation = 0;
            scaleFactor = 1;
            pendingTranslation.set(0, 0);
            rotationBase = 0;
            scaleBase = 1;
            translationBase.set(0, 0);
        }

        public void setPendingRotation(float rotation) {
            pendingRotation = rotation;
        }

        public void setScaleFactor(float factor) {
            scaleFactor = factor;
        }

        /**
         * Replaces rather than adds, so callers pass the total offset from the anchor, not a step.
         */
        public void translateBy(float deltaX, float deltaY) {
            pendingTranslation.set(deltaX, deltaY);
        }

        /**
         * Folds the pending values into the base and starts a new gesture at neutral values.
         */
        public void commitPending() {
            rotationBase += pendingRotation;
            pendingRotation = 0;
            scaleBase *= scaleFactor;
            scaleFactor = 1;
            translationBase.set(
                    translationBase.x + pendingTranslation.x,
                    translationBase.y + pendingTranslation.y
            );
            pendingTranslation.set(0, 0);
        }

        public float getRotation() {
            return rotationBase + pendingRotation;
        }

        public float getScale() {
            return scaleBase * scaleFactor;
        }

        public PointF getTranslation() {
            return new PointF(
                    translationBase.x + pendingTranslation.x,
                    translationBase.y + pendingTranslation.y
            );
        }

        public boolean isIdentity() {
            return getRotation() == 0 && getScale() == 1.0f && getTranslation().length() == 0;
        }
    }

    /**
     * Appends an image page once the inputs arrive in any order, gated by the application-wide
     * appendImagePageReady flag. A URI plus a loaded session with service and path first creates
     * an empty page and asks the service to store the bitmap for it; when the bitmap data arrives,
     * it is added to that page and the flag is cleared.
     */
    class ImageAppender {
        private Uri pendingUri = null;
        private Page pendingPage = null;
        private ImageInfo pendingBitmapData = null;
        private boolean documentReady;
        private DocumentService documentService;
        private String documentFilePath;

        /**
         * The data branch is checked first so a page already created is filled instead of creating
         * another; the monitor keeps the two branches from interleaving.
         */
        private void tryAppend() {
            synchronized (this) {
                Log.d("clarisketch", String.format("ProcessAppendImage: %s", toString()));
                if (pendingPage != null &&
                        pendingBitmapData != null) {
                    appendPageImage(pendingBitmapData, pendingPage.getId());
                    // appendImagePageReady is cleared so the appender ignores further inputs until
                    // reset.
                    seekTo(Integer.MAX_VALUE, true); // Scroll to the end.
                    ClarisketchApplication.appendImagePageReady = false;
                } else if (pendingUri != null &&
                        documentReady &&
                        pendingPage == null &&
                        documentService != null &&
                        documentFilePath != null
                        ) {
                    pendingPage = startNewPage();
                    Log.d("clarisketch", String.format("ProcessAppendImage calling putBitmap(). DrawingId: %d", instanceId));
                    try {
                        documentService.putBitmap(documentFilePath, pendingUri, pendingPage.getId());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        public void onDocumentReady() {
            if (ClarisketchApplication.appendImagePageReady) {
                documentReady = true;
                tryAppend();
            }
        }

        public void onUriReady(Uri uri) {
            if (ClarisketchApplication.appendImagePageReady) {
                pendingUri = uri;
                tryAppend();
            }
        }

        public void onDocumentService(DocumentService service, String filePath) {
            if (ClarisketchApplication.appendImagePageReady) {
                documentService = service;
                documentFilePath = filePath;
                tryAppend();
            }
        }

        public void onBitmapData(ImageInfo bitmapData) {
            if (ClarisketchApplication.appendImagePageReady) {
                pendingBitmapData = bitmapData;
                tryAppend();
            }
        }

        /**
         * Clears every input and re-arms the appender for the view's current document.
         */
        public void reset() {
            synchronized (this) {
                pendingUri = null;
                pendingPage = null;
                pendingBitmapData = null;
                documentReady = false;
                documentService = null;
                documentFilePath = null;
                ClarisketchApplication.appendImagePageReady = true;
                ClarisketchApplication.appendImagePageLastDoc = view.getDocumentPath();
                Log.d("clarisketch", String.format("ProcessAppendImage: %s", toString()));
            }
        }

        /**
         * Compact state for logs: T or Y marks a present input, a dash a missing one.
         */
        @Override
        public String toString() {
            return String.format("Ready: %s, uri: %s, docLoaded: %s, docService: %s, docFilePath: %s, page: %s, bitmapData: %s"
                    , ClarisketchApplication.appendImagePageReady ? "T" : "-"
                    , pendingUri != null ? "Y" : "-"
                    , documentReady ? "T" : "-"
                    , documentService != null ? "Y" : "-"
                    , documentFilePath != null ? "Y" : "-"
                    , pendingPage != null ? Integer.toString(pendingPage.getId()) : "-"
                    , pendingBitmapData != null ? Integer.toString(pendingBitmapData.id) : "-");
        }
    }

}
