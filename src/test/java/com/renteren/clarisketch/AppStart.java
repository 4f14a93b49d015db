/*
 * Starts the launcher activity under Robolectric with native graphics, points its
 * pref_serverShareAddress preference at a ClarisketchServer started in the same process, and
 * renders the activity's decor view into a bitmap saved as target/start.png. The order matters:
 * the server must be running so its url() exists, and the preference must be committed before the
 * activity is built so the value is already stored when setup runs. The window title goes to
 * standard output with the PNG path.
 */
package com.renteren.clarisketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.renteren.server.ClarisketchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

// The start (README): runs the app in its host, Robolectric, as Android does from the launcher,
// with the server stand-in on 127.0.0.1 as its server, and writes the first screen to target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ClarisketchServer server = ClarisketchServer.start(0);
        // commit() writes synchronously, unlike apply(), so the address is in the shared
        // preferences before buildActivity below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_serverShareAddress", server.url()).commit();
        ClarisketchActivity activity = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        // Draining the main looper runs work the activity posted during setup, so the capture
        // shows the settled first screen.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps the alpha channel for
        // the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Clarisketch started: " + activity.getTitle() + "; first screen in target/start.png");
    }
}
