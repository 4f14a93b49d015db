/*
 * Tests audio in sketches. It covers recording through DocumentSession with a shadowed
 * AudioRecord, and holding the recorder and job threads at chosen points with monitors reached via
 * reflection. It also checks the AMR chunk encoder's length accounting, the narrow or wide format
 * a new chunk inherits, and Playlist seeking. Like DocumentJobsTest, it drives a started
 * DocumentService and waits on EventBus events, reusing that class's await, drawing and png
 * helpers, and it awaits a TextHolder event after each stop or finish.
 */
package com.renteren.clarisketch.media;

import static com.renteren.clarisketch.media.DocumentJobsTest.await;
import static com.renteren.clarisketch.media.DocumentJobsTest.drawing;
import static com.renteren.clarisketch.media.DocumentJobsTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.model.ItemRef;
import com.renteren.clarisketch.model.TextHolder;
import com.renteren.language.StorageLocations;
import com.renteren.storage.AmrPage;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.io.RandomAccessFile;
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
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<Object> events = new CopyOnWriteArrayList<>();
    DocumentService service;

    public class Listener {
        public void onEvent(ItemRef e) { events.add(e); }
        public void onEvent(TextHolder e) { events.add(e); }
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
     * Hand-builds a sketch whose page 1 audio chunk holds the given AMR magic header followed by
     * 64 zero bytes. It records that length and the end time in the chunk, then saves with a
     * drawing, so the format of later audio can be read back from that header.
     */
    String sketchWithAudio(String amrHeader, int endMs) throws Exception {
        File file = new File(tmp.newFolder(), "a.clask");
        DocumentStore doc = new DocumentStore(file.getPath());
        doc.open();
        AmrPage audio = doc.getOrCreateAudioChunk(1);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        audio.writeHeader(out);
        out.write(amrHeader.getBytes("US-ASCII"));
        out.write(new byte[64]);
        // The length counts the header and the zeros; for the narrowband header that is 6 + 64 =
        // 70.
        audio.addLength(amrHeader.length() + 64);
        audio.setEndTime(endMs);
        out.close();
        doc.saveWithDrawing(drawing(1).toByteArray(), png(4, 4));
        return file.getPath();
    }

    /**
     * Wraps one Page with the given id and duration in the mutable list the recording calls take.
     */
    static ArrayList<Page> page(int id, int durationMs) {
        Page page = new Page(id);
        page.setDuration(durationMs);
        return new ArrayList<>(Arrays.asList(page));
    }

    @Test
    public void recordingWritesWidebandAmrIntoTheSketchAndStopsAtTheUnpaidLimit() throws Exception {
        // Every read fills the whole requested length at once with the same repeated sample pair.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // loud samples whose low byte has its top bit set
                for (int i = off + 1; i < off + len; i += 2) { b[i - 1] = (byte) 0xFF; b[i] = 20; }
                return len;
            }
        });
        DocumentSession session = service.createDocument(tmp.newFolder());
        ArrayList<Page> pages = page(1, 0);
        Page page = pages.get(0);

        session.startRecording(0f, page, pages);
        // Waits up to 1000 times 20 ms for the page to reach 120000 ms, then 500 ms more so any
        // recording past the limit would show.
        for (int i = 0; i < 1000 && page.getDuration() < 120000; i++) Thread.sleep(20);
        Thread.sleep(500);
        // Reaching the limit leaves the session adjusting, and the duration stays at least 120000
        // but below 121500 even after the extra wait.
        assertTrue(session.isAdjusting());
        int recorded = page.getDuration();
        assertTrue(recorded >= 120000 && recorded < 121500);
        session.stopRecording();
        // The TextHolder event shows the recording was finished; only then is the drawing saved
        // with the recorded duration as its badge count.
        await(events, TextHolder.class, 1);
        session.addChunk(drawing(1), png(4, 4), recorded);
        await(events, ItemRef.class, 1);

        DocumentStore reopened = new DocumentStore(session.getPath());
        reopened.open();
        // The audio chunk is the first entry of getPictures, stored for page 1 in wideband.
        AmrPage audio = (AmrPage) reopened.getPictures().get(0);
        assertTrue(audio.isWideband());
        assertEquals(1, audio.getPageIndex());
        // The stored end time may differ from the page duration by up to 500 ms.
        assertEquals(recorded, audio.getEndTime(), 500);
        byte[] head = new byte[9];
        RandomAccessFile in = new RandomAccessFile(session.getPath(), "r");
        // The chunk's data must start with the 9-byte AMR-WB magic header.
        in.seek(audio.getDataOffset());
        in.readFully(head);
        in.close();
        assertEquals("#!AMR-WB\n", new String(head, "US-ASCII"));
        assertEquals(recorded, reopened.getInfo().badgeCount);
        session.delete();
    }

    @Test
    public void stopBeforeTheRecorderThreadRunsStillEndsTheRecording() throws Exception {
        String path = service.createDocument(tmp.newFolder()).getPath();
        DocRecorder recorder = service.createRecorder(path);
        DocumentSession session = service.getDocumentRef(path);
        // Private fields reached by reflection: the recorder's encoder, and that encoder's
        // pauseLock monitor.
        java.lang.reflect.Field encoder = DocRecorder.class.getDeclaredField("encoder"), lock = VoiceRecorder.class.getDeclaredField("pauseLock");
        encoder.setAccessible(true);
        lock.setAccessible(true);
        ArrayList<Page> pages = page(1, 0);
        // Record and Stop while the recorder's thread is held before its first look at the pause
        synchronized (lock.get(encoder.get(recorder))) {
            // Both calls return while the lock is held; once the block exits, the thread must
            // still see the stop and finish with a TextHolder event.
            session.startRecording(0f, pages.get(0), pages);
            session.stopRecording();
        }
        await(events, TextHolder.class, 1);
        session.delete();
    }

    @Test
    public void recordingThatEndsBeforeItsJobRunsLetsTheNextSaveThrough() throws Exception {
        DocumentSession session = service.createDocument(tmp.newFolder());
        int saved = await(events, ItemRef.class, 0).size();
        // jobQueues is read by reflection only so the test can hold its monitor.
        java.lang.reflect.Field queues = DocumentService.class.getDeclaredField("jobQueues");
        queues.setAccessible(true);
        ArrayList<Page> pages = page(1, 0);
        // the sketch's job thread is held while a short recording starts, stops and its audio is written
        synchronized (queues.get(service)) {
            session.startRecording(0f, pages.get(0), pages);
            session.stopRecording();
            await(events, TextHolder.class, 1);
            // Idles the main looper while still holding the queue monitor, so main-thread work
            // from the ended recording runs before the held job resumes.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // The recording is already over when its job runs, and this save must still be reported.
        session.addChunk(drawing(1), png(4, 4), 0);
        await(events, ItemRef.class, saved + 1);
        session.delete();
    }

    @Test
    public void encoderWritesAllItsInputAndSilenceAtTheChunksRate() throws Exception {
        DocumentStore doc = new DocumentStore(new File(tmp.newFolder(), "a.clask").getPath());
        doc.open();
        AmrPage audio = doc.getOrCreateAudioChunk(1);
        // The encoder writes into the page 1 chunk, and writeTo hands it the file before any
        // input.
        AmrChunkEncoder encoder = new AmrChunkEncoder(doc.getFilePath(), 1, audio);
        encoder.writeTo(new RandomAccessFile(doc.getFilePath(), "rw"));
        // 1000 ms of silence at the chunk's wideband rate.
        encoder.appendSilence(1000);
        // The position is moved to the end without writing, so the 96000 zero bytes count as
        // input. That is 3000 ms at the same rate, bringing the total with the silence to the 4000
        // passed to finish.
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(96000);
        pcm.position(96000);
        encoder.writeBuffer(pcm);
        encoder.finish(4000);
        await(events, TextHolder.class, 1);
        assertTrue(audio.isWideband());
        assertEquals(4000, audio.getEndTime());
        // 9 header bytes, plus 32000 for the 1000 ms of silence (16000 samples per second at two
        // bytes each), plus the 96000 buffer bytes.
        assertEquals(9 + 32000 + 96000, audio.getLength());
    }

    @Test
    public void newAudioStaysNarrowbandAfterNarrowbandAudioAndContinuesThePageTime() throws Exception {
        DocumentStore narrow = new DocumentStore(sketchWithAudio("#!AMR\n", 900));
        narrow.open();
        // A bitmap chunk sits between the old audio and the new chunk, yet the new page 1 audio
        // still follows the narrowband format.
        narrow.addBitmapChunk(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), "image/png", 5, 1);
        AmrPage next = narrow.getOrCreateAudioChunk(1);
        assertFalse(next.isWideband());
        // Its start time continues from the existing chunk's end, 900 ms.
        assertEquals(900, next.getStartTime());
        assertEquals(8000, new AmrChunkEncoder(narrow.getFilePath(), 1, next).getSampleRate());

        DocumentStore wide = new DocumentStore(sketchWithAudio("#!AMR-WB\n", 700));
        wide.open();
        // A wideband sketch gives its encoders 16000 Hz, here for page 2.
        assertEquals(16000, new AmrChunkEncoder(wide.getFilePath(), 2, wide.getOrCreateAudioChunk(2)).getSampleRate());
    }

    @Test
    public void seekNearASegmentEndGoesToTheNextAndPastTheEndWrapsOnlyWhenAsked() {
        Playlist playlist = new Playlist("unused.clask");
        // Two segments, 0 to 2000 ms on one page and 2000 to 3000 ms on the next, give the total
        // of 3000.
        playlist.addSegment(new PlaybackSegment(0, 0, 2000, new Page(1)));
        playlist.addSegment(new PlaybackSegment(1, 2000, 1000, new Page(2)));
        MediaPlayer player = new MediaPlayer();

        assertEquals(3000, playlist.getTotalMs());
        // 1950 lies 50 ms before the first segment's end, close enough that playback moves to the
        // next segment, offset 1; 1500 stays in the first.
        assertEquals(1, playlist.play(player, 1950, false).getPageOffset());
        assertEquals(0, playlist.play(player, 1500, false).getPageOffset());
        // 3500 is past 3000: without wrapping there is nothing to play, and with wrapping playback
        // starts again at 0.
        assertNull(playlist.play(player, 3500, false));
        assertEquals(0, playlist.play(player, 3500, true).getStartMs());
        // near the end, wrapping round plays the first page from its start
        assertEquals(0, playlist.play(player, 2950, true).getStartMs());
        // Seeking, even with a wrap, does not mark the playlist finished.
        assertFalse(playlist.isFinished());
    }
}
