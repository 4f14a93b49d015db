/*
 * Renders a sketch document on a SurfaceView and turns commands, event-bus posts and touches into
 * calls on one DrawingController. The constructor reads sticky bus events, and initPaints creates
 * the controller and starts in VIEWING. Commands arrive through onCommand, directly or via
 * CommandEvent. They change the Mode or are forwarded to the controller, while onTouchEvent routes
 * each touch by Mode. The view matrix is shared state changed by the zoom, fit and gesture
 * helpers. Each change is pushed to the controller with applyViewMatrix and to the listener as a
 * TransformAction. surfaceCreated starts DrawingThread, which paints frames while its doDrawing
 * flag is set, and surfaceDestroyed stops it and joins it.
 */
package com.renteren.clarisketch.draw;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.renteren.clarisketch.HintListener;
import com.renteren.clarisketch.Hints;
import com.renteren.clarisketch.ImageItem;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.command.SeekDrawingCommand;
import com.renteren.clarisketch.command.SetPenAlphaCommand;
import com.renteren.clarisketch.command.SetPenColorCommand;
import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.command.SetPenLevelCommand;
import com.renteren.clarisketch.command.SetPenWidthCommand;
import com.renteren.clarisketch.media.BitmapCache;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.media.PlayerState;
import com.renteren.clarisketch.media.Tag;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.ActiveFlag;
import com.renteren.clarisketch.model.RecordingCheckRequest;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.CloseDrawingEvent;
import com.renteren.clarisketch.model.EnabledFlag;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.ItemHolder;
import com.renteren.clarisketch.model.LabelledEntry;
import com.renteren.clarisketch.model.PointHolder;
import com.renteren.clarisketch.model.PointWithIndex;
import com.renteren.clarisketch.model.SelectedFlag;
import com.renteren.clarisketch.model.SelectionHolder;
import com.renteren.clarisketch.model.StopEvent;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.clarisketch.model.RecordingStoppedEvent;
import com.renteren.storage.ModelUtils;
import com.renteren.export.ExportCallback;
import com.renteren.export.ExportData;
import com.renteren.export.SvgExporter;
import com.renteren.clarisketch.history.ViewStateCommand;
import com.renteren.clarisketch.history.UndoStep;
import com.renteren.language.AppUtils;
import com.renteren.language.Callbacks;
import com.dorrivel.pagesorting.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Handles surface drawing and API / callbacks.
 *
 */
public class DrawingView extends SurfaceView implements Html.ImageGetter, Html.TagHandler,
    SurfaceHolder.Callback, CommandListener, ExportCallback {

    /**
     * Main state of the view: onTouchEvent picks its gesture handling from it, and drawFrame
     * renders content in every mode except LOADING, which gets a plain background. LOADING is the
     * field's first value, but initPaints switches to VIEWING at once.
     */
    public enum Mode {
        DRAWING,
        LOADING,
        EDITING,
        VIEWING,
        PLAYING;

        /**
         * VIEWING and LOADING are the only modes for which this returns false.
         */
        public boolean isEditable() {
            return this == PLAYING || this == EDITING || this == DRAWING;
        }

        public boolean isPlaying() {
            return this == PLAYING;
        }

        public boolean isDrawingMode() {
            return this == DRAWING;
        }
    };

    private final String tag = "clarisketch";
    private DrawingController drawing;

    /**
     * Set only when the object given to setListeners is a Tag; dispatchAction uses it only if it
     * is also an ActionListener.
     */
    private Tag listener;
    public HintListener hints;
    private Callbacks documentHost;

    /**
     * Guards the listener, hints and documentHost writes in setListeners and the listener read in
     * dispatchAction, because bus events can call into this view from posting threads other than
     * the UI thread.
     */
    private Object listenerLock = new Object();

    private Context context;
    private Handler handler;
    /**
     * 16dp converted to pixels in initPaints; two pointers closer than this never start or
     * continue a pinch in handleMultiTouch.
     */
    private float touchSlop;
    private Vibrator vibrator;
    private Point viewSize;

    /**
     * Refreshed from preferences only when getDisableZoomIfStylusUsed is called; when it is set
     * and a stylus has been seen, handleMultiTouch ignores every event.
     */
    private boolean disableZoomIfStylus = false;
    /**
     * Set the first time DRAWING sees a stylus tool touch, after which single finger touches no
     * longer draw. It is cleared by allowFingerPaint, stopRecordingMode and the Recording to Idle
     * transition, and notifyMode reports its negation to the listener.
     */
    private boolean ignoreStylusTouch = false;
    private boolean showDebug;
    private boolean showFps = false;
    private boolean viewActive;

    /**
     * Guards dialogText, which setDialogText writes from any thread and the render thread reads in
     * drawOverlayDialog.
     */
    private Object dialogLock = new Object();
    private String dialogText;

    /**
     * Drawn at the bottom right by drawFrame until elapsedRealtime passes overlayUntil, at which
     * point the render thread sets it back to null.
     */
    private String overlayText;
    private long overlayUntil;

    private DrawingThread renderThread;
    private Mode mode = Mode.LOADING;
    /**
     * elapsedRealtime deadline checked on every render loop pass; Long.MAX_VALUE means no pending
     * hide, and the loop restores that value once it fires.
     */
    private long statusBarHideAt = Long.MAX_VALUE;
    /**
     * Holds a path asked for before docService was available; guarded by synchronized(this) and
     * consumed by loadPendingDocument.
     */
    private PendingLoad pendingLoad;

    private class ViewState { }
    private class CacheState { }
    private CacheState cache = null;

    private ViewState viewState = null;

    /**
     * touchState values: NONE is idle, DRAG and ZOOM belong to two-finger gestures in
     * handleMultiTouch, the PINCH_ states to Ctrl gestures in handleCtrlTouch; drawFrame treats
     * ZOOM, PINCH_Y and PINCH_DRAG2 as a gesture in progress.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1; // two pointers, no move yet
    private static final int ZOOM = 2; // two pointers, moving
    private static final int PINCH_DRAG = 3; // one pointer touched
    private static final int PINCH_Y = 4; // pinch zoom
    private static final int PINCH_DRAG2 = 5; // one pointer dragging

    /**
     * Current view transform; savedMatrix is its snapshot at gesture start and tempMatrix is the
     * gesture's delta from that snapshot, which is what drawing.setDrawMatrix receives while a
     * gesture runs.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    private Matrix tempMatrix2 = new Matrix();

    private int touchState = NONE;

    /**
     * Gesture anchor: the primary pointer position when a pan or pinch starts, used to compute
     * translation on each move.
     */
    private PointF touchDown = new PointF();
    private PointF pinchCenter = new PointF();
    /**
     * Finger distance when the two-finger gesture began; it starts at 1 so a ratio against it
     * stays finite before the first POINTER_DOWN sets it.
     */
    private float pinchSpacing = 1;
    /**
     * Scale accumulated over a Ctrl vertical-drag zoom, with pinchY, lastX and lastPinchTime
     * holding the last y, x and time seen in that gesture.
     */
    private float pinchScale;
    private float pinchY;
    private float lastX;
    private long lastPinchTime;

    /**
     * Mirrors the CtrlDown/CtrlUp commands; while true, touches go to handleCtrlTouch first.
     * shiftDown is only stored.
     */
    private boolean ctrlDown = false;
    private boolean shiftDown = false;

    /**
     * Armed by a single-finger press so the matching release counts as a tap; handleMultiTouch
     * disarms viewTapArmed once a two-finger drag moves, so ending a pan sends no ResetAction.
     */
    private boolean viewTapArmed = false;
    private boolean playTapArmed = false;
    private BitmapCache bitmapCache;
    private DocumentService docService;

    private String pendingTitle = "";
    private int pendingPage = 0;
    private int pendingFlags = 0;

    private class PendingLoad {
        public String path;
    }

    @TargetApi(11)
    public DrawingView(Context context, BitmapCache bitmapCache, Object callbackObj) {
        // Registers on the bus before reading sticky events; if ConfigHolder is absent, docService
        // stays null until onEvent(ConfigHolder) supplies it, and openDocumentPath queues paths
        // meanwhile.
        super(context);

        // This registration stays in place until dispose unregisters the view.
        EventBus.getDefault().register(this);

        ConfigHolder configHolder = EventBus.getDefault().getStickyEvent(ConfigHolder.class);
        if (configHolder != null) {
            docService = configHolder.getConfig();
            Log.d(tag, "DrawingView ctor docService initialized!");
        } else {
            Log.d(tag, "DrawingView ctor docService NOT LOADED yet.");
        }

        // viewSize may come from an earlier view's sticky PointHolder; otherwise it stays null
        // until surfaceChanged, and zoomBy, fitToView and resetZoomToOne read it.
        PointHolder pointHolder = EventBus.getDefault().getStickyEvent(PointHolder.class);
        if (pointHolder != null) {
            viewSize = pointHolder.getPoint();
        }

        AccountHolder accountHolder = EventBus.getDefault().getStickyEvent(AccountHolder.class);
        if (accountHolder != null) {
            showFps = accountHolder.getProfile().isAdmin();
        }

        this.bitmapCache = bitmapCache;

        // The opaque background covers the surface until drawFrame posts TRANSPARENT after its
        // first content frame; surfaceDestroyed sets it back to white.
        setBackgroundColor(Color.WHITE);
        setListeners(callbackObj);
        initPaints(context);
    }

    /**
     * Clears the drawing and every gesture field and resets the transforms to identity so a newly
     * loaded document does not inherit the old pan and zoom.
     */
    private void resetState() {
        drawing.clear();
        touchState = NONE;
        matrix = new Matrix();
        savedMatrix = new Matrix();
        tempMatrix = new Matrix();
        touchDown = new PointF();
        pinchCenter = new PointF();
        pinchSpacing = 1;
        SnapHelper.resetStats();
    }

    /**
     * Pushes undo/redo availability, the active pen, the transform and the stylus mode to the
     * listener; does nothing while drawing is null.
     */
    private void syncView() {
        if (drawing != null) {
            dispatchAction(new FlagsAction(drawing.canUndo(), drawing.canRedo()));
            dispatchAction(new PenAction(drawing.getActivePaint(), drawing.getLayer(), null));
            dispatchAction(new TransformAction(matrix));
            notifyMode();
        }
    }

    /**
     * Scales about the view centre using integer halves, so a 1080x1920 view pivots at (540, 960)
     * and a factor of 1.1 enlarges everything by ten percent around that point. A factor of
     * exactly 1 returns before any work. savedMatrix and tempMatrix are cleared so the next
     * gesture takes a fresh snapshot.
     */
    private void zoomBy(float factor) {
        if (factor == 1) return;
        matrix.postScale(factor, factor, viewSize.x / 2, viewSize.y / 2);
        savedMatrix = new Matrix();
        tempMatrix = new Matrix();
        drawing.applyViewMatrix(matrix);
        setMenuScale(matrix);
        dispatchAction(new TransformAction(matrix));
        drawing.requestRedraw();
    }

    /**
     * Runs from the constructor: creates the handler bound to the constructing thread, hooks the
     * surface callback, configures the shared static scratch paints on DrawPath and creates the
     * controller.
     */
    @SuppressLint("NewApi")
    private void initPaints(Context context) {
        // Every Runnable that dispatchAction, showToast and setStatusBarVisible post runs on this
        // handler's thread.
        handler = new Handler();
        if(AppUtils.isHoneycombOrLater()) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        this.context = context;
        getHolder().addCallback(this);
        // Pinch threshold in pixels; see the touchSlop field.
        touchSlop = AppUtils.dpToPx(16f);
        // These paints are static on DrawPath, so the settings made here are shared by every
        // DrawPath user and every DrawingView instance.
        DrawPath.scratchPaint.setColor(Color.GREEN);
        DrawPath.scratchPaint.setStyle(Paint.Style.STROKE);
        DrawPath.scratchPaint.setAntiAlias(true);
        DrawPath.scratchPaint.setStrokeJoin(Paint.Join.ROUND);
        DrawPath.scratchPaint.setAlpha(255);
        DrawPath.scratchPaint.setStrokeWidth(1f);
        DrawPath.scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        DrawPath.scratchPaint2.setColor(Color.YELLOW);
        DrawPath.scratchPaint2.setStyle(Paint.Style.STROKE);
        DrawPath.scratchPaint2.setAntiAlias(true);
        DrawPath.scratchPaint2.setStrokeJoin(Paint.Join.ROUND);
        DrawPath.scratchPaint2.setAlpha(96);
        DrawPath.scratchPaint2.setStrokeWidth(3f);
        // Dash pattern of 10 pixels drawn and 5 skipped; scratchPaint3 below uses 5 and 2.
        DrawPath.scratchPaint2.setPathEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        DrawPath.scratchPaint3.setColor(Color.BLUE);
        DrawPath.scratchPaint3.setStyle(Paint.Style.STROKE);
        DrawPath.scratchPaint3.setAlpha(96);
        DrawPath.scratchPaint3.setAntiAlias(true);
        DrawPath.scratchPaint3.setStrokeJoin(Paint.Join.ROUND);
        DrawPath.scratchPaint3.setStrokeWidth(1f);
        DrawPath.scratchPaint3.setPathEffect(new DashPathEffect(new float[]{5f, 2f}, 0f));
        // The controller must exist before setMainMode, which calls drawing.requestRedraw.
        drawing = new DrawingController(this);
        setMainMode(Mode.VIEWING);
    }

    /**
     * Average position of pointers 0 and 1; the caller must ensure the event carries at least two
     * pointers.
     */
    private void midpoint(PointF result, MotionEvent motionEvent) {
        float x = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
        float y = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
        result.set(x, y);
    }

    /** Unregisters the view from the event bus. */
    public void dispose() {
        // Failures are only logged, so dispose can be called during teardown without throwing.
        try {
            EventBus bus = EventBus.getDefault();
            if(bus != null) {
                bus.unregister(this);
            }
        }
        catch(Exception e) {
            Log.e(tag, String.format("Exception in DrawingView.dispose(). Message: %s", e.getMessage()));
        }
    }

    public void drawBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }

    /**
     * Echoes a selected tool back to the listener as an ObjectAction.
     */
    private void postCommandType(CommandType commandType) {
        dispatchAction(new ObjectAction(commandType));
    }

    /**
     * Reads the listener under the lock, then posts apply to the handler so listener code runs on
     * the handler's thread whatever thread called this. Actions are dropped without notice when no
     * listener is set or it is not an ActionListener.
     */
    private void dispatchAction(final DrawAction action) {
        Object copy = null;
        synchronized(listenerLock) {
            copy = this.listener;
        }
        if(copy == null || !(copy instanceof ActionListener)) return;
        final ActionListener actionListener = (ActionListener)copy;
        handler.post(new Runnable() {
            @Override
            public void run() {
                actionListener.apply(action);
            }
        });
    }

    /**
     * Posted through the handler so render-thread and bus callers can raise a toast from the
     * handler's thread.
     */
    private void showToast(final String text, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    @Override
    public void onCommand(Command command) {
        // Wakes the render thread first so the command's visual effect is drawn even if rendering
        // was paused.
        allowDoDrawing();
        switch (command.getType()) {
            case AdjustZero:
                adjustZero();
                break;
            case SetPenColor:
                setPenColor(((SetPenColorCommand)command).getColor());
                break;
            case SetPenAlpha:
                setAlpha(((SetPenAlphaCommand)command).getAlphaValue());
                break;
            case SetPen:
                setPen(((SetPenCommand)command).getPaint(), ((SetPenCommand)command).getLevel());
                break;
            case SetPenLevel:
                setPenLevel(((SetPenLevelCommand)command).getLevel());
                break;
            case SetPenWidth:
                setPenWidth(((SetPenWidthCommand)command).getWidth());
                break;
            case Edit:
                setMainMode(Mode.EDITING);
                // Edit also tells the renderer which command is active; Copy does the same through
                // copySelection.
                drawing.renderer.commandType = CommandType.Edit;
                break;
            case Draw:
                setMainMode(Mode.DRAWING);
                break;
            case SetToolPointer:
                // Each tool command both switches the controller's shape type and echoes the
                // command type to the listener.
                setShapeType(DrawingController.ShapeType.Pointer);
                postCommandType(command.getType());
                break;
            case SetEraser:
                setEraser();
                break;
            case SetPermanentEraser:
                setPermanentEraser();
                break;
            case SetPermanentPenEraser:
                setPermanentPenEraser();
                break;
            case SetPermanentBrushEraser:
                setPermanentBrushEraser();
                break;
            case SetToolDrawLine:
                setShapeType(DrawingController.ShapeType.Line);
                postCommandType(command.getType());
                break;
            case SetToolDrawLines:
                setShapeType(DrawingController.ShapeType.Lines);
                postCommandType(command.getType());
                break;
            case SetToolDrawArrow:
                setShapeType(DrawingController.ShapeType.Arrow);
                postCommandType(command.getType());
                break;
            case SetToolDrawRect:
                setShapeType(DrawingController.ShapeType.Rect);
                postCommandType(command.getType());
                break;
            case SetToolDrawOval:
                setShapeType(DrawingController.ShapeType.Oval);
                postCommandType(command.getType());
                break;
            case Undo:
                // Undo, Redo and ClearAll refresh the listener's undo/redo buttons right after the
                // change.
                undo();
                showUndoRedo();
                break;
            case Redo:
                redo();
                showUndoRedo();
                break;
            case Save:
                saveRecording();
                break;
            case ClearAll:
                clearAll();
                showUndoRedo();
                break;
            case NewGroup:
                newGroup();
                break;
            case New:
                newDrawing();
                break;
            case ExportSvg:
                shareSvg();
                break;
            case ZoomOne:
                resetZoomToOne();
                break;
            case ZoomIn:
                // Step zoom works only in DRAWING and VIEWING; ZoomAll also allows PLAYING.
                if(mode != Mode.DRAWING && mode != Mode.VIEWING) break;
                zoomBy(1.1f);
                break;
            case ZoomOut:
                if(mode != Mode.DRAWING && mode != Mode.VIEWING) break;
                zoomBy(0.9f);
                break;
            case ZoomAll:
                if(mode != Mode.DRAWING && mode != Mode.VIEWING && mode != Mode.PLAYING) break;
                fitToView();
                break;
            case RotateImageLeft:
                // Image rotation is accepted only while viewing.
                if(mode == Mode.VIEWING) {
                    rotateImage(-90);
                }
                break;
            case RotateImageRight:
                if(mode == Mode.VIEWING) {
                    rotateImage(90);
                }
                break;
            case Copy:
                copySelection();
                break;
            case CtrlDown:
                ctrlDown = true;
                break;
            // Releasing Ctrl abandons any Ctrl gesture at once so later touches start from NONE.
            case CtrlUp:
                ctrlDown = false;
                if(touchState == PINCH_Y || touchState == PINCH_DRAG || touchState == PINCH_DRAG2) {
                    touchState = NONE;
                }
                break;
            case ShiftDown:
                shiftDown = true;
                break;
            case ShiftUp:
                shiftDown = false;
                break;
            case StartRecording:
                startRecordingMode();
                break;
            case StopRecording:
                stopRecordingMode();
                break;
            case StartPlaying:
                startPlaybackMode();
                break;
            case StopPlaying:
                stopPlaybackMode();
                break;
            // Share has no case of its own and falls through to the Stop handling.
            case Share:
            case Stop:
                stopDrawing();
                break;
            case AllowFingerPaint:
                allowFingerPaint();
                break;
            case AppendPage:
                // A new page is opened and recording restarts on it.
                drawing.startNewPage();
                startRecordingMode();
                break;
            case SeekDrawing:
                SeekDrawingCommand seekCommand = (SeekDrawingCommand)(command);
                drawing.seekTo(seekCommand.getPosition());
                break;
            case SeekStart:
                drawing.seekTo(0, true);
                break;
            case SeekEnd:
                // Integer.MAX_VALUE is passed as a position beyond any recording, asking the
                // controller to seek as far as it can.
                drawing.seekTo(Integer.MAX_VALUE, true);
                break;
            case SeekPrevPage:
                drawing.goToPreviousPage(true);
                break;
            case SeekNextPage:
                drawing.goToNextPage(true);
                break;
            case AppendImagePage:
                appendImagePage();
                break;
            case AppendPhotoPage:
                appendPhotoPage();
                break;
            case ToggleReadOnly:
                toggleFlag();
                break;
            case MicMuteToggle:
                micMuteToggle();
                break;
            default:
                break;
        }

        // Every command except Copy is followed by an overlay refresh.
        if(command.getType() != CommandType.Copy) refreshOverlay();
    }

    private void copySelection() {
        drawing.renderer.commandType = CommandType.Copy;
    }

    /**
     * Requests a redraw only when the mode actually changes.
     */
    private void setMainMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            drawing.requestRedraw();
        }
    }

    private void setMenuScale(Matrix currentMatrix) {
        float[] values = new float[9];
        this.matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
    }

    private void refreshOverlay() {
    }

    /**
     * Each pen setter changes the controller and then calls showPen, so the listener's palette
     * reflects the new pen.
     */
    private void setPenColor(int color) {
        drawing.setStrokeColor(color);
        showPen();
    }

    private void setShapeType(DrawingController.ShapeType type) {
        drawing.setShapeType(type);
    }

    private void setAlpha(int alpha) {

        drawing.setStrokeAlpha(alpha);
        showPen();
    }

    /**
     * The Paint is copied with Android's copy constructor, so later changes to the caller's Paint
     * object do not reach the controller. Any palette hints still showing are hidden.
     */
    private void setPen(Paint paint, Layer layer) {
        drawing.setPaint(new Paint(paint), layer);
        showPen();
        if (Hints.isHintShown(R.id.hint_palette_fore)) {
            hints.hideHint(R.id.hint_palette_fore);
        }
        if (Hints.isHintShown(R.id.hint_palette_back)) {
            hints.hideHint(R.id.hint_palette_back);
        }
    }

    private void setPenLevel(Layer level) {

        drawing.setLayer(level);
        showPen();
    }

    private void setPenWidth(float width) {
        drawing.setStrokeWidth(width);
        showPen();
    }

    private void showPen() {
        dispatchAction(new PenAction(drawing.getActivePaint(), drawing.getLayer(), null));
    }

    /**
     * The eraser setters differ only in the Paint subtype and the layer given to drawing.setPaint;
     * unlike the other pen setters they do not call showPen.
     */
    private void setPermanentPenEraser() {
        drawing.setPaint(new LayerPaint(Layer.Foreground), Layer.Foreground);
    }

    private void setPermanentBrushEraser() {
        drawing.setPaint(new LayerPaint(Layer.Background), Layer.Background);
    }

    private void setEraser() {
        drawing.setPaint(new DashedPaint(null), Layer.Foreground);
    }

    private void setPermanentEraser() {
        drawing.setPaint(new LayerPaint(null), Layer.Foreground);
    }

    /**
     * Takes the open DocumentSession off the controller before clearAll and resetState, then
     * restores it, so clearing keeps the same session attached.
     */
    private void clearAll() {
        DocumentSession open = drawing.takeDocument();
        drawing.clearAll();
        resetState();
        drawing.restoreDocument(open);
    }

    /**
     * When the undone step is a view change, its matrix is copied into the view transform so later
     * gestures do not alter the stored step, and gesture state is reset.
     */
    private void undo() {
        UndoStep lastAction = drawing.undo();
        if (lastAction instanceof ViewStateCommand) {
            touchState = NONE;
            matrix = new Matrix(((ViewStateCommand)lastAction).getMatrix());
            savedMatrix = new Matrix();
            tempMatrix = new Matrix();
        }
    }

    private void showUndoRedo() {
        dispatchAction(new FlagsAction(drawing.canUndo(), drawing.canRedo()));
    }

    /**
     * Mirrors undo for view-change steps, copying the step's matrix into the view transform.
     */
    private void redo() {
        UndoStep redoCommand = drawing.redo();
        if (redoCommand instanceof ViewStateCommand) {
            matrix = new Matrix(((ViewStateCommand)redoCommand).getMatrix());
        }
    }

    private void newGroup() {
        drawing.newCurrentElement();
    }

    /**
     * Sends true while finger drawing is allowed, that is, while no stylus has taken over.
     */
    private void notifyMode() {
        dispatchAction(new BoolAction(!ignoreStylusTouch));
    }
    /**
     * Microphone sensitivity comes from the default preferences, falling back to 0 when unset.
     */
    private void startRecordingMode() {
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(context);
        float sense = dp.getFloat("mic_sensitivity", 0f);
        drawing.startRecording(sense);
        if(Hints.hasShownHints()) {
            hints.hideHint(R.id.hint_start_draw);
        }
    }

    private void stopRecordingMode() {
        drawing.stopRecording();
        ignoreStylusTouch = false;
    }

    /**
     * Fits the content before playback starts. When the recording length is 0 but the page has
     * content, a NoOpAction is sent to the listener.
     */
    private void startPlaybackMode() {
        fitToView();
        drawing.startPlayback();
        Hints.markHintDiscovered(context, R.id.hint_play);
        int len = drawing.getDocument().getRecordingLength();
        if(len == 0 && canPlay()) {
            dispatchAction(new NoOpAction());
        }
    }

    private void stopPlaybackMode() {
        drawing.getDocument().stopPlayback();
    }

    private void adjustZero() {
        drawing.getDocument().adjustZero();
    }

    /**
     * Only IOException is handled: it is logged, a toast is shown and the view falls back to
     * VIEWING; other exceptions reach the caller.
     */
    public void saveRecording() {
        try {
            drawing.saveDocument();
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.cannot_record_write_file), Toast.LENGTH_LONG);
            setMainMode(Mode.VIEWING);
        }
    }

    /**
     * Clears view state, opens a document through docService, syncs the listener and marks the
     * path Loaded. Any exception on this path ends in a toast carrying the exception message.
     */
    public void newDrawing() {
        resetState();
        try {
            Hints.markHintDiscovered(context, R.id.hint_new_drawing);
            drawing.openDocument(docService);
            syncView();
            setMainMode(Mode.VIEWING);

            docService.setDocumentState(drawing.getDocumentPath(), PlayerState.Loaded);

        } catch (Exception e) {
            e.printStackTrace();
            showToast(String.format(getResources().getString(R.string.cannot_open_clask), e.getMessage()), Toast.LENGTH_LONG);
        }
    }

    /**
     * Winds down the session's current activity if there is one, then marks the hint and posts
     * StopEvent for other subscribers.
     */
    private void stopDrawing() {
        if(drawing != null && drawing.getDocument() != null) {
            if(drawing.getDocument().isRecording()) {
                stopPlaybackMode();
            } else if(drawing.getDocument().isAdjusting()) {
                stopRecordingMode();
            }
        }
        Hints.markHintDiscovered(getContext(), R.id.hint_end_draw);
        EventBus.getDefault().post(new StopEvent());
    }

    private void allowFingerPaint() {
        ignoreStylusTouch = false;
        notifyMode();
    }

    /**
     * If docService has not arrived yet, only the path is remembered; a later call replaces an
     * earlier queued path, so only the last one is loaded.
     */
    public void openDocumentPath(String path) {
        if(docService != null) {
            resetState();
            drawing.setDocument(docService, path);

            setMainMode(Mode.VIEWING);
            syncView();
        } else {
            synchronized(this) {
                pendingLoad = new PendingLoad();
                pendingLoad.path = path;
            }
        }
    }

    /**
     * Takes and clears the queued path under the same lock openDocumentPath uses, then loads it
     * outside the lock.
     */
    private void loadPendingDocument() {
        String path = null;
        synchronized(this) {
            if(pendingLoad != null) {
                path = pendingLoad.path;
                pendingLoad = null;
            }
        }
        if(path != null) {
            resetState();
            drawing.setDocument(docService, path);
            setMainMode(Mode.VIEWING);
            syncView();
        }
    }

    private void micMuteToggle() {
        drawing.getDocument().flushRecording();
    }

    private void toggleFlag() {
        drawing.toggleDocumentFlag();
    }

    public void setViewActive(boolean active) {
        this.viewActive = active;
    }

    /**
     * EventBus delivers onEvent methods on the posting thread and onEventMainThread methods on the
     * main thread.
     */
    public void onEvent(EnabledFlag event) {
        showDebug = event.getEnabled();
    }

    public void onEvent(AccountHolder event) {
        showFps = event.getProfile().isAdmin();
    }

    /**
     * Lets other components pause or resume the render loop; ignored while no render thread
     * exists.
     */
    public void onEvent(SelectedFlag event) {
        if(renderThread != null) {
            renderThread.setDoDrawing(event.getSelected());
            Log.d(tag, "DRD setDoDrawing(" + (event.getSelected() ? "true" : "false") + "); [DrawingView.onEvent(UpdateSurfaceRun)]");
        }
    }

    /**
     * Saves on recording stop only when there is a selection and a redraw is pending.
     */
    public void onEventMainThread(RecordingStoppedEvent event) {
        if(drawing.hasSelection() && drawing.isRedrawPending()) {
            saveRecording();
        }
    }

    /**
     * Supplies the document service and loads any path queued by openDocumentPath.
     */
    public void onEvent (ConfigHolder event) {
        docService = event.getConfig();
        Log.d(tag, "DrawingView onEvent() docService initialized!");
        loadPendingDocument();
    }
    /**
     * Turns an external point into a synthetic MotionEvent whose action code is the payload's
     * index, timed 5 ms after its down time with no meta state. It goes through the normal
     * dispatch path, so the current mode's touch handling applies. Afterwards, if the session is
     * adjusting and its level exceeds 90000, stop and close events are posted and a short toast is
     * shown.
     */
    public void onEventMainThread(final PointWithIndex payload) {
        float x = payload.getPoint().x;
        float y = payload.getPoint().y;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 5,
                payload.getIndex(),
                x,
                y,
                0);
        dispatchTouchEvent(event);
        if(drawing != null) {
            DocumentSession session = drawing.getDocument();
            if(session.isAdjusting() && session.getLevel() > 90000.0f) {
                EventBus.getDefault().post(new StopEvent());
                Toast.makeText(this.getContext(), "Pepa končí kreslení.", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new CloseDrawingEvent());
            }
        }
    }

    /**
     * An empty selection is ignored; otherwise the pages are loaded, the view switches to VIEWING
     * and the content is fitted.
     */
    public void onEventMainThread(SelectionHolder payload) {
        List items = payload.getItems();
        if(items.size() > 0) {
            drawing.loadPages(payload);
            setMainMode(Mode.VIEWING);
            syncView();
            fitToView();
        }
    }

    /**
     * Appends the image and refits so it is visible.
     */
    public void onEventMainThread(ItemHolder payload) {
        drawing.appendImage(payload.getItem());
        fitToView();
    }

    public void onEventMainThread(CommandEvent event) {
        onCommand(event.getSource());
    }

    /**
     * A grouped style forces VIEWING. An outlined style taller than 5000 also flags the palette
     * hint, but only once that hint has been discovered.
     */
    public void onEventMainThread(StyleSettings event) {
        if (event.getGrouped()) setMainMode(Mode.VIEWING);
        if(drawing != null) {
            if (event.getOutlined()
                && event.getHeight() > 5000
                && Hints.isHintDiscovered(context, R.id.hint_palette_back)
            ) {
                drawing.paletteHintDue = true;
            }
        }
    }

    /**
     * Keeps the screen on only while the player state is Playing.
     */
    public void onEventMainThread(DiffPair payload) {
        PlayerState after = payload.getAfter();
        PlayerState  before = payload.getBefore();
        if(after == PlayerState.Playing) {
            this.setKeepScreenOn(true);
        } else {
            this.setKeepScreenOn(false);
        }

        // On Playing to Idle with content: a recording length from 0 to 999 sends a NoOpAction.
        // Lengths of 1000 or more post a RecordingCheckRequest if fewer than 4 scans are counted
        // and the recorded_correctly_asked preference is still false. For example, length 1500
        // with 2 scans and the flag unset posts the request.
        if(before == PlayerState.Playing && after == PlayerState.Idle) {
            if(drawing.getDocument() != null) {
                int len = drawing.getDocument().getRecordingLength();
                if(len >= 0 && len < 1000 && canPlay()) {
                    dispatchAction(new NoOpAction());
                } else if(canPlay() && len >= 1000 && docService.getScannedCount() < 4 && !PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("recorded_correctly_asked", false)) {
                    EventBus.getDefault().post(new RecordingCheckRequest());
                }
            }
        }

        // Maps the new player state to a view mode; Loaded instead jumps to the page pending in
        // the controller.
        switch(after) {
            case Loaded:
                drawing.goToPageFromPending();
                break;
            case Error:
                setMainMode(Mode.VIEWING);
                break;
            case Playing:
                setMainMode(Mode.PLAYING);
                break;
            case Recording:
                drawing.setPendingRedraw();
                setMainMode(Mode.DRAWING);
                break;
            case Idle:
                // Idle right after Recording restores finger painting, then falls through so Idle,
                // AdjustingZero and Encoding all end in VIEWING.
                if(before == PlayerState.Recording) {
                    ignoreStylusTouch = false;
                }
            case AdjustingZero:
            case Encoding:
                setMainMode(Mode.VIEWING);
                break;
            default:
                break;
        }
    }

    @Override
    @TargetApi(11)
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A case breaks out, and the key counts as handled, only when Ctrl is held. Otherwise it
        // falls through to the next case, which tests Ctrl again, and finally to default, which
        // returns super's result. isCtrlPressed needs API 11, hence the version guards.
        switch(keyCode) {
            case KeyEvent.KEYCODE_PLUS:
                if(AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()) {
                    zoomBy(1.3f);
                    break;
                }
            case KeyEvent.KEYCODE_MINUS:
                if(AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()) {
                    zoomBy(0.7f);
                    break;
                }
            case KeyEvent.KEYCODE_0:
                if(AppUtils.isHoneycombMr1OrLater() && event.isCtrlPressed()) {
                    zoomBy(0.7f);
                    break;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the controller before detaching and then pauses the render loop.
        if(drawing != null) {
            drawing.release();
        }
        super.onDetachedFromWindow();
        if(renderThread != null) renderThread.setDoDrawing(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any view draw pass resumes rendering, but only while the view is marked active.
        if(renderThread != null && viewActive) renderThread.setDoDrawing(true);
    }

    /**
     * Logs only when the flag actually changes, which setDoDrawing reports.
     */
    public void allowDoDrawing() {
        if(renderThread != null) {
            if(renderThread.setDoDrawing(true)) {
                Log.d(tag, "DRD setDoDrawing(true); [DrawingView.allowDoDrawing()]");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(!hasWindowFocus && renderThread != null) {
            renderThread.onFocusLost();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * One object may implement several of the interfaces; each matching interface replaces its
     * field, and interfaces it does not implement leave their previous value.
     */
    public void setListeners(Object listener) {
        synchronized(listenerLock) {
            if(listener instanceof Tag) {
                this.listener = (Tag) listener;
            }
            if(listener instanceof HintListener) {
                this.hints = (HintListener) listener;
            }
            if(listener instanceof Callbacks) {
                this.documentHost = (Callbacks) listener;
            }
        }
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Reading the preference also caches it in disableZoomIfStylus, the field handleMultiTouch
     * checks.
     */
    public boolean getDisableZoomIfStylusUsed() {
        SharedPreferences dp = PreferenceManager.getDefaultSharedPreferences(context);
        disableZoomIfStylus = dp.getBoolean("stylus_disable_zoom", false);
        return disableZoomIfStylus;
    }


    /**
     * Posted through the handler because the render loop also calls this; LOW_PROFILE dims the
     * system bars rather than hiding them.
     */
    @SuppressLint("NewApi")
    public void setStatusBarVisible(final boolean visible) {
        if(AppUtils.isHoneycombOrLater()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    } else {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            });
        }
    }

    public CharSequence getDocumentName() {
        // Falls back to an empty string when there is no controller, session or subtitle.
        if(drawing != null && drawing.getDocument() != null && drawing.getDocument().getSubtitle() != null) {
            return drawing.getDocument().getSubtitle();
        }
        return "";
    }

    public boolean canEdit() {
        // With no controller, editing counts as allowed but playing as not.
        return drawing != null ? drawing.canEdit() : true;
    }

    public boolean canPlay() {
        return drawing != null ? drawing.hasContent() : false;
    }

    public boolean isDrawing() {
        return mode == Mode.DRAWING;
    }

    public boolean isSaved() {
        return drawing.isLargeDocument();
    }

    public boolean hasContent() {
        return drawing != null ? drawing.hasContent() : false;
    }

    public String getDocumentPath() {
        return (drawing != null && drawing.getDocument() != null) ? drawing.getDocument().getPath() : null;
    }

    public void saveIfNeeded() {
        if(drawing != null && drawing.isRedrawPending()) {
            saveRecording();
        }
    }

    /**
     * Saves when a redraw is pending or any value differs from the session: title against the
     * subtitle, pageCount against the page width, username against the author. It also saves when
     * the flags do not pass ModelUtils.hasFlag while a signed-in user's id differs from the owner.
     * The label is added in every case.
     */
    public void updateDocumentInfo(String title, int pageCount, String username) {
        DocumentSession session = drawing.getDocument();
        UserSession account = AppUtils.getAccount();
        // A missing info record is treated as flags 0 and owner null.
        boolean isTransit = ModelUtils.hasFlag(session.getInfo() != null ? session.getInfo().flags : 0);
        String owner = session.getInfo() != null ? session.getInfo().ownerId : null;
        boolean changed = drawing.isRedrawPending();
        if(!title.equals(session.getSubtitle()) || session.getPageWidth() != pageCount || !username.equals(session.getAuthor())) {
            session.setTitle(title);
            session.setPageCount(pageCount);
            session.setLabel(username);
            changed = true;
        }
        if(!isTransit && account.hasIdentity() && !AppUtils.stringsEqual(account.getUserId(), owner)) {
            changed = true;
        }
        if(changed) saveRecording();
        drawing.getDocument().addLabel(title, pageCount, username);
    }

    public Point getViewSize() {
        return viewSize;
    }

    /**
     * Copies the subtitle and description into the entry. It returns true only when the info flags
     * pass ModelUtils.hasFlag and the current user is not the owner. Without an identity the user
     * never counts as owner, so a flagged document returns true.
     */
    public boolean fillEntry(LabelledEntry to) {
        DocumentSession session = drawing.getDocument();
        to.subtitle = session.getSubtitle();
        to.title = session.getDescription();

        UserSession account = AppUtils.getAccount();
        boolean isTransit = ModelUtils.hasFlag(session.getInfo() != null ? session.getInfo().flags : 0);
        String owner = session.getInfo() != null ? session.getInfo().ownerId : null;
        boolean hasIdentity = account.hasIdentity();
        boolean isOriginal = hasIdentity ? AppUtils.stringsEqual(account.getUserId(), owner) : false;
        return isTransit && !isOriginal;
    }

    /**
     * ScaleToFit.CENTER scales uniformly so the element bounds fit the view and centres the rest.
     * For example, bounds 2000x1000 in a 1000x1000 view scale by 0.5 and sit 250 pixels from the
     * top. Nothing changes while there is no drawing.
     */
    public void fitToView() {
        if(drawing.hasDrawing()) {
            RectF dimension = new RectF(drawing.getElementsBounds());
            RectF area = new RectF(0f, 0f, viewSize.x, viewSize.y);
            matrix.setRectToRect(dimension, area, Matrix.ScaleToFit.CENTER);
            savedMatrix = new Matrix();
            tempMatrix = new Matrix();
            drawing.applyViewMatrix(matrix);
            setMenuScale(matrix);
            dispatchAction(new TransformAction(matrix));
            drawing.requestRedraw();
        }
    }

    /**
     * Divides out the current x scale about the view centre; a scale of 2 gets postScale 0.5 and
     * ends at 1 while keeping the centre point fixed.
     */
    private void resetZoomToOne() {
        float oldScale = AppUtils.getScaleX(matrix);
        matrix.postScale(1 / oldScale, 1 / oldScale, viewSize.x / 2, viewSize.y / 2);
        savedMatrix = new Matrix();
        tempMatrix = new Matrix();
        drawing.applyViewMatrix(matrix);
        setMenuScale(matrix);
        dispatchAction(new TransformAction(matrix));
        drawing.requestRedraw();
    }

    /**
     * Null hides the centred dialog box that the render thread draws.
     */
    public void setDialogText(String text) {
        synchronized (dialogLock) {
            this.dialogText = text;
        }
    }

    /**
     * Stores a copy, so the caller's matrix can change later without affecting the view, and
     * announces it to the listener.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = new Matrix(matrix);
        setMenuScale(matrix);
        dispatchAction(new TransformAction(this.matrix));
    }

    /**
     * New with a pending item shows the loading state, New without one creates a document and Open
     * loads the item's path. Other states, or a missing controller, are ignored.
     */
    public void runCommand(ImageItem item) {
        if(drawing != null) {
            Log.d(tag, String.format("DrawingView.runCommand(%s) called.", item));
            switch(item.state) {
                case New:
                    if(item.pending) {
                        showLoading();
                    } else {
                        newDrawing();
                    }
                    break;
                case Open:
                    openDocumentPath(item.path);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears view state and paints only the plain background until another mode is set.
     */
    public void showLoading() {
        resetState();
        setMainMode(Mode.LOADING);
    }

    /**
     * Returns true when a save was attempted; saveRecording handles IOException itself, so true
     * does not prove the write succeeded.
     */
    public boolean closeDocument() {
        boolean saved = false;
        if(drawing != null) {
            if(drawing.isRedrawPending()) {
                saveRecording();
                saved = true;
            }
        }
        resetState();
        return saved;
    }

    public List<Page> getPagesList() {
        return drawing.getPageSortItems();
    }

    public void setVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    private void rotateImage(int degree) {
        // Rotates by the given degrees using the current view size, then refits the result.
        drawing.rotateImage(degree, viewSize);
        fitToView();
    }

    /**
     * Image and photo pages share the same steps: reset the appender and save if a redraw is
     * pending.
     */
    private void appendImagePage() {
        drawing.resetImageAppender();
        if(drawing.isRedrawPending()) {
            saveRecording();
        }
    }

    private void appendPhotoPage() {
        drawing.resetImageAppender();
        if(drawing.isRedrawPending()) {
            saveRecording();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any new press wakes the render thread so the gesture is drawn. The method returns true
        // in every case, so the view keeps receiving the rest of the gesture.
        if((event.getAction() &MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            allowDoDrawing();
        }
        switch (mode) {
            case VIEWING:
                // In VIEWING a single-finger press and release with no pan in between sends
                // ResetAction, and pinch and pan still work through handleMultiTouch.
                if(event.getPointerCount() == 1) {
                    switch(event.getAction()&MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            viewTapArmed = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (viewTapArmed) {
                                viewTapArmed = false;
                                dispatchAction(new ResetAction());
                            }
                            break;
                    }
                }
                if(!handleCtrlTouch(event)) {
                    handleMultiTouch(event);
                }
                break;
            case PLAYING:
                // PLAYING accepts only taps, which send ClearAction; there is no pan or zoom while
                // playing.
                if(event.getPointerCount() == 1) {
                    switch(event.getAction()&MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            playTapArmed = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (playTapArmed) {
                                playTapArmed = false;
                                dispatchAction(new ClearAction());
                            }
                            break;
                    }
                }
                break;
            case EDITING:
                // EDITING offers each event to the controller first and falls back to pan and zoom
                // only when the controller does not consume it.
                if(!handleCtrlTouch(event)) {
                    boolean consumed = true;
                    PointF point = new PointF(event.getX(), event.getY());
                    switch(event.getAction()&MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            consumed = drawing.handleTouchDown(event, point);
                            break;
                        case MotionEvent.ACTION_UP:
                            FlagHolder flags = new FlagHolder();
                            consumed = drawing.handleTouchUp(event, point, flags);
                            // The controller reports through the FlagHolder whether the release
                            // needs an overlay refresh.
                            if(flags.enabled) {
                                refreshOverlay();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            consumed = drawing.handleTouchUpdateEvent(event, point);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            consumed = drawing.cancelTouch(point);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            consumed = drawing.handleMultiTouchDown(event, point);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            consumed = drawing.handleTouchMoveEvent(event, point);
                            break;
                    }
                    if(!consumed) {
                        handleMultiTouch(event);
                    }
                }
                break;
            case DRAWING:
                if(!handleCtrlTouch(event)) {
                    boolean stylusOnly = false;
                    // Only the first and only pointer can draw. On API 15 and later a stylus tool
                    // type marks the touch as stylus and switches the view to stylus-only drawing;
                    // on older versions every touch counts as a stylus.
                    if(event.getActionIndex() == 0 && event.getPointerCount() == 1) {
                        if(AppUtils.isIceCreamSandwichMr1OrLater()) {
                            int toolType = event.getToolType(0);
                            switch(toolType) {
                                case MotionEvent.TOOL_TYPE_STYLUS:
                                    stylusOnly = true;
                                    break;
                            }
                            if(stylusOnly && !ignoreStylusTouch) {
                                ignoreStylusTouch = true;
                                notifyMode();
                            }
                        } else {
                            stylusOnly = true;
                        }
                        // Fingers still draw until a stylus has been seen; after that only stylus
                        // touches reach the controller and finger touches fall through to
                        // handleMultiTouch.
                        if (!ignoreStylusTouch || stylusOnly) {
                            PointF point = new PointF(event.getX(), event.getY());
                            // Only single-pointer events with index 0 get here, so the raw action
                            // equals the masked one.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    drawing.handleTouchStart(point);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    drawing.handleTouchEnd(point);
                                    showUndoRedo();
                                    // After each finished stroke the undo state is refreshed and
                                    // an ActiveFlag is posted on the bus.
                                    EventBus.getDefault().post(new ActiveFlag(true));
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    drawing.handleTouchUpdate(point);
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    }
                    // Multi-pointer events, and finger touches once a stylus has been seen, are
                    // treated as pan and zoom.
                    handleMultiTouch(event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    // With Ctrl held, a single pointer pans the view; a purely vertical drag zooms it.
    private boolean handleCtrlTouch(MotionEvent event) {
        if(ctrlDown) {
            switch (event.getAction()&MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A press from idle starts a Ctrl pan candidate; a press during vertical zoom
                    // only moves the zoom's reference y.
                    if(touchState == NONE) {
                        pinchCenter.set(event.getX(), event.getY());
                        touchDown.set(event.getX(), event.getY());
                        touchState = PINCH_DRAG;
                    } else if(touchState == PINCH_Y) {
                        pinchY = event.getY();
                    }
                    lastX = event.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // A release ends a pan, and false hands the event back to the caller, unless a
                    // vertical zoom is running.
                    if(touchState == PINCH_DRAG || touchState == PINCH_DRAG2) {
                        touchState = NONE;
                    }
                    if(touchState != PINCH_Y) return false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move decides the gesture: an unchanged x with a changed y starts
                    // vertical zoom, and anything else pans. For example, down at (100,200) then
                    // move to (100,230) zooms, while a move to (101,230) pans.
                    if(touchState == PINCH_DRAG) {
                        drawing.cancelStroke();
                        savedMatrix.set(matrix);
                        if(event.getX() == touchDown.x) {
                            if(Math.abs(event.getY() - touchDown.y) > 0) {
                                touchState =  PINCH_Y;
                                lastPinchTime = System.currentTimeMillis();
                                pinchY = event.getY();
                                pinchScale = 1.0f;
                            } else {
                                touchState = PINCH_DRAG2;
                            }
                        } else {
                            touchState = PINCH_DRAG2;
                        }
                        drawing.setZoomMode(true);
                    } else if(touchState == PINCH_DRAG2) {
                        // The pan applies the full offset from the press point to the snapshot;
                        // tempMatrix carries that same offset for the controller's preview.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - touchDown.x, event.getY() - touchDown.y);
                        tempMatrix.reset();
                        tempMatrix.postTranslate(event.getX() - touchDown.x, event.getY() - touchDown.y);
                        drawing.setDrawMatrix(tempMatrix);
                    } else if(touchState == PINCH_Y) {
                        // Any horizontal movement leaves zoom and restarts as a pan candidate
                        // anchored at this point.
                        if(lastX != event.getX()) {
                            pinchCenter.set(event.getX(), event.getY());
                            touchDown.set(event.getX(), event.getY());
                            touchState = PINCH_DRAG;
                        } else {
                            lastX = event.getX();
                            long now = System.currentTimeMillis();
                            // The step grows with time since the last move, capped at 0.2 after
                            // 100 ms; after 50 ms it is 0.1. Dragging down multiplies pinchScale
                            // by 1.1 and dragging up by 0.9.
                            float step = Math.min(1f, (now - lastPinchTime) / 100f) * 0.2f;
                            float[] values = new float[9];
                            matrix.getValues(values);
                            float currentScale = values[Matrix.MSCALE_X];
                            boolean invert = event.getY() > pinchY;
                            // Growth stops once the current x scale reaches 25 and shrinking stops
                            // at 0.1; the scale is read from the transform before it is reset to
                            // the snapshot.
                            if((invert && currentScale < 25) || (!invert && currentScale > 0.1f)) {
                                pinchScale *= Math.max(0.01f, invert ? 1.0f + step : 1.0f - step);
                            }
                            matrix.set(savedMatrix);
                            matrix.postScale(pinchScale, pinchScale, pinchCenter.x, pinchCenter.y);
                            tempMatrix.reset();
                            tempMatrix.postScale(pinchScale, pinchScale, pinchCenter.x, pinchCenter.y);
                            drawing.setDrawMatrix(tempMatrix);
                            pinchY = event.getY();
                            lastPinchTime = now;
                            Hints.markHintDiscovered(context, R.id.hint_pinch_to_zoom);
                        }
                    } else {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            // Every event handled by a Ctrl gesture pushes the transform to the controller and to
            // the listener.
            drawing.applyViewMatrix(matrix);
            setMenuScale(matrix);
            dispatchAction(new TransformAction(matrix));
            return true;
        } else {
            // Ctrl was released without a CtrlUp command, so any leftover Ctrl gesture state is
            // cleared here as well.
            if(touchState == PINCH_Y || touchState == PINCH_DRAG || touchState == PINCH_DRAG2) {
                touchState = NONE;
            }
        }
        return false;
    }

    /**
     * Two-finger pan and pinch. When stylus-only drawing is on and the preference asks for it,
     * gestures are ignored entirely.
     */
    @TargetApi(14)
    private void handleMultiTouch(MotionEvent event) {
        if(disableZoomIfStylus && ignoreStylusTouch) {
            return;
        }
        switch (event.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The initial spacing is stored on every second-finger press; a gesture starts
                // only from idle and when the fingers are farther apart than touchSlop.
                pinchSpacing = pointerSpacing(event);
                if (touchState == NONE && pinchSpacing > touchSlop) {
                    touchDown.set(event.getX(), event.getY());
                    midpoint(pinchCenter, event);
                    touchState = DRAG;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchState = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == DRAG) {
                    if (event.getPointerCount() <= 1) {
                        touchState = NONE;
                    } else {
                        viewTapArmed = false;
                        drawing.cancelStroke();
                        float newPinchSpacing = pointerSpacing(event);
                        if (newPinchSpacing > touchSlop) {
                            PointF p = new PointF(event.getX() - touchDown.x, event.getY() - touchDown.y);
                            // The gesture commits once the primary finger moves more than 30
                            // pixels or the spacing ratio leaves 0.9 to 1.1; spacing 200 growing
                            // to 230 gives 1.15 and commits.
                            boolean pinch = newPinchSpacing / pinchSpacing > 1.1f || newPinchSpacing / pinchSpacing < 0.9f;
                            if (p.length() > 30.0f || pinch) {
                                savedMatrix.set(matrix);
                                touchDown.set(event.getX(), event.getY());
                                midpoint(pinchCenter, event);
                                touchState = ZOOM;
                                drawing.setZoomMode(true);
                            }
                        }
                    }
                } else if (touchState == ZOOM) {
                    if (event.getPointerCount() <= 1) {
                        touchState = NONE;
                    } else {
                        float newPinchSpacing = pointerSpacing(event);
                        if (newPinchSpacing > touchSlop) {
                            matrix.set(savedMatrix);
                            // The scale is measured against the spacing when the second finger
                            // went down; spacing 200 growing to 300 scales by 1.5 about the saved
                            // midpoint, and the primary finger's movement is then added as a pan.
                            float scale = newPinchSpacing / pinchSpacing;
                            matrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                            matrix.postTranslate(event.getX() - touchDown.x, event.getY() - touchDown.y);
                            tempMatrix.reset();
                            tempMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                            tempMatrix.postTranslate(event.getX() - touchDown.x, event.getY() - touchDown.y);
                            drawing.setDrawMatrix(tempMatrix);
                            Hints.markHintDiscovered(context, R.id.hint_pinch_to_zoom);
                            hints.hideHint(R.id.hint_pinch_to_zoom);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchState = NONE;
                break;
        }
        // The transform is pushed after every event, including ones that left it unchanged.
        drawing.applyViewMatrix(matrix);
        setMenuScale(matrix);
        dispatchAction(new TransformAction(matrix));
    }

    /**
     * Euclidean distance between pointers 0 and 1; pointers at (0,0) and (30,40) give 50.
     */
    private float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void shareSvg() {

        setDialogText("Preparing SVG file to share...");
        // The bounds are widened by 20 pixels on each side and the offset moves their top-left to
        // the origin, so bounds (100,50,500,350) become (80,30,520,370), with offset (-80,-30) and
        // a 440x340 export area. The dialog text stays on screen until onExported clears it.
        Rect bounds = drawing.getElementsBounds();
        // Add a bit of margin
        bounds.inset(-20, -20);

        Matrix offset = new Matrix();
        offset.postTranslate(-bounds.left, -bounds.top);
        SvgExporter exporter = new SvgExporter(this);
        SvgExporter.ExportJob job = exporter.new ExportJob(drawing.buildCache(), offset, new Rect(0, 0, bounds.right - bounds.left, bounds.bottom - bounds.top), ExportData.ExportFormat.Svg);
        exporter.export(job);
    }

    /**
     * Writes the exported bytes to a new temporary .svg file in the external cache and offers it
     * through an ACTION_SEND chooser. FLAG_ACTIVITY_NEW_TASK is set because the context need not
     * be an Activity. A missing target app or a write failure is only logged, and the dialog is
     * cleared in every case.
     */
    @Override
    public void onExported(ExportData job) {

        String mimeType = job.getMimeType();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeType);

        File storedFile;
        FileOutputStream fos = null;
        try {
            storedFile = File.createTempFile("Drawing", ".svg", context.getExternalCacheDir());
            fos = new FileOutputStream(storedFile);
            fos.write(job.toBytes());
            fos.close();
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(storedFile));
            share.putExtra(Intent.EXTRA_SUBJECT, "Drawing");
            share.putExtra(Intent.EXTRA_TEXT, "Drawing from Clarisketch");

            Intent chooser = Intent.createChooser(share, "Share drawing");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(chooser);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        setDialogText(null);
    }

    @Override
    public Drawable getDrawable(String source) {
        // Supplies no images to Html parsing.
        return null;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets a new render thread, marked running before it starts so its loop
        // does not exit at once.
        renderThread = new DrawingThread(holder, this.context, new UiHandler());
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The thread learns the new size before anything else reacts to the change.
        if(renderThread != null) {
            renderThread.setSurfaceSize(width, height);
        }
        // A size that differs from the last known one, or no known size, tells the controller the
        // document was saved, passing whether playback is running.
        if(viewSize == null || !viewSize.equals(width, height)) {
            Log.i(tag, "Surface rotated");
            if(drawing != null) {
                drawing.notifyDocumentSaved(mode == Mode.PLAYING);
            }
        }
        viewSize = new Point(width, height);
        // Posted sticky so a later DrawingView can read the size in its constructor before its own
        // surface exists.
        EventBus.getDefault().postSticky(new PointHolder(viewSize));
        if (drawing != null) {
            drawing.markBitmapStale();
        }
        syncView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and joins the thread, retrying after each interrupt, so the thread no
        // longer touches the surface once this callback returns, as SurfaceHolder requires.
        boolean retry = true;
        if(renderThread != null) renderThread.setRunning(false);
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        renderThread = null;
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Handler given to the render thread; it ignores every message.
     */
    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
        }
    }

    /**
     * Render loop thread. Each pass holds the surfaceHolder monitor while it locks the canvas,
     * draws and posts, so setSurfaceSize waits for a frame in progress. While doDrawing is false
     * it keeps looping without drawing.
     */
    class DrawingThread extends Thread {
        /**
         * Volatile because the UI and bus threads write these flags while the loop reads them.
         */
        private volatile boolean running = false, doDrawing;
        private SurfaceHolder surfaceHolder;
        /**
         * Start at 1 and change only under the surfaceHolder lock in setSurfaceSize.
         */
        private int surfaceHeight = 1;
        private int surfaceWidth = 1;
        private Handler uiHandler;
        private Context context;
        private Resources resources;
        private Paint strokePaint;
        private Paint fpsPaint;
        private Paint overlayPaint;
        private Paint dialogPaint;
        private Paint gridPaint;

        private Paint greenPaint;

        private Paint redFillPaint;
        private Paint redStrokePaint;

        /**
         * Ring buffer of the last 100 frame durations in milliseconds. averageFrameTime swaps the
         * oldest slot for the newest and divides the running sum by 100 even before the buffer
         * fills, so the very first 16 ms frame averages 0.16. After 100 frames of 16 ms the
         * average is 16, which drawFrame shows as 62.5 FPS.
         */
        private final int frameWindow = 100;
        private int frameIndex = 0;
        private int frameSum = 0;
        private int[] frameTimes = new int[frameWindow];
        private long lastFrameTime = 0, startTime = 0;
        private float averageFrameTime(int time) {
            frameSum -= frameTimes[frameIndex];
            frameSum += time;
            frameTimes[frameIndex] = time;
            ++frameIndex;
            if (frameIndex == frameWindow) frameIndex = 0;
            return (float)frameSum / (float)frameWindow;
        }

        /**
         * Holds an empty string when the thread is created.
         */
        private String pendingText = "";

        public DrawingThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            super("Clarisketch drawing thread");
            this.surfaceHolder = surfaceHolder;
            uiHandler = handler;
            this.context = context;
            resources = context.getResources();
            strokePaint = new Paint();
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStrokeWidth(1.5f);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            redFillPaint = new Paint();
            redFillPaint.setColor(Color.RED);
            redFillPaint.setAlpha(64);
            redFillPaint.setAntiAlias(true);
            redFillPaint.setStyle(Paint.Style.FILL);
            redStrokePaint = new Paint();
            redStrokePaint.setColor(Color.RED);
            redStrokePaint.setAlpha(64);
            redStrokePaint.setAntiAlias(true);
            redStrokePaint.setStyle(Paint.Style.STROKE);
            redStrokePaint.setStrokeWidth(1);
            fpsPaint = new Paint();
            fpsPaint.setColor(Color.GRAY);
            fpsPaint.setStrokeWidth(0.7f);
            fpsPaint.setAntiAlias(true);
            fpsPaint.setTextSize(AppUtils.dpToPxFloat(10));
            overlayPaint = new Paint();
            overlayPaint.setColor(Color.BLACK);
            overlayPaint.setAlpha(196);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAntiAlias(true);
            dialogPaint = new Paint();
            dialogPaint.setColor(Color.WHITE);
            dialogPaint.setStrokeWidth(1f);
            dialogPaint.setTextSize(20f);
            dialogPaint.setStyle(Paint.Style.FILL);
            dialogPaint.setAntiAlias(true);
            greenPaint = new Paint();
            greenPaint.setColor(Color.GREEN);
            greenPaint.setStrokeWidth(0.7f);
            greenPaint.setAntiAlias(true);
            gridPaint = new Paint();
            gridPaint.setColor(Color.BLACK);
            gridPaint.setStrokeWidth(0.5f);
            gridPaint.setAlpha(30);
            gridPaint.setAntiAlias(true);

        }

        /**
         * For every content mode: clears to white, lets the controller render, and passes whether
         * a zoom or pan gesture is active. It logs renders over 100 ms and, after the first such
         * frame, posts the view's own background to transparent on the UI thread. LOADING paints
         * only the plain background.
         */
        private void drawFrame(Canvas canvas) {
            long currentTime = SystemClock.elapsedRealtime();
            boolean requested = true;
            switch (mode) {
                case DRAWING:
                case EDITING:
                case VIEWING:
                case PLAYING:
                    canvas.drawColor(Color.WHITE);
                    long startTime = System.currentTimeMillis();
                    requested = drawing.renderPageOrDraw(canvas, touchState == ZOOM || touchState == PINCH_Y || touchState == PINCH_DRAG2, mode, showDebug, showFps);
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration > 100) {
                        Log.w(tag, String.format("Measurement: drawing.doDraw() took long time: %dms", duration));
                    }
                    if(!backgroundCleared) {
                        backgroundCleared = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBackgroundColor(Color.TRANSPARENT);
                            }
                        });
                    }
                    break;
                case LOADING:
                    drawBackground(canvas);
                    break;
                default:
                    break;
            }
            // FPS appears only for admin profiles and from the second frame, 400 pixels above the
            // bottom, tagged R or S from the controller's render result.
            if (showFps && lastFrameTime > 0) {
                float fps = averageFrameTime((int)(currentTime - lastFrameTime));
                fps = 1000f / fps;
                canvas.drawText(String.format("%.0f FPS [%s]", fps, requested ? "R" : "S"), 4, canvas.getHeight() - 400, fpsPaint);
            }
            // OVERLAY MESSAGES
            if (overlayText != null) {
                Rect bounds = new Rect();
                fpsPaint.getTextBounds(overlayText, 0, overlayText.length(), bounds);
                // The text is right-aligned 4 pixels from the right and bottom edges; after its
                // deadline passes it is drawn once more and then cleared.
                canvas.drawText(overlayText, canvas.getWidth() - 4 - bounds.right, canvas.getHeight() - 4, fpsPaint);
                if (currentTime > overlayUntil) {
                    overlayText = null;
                }
            }
            drawOverlayDialog(canvas);
            lastFrameTime = currentTime;
        }

        /**
         * Draws the dialog text in a rounded box centred on the canvas with a 20-pixel inner
         * margin. Text bounds of 200x30 on a 1000x800 canvas give a 240x70 box at left 380 and top
         * 365. It runs under dialogLock so setDialogText cannot change the text mid-frame.
         */
        private void drawOverlayDialog(Canvas canvas) {
            synchronized (dialogLock) {
                if (dialogText != null) {
                    Rect bounds = new Rect();
                    dialogPaint.getTextBounds(dialogText, 0, dialogText.length(), bounds);
                    float insideMargin = 20f;
                    float width = insideMargin * 2 + bounds.width();
                    float height = insideMargin * 2 + bounds.height();
                    float cornerRadius = 20f;
                    float left = (canvas.getWidth() - width) / 2;
                    float top = (canvas.getHeight() - height) / 2;
                    canvas.drawRoundRect(new RectF(left, top, left + width, top + height), cornerRadius, cornerRadius, overlayPaint);
                    canvas.drawText(dialogText, left + insideMargin, top + insideMargin + bounds.height(), dialogPaint);
                }
            }
        }

        public void onFocusLost() {
        }

        /**
         * Taken under the same lock as the render loop, so the size never changes while a frame is
         * drawn.
         */
        public void setSurfaceSize(int width, int height) {
            synchronized (surfaceHolder) {
                surfaceWidth = width;
                surfaceHeight = height;
            }
        }

        public void setRunning(boolean run) {
            this.running = run;
        }

        /**
         * Last doDrawing value seen by the loop, kept only to log transitions once.
         */
        private boolean lastDoDrawing = true;
        /**
         * Returns whether the call changed the flag, which allowDoDrawing uses to log only real
         * changes.
         */
        public boolean setDoDrawing(boolean set) {
            boolean before = this.doDrawing;
            this.doDrawing = set;
            return this.doDrawing != before;
        }

        /**
         * Belongs to each thread instance, so after surfaceDestroyed restores white, the next
         * thread makes the background transparent again.
         */
        boolean backgroundCleared = false;

        @Override
        public void run() {
            // Catches Error but not Exception. A canvas that was locked is always unlocked and
            // posted in the finally block, so the surface stays usable after a failed frame.
            while (running) {
                if(doDrawing != lastDoDrawing) {
                    Log.d(tag, String.format("DRD: %s", doDrawing ? "PASS" : "skip"));
                    lastDoDrawing = doDrawing;
                }
                if(!doDrawing) continue;
                Canvas canvas = null;
                synchronized (surfaceHolder) {
                    try {
                        if (surfaceHolder.getSurface().isValid()) {
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                drawFrame(canvas);
                            }
                            // The pending status-bar hide is checked on each pass that finds a
                            // valid surface, whether or not a canvas was obtained.
                            if (SystemClock.elapsedRealtime() > statusBarHideAt) {
                                statusBarHideAt = Long.MAX_VALUE;
                                setStatusBarVisible(false);
                            }
                        }
                    } catch (Error er) {
                        Log.e(tag, "Drawing-loop error: " + er.getMessage());
                        er.printStackTrace();
                    }
                    finally {
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }
    }
}
