/*
 * Checks the launcher's new-drawing hint under TestClarisketchApplication. The hint shows on first
 * use, stays hidden after a tap even in a newly built activity, and follows the pref_hints_on and
 * pref_hints_reset settings, which are clicked through SettingsScreenTest helpers. Each
 * launcherHint call builds a fresh ClarisketchActivity and idles the main looper for one second of
 * scheduled time, so delayed posts run before the view is read.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class HintsTest {
    private static View launcherHint() {
        ClarisketchActivity main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main.findViewById(R.id.hint_new_drawing);
    }

    @Test
    public void hintShowsOnFirstUseAndStaysDismissed() {
        View hint = launcherHint();
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, hint.getVisibility());
        // A newly built activity shows whether the dismissal was stored, not just applied to the
        // old view.
        assertEquals(View.GONE, launcherHint().getVisibility());
    }

    @Test
    public void hintsOffHideThemAndResetShowsThemAgain() {
        SettingsActivity settings = SettingsScreenTest.openFromLauncherMenu();
        // The first click turns hints off. Later the second click turns them on again, and the
        // reset needs its confirmation dialog's positive button before the hint returns.
        SettingsScreenTest.click(settings, "pref_hints_on");
        assertEquals(View.GONE, launcherHint().getVisibility());

        SettingsScreenTest.click(settings, "pref_hints_on");
        SettingsScreenTest.click(settings, "pref_hints_reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, launcherHint().getVisibility());
    }
}
