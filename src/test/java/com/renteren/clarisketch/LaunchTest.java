/*
 * Writes one empty sketch named Harbour.clask into the StorageLocations base folder through a
 * DocumentStore, then launches ClarisketchActivity. It checks that the toolbar, new-drawing button
 * and gallery fragment exist and that the grid lists exactly that file. The grid fills after setup
 * returns, so the test idles the main looper and sleeps in a loop until the adapter is non-empty.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.language.StorageLocations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsMainScreenAndListsSketchOfTheBaseFolder() throws Exception {
        StorageLocations.init(RuntimeEnvironment.getApplication());
        File sketch = new File(new StorageLocations().getBaseDir(), "Harbour.clask");
        // The base folder may not exist yet in a fresh test, so it is created before the store
        // opens the file.
        sketch.getParentFile().mkdirs();
        DocumentStore store = new DocumentStore(sketch.getPath());
        store.open();
        // Empty Cache bytes and an empty second array are enough for the file to appear in the
        // gallery.
        store.saveWithDrawing(Cache.newBuilder().build().toByteArray(), new byte[0]);

        ClarisketchActivity activity = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.butNewDrawing));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.gallery_frag));

        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // The loop runs at most 500 rounds of 10 ms sleep, about 5 s plus idle time, and stops as
        // soon as one item is seen; the assertion after it catches both an empty grid and extra
        // entries.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(((DocumentSession) grid.getAdapter().getItem(0)).getPath().endsWith("Harbour.clask"));
    }
}
