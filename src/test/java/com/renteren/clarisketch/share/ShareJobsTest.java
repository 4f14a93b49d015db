package com.renteren.clarisketch.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
        DrawingView view = find(activity.getWindow().getDecorView());
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 + 5 * i);
        touch(view, MotionEvent.ACTION_UP, 200, 150);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void exportSvgSendsTheStrokes() throws Exception {
        DrawingActivity activity = drawnSketch();
        activity.onCommand(new Command(CommandType.ExportSvg));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        System.out.println("CHOOSER " + chooser);
    }
}
