/*
 * Checks when ClarisketchActivity shows the dialog fragment tagged AskNotificationLimitsDialog,
 * and what it writes to pref_notification_limit. The question helper builds the activity from a
 * given intent, idles the main looper and returns that fragment, or null if it was not added. The
 * dialog appears for an intent with a notification extra, or when NotificationMsg.triggered is set
 * while no limit is stored. Once a limit exists, it no longer appears.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class NotificationLimitsTest {
    private static DialogFragment question(Intent intent) {
        ClarisketchActivity main = Robolectric.buildActivity(ClarisketchActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AskNotificationLimitsDialog");
    }

    @Test
    public void startFromNotificationAsksAndStoresTheChoice() {
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), ClarisketchActivity.class).putExtra("notification", 7L);
        DialogFragment dialog = question(fromNotification);
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();
        // Just showing the dialog already stores "monthly", before the user picks anything.
        assertEquals("monthly", prefs.getString("pref_notification_limit", null));
        // Tapping notifyNever stores "never" at once. Tapping notifyAnytime and then butOk ends
        // with "anytime".
        dialog.getDialog().findViewById(R.id.notifyNever).performClick();
        assertEquals("never", prefs.getString("pref_notification_limit", null));
        dialog.getDialog().findViewById(R.id.notifyAnytime).performClick();
        dialog.getDialog().findViewById(R.id.butOk).performClick();
        assertEquals("anytime", prefs.getString("pref_notification_limit", null));
        // A launch with a null intent after a choice has been stored shows no dialog.
        assertNull(question(null));
    }

    @Test
    public void triggeredMessageAsksOnlyWhileTheLimitIsUnset() {
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();
        prefs.edit().putBoolean("NotificationMsg.triggered", true).commit();
        assertNotNull(question(null));
        // Showing the dialog resets the triggered flag to false; the test reads it with a default
        // of true, so a missing key would fail.
        assertFalse(prefs.getBoolean("NotificationMsg.triggered", true));

        prefs.edit().putBoolean("NotificationMsg.triggered", true).commit();
        // The earlier showing left a limit stored, so setting the flag again no longer brings the
        // dialog up.
        assertNull(question(null));
    }
}
