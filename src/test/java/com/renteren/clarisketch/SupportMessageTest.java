/*
 * Tests the support form, opened the way a user reaches it: launcher menu, then settings, then the
 * support preference, with the activity built from the intent that settings started. send() fills
 * the e-mail and message fields and presses the send button. The tests cover the field errors, the
 * alert shown without a network, and a real post to a ClarisketchServer. Before the form opens,
 * the server's URL is written to the preference the app reads.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renteren.clarisketch.support.SendSupportMessageActivity;
import com.renteren.server.ClarisketchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class SupportMessageTest {
    /**
     * The title check confirms that the support preference's intent opened the support request
     * form.
     */
    private SendSupportMessageActivity openFromSettings() {
        SettingsActivity settings = SettingsScreenTest.openFromLauncherMenu();
        SettingsScreenTest.click(settings, "pref_support");
        Intent started = shadowOf(settings).getNextStartedActivity();
        SendSupportMessageActivity support = Robolectric.buildActivity(SendSupportMessageActivity.class, started).setup().get();
        assertEquals("Support request", ((TextView) support.findViewById(R.id.title)).getText().toString());
        return support;
    }

    /**
     * Sets both fields on each call, so later calls overwrite what earlier ones typed.
     */
    private static void send(SendSupportMessageActivity support, String email, String text) {
        ((EditText) support.findViewById(R.id.email)).setText(email);
        ((EditText) support.findViewById(R.id.messageText)).setText(text);
        support.findViewById(R.id.butSend).performClick();
    }

    @Test
    public void invalidInputIsRefusedWithItsMessage() {
        SendSupportMessageActivity support = openFromSettings();
        // A message made only of a space is refused like an empty one; the error is set on the
        // message field.
        send(support, "ann@mail.example", " ");
        assertEquals("Please enter a message", ((EditText) support.findViewById(R.id.messageText)).getError().toString());
        // With a valid message, an address with nothing after the "@" puts the error on the e-mail
        // field instead.
        send(support, "ann@", "Hello");
        assertEquals("Please enter a valid e-mail", ((EditText) support.findViewById(R.id.email)).getError().toString());
    }

    @Test
    public void withoutNetworkItSaysSo() {
        SendSupportMessageActivity support = openFromSettings();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadowed ConnectivityManager reports no
        // connection; it is set after the form opens and before sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(support, "ann@mail.example", "Hello");
        assertEquals("An internet connection is needed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void validMessageIsPostedToTheServer() throws Exception {
        ClarisketchServer server = ClarisketchServer.start(0);
        try {
            // commit() stores the server address synchronously, before the form that reads it is
            // created.
            ClarisketchApplication.getDefaultPreferences().edit().putString("pref_serverShareAddress", server.url()).commit();
            SendSupportMessageActivity support = openFromSettings();
            send(support, "ann@mail.example", "The pen is too thin");
            // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper so that the
            // send result is handled on the main thread, until the form finishes.
            for (int i = 0; i < 100 && !support.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Thank you, your message was sent.", ShadowToast.getTextOfLatestToast());
            assertTrue(support.isFinishing());
            // The first recorded server message must contain the text typed; the message itself is
            // the failure text.
            assertTrue(server.messages.get(0), server.messages.get(0).contains("The pen is too thin"));
        } finally {
            // In finally, so the server is stopped even when an assertion above fails.
            server.stop();
        }
    }
}
