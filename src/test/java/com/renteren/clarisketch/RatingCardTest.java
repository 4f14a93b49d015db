/*
 * Tests the rating card that the launcher adds once enough sketches and launches have been
 * counted. The setup saves one sketch through a DocumentSession and waits for its ItemRef event.
 * It then copies that file to make five sketch files, writes the usage counters into the default
 * preferences, and launches ClarisketchActivity until the card appears as the second child of the
 * main layout. Each test presses buttons on the card's visible flipper page through answer(), then
 * checks the started intent and the card's visibility. Two tests launch once more and expect the
 * next scan to end without a card.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.renteren.cache.SketchProto.Cache;
import com.renteren.clarisketch.media.DocumentSession;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.model.ItemRef;
import com.renteren.clarisketch.rating.RateAppDialog;
import com.renteren.clarisketch.support.SendSupportMessageActivity;
import com.renteren.language.StorageLocations;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestClarisketchApplication.class)
public class RatingCardTest {
    /**
     * Collects every ItemRef event posted while registered; the copy-on-write list lets the poster
     * add while the polling loop reads size() without a lock.
     */
    public static class Saved {
        public final List<ItemRef> refs = new CopyOnWriteArrayList<>();
        public void onEvent(ItemRef e) { refs.add(e); }
    }

    private ClarisketchActivity main;

    /**
     * Polls done up to 400 times, 25 ms apart (about 10 s), and idles the main looper after each
     * sleep so that posted main-thread work, including bus deliveries, can run; the last call
     * decides the assertion, and what becomes its failure message.
     */
    private static void await(Object what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(String.valueOf(what), done.call());
    }

    // Five saved sketches, ten runs on three days and the card never answered: DocumentService's rating rule holds when the launcher scans.
    @Before
    public void ratingRuleHolds() throws Exception {
        StorageLocations.init(RuntimeEnvironment.getApplication());
        File base = new StorageLocations().getBaseDir();
        // The collector is registered before the document is created, so the save event that
        // follows addChunk cannot be missed.
        final Saved saved = new Saved();
        EventBus.getDefault().register(saved);
        DocumentSession sketch = EventBus.getDefault().getStickyEvent(ConfigHolder.class).getConfig().createDocument(base);
        // Baseline count: the wait below needs a new ItemRef after the chunk is added, not any
        // that arrived earlier.
        final int before = saved.refs.size();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 bitmap compressed to PNG supplies the chunk's image bytes; PNG is lossless, so
        // the quality argument has no effect.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        sketch.addChunk(Cache.newBuilder().addGroups(Cache.Group.newBuilder().setColumns(1)).build(), png.toByteArray(), 1500);
        await("saved", () -> saved.refs.size() > before);
        EventBus.getDefault().unregister(saved);
        // Runs i = 2..5, copying the saved file to "Copy 2.clask" through "Copy 5.clask": four
        // copies plus the original make five sketches.
        for (int i = 2; i <= 5; i++)
            Files.copy(new File(sketch.getPath()).toPath(), new File(base, "Copy " + i + ".clask").toPath());
        // commit() writes synchronously, so the counters are stored before the activity built next
        // reads them.
        ClarisketchApplication.getDefaultPreferences().edit().putInt("Usage.RunCount", 10).putInt("Usage.StartedDailyCount", 3).commit();

        main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        // Index 1 of the main layout is where the card is expected; the wait fails after about 10
        // s if a launch with these counters adds no card.
        await("card", () -> ((ViewGroup) main.findViewById(R.id.main)).getChildAt(1) instanceof RateAppDialog);
    }

    /**
     * The flag is volatile because the event may be delivered on a thread other than the one
     * polling it in await.
     */
    public static class Scanned {
        public volatile boolean done;
        public void onEvent(com.renteren.clarisketch.model.ItemSet e) { done = true; }
    }

    // The launcher once more: its scan ends without offering the card.
    private void noCardAtTheNextLaunch() throws Exception {
        final Scanned scanned = new Scanned();
        EventBus.getDefault().register(scanned);
        // The Scanned listener is registered before this launch, so the ItemSet that ends its scan
        // is caught.
        main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        await("scanned", () -> scanned.done);
        // One more idle runs anything the launcher posted after the scan event, so a late card
        // would still show up before the check.
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(scanned);
        assertFalse(card() instanceof RateAppDialog);
    }

    /**
     * Returns whatever view is second in the main layout; it is a RateAppDialog only while the
     * card is shown.
     */
    private View card() {
        return ((ViewGroup) main.findViewById(R.id.main)).getChildAt(1);
    }

    /**
     * The flipper shows one page at a time; the button id is looked up only inside the first
     * visible page, so the same id can mean different answers on different pages. If no page is
     * visible, nothing is clicked. The idle afterwards runs the work the click posted.
     */
    private void answer(int button) {
        ViewGroup flipper = (ViewGroup) card().findViewById(R.id.flipper);
        for (int i = 0; i < flipper.getChildCount(); i++)
            if (flipper.getChildAt(i).getVisibility() == View.VISIBLE) {
                flipper.getChildAt(i).findViewById(button).performClick();
                break;
            }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void likingItLeadsToTheMarketAndIsRemembered() {
        // The first Yes answers the card's first page, and the second Yes answers the page that
        // follows it.
        answer(R.id.butYes);
        answer(R.id.butYes);
        assertEquals("market://details?id=com.renteren.clarisketch", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, card().getVisibility());
    }

    @Test
    public void notLikingItOpensTheFeedbackScreen() {
        // No on the first page and then Yes on the next one leads to the feedback screen rather
        // than the market.
        answer(R.id.butNo);
        answer(R.id.butYes);
        assertEquals(SendSupportMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, card().getVisibility());
    }

    @Test
    public void closeHidesTheCardForGood() throws Exception {
        answer(R.id.butClose);
        assertEquals(View.GONE, card().getVisibility());
        noCardAtTheNextLaunch();
    }

    @Test
    public void notNowEndsTheQuestionsForGood() throws Exception {
        // Yes followed by No starts no activity at all, yet still hides the card, and the card
        // stays away at the next launch.
        answer(R.id.butYes);
        answer(R.id.butNo);
        assertEquals(View.GONE, card().getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        noCardAtTheNextLaunch();
    }
}
