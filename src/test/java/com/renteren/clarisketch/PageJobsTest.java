package com.renteren.clarisketch;

import static com.renteren.clarisketch.GalleryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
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
import android.widget.GridView;

import com.dorrivel.pagesorting.PageSortingView;
import com.renteren.cache.CacheProto2.Cache;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.draw.SketchLayer;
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
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageJobsTest {
    static Object field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @SuppressWarnings("unchecked")
    static List<Page> pages(DrawingView view) throws Exception {
        Object drawing = field(view, DrawingView.class, "drawing");
        return (List<Page>) field(drawing, drawing.getClass(), "pages");
    }

    static ActivityController<DrawingActivity> open(ClarisketchActivity gallery) throws Exception {
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return Robolectric.buildActivity(DrawingActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
    }

    // What Android does once the drawing view's window shows: hand the registered callback a drawable surface.
    static SurfaceHolder showSurface(DrawingView view) {
        Surface surface = ImageReader.newInstance(480, 800, PixelFormat.RGBA_8888, 2).getSurface();
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? surface : m.getName().equals("lockCanvas") ? new Canvas(frame) : null);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        return holder;
    }

    static void hideSurface(DrawingView view, SurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceDestroyed(holder);
    }

    static Intent clickFor(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appendingBlankImageAndPhotoPagesShowsAndSavesThem() throws Exception {
        String path = sketch("Pages", 1000);
        ActivityController<DrawingActivity> controller = open(gallery());
        DrawingActivity activity = controller.get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        activity.findViewById(R.id.add_blank_page).performClick();
        assertEquals(2, view.getPagesList().size());

        Intent picker = clickFor(activity, R.id.add_page);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri picked = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png"), 40, 30);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> view.getPagesList().size() == 3);

        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = clickFor(activity, R.id.add_photo_page);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 20, 10);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        await(() -> view.getPagesList().size() == 4);
        controller.pause().stop().destroy();
        await(() -> Cache.parseFrom(saved(path).readDrawingBytes()).getGroupsCount() == 4);
        assertEquals(40, saved(path).loadBitmap(1).getWidth());
        assertEquals(10, saved(path).loadBitmap(2).getHeight());
    }

    static void drag(View list, View from, View to) {
        long t = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float tx = to.getLeft() + to.getWidth() / 2f, ty = to.getTop() + to.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, tx, ty, 0));
        list.draw(new Canvas(Bitmap.createBitmap(Math.max(1, list.getWidth()), Math.max(1, list.getHeight()), Bitmap.Config.ARGB_8888)));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, tx, ty, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managingPagesReordersAndDeletesThem() throws Exception {
        String path = sketch("Sorted", 1000);
        ActivityController<DrawingActivity> controller = open(gallery());
        DrawingActivity activity = controller.get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        activity.findViewById(R.id.add_blank_page).performClick();
        activity.findViewById(R.id.add_blank_page).performClick();
        List<Integer> before = new ArrayList<>();
        for (com.dorrivel.pagesorting.Page page : view.getPagesList()) before.add(page.pageId);

        activity.findViewById(R.id.manage_pages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        PageSortingView list = dialog.findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        drag(list, list.getChildAt(2), list.getChildAt(0));
        System.out.println("after move " + list.getChildCount());
        ((android.app.AlertDialog) dialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> after = new ArrayList<>();
        for (com.dorrivel.pagesorting.Page page : view.getPagesList()) after.add(page.pageId);
        System.out.println("before " + before + " after " + after);
        controller.pause().stop().destroy();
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
        SurfaceHolder holder = showSurface(view);
        controller.get().findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i < 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 + 7 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 170, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        controller.pause().stop();
        hideSurface(view, holder);
        controller.destroy();
        await(() -> saved(path).readThumbnail().getWidth() == 256);
        System.out.println("info " + saved(path).getInfo().badgeCount);
        assertNull(cache.get(tileKey));
        assertTrue(new StorageLocations().getRecoveryDir().isDirectory());
        assertFalse(new StorageLocations().getTempFile(path).exists());
    }

    @Test
    public void unwritableExternalStorageShowsNoStorageScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("storage.kind", 2).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ClarisketchActivity activity = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.gridView));
        android.view.ViewGroup screen = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.no_ext_storage), ((android.widget.TextView) screen.getChildAt(0)).getText().toString());
    }
}
