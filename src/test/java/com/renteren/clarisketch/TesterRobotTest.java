/*
 * Tests the tester automation switched on through preferences. afterThreeSeconds enables
 * pref_tester_on and, on request, posts an admin session. It then launches the launcher, advances
 * the main looper's clock by three seconds and returns whatever activity was started. The second
 * test enables the two drawing robots, one through the settings screen and one straight in
 * preferences, opens a new drawing and expects the start toast and a close on CloseDrawingEvent.
 * The last test drives a PageCurlAnimator directly and reads its private thread field to check a
 * restart.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.CloseDrawingEvent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class TesterRobotTest {
    /**
     * The session, when asked for, is posted sticky before the launcher is built, so the launcher
     * sees it on creation.
     */
    private static Intent afterThreeSeconds(boolean admin) {
        if (admin)
            EventBus.getDefault().postSticky(new AccountHolder(new UserSession("1", "t", "admin@mail.example", "Ad Min")));
        ClarisketchApplication.getDefaultPreferences().edit().putBoolean("pref_tester_on", true).commit();
        ClarisketchActivity main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        // Runs the main-looper tasks that fall due within three seconds of the paused clock; the
        // result is null when nothing was started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void testerRobotStartsNewDrawingsForTheAdminOnly() {
        // Both launches share one application, so the preference written by the first call is
        // still set for the second; only the admin session differs.
        assertNull(afterThreeSeconds(false));
        Intent drawing = afterThreeSeconds(true);
        assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
        assertEquals("new", drawing.getStringExtra("cmd"));
        assertTrue(ShadowToast.showedToast("Pavel vytváří novou kresbu."));
    }

    @Test
    public void miloStartsDrawingAndTheLimitClosesIt() {
        EventBus.getDefault().postSticky(new AccountHolder(new UserSession("1", "t", "admin@mail.example", "Ad Min")));
        SettingsActivity settings = SettingsScreenTest.openFromLauncherMenu();
        // Clicking the pref_kuba_on preference works only if it is in the settings root list; with
        // no match, click() does nothing.
        SettingsScreenTest.click(settings, "pref_kuba_on");
        ClarisketchApplication.getDefaultPreferences().edit().putBoolean("pref_milo_on", true).commit();
        // The drawing is opened with cmd "new", the same extra the tester robot sends in the first
        // test.
        Intent intent = new Intent(settings, DrawingActivity.class).putExtra("cmd", "new");
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("Milo začíná kreslit."));
        EventBus.getDefault().post(new CloseDrawingEvent());
        // Posting CloseDrawingEvent is enough to make the drawing activity finish.
        assertTrue(drawing.isFinishing());
    }

    @Test
    public void miloStartedAgainRightAfterAStopDrawsOnOneThread() throws Exception {
        // The 700 ms sleep lets the animator's thread start running before it is stopped.
        com.dorrivel.pagecurl.PageCurlAnimator milo = new com.dorrivel.pagecurl.PageCurlAnimator();
        milo.start(new android.graphics.Point(400, 400));
        Thread.sleep(700);
        // The private thread field is read so that the first thread can be watched after the
        // restart.
        java.lang.reflect.Field thread = milo.getClass().getDeclaredField("thread");
        thread.setAccessible(true);
        Thread first = (Thread) thread.get(milo);
        milo.stopThread();
        // start() is called right after stopThread(); the first thread must still end within 1 s
        // rather than keep running beside the new one.
        milo.start(new android.graphics.Point(400, 400));
        first.join(1000);
        assertFalse(first.isAlive());
        milo.release();
    }
}
