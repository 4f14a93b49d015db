/*
 * Runs a real DocumentService under Robolectric and observes its background jobs through the
 * default EventBus. ItemRef events mark a finished save, and LoadResult events report the outcome
 * of a load. Tests create sketches through the service, then check the written file by reopening
 * it with DocumentStore or by watching files disappear. setUp starts the service before
 * registering the listener, and tearDown unregisters both because the default bus outlives each
 * test.
 */
package com.renteren.clarisketch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.model.ItemRef;
import com.renteren.clarisketch.model.LoadResult;
import com.renteren.language.StorageLocations;
import de.greenrobot.event.EventBus;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Events arrive from the service's threads, so a copy-on-write list lets await iterate while
     * new events are being added.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    DocumentService service;

    /**
     * The bus finds handlers through public onEvent methods and their parameter type, so each
     * overload collects one event type.
     */
    public class Listener {
        public void onEvent(ItemRef e) { events.add(e); }
        public void onEvent(LoadResult e) { events.add(e); }
    }
    final Listener listener = new Listener();

    @Before
    public void setUp() {
        StorageLocations.init(RuntimeEnvironment.getApplication());
        service = new DocumentService(RuntimeEnvironment.getApplication());
        service.start();
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
        EventBus.getDefault().unregister(service);
    }

    /**
     * Collects every recorded event of the type and returns once at least count exist. A count of
     * 0 returns the current matches at once, which callers use to take a starting count. The main
     * looper is idled on each pass, and the wait fails after 20 seconds.
     */
    static <T> List<T> await(List<Object> events, Class<T> type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<T> found = new ArrayList<>();
            for (Object e : events) if (type.isInstance(e)) found.add(type.cast(e));
            if (found.size() >= count) return found;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + type.getSimpleName());
            Thread.sleep(20);
        }
    }

    /**
     * Encodes a blank bitmap of the given size as PNG, giving valid image bytes for a chunk.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A minimal drawing with one group, whose column count is the value the tests read back.
     */
    static Cache drawing(int columns) {
        return Cache.newBuilder().addGroups(Cache.Group.newBuilder().setColumns(columns)).setWeight(3).build();
    }

    DocumentSession savedSketch(File dir, int columns) throws Exception {
        DocumentSession session = service.createDocument(dir);
        // Counts the saves already reported, say 1, then waits for 2, so only the save from this
        // addChunk ends the wait.
        int saved = await(events, ItemRef.class, 0).size();
        // The third argument, 1500, comes back as the reopened file's badgeCount.
        session.addChunk(drawing(columns), png(8, 8), 1500);
        await(events, ItemRef.class, saved + 1);
        return session;
    }

    // a sketch with neither audio nor images: its drawing goes right after the header
    @Test
    public void sketchWithoutAudioOrImagesIsSavedAndReopensWithItsDrawing() throws Exception {
        DocumentSession session = savedSketch(tmp.newFolder(), 7);
        DocumentStore reopened = new DocumentStore(session.getPath());
        // Reopening from the path checks what reached the disk rather than the session's in-memory
        // state.
        reopened.open();
        Cache cache = Cache.parseFrom(reopened.readDrawingBytes());
        assertEquals(7, cache.getGroups(0).getColumns());
        assertEquals(1500, reopened.getInfo().badgeCount);
    }

    @Test
    public void openingAFileThatIsNoSketchReportsTheError() throws Exception {
        File file = tmp.newFile("notes.clask");
        java.nio.file.Files.write(file.toPath(), "These are notes, not a sketch file.".getBytes("US-ASCII"));
        // The file has the sketch extension but plain-text content, so the load must report an
        // Error state.
        service.reloadDocument(file.getPath());
        assertEquals(LoadResult.LoadState.Error, await(events, LoadResult.class, 1).get(0).getState());
    }

    @Test
    public void deletingSketchesRemovesTheFileAndItsCompanions() throws Exception {
        DocumentSession session = savedSketch(tmp.newFolder(), 1);
        StorageLocations locations = new StorageLocations();
        // These are the sketch path's companion files: the audio file for index 0 and the temp
        // file, created empty so deletion has something to remove.
        File audio = locations.getAudioFile(session.getPath(), 0), temp = locations.getTempFile(session.getPath());
        audio.getParentFile().mkdirs();
        audio.createNewFile();
        temp.createNewFile();

        service.deleteDocuments(new ArrayList<>(Arrays.asList(session)));
        File sketch = new File(session.getPath());
        // Deletion runs in the background, so this waits up to 500 times 20 ms, 10 seconds, for
        // all three files to go.
        for (int i = 0; i < 500 && (sketch.exists() || audio.exists() || temp.exists()); i++) Thread.sleep(20);
        assertFalse(sketch.exists());
        assertFalse(audio.exists());
        assertFalse(temp.exists());
    }
}
