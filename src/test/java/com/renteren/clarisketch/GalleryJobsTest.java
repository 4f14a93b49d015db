/*
 * Drives the gallery and drawing screens end to end under Robolectric. Sketches are made either
 * through the DocumentService held in the sticky ConfigHolder event or by dispatching touch events
 * to a DrawingView. The tests then check the files in the StorageLocations base folder, the
 * gallery grid's adapter, the DocumentStore reopened from disk, and the DrawingView's pages. Files
 * and grid entries appear only after the call that triggers them has returned, so each check goes
 * through await, which drains the main looper and polls its condition. Reflection reads private
 * fields such as the drawing's pages and the gallery fragment's action mode. The helpers are
 * static package members, so PageJobsTest imports and reuses them.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.draw.SketchLayer;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.ui.DrawingTileView;
import com.renteren.language.StorageLocations;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    /**
     * Each pass first idles the main looper so posted callbacks such as adapter updates run, then
     * tests the condition through ready, where a thrown exception counts as false. After the 20000
     * ms deadline it throws AssertionError("timed out"). The 20 ms sleep lets work on other
     * threads progress between passes.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ready(done)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Encodes a blank, fully transparent w×h ARGB_8888 bitmap as PNG bytes. Width and height must
     * be positive, or createBitmap throws IllegalArgumentException.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Uri image(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(png(w, h)); }
        return Uri.fromFile(f);
    }

    /**
     * Calls init with the current test's application before reading the base folder, because
     * Robolectric creates a fresh application for every test.
     */
    static File base() {
        StorageLocations.init(RuntimeEnvironment.getApplication());
        return new StorageLocations().getBaseDir();
    }

    /**
     * Creates a sketch through the app's own DocumentService. It sets the title and adds one chunk
     * holding a one-column group, an 8×8 image and the given duration, then waits until the file
     * is non-empty and for a further 300 ms. ConfigHolder must already be posted as a sticky
     * event; otherwise getStickyEvent returns null and the first line throws NullPointerException.
     * Example: a duration of 65000 later shows as "1:05" on the gallery tile.
     */
    static String sketch(String title, int duration) throws Exception {
        DocumentService service = EventBus.getDefault().getStickyEvent(ConfigHolder.class).getConfig();
        final DocumentSession session = service.createDocument(base());
        session.setTitle(title);
        session.addChunk(Cache.newBuilder().addGroups(Cache.Group.newBuilder().setColumns(1)).build(), png(8, 8), duration);
        await(() -> new File(session.getPath()).length() > 0);
        Thread.sleep(300);
        return session.getPath();
    }

    /**
     * Searches the view tree depth-first in child order and returns the first DrawingView found,
     * or null if there is none.
     */
    static DrawingView drawingView(View v) {
        if (v instanceof DrawingView) return (DrawingView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            DrawingView found = drawingView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends one stroke: DOWN at (100,100), then nine MOVE events each 10 px right and 7 px down at
     * 20 ms steps, ending at (190,163), then UP at (200,170) 200 ms after DOWN. Idling the looper
     * afterwards runs whatever the touches posted.
     */
    static void stroke(DrawingView view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i < 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 + 7 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 170, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField does not search superclasses, so cls must be the class that declares the
     * field. For a static field, owner is null.
     */
    static Object field(Object owner, Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Follows DrawingView's private drawing field, then the pages field looked up on that object's
     * runtime class.
     */
    @SuppressWarnings("unchecked")
    static List<Page> pages(DrawingView view) throws Exception {
        Object drawing = field(view, DrawingView.class, "drawing");
        return (List<Page>) field(drawing, drawing.getClass(), "pages");
    }

    /**
     * Returns the bitmap id of the first layer on page index that has one. It returns 0 if the
     * page does not exist or no layer holds an image, so callers treat a positive value as "the
     * image has arrived".
     */
    static int imageOn(DrawingView view, int index) throws Exception {
        if (pages(view).size() <= index) return 0;
        for (SketchLayer layer : pages(view).get(index).getLayers()) if (layer.hasBitmapId()) return layer.getBitmapId();
        return 0;
    }

    /**
     * Unlike imageOn, an index past the end throws here; inside await that counts as not ready
     * rather than as a failure.
     */
    static int strokesOn(DrawingView view, int index) throws Exception {
        int count = 0;
        for (SketchLayer layer : pages(view).get(index).getLayers()) count += layer.getForegroundCount();
        return count;
    }

    // a file the app is still writing reads as not ready yet
    static boolean ready(Callable<Boolean> done) {
        // Catching Error as well as Exception also turns failed assertions and similar errors from
        // the condition into false, so await keeps polling instead of failing early.
        try {
            return done.call();
        } catch (Exception | Error notYet) {
            return false;
        }
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible before it
     * is returned.
     */
    static ClarisketchActivity gallery() {
        return Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
    }

    /**
     * Robolectric records the intent the click starts without launching it. That intent is taken
     * from the shadow and used to build the DrawingActivity, so the new activity sees the same
     * extras.
     */
    static ActivityController<DrawingActivity> drawing(Activity from, int fab) {
        from.findViewById(fab).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(DrawingActivity.class, started).setup();
    }

    /**
     * Opens a new store on every call, so each read reflects the file as it is on disk at that
     * moment.
     */
    static DocumentStore saved(String path) throws Exception {
        DocumentStore store = new DocumentStore(path);
        store.open();
        return store;
    }

    /**
     * Two sketches are created and a non-sketch file is added to the folder. The grid must list
     * only the two, newest first, and the second tile must show the older sketch's 65000 ms as
     * "1:05" (65 s is 1 min 5 s).
     */
    @Test
    public void galleryListsSketchesNewestFirstWithTitleAndDuration() throws Exception {
        String older = sketch("Older", 65000), newer = sketch("Newer", 3000);
        // Moving the older file's time back 60 s separates the two modification times, however
        // quickly the sketches were written.
        new File(older).setLastModified(System.currentTimeMillis() - 60000);
        // notes.txt sits in the same folder and must not be counted, so the expected count stays
        // at 2.
        new File(base(), "notes.txt").createNewFile();
        GridView grid = gallery().findViewById(R.id.gridView);
        // The count is awaited because the grid fills after the activity's setup has returned.
        await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(newer, ((DocumentSession) grid.getAdapter().getItem(0)).getPath());
        DrawingTileView tile = (DrawingTileView) grid.getAdapter().getView(1, null, grid);
        assertEquals("Older", tile.nameView.getText().toString());
        assertEquals("1:05", tile.durationView.getText().toString());
    }

    /**
     * A blank drawing started from the new-drawing button gets one stroke. Leaving through pause,
     * stop and destroy must then produce "Drawing 1.clask" in the base folder, and the gallery
     * built earlier must list it.
     */
    @Test
    public void newBlankDrawingIsSavedOnLeavingAndListed() throws Exception {
        ClarisketchActivity gallery = gallery();
        ActivityController<DrawingActivity> controller = drawing(gallery, R.id.butNewDrawing);
        assertEquals("new", controller.getIntent().getStringExtra("cmd"));
        DrawingActivity activity = controller.get();
        activity.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(drawingView(activity.getWindow().getDecorView()));
        controller.pause().stop().destroy();
        File file = new File(base(), "Drawing 1.clask");
        await(() -> file.length() > 0);
        GridView grid = gallery.findViewById(R.id.gridView);
        // The same gallery instance is checked without being rebuilt, so it must pick up the new
        // file by itself.
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(file.getPath(), ((DocumentSession) grid.getAdapter().getItem(0)).getPath());
    }

    // The system media scanner the framework asks for a file:// camera output (targetSdk < 30): it keeps the file Uri.
    public static class MediaScanner extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /**
     * The first drawing comes from a picked 40×30 image and the second from a 20×10 camera photo.
     * Each is checked by reopening its saved file and reading the width or height of bitmap id 1.
     * The files are numbered "Drawing 1" and "Drawing 2" in creation order.
     */
    @Test
    public void newDrawingFromPickedImageAndFromPhotoHasTheImagePage() throws Exception {
        ClarisketchActivity gallery = gallery();
        ActivityController<DrawingActivity> pick = drawing(gallery, R.id.butNewImageDrawing);
        Intent picker = shadowOf(pick.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Uri picked = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"), 40, 30);
        // The picker's result is delivered straight to the activity with the picked file's Uri as
        // its data.
        shadowOf(pick.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        DrawingView view = drawingView(pick.get().getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1);
        pick.pause().stop().destroy();
        File file = new File(base(), "Drawing 1.clask");
        // Both the file length and a readable drawing section are required; until then saved or
        // readDrawingBytes may throw, which await treats as not ready.
        await(() -> file.length() > 0 && saved(file.getPath()).readDrawingBytes().length > 0);
        assertEquals(40, saved(file.getPath()).loadBitmap(1).getWidth());

        // MediaScanner is registered under the MediaStore authority before the photo flow starts.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ActivityController<DrawingActivity> photo = drawing(gallery, R.id.butNewPhotoDrawing);
        Intent camera = shadowOf(photo.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The activity chooses where the camera writes. The test puts a 20×10 PNG at that path
        // before the result arrives.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(output.getPath()), 20, 10);
        // A capture result carries no data intent, so the image can only be found through
        // EXTRA_OUTPUT.
        shadowOf(photo.get()).receiveResult(camera, Activity.RESULT_OK, null);
        DrawingView photoView = drawingView(photo.get().getWindow().getDecorView());
        await(() -> photoView.getPagesList().size() == 1);
        photo.pause().stop().destroy();
        File second = new File(base(), "Drawing 2.clask");
        await(() -> second.length() > 0 && saved(second.getPath()).readDrawingBytes().length > 0);
        assertEquals(10, saved(second.getPath()).loadBitmap(1).getHeight());
    }

    @Test
    public void sharingTwoImagesUnpaidImportsOneAndTellsTheLimit() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        image(new File(dir, "a.png"), 40, 30), image(new File(dir, "b.png"), 20, 10))));
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, send).setup().get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
        // Once the first page and the dialog appear, the pause and the idle give a possible second
        // import time to show, so the later size check of 1 is not just an early snapshot.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getPagesList().size());
        assertEquals(activity.getString(R.string.only_one_image_imported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tappingATileOpensTheSketchWithItsImageAndStrokes() throws Exception {
        ClarisketchActivity gallery = gallery();
        ActivityController<DrawingActivity> made = drawing(gallery, R.id.butNewImageDrawing);
        Uri picked = image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"), 40, 30);
        shadowOf(made.get()).receiveResult(shadowOf(made.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        DrawingView madeView = drawingView(made.get().getWindow().getDecorView());
        await(() -> imageOn(madeView, 0) > 0);
        made.get().findViewById(R.id.record).performClick();
        stroke(madeView);
        // The image id and stroke count are captured before leaving, because the reopened drawing
        // is compared against these values.
        int image = imageOn(madeView, 0), strokes = strokesOn(madeView, 0);
        made.pause().stop().destroy();
        String path = new File(base(), "Drawing 1.clask").getPath();
        await(() -> new File(path).length() > 0 && saved(path).readDrawingBytes().length > 0);

        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals("open", open.getStringExtra("cmd"));
        assertEquals(path, open.getStringExtra("docFilePath"));
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, open).setup().get();
        DrawingView view = drawingView(activity.getWindow().getDecorView());
        await(() -> view.getPagesList().size() == 1 && imageOn(view, 0) == image);
        // A count above zero shows the stroke was recorded, so the equality below compares real
        // content.
        assertTrue(strokes > 0);
        assertEquals(strokes, strokesOn(view, 0));
    }

    /**
     * The fragment's actionMode object wraps the framework ActionMode in its own mode field.
     * Performing the menu item on that ActionMode's menu acts like a tap on the contextual bar.
     */
    static void clickActionItem(GalleryFragment fragment, int id) throws Exception {
        java.lang.reflect.Field field = GalleryFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        Object mode = field.get(fragment);
        java.lang.reflect.Field framework = mode.getClass().getDeclaredField("mode");
        framework.setAccessible(true);
        ((android.view.ActionMode) framework.get(mode)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void deletingSelectedSketchesRemovesFilesAndTiles() throws Exception {
        String path = sketch("Gone", 1000);
        ClarisketchActivity gallery = gallery();
        GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        GalleryFragment fragment = (GalleryFragment) gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_frag);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        clickActionItem(fragment, R.id.confirm_del);
        // The tile count and the toast are checked straight away, while the file's removal is
        // awaited.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(String.format(gallery.getString(R.string.n_drawing_deleted), 1), ShadowToast.getTextOfLatestToast());
        await(() -> !new File(path).exists());

        shadowOf(gallery).getOptionsMenu().performIdentifierAction(R.id.manage, 0);
        clickActionItem(fragment, R.id.confirm_del);
        assertEquals(gallery.getString(R.string.no_selected_to_delete), ShadowToast.getTextOfLatestToast());
    }
}
