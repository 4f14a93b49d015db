/*
 * Tests the drawing screen's voice recording under Robolectric, using real activity launches,
 * synthetic touches and a ShadowAudioRecord source that feeds constant-amplitude 16-bit samples.
 * Helpers open a DrawingActivity, either from the launcher's new-drawing button or from an intent
 * the gallery started, then read the DrawingController, the current Page and the DocumentSession
 * by reflection so assertions can check duration, stroke times and playback state. Recording runs
 * on a separate "VoiceRecorder" thread, so tests poll with waitUntil, which sleeps in real time
 * while moving the main looper's clock forward. After each test, every opened document is deleted
 * and the suite waits for recorder threads started during the test to end.
 */
package com.renteren.clarisketch.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;
import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.SettingsActivity;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.draw.DrawingController;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.draw.SketchLayer;
import com.renteren.clarisketch.ui.AskRecordedCorrectlyDialog;
import com.renteren.clarisketch.ui.DrawingSeekBar;
import com.renteren.clarisketch.ui.DrawingTileView;
import com.renteren.language.AppUtils;
import com.renteren.storage.AmrPage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceScreenTest {
    org.robolectric.android.controller.ActivityController<DrawingActivity> screen;
    DrawingActivity activity;
    DrawingView view;
    DrawingController drawing;
    /**
     * Every controller that open() produced, so stopRecorders can delete each document even when
     * one test opens several screens.
     */
    final List<DrawingController> opened = new ArrayList<>();
    /**
     * Threads alive when the test instance was built; stopRecorders waits only on VoiceRecorder
     * threads missing from this snapshot.
     */
    final java.util.Set<Thread> before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * Event clock for synthetic touches; each touch adds 50 before using it, so the first event is
     * at 1050 and later ones keep increasing.
     */
    long time = 1000;

    @org.junit.After
    public void stopRecorders() throws Exception {
        // Documents can be null for a controller, so those are skipped rather than deleted.
        for (DrawingController d : opened) if (d.getDocument() != null) d.getDocument().delete();
        // Fails through waitUntil's assertion if a recorder thread started by this test is still
        // alive after about 20 seconds of polling.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("VoiceRecorder") && !before.contains(t)));
    }

    ClarisketchActivity launcher() {
        return Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
    }

    void open(Intent intent) {
        screen = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        activity = screen.get();
        // Runs the work the activity posted during setup, so the view hierarchy is complete before
        // the DrawingView search.
        ShadowLooper.idleMainLooper();
        view = find(activity.getWindow().getDecorView(), DrawingView.class);
        // The controller is a private field of the view; if no DrawingView was found, the null
        // reaches field() and comes back as a RuntimeException.
        opened.add(drawing = (DrawingController) field(view, "drawing"));
    }

    void openNew() {
        ClarisketchActivity launcher = launcher();
        launcher.findViewById(R.id.butNewDrawing).performClick();
        // Clicking the new-drawing button only records a start request on the launcher's shadow,
        // so the drawing screen is built here from that intent.
        open(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null when none
     * exists.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T d = find(((ViewGroup) v).getChildAt(i), type);
            if (d != null) return d;
        }
        return null;
    }

    /**
     * Looks only at fields declared on the runtime class itself; an inherited field or a wrong
     * name ends as a RuntimeException wrapping the reflection error.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    void touch(View target, int action, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x; c.y = y;
        // One finger pointer with downTime 0; the remaining arguments are meta state, button
        // state, x and y precision 1, then zero device, edge flags, source and flags.
        target.dispatchTouchEvent(MotionEvent.obtain(0, time += 50, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0));
        // Lets the view's posted reactions run before the next event or assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Nine events along one line, each 50 ms apart: DOWN at (x, y), seven moves stepping by (6, 4)
     * up to (x+42, y+28), and UP at (x+48, y+32).
     */
    void stroke(float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i < 8; i++) touch(view, MotionEvent.ACTION_MOVE, x + 6 * i, y + 4 * i);
        touch(view, MotionEvent.ACTION_UP, x + 48, y + 32);
    }

    void click(int id) { activity.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    void command(CommandType type) { activity.onCommand(new Command(type)); ShadowLooper.idleMainLooper(); }

    /**
     * Rounds down to whole 50 ms steps, so waitMs(120) waits 100 ms; each step sleeps in real time
     * for the recorder thread and advances the looper clock for posted UI work.
     */
    static void waitMs(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // At most 400 polls of 50 ms, roughly 20 seconds, before the final assertion decides.
        for (int i = 0; i < 400 && !done.call(); i++) waitMs(50);
        assertTrue(done.call());
    }

    Page page() { return (Page) field(drawing, "currentPage"); }
    DocumentSession document() { return (DocumentSession) drawing.getDocument(); }
    /**
     * Reads a private field of the recording-status view, such as its level list or its muted
     * flag.
     */
    Object status(String name) { return field(activity.findViewById(R.id.recStatus), name); }

    /**
     * Collects the foreground items of every layer of the current page, in layer order, from each
     * layer's serialized form.
     */
    List<Cache.Page> items() {
        List<Cache.Page> items = new ArrayList<>();
        for (SketchLayer layer : page().getLayers()) items.addAll(layer.toData().build().getForegroundList());
        return items;
    }

    // A microphone whose samples all have the given size; read in small blocks so time runs on in 2 ms steps.
    static void voice(final int amplitude, final int sleepMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try { if (sleepMs > 0) Thread.sleep(sleepMs); } catch (InterruptedException e) { }
                n = Math.min(n, 64);
                // Writes each sample little-endian, low byte first, so 0x3000 becomes the pair
                // 0x00, 0x30.
                for (int i = 0; i < n; i += 2) { b[off + i] = (byte) amplitude; b[off + i + 1] = (byte) (amplitude >> 8); }
                return n;
            }
        });
    }

    /**
     * Records at a loud, constant level until the page passes 400 of duration, draws one stroke,
     * records 300 ms more, stops, and returns the saved document's path.
     */
    String recordSketch() throws Exception {
        voice(0x3000, 1);
        openNew();
        click(R.id.record);
        waitUntil(() -> page().getDuration() > 400);
        stroke(100, 100);
        waitMs(300);
        click(R.id.stop);
        return document().getPath();
    }

    // Leaving the drawing screen saves the sketch.
    void leave(String path) throws Exception {
        screen.pause();
        // Saving runs asynchronously after the pause, so this polls until the stored info reports
        // a non-zero length.
        waitUntil(() -> saved(path) > 0);
    }

    static int saved(String path) {
        // Any exception or Error thrown while the file is still incomplete counts as 0, so the
        // caller keeps polling.
        try { DocumentStore s = new DocumentStore(path); s.open(); return s.getInfo().badgeCount; } catch (Exception | Error e) { return 0; }
    }

    @Test
    public void recordButtonRecordsTimedStrokesIntoAWidebandChunkAndTheGalleryShowsTheLength() throws Exception {
        voice(0x3000, 1);
        openNew();
        click(R.id.record);
        waitUntil(() -> page().getDuration() > 400);
        // A non-empty level list shows that the status view's meter received samples while
        // recording.
        assertTrue(((java.util.Collection<?>) status("levels")).size() > 0);
        stroke(100, 100);
        Cache.Page stroke = items().get(0);
        // The stroke was drawn after the duration passed 400, so its start time on the audio
        // timeline is at least 400.
        assertTrue(stroke.getStartTime() >= 400 && stroke.getEndTime() >= stroke.getStartTime());
        waitMs(300);
        click(R.id.stop);
        String path = document().getPath();
        int length = page().getEndTime(), duration = page().getDuration();
        leave(path);

        DocumentStore saved = new DocumentStore(path);
        saved.open();
        AmrPage audio = (AmrPage) saved.getPictures().get(0);
        // The first stored picture is the audio chunk, and it must be wideband.
        assertTrue(audio.isWideband());
        assertEquals(length, saved.getInfo().badgeCount);
        assertEquals(duration, audio.getEndTime(), 100);
        // The first stroke's start time must survive the round trip through the saved drawing
        // bytes.
        assertEquals(stroke.getStartTime(), Cache.parseFrom(saved.readDrawingBytes()).getGroups(0).getSectionsList().get(0).getForegroundList().get(0).getStartTime());

        ClarisketchActivity gallery = launcher();
        waitUntil(() -> find(gallery.getWindow().getDecorView(), DrawingTileView.class) != null);
        DrawingTileView tile = find(gallery.getWindow().getDecorView(), DrawingTileView.class);
        // The gallery tile shows the page's end time through AppUtils.formatCount.
        assertEquals(AppUtils.formatCount(length), tile.durationView.getText().toString());
    }

    @Test
    public void recordedSketchReopenedFromTheGalleryPlaysAndStops() throws Exception {
        String path = recordSketch();
        int length = page().getEndTime();
        leave(path);
        // Every media source reports a 60000 ms length, so playback can start without real audio
        // decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ClarisketchActivity gallery = launcher();
        waitUntil(() -> find(gallery.getWindow().getDecorView(), DrawingTileView.class) != null);
        GridView grid = find(gallery.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        open(shadowOf(gallery).getNextStartedActivity());
        // The reopened drawing loads asynchronously; the single recorded stroke shows that loading
        // finished.
        waitUntil(() -> items().size() == 1);

        click(R.id.play);
        // isRecording is also true while playing, so this waits for playback to begin.
        waitUntil(() -> document().isRecording());
        assertEquals(path, document().getPath());
        assertEquals(length, document().getRecordingLength());
        click(R.id.play);
        // The second click on play stops playback at once, with no waiting.
        assertFalse(document().isRecording());
    }

    @Test
    public void micButtonMutesAndUnmutes() throws Exception {
        voice(0x3000, 1);
        openNew();
        click(R.id.record);
        waitUntil(() -> page().getDuration() > 200);
        click(R.id.mic);
        waitUntil(() -> (Boolean) status("muted"));
        // Waits 800 ms after muting so samples already queued drain before the duration is
        // sampled.
        waitMs(800);
        int muted = page().getDuration();
        waitMs(400);
        // While muted, 400 more milliseconds of input must not lengthen the page.
        assertEquals(muted, page().getDuration());
        click(R.id.mic);
        waitUntil(() -> !(Boolean) status("muted"));
        waitUntil(() -> page().getDuration() > muted);
    }

    @Test
    public void sensitivityFromSettingsAppliesToTheNextRecording() throws Exception {
        voice(96, 1);
        openNew();
        click(R.id.record);
        waitMs(1500);
        // Samples of amplitude 96 stay below the threshold at the default sensitivity, so 1.5
        // seconds of input record nothing.
        assertEquals(0, page().getDuration());
        click(R.id.stop);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("mic_sensitivity", 0.5f).commit();
        click(R.id.record);
        // The new sensitivity is read when the next recording starts, and the same quiet input is
        // now recorded.
        waitUntil(() -> page().getDuration() > 200);
    }

    @Test
    public void adjustZeroMeasuresTheRoomNoiseWhichIsThenNotRecorded() throws Exception {
        voice(0x400, 1);
        openNew();
        click(R.id.record);
        click(R.id.adjust_zero);
        // The AdjustingNoise view's level rises above zero once the measurement has taken samples.
        waitUntil(() -> (Float) field(find(activity.getWindow().getDecorView(), com.renteren.clarisketch.ui.AdjustingNoise.class), "level") > 0);
        waitUntil(() -> !document().isAdjusting());
        int recorded = page().getDuration();
        click(R.id.record);
        waitMs(1500);
        // With the room level measured from this same 0x400 input, a new recording keeps that
        // input out, so the duration stays at the value before it.
        assertEquals(recorded, page().getDuration());
    }

    @Test
    public void afterPlaybackTheAppAsksOnceAndBadOpensSettingsBlinking() throws Exception {
        recordSketch();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        command(CommandType.StartPlaying);
        waitUntil(() -> document().isRecording());
        command(CommandType.StopPlaying);
        waitMs(300);
        // The tag is looked up exactly as the app registers it.
        AskRecordedCorrectlyDialog dialog = (AskRecordedCorrectlyDialog) activity.getSupportFragmentManager().findFragmentByTag("AskRecordedCorretlyDialog");
        assertNotNull(dialog);
        RadioGroup answers = (RadioGroup) dialog.getDialog().findViewById(R.id.recordedGroup);
        answers.check(R.id.recorderBad);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen opens with the blinking extra set after a bad answer.
        assertTrue(settings.getBooleanExtra("blinking", false));
        waitMs(400);
        answers.check(R.id.recordedOk); // a second answer before the first one's dismissal: the dialog still just closes
        waitMs(1000);
        // A second after both answers, the dialog fragment must be gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AskRecordedCorretlyDialog"));
    }

    @Test
    public void seekBarAndSeekCommandsMoveDrawingAndAudioToThePageAndPlaybackTurnsPages() throws Exception {
        recordSketch();
        Page first = page();
        // Appending a page while recording continues the recording on a new page; the wait checks
        // both the switch and new audio on it.
        command(CommandType.AppendPage);
        waitUntil(() -> page() != first && page().getDuration() > 400);
        click(R.id.stop);
        Page second = page();
        waitMs(200);

        click(R.id.seek_start);
        assertEquals(first, page());
        click(R.id.seek_end);
        assertEquals(second, page());
        click(R.id.seek_prev_page);
        assertEquals(first, page());
        click(R.id.seek_next_page);
        assertEquals(second, page());
        DrawingSeekBar bar = find(activity.getWindow().getDecorView(), DrawingSeekBar.class);
        // Touching the bar's left edge seeks to the start, which is the first page.
        touch(bar, MotionEvent.ACTION_DOWN, 0, 10);
        assertEquals(first, page());
        // An x far past the bar's width clamps the position to the end.
        touch(bar, MotionEvent.ACTION_MOVE, 100000, 10);
        int[] circles = {0};
        bar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 100, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float x, float y, float r, android.graphics.Paint paint) { circles[0]++; }
        });
        assertEquals(2, circles[0]); // dragged to the end: the thumb and its halo are drawn there
        touch(bar, MotionEvent.ACTION_UP, 100000, 10);
        // Releasing at the end leaves the second page shown.
        assertEquals(second, page());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.seek_start);
        command(CommandType.StartPlaying);
        // Playback from the start begins on the first page and then turns to the second by itself.
        waitUntil(() -> document().isRecording() && page() == first);
        waitUntil(() -> page() == second);
        click(R.id.seek_start);
        assertEquals(first, page());
        // Seeking to the start during playback moves the audio position back inside the first
        // page.
        assertTrue(document().getPosition() < first.getDuration());
        click(R.id.seek_next_page);
        waitMs(300);
        assertEquals(second, page());
        // After seek_next_page, playback keeps running from at least the first page's end time.
        assertTrue(document().isRecording() && document().getPosition() >= first.getEndTime());
        command(CommandType.StopPlaying);
    }
}
