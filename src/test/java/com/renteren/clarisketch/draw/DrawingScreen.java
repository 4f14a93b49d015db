/*
 * Opens DrawingActivity the way a user would, by clicking a launcher button and starting the
 * intent the launcher fires, and wraps it in chained methods that press buttons, send commands and
 * dispatch synthetic touches. After each action the main looper is idled so posted work runs
 * before the next step. Internal state such as the controller, current page, view matrix, mode and
 * icon paints is read through reflection by field name. The launcher controller is kept so that
 * back() and open() can pass through the gallery, and every touch event's time comes from one
 * counter that moves on 50 ms per event.
 */
package com.renteren.clarisketch.draw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

// The drawing screen as a user reaches it: launcher, new drawing, DrawingActivity.
class DrawingScreen {
    final DrawingActivity activity;
    final DrawingView view;
    final DrawingController drawing;
    /**
     * The activity's controller, which back() and recreated() use to drive its lifecycle.
     */
    private final ActivityController<DrawingActivity> screen;
    /**
     * Set only by startedFrom() and recreated(); a screen built straight from an Intent leaves it
     * null.
     */
    private ActivityController<ClarisketchActivity> launcher;
    /**
     * Event time in milliseconds; touch() and touch2() add 50 to it before each event, so events
     * come in order.
     */
    private long time = 1000;

    DrawingScreen(Intent intent) {
        // setup() takes the activity through create, start and resume.
        this(Robolectric.buildActivity(DrawingActivity.class, intent).setup());
    }

    private DrawingScreen(ActivityController<DrawingActivity> screen) {
        this.screen = screen;
        activity = screen.get();
        // The looper is idled so work posted during setup has run before the view tree is
        // searched.
        ShadowLooper.idleMainLooper();
        view = find(activity.getWindow().getDecorView());
        drawing = (DrawingController) field(view, "drawing");
    }

    static DrawingScreen newDrawing() {
        return fromLauncher(R.id.butNewDrawing);
    }

    static DrawingScreen fromLauncher(int menuButton) {
        ActivityController<ClarisketchActivity> launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup();
        // The click makes the launcher start an activity, and startedFrom() takes that intent.
        launcher.get().findViewById(menuButton).performClick();
        return startedFrom(launcher);
    }

    // The screen the launcher has just started, with the launcher paused and stopped behind it.
    private static DrawingScreen startedFrom(ActivityController<ClarisketchActivity> launcher) {
        // The launcher is paused before the started intent is read and the drawing screen is built
        // from it.
        DrawingScreen s = new DrawingScreen(shadowOf(launcher.pause().get()).getNextStartedActivity());
        s.launcher = launcher.stop();
        return s;
    }

    // The same screen made again by a configuration change that the activity does not handle itself.
    DrawingScreen recreated() {
        // The launcher link is carried over so back() still works on the rebuilt screen.
        DrawingScreen s = new DrawingScreen(screen.recreate());
        s.launcher = launcher;
        return s;
    }

    // Back to the gallery: its grid, once every tile has been shown.
    GridView back() throws InterruptedException {
        // This order follows a real back navigation: the drawing screen pauses, the launcher
        // restarts and resumes, then the drawing screen stops and is destroyed.
        activity.onBackPressed();
        screen.pause();
        launcher.restart().resume();
        screen.stop().destroy();
        GridView grid = launcher.get().findViewById(R.id.gridView);
        waitMs(500);
        // Calling getView for every position builds each tile's view, which is what loads it.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) grid.getAdapter().getView(i, null, grid);
        return grid;
    }

    // The sketch opened from its tile in the gallery that back() showed.
    DrawingScreen open(int tile) throws InterruptedException {
        GridView grid = launcher.get().findViewById(R.id.gridView);
        // The tile's index is passed as both position and id.
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        return startedFrom(launcher).waitMs(500);
    }

    static DrawingView find(View v) {
        if (v instanceof DrawingView) return (DrawingView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DrawingView d = find(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    /**
     * getDeclaredField looks only in the object's own class, so the field must be declared there;
     * any failure is rethrown unchecked.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    DrawingScreen command(CommandType type) {
        return command(new Command(type));
    }

    DrawingScreen command(Command command) {
        activity.onCommand(command);
        ShadowLooper.idleMainLooper();
        return this;
    }

    // Presses a button once it is shown, as a user waits for it.
    DrawingScreen click(int id) {
        View button = activity.findViewById(id);
        // Waits up to 400 × 25 ms, about 10 seconds, for the button to show.
        waitFor(button::isShown);
        if (!button.isShown()) throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown");
        button.performClick();
        ShadowLooper.idleMainLooper();
        // after Record, the user draws once the recording has started
        if (id == R.id.record) waitFor(view::isDrawing);
        return this;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // The loop stops quietly on timeout, so callers check the condition themselves afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
    }

    // A tool or eraser from the popup of the tool button.
    DrawingScreen tool(int id) {
        click(R.id.drawLine);
        // If the first click did not leave the popup open, a second click opens it.
        if (!shown(R.id.tool_popup)) click(R.id.drawLine);
        click(id);
        if (shown(R.id.tool_popup)) throw new AssertionError("the tool popup stays open");
        return this;
    }

    DrawingScreen touch(int action, float x, float y, int toolType) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = toolType;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        // One pointer with the given tool type; downTime is 0, and precision 1 with all other
        // fields 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time += 50, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        return this;
    }

    // Two fingers, pointer 0 at (x0,y0), pointer 1 at (x1,y1).
    DrawingScreen touch2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The pointer ids are 0 and 1, and both are fingers.
        for (int i = 0; i < 2; i++) { p[i].id = i; p[i].toolType = MotionEvent.TOOL_TYPE_FINGER; }
        c[0].x = x0; c[0].y = y0; c[1].x = x1; c[1].y = y1;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time += 50, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        return this;
    }

    // A diagonal drag from (x,y) in steps of (dx,dy).
    DrawingScreen stroke(float x, float y, float dx, float dy, int steps, int toolType) {
        // A DOWN, then steps-1 MOVEs, then an UP at steps times the offset: with the defaults,
        // (100,100) ends at (148,132).
        touch(MotionEvent.ACTION_DOWN, x, y, toolType);
        for (int i = 1; i < steps; i++) touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, toolType);
        return touch(MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy, toolType);
    }

    DrawingScreen stroke(float x, float y, float dx, float dy) {
        return stroke(x, y, dx, dy, 8, MotionEvent.TOOL_TYPE_FINGER);
    }

    // The item a stroke from (x,y) adds to the page.
    Cache.Page drawn(float x, float y) {
        List<String> before = new ArrayList<>();
        // Byte arrays compare by identity, so their string forms are stored to compare by content.
        for (Cache.Page item : items()) before.add(java.util.Arrays.toString(item.toByteArray()));
        stroke(x, y, 6, 4);
        // Returns the first item not seen before; a stroke whose saved bytes equal an earlier
        // item's would not be found.
        for (Cache.Page item : items()) if (!before.contains(java.util.Arrays.toString(item.toByteArray()))) return item;
        throw new AssertionError("no stroke drawn");
    }

    // The colour a palette button's icon shows.
    int icon(int id) {
        return ((android.graphics.Paint) field(((android.widget.ImageView) activity.findViewById(id)).getDrawable(), "paint")).getColor();
    }

    Page page() {
        return (Page) field(drawing, "currentPage");
    }

    // The drawn items of the current page as the sketch saves them.
    List<Cache.Page> items() {
        List<Cache.Page> items = new ArrayList<>();
        // For each layer, foreground items come before background items.
        for (SketchLayer layer : page().getLayers()) {
            Cache.Section s = layer.toData().build();
            items.addAll(s.getForegroundList());
            items.addAll(s.getBackgroundList());
        }
        return items;
    }

    // A voice at the microphone, so recorded time runs on (silence is not recorded).
    static void speak() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            // Each read sleeps 20 ms and returns at most 640 bytes, writing only the second byte
            // of each two-byte sample with two values in turn.
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                n = Math.min(n, 640);
                for (int i = 0; i < n; i += 2) { b[off + i + 1] = (byte) ((i / 2) % 2 == 0 ? 0x30 : 0xd0); }
                return n;
            }
        });
    }

    DrawingScreen waitMs(int ms) throws InterruptedException {
        // ms / 50 rounds down, so 1000 gives 20 sleeps and any value below 50 waits not at all.
        for (int i = 0; i < ms / 50; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        return this;
    }

    // One frame of the drawing thread.
    DrawingScreen frame() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        // Renders one frame into a 480 by 800 bitmap in the view's current mode, read through
        // reflection.
        drawing.renderPageOrDraw(new android.graphics.Canvas(b), false, (DrawingView.Mode) field(view, "mode"), false, false);
        ShadowLooper.idleMainLooper();
        return this;
    }

    float scale() {
        return com.renteren.language.AppUtils.getScaleX((android.graphics.Matrix) field(view, "matrix"));
    }

    boolean shown(int id) {
        // Checks only this view's own visibility, unlike isShown(), which also needs every
        // ancestor to be visible.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
