/*
 * Robolectric tests that open the settings screen through a helper and click preferences by key.
 * One checks that the about entry shows the about dialog with its version text, and that the
 * licences entry shows a dialog listing a library with the HTML rendered. The other clicks each
 * link preference and checks that a view intent for the expected address was started.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class AboutAndLinksTest {
    @Test
    public void aboutShowsVersionAndLicencesShowTheHtmlList() {
        SettingsActivity settings = SettingsScreenTest.openFromLauncherMenu();
        SettingsScreenTest.click(settings, "pref_about");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        SettingsScreenTest.click(settings, "pref_open_source_lic");
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences instanceof OpenSourceDialog);
        String text = ((TextView) licences.findViewById(R.id.text)).getText().toString();
        // Passing the text as the assertion message shows the actual content on failure; the
        // absence of a literal bold tag shows the HTML was converted rather than shown as source.
        assertTrue(text, text.contains("Picasso (Square, Inc.), Apache License 2.0") && !text.contains("<b>"));
    }

    @Test
    public void linksSendViewIntentsForTheirAddresses() {
        SettingsActivity settings = SettingsScreenTest.openFromLauncherMenu();
        String[][] links = {{"pref_tos", "http://www.drawingapp.example/tos"}, {"pref_privacy", "http://www.drawingapp.example/privacy"},
                {"pref_web_site", "http://www.drawingapp.example"}, {"pref_facebook", "http://www.facebook.com/drawingapp"},
                {"pref_twitter", "https://twitter.com/drawingapp"}, {"pref_youtube", "https://www.youtube.com/channel/CHANNEL_ID"},
                {"pref_gplus", "https://plus.google.com/+DrawingApp"}};
        for (String[] link : links) {
            SettingsScreenTest.click(settings, link[0]);
            // Takes the next started intent off Robolectric's queue, so each loop pass checks the
            // intent from its own click.
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }
}
