/*
 * Exercises page-level jobs in an opened sketch: appending blank, picked and photographed pages,
 * reordering and deleting pages in the manage dialog, and saving the thumbnail and duration on
 * leaving. It also covers the screen shown when external storage is read-only. It reuses
 * GalleryJobsTest's static helpers to create sketches, build the gallery and await results. Picker
 * and camera results go back through clickFor, which pauses and stops the activity, then returnTo,
 * which restarts it, delivers the result and resumes. Saved content is checked by parsing the
 * file's drawing bytes as a Cache and by loading the stored bitmaps.
 */
package com.renteren.clarisketch;

import static com.renteren.clarisketch.GalleryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrivel.pagesorting.PageSortingView;
import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.language.StorageLocations;
import com.squareup.picasso.LruCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageJobsTest {
    /**
     * Waits for exactly one tile, so the base folder must hold a single sketch. It then taps that
     * tile and builds DrawingActivity from the intent the gallery recorded.
     */
    static ActivityController<DrawingActivity> open(ClarisketchActivity gallery) throws Exception {
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return Robolectric.buildActivity(DrawingActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
    }

    // What Android does once the drawing view's window shows: hand the registered callback a drawable surface.
    static SurfaceHolder showSurface(DrawingView view) {
        // ImageReader supplies a real 480×800 Surface, and frame is the bitmap the lockCanvas
        // calls draw into.
        Surface surface = ImageReader.newInstance(480, 800, PixelFormat.RGBA_8888, 2).getSurface();
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The proxy answers getSurface and lockCanvas and returns null for every other method. For
        // a method with a primitive return type, that null makes the proxy throw
        // NullPointerException.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? surface : m.getName().equals("lockCanvas") ? new Canvas(frame) : null);
        // Each registered callback receives surfaceCreated and then surfaceChanged at 480×800, the
        // order Android uses.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        return holder;
    }

    static void hideSurface(DrawingView view, SurfaceHolder holder) {
        // The same holder is passed to surfaceDestroyed on every callback that got it in
        // showSurface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceDestroyed(holder);
    }

    // The saved drawing, or null while the save job is still writing the file.
    static Cache drawingOf(String path) {
        // Any Exception or Error from opening, reading or parsing yields null, so await keeps
        // polling.
        try {
            return Cache.parseFrom(saved(path).readDrawingBytes());
        } catch (Exception | Error e) {
            return null;
        }
    }

    static Intent clickFor(ActivityController<DrawingActivity> controller, int id) {
        // After the click and the idle, the activity is paused and stopped as it would be when
        // another app comes to the front. The intent it started is returned, or null if it started
        // none.
        controller.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    // The picker or camera returns as Android returns it: restart, the result, then resume.
    static void returnTo(ActivityController<DrawingActivity> controller, Intent request, Intent data) {
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, data);
        controller.resume();
    }

    @Test
    public void appendingBlankImageAndPhotoPagesShowsAndSavesThem() throws Exception {
        String path = sketch("Pages", 1000);
        ActivityController<DrawingActivity> controller = open(gallery());
        DrawingActivity activity = controller.get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        activity.findViewById(R.id.add_blank_page).performClick();
        // The blank page is added synchronously, so the count is checked without awaiting.
        assertEquals(2, view.getPagesList().size());

        Intent picker = clickFor(controller, R.id.add_page);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        returnTo(controller, picker, new Intent().setData(image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png"), 40, 30)));
        await(() -> imageOn(view, 2) > 0);

        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = clickFor(controller, R.id.add_photo_page);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written at the EXTRA_OUTPUT path before the result is returned, as a camera
        // would do.
        image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 20, 10);
        returnTo(controller, camera, null);
        await(() -> imageOn(view, 3) > 0);
        assertEquals(4, view.getPagesList().size());
        int picture = imageOn(view, 2), photo = imageOn(view, 3);
        controller.pause().stop().destroy();
        // The first drawingOf call guards the second against null while the file is still being
        // written.
        await(() -> drawingOf(path) != null && drawingOf(path).getGroupsCount() == 4);
        assertEquals(40, saved(path).loadBitmap(picture).getWidth());
        assertEquals(10, saved(path).loadBitmap(photo).getHeight());
    }

    /**
     * Collects page ids in the order the drawing view lists its pages.
     */
    static List<Integer> ids(DrawingView view) {
        List<Integer> ids = new ArrayList<>();
        for (com.dorrivel.pagesorting.Page page : view.getPagesList()) ids.add(page.pageId);
        return ids;
    }

    // A finger drag in the list; the frame drawn on the way shows whether the drop lands on the delete icon.
    static void drag(PageSortingView list, View from, float tx, float ty) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the centre of the from view in the list's coordinates and jumps to
        // the target in a single MOVE.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, tx, ty, 0));
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, tx, ty, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managingPagesReordersAndDeletesThem() throws Exception {
        String path = sketch("Sorted", 1000);
        ClarisketchActivity gallery = gallery();
        ActivityController<DrawingActivity> controller = open(gallery);
        DrawingActivity activity = controller.get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        // The private drawing field is cast to DrawingController to reach its DocumentSession.
        DocumentSession doc = ((com.renteren.clarisketch.draw.DrawingController) field(view, DrawingView.class, "drawing")).getDocument();
        activity.findViewById(R.id.add_blank_page).performClick();
        // After the first added page the session must report adjusting. The stop click must clear
        // that before the second page is added.
        await(doc::isAdjusting);
        activity.findViewById(R.id.stop).performClick();
        await(() -> !doc.isAdjusting());
        activity.findViewById(R.id.add_blank_page).performClick();
        List<Integer> before = ids(view);
        activity.findViewById(R.id.manage_pages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        PageSortingView list = dialog.findViewById(R.id.list);
        View first = list.getChildAt(0);
        drag(list, list.getChildAt(2), first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f);
        // iconBounds is the delete icon's rectangle inside the list, read by reflection so the
        // drop can land on its centre.
        Rect bin = (Rect) field(list, PageSortingView.class, "iconBounds");
        drag(list, list.getChildAt(1), bin.centerX(), bin.centerY());
        // The deletion already shows in the dialog's list before it is confirmed.
        assertEquals(2, list.getChildCount());
        // The positive button applies the new order and the deletion to the drawing view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(before.get(2), before.get(1)), ids(view));
        controller.pause().stop().destroy();
        await(() -> drawingOf(path) != null && drawingOf(path).getGroupsCount() == 2);
        assertEquals(before.get(2).intValue(), drawingOf(path).getGroups(0).getId());
        assertEquals(before.get(1).intValue(), drawingOf(path).getGroups(1).getId());
        DrawingView reopened = drawingView(open(gallery).get().getWindow().getDecorView());
        await(() -> ids(reopened).equals(Arrays.asList(before.get(2), before.get(1))));
    }

    @Test
    public void leavingSavesDrawingThumbnailAndDurationAndReopensTheSame() throws Exception {
        String path = sketch("Kept", 1000);
        ClarisketchActivity gallery = gallery();
        LruCache cache = (LruCache) field(null, ClarisketchApplication.class, "imageCache");
        String tileKey = "claskthumb://" + path + "\n";
        cache.set(tileKey, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ActivityController<DrawingActivity> controller = open(gallery);
        DrawingView view = drawingView(controller.get().getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        // The surface is handed over before drawing, and the test waits for the controller's
        // pageBitmap before leaving.
        SurfaceHolder holder = showSurface(view);
        controller.get().findViewById(R.id.record).performClick();
        stroke(view);
        int strokes = strokesOn(view, 0);
        Object drawing = field(view, DrawingView.class, "drawing");
        await(() -> field(drawing, drawing.getClass(), "pageBitmap") != null);
        // Teardown runs pause and stop, then surfaceDestroyed, then destroy, matching how Android
        // hides the window before destroying the activity.
        controller.pause().stop();
        hideSurface(view, holder);
        controller.destroy();
        // The saved thumbnail is awaited until it is 256 pixels wide.
        await(() -> saved(path).readThumbnail().getWidth() == 256);
        // badgeCount must be at least the 1000 ms the sketch was created with.
        assertTrue(saved(path).getInfo().badgeCount >= 1000);
        assertNull(cache.get(tileKey));
        // After the save, the recovery folder exists and no temp file remains for this path.
        assertTrue(new StorageLocations().getRecoveryDir().isDirectory());
        assertFalse(new StorageLocations().getTempFile(path).exists());
        DrawingView reopened = drawingView(open(gallery).get().getWindow().getDecorView());
        await(() -> reopened.getPagesList().size() == 1 && strokesOn(reopened, 0) == strokes);
    }

    @Test
    public void unwritableExternalStorageShowsNoStorageScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("storage.kind", 2).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ClarisketchActivity activity = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.gridView));
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.no_ext_storage), ((TextView) screen.getChildAt(0)).getText().toString());
    }
}
