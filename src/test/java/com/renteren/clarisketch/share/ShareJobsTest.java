package com.renteren.clarisketch.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.server.ClarisketchServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    ClarisketchServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = ClarisketchServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ClarisketchApplication.getDefaultPreferences().edit().putString("pref_serverShareAddress", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    static DrawingView find(View v) {
        if (v instanceof DrawingView) return (DrawingView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            DrawingView d = find(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    static Object get(Object o, String f) throws Exception { java.lang.reflect.Field x = o.getClass().getDeclaredField(f); x.setAccessible(true); return x.get(o); }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    // launcher -> new drawing FAB -> drawing screen, one stroke drawn
    DrawingActivity drawnSketch() throws Exception {
        ClarisketchActivity launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        launcher.findViewById(R.id.butNewDrawing).performClick();
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.drawLine).performClick();
        DrawingView view = find(activity.getWindow().getDecorView());
        System.out.println("DBG size " + view.getWidth() + "x" + view.getHeight() + " mode " + get(view, "mode"));
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 + 5 * i);
        touch(view, MotionEvent.ACTION_UP, 200, 150);
        shadowOf(Looper.getMainLooper()).idle();
        Object c = get(view, "drawing");
        System.out.println("DBG mode " + get(view, "mode") + " paint " + get(c, "activePaint") + " drawMode " + get(c, "drawMode") + " cache " + ((com.renteren.clarisketch.draw.DrawingController) c).buildCache());
        return activity;
    }

    @Test
    public void exportSvgSendsTheStrokes() throws Exception {
        DrawingActivity activity = drawnSketch();
        activity.onCommand(new Command(CommandType.ExportSvg));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/svg+xml", send.getType());
        File svg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(svg.getName().endsWith(".svg"));
        String content = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
        assertTrue(content, content.startsWith("<?xml") && content.contains("<path") && content.contains(" d=\"M"));
    }
}
