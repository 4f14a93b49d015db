/*
 * Tests the settings screen as it is reached from the launcher's overflow menu.
 * openFromLauncherMenu builds the launcher, inflates its gallery menu into a PopupMenu, and
 * triggers the settings item. It then checks that the started intent targets SettingsActivity and
 * builds that activity from the intent. click() simulates a list tap on a preference found by key.
 * Both helpers are static and are also used by the support and tester tests. The two tests compare
 * which preference keys exist when signed out and when a session is posted as a sticky
 * AccountHolder before the screen opens.
 */
package com.renteren.clarisketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.premium.PremiumSettingsActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class SettingsScreenTest {
    /**
     * Every key the signed-out screen must contain; each one is checked non-null with the key as
     * the failure message.
     */
    private static final String[] KEYS = {"main_pref_screen", "pref_account", "pref_account_signin", "pref_premium_screen",
            "pref_hints_on", "pref_hints_reset", "mic_sensitivity", "pref_about", "pref_open_source_lic", "pref_tos",
            "pref_privacy", "pref_web_site", "pref_facebook", "pref_twitter", "pref_youtube", "pref_gplus", "pref_support"};

    /**
     * Finds the position in the root adapter whose item is the very Preference object returned by
     * findPreference, then calls onItemClick with null parent and view. A key that is absent, or
     * whose preference is not in the root adapter's list, leads to no click.
     */
    static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == settings.findPreference(key))
                screen.onItemClick(null, null, i, 0);
    }

    static SettingsActivity openFromLauncherMenu() {
        ClarisketchActivity main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        // The PopupMenu only serves as a Menu to inflate the launcher's menu resource into; it is
        // never shown.
        PopupMenu menu = new PopupMenu(main, main.findViewById(R.id.toolbar));
        main.getMenuInflater().inflate(R.menu.gallery_menu, menu.getMenu());
        // The settings item is triggered by id, and the result is read back as the launcher's next
        // started intent.
        menu.getMenu().performIdentifierAction(R.id.settings, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void signedOutSettingsShowEveryItemAndSignInButNoDeveloperSection() {
        SettingsActivity settings = openFromLauncherMenu();
        for (String key : KEYS)
            assertNotNull(key, settings.findPreference(key));
        assertNull(settings.findPreference("pref_account_logout"));
        assertNull(settings.findPreference("pref_developer_settings"));

        click(settings, "pref_premium_screen");
        assertEquals(PremiumSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminKeepsDeveloperSectionAndSeesSignOut() {
        // Posted sticky before the launcher and settings are built, so they read this signed-in
        // session when they are created.
        EventBus.getDefault().postSticky(new AccountHolder(new UserSession("1", "t", "admin@mail.example", "Ad Min")));
        SettingsActivity settings = openFromLauncherMenu();
        assertNotNull(settings.findPreference("pref_developer_settings"));
        assertNotNull(settings.findPreference("pref_account_logout"));
        assertNull(settings.findPreference("pref_account_signin"));
        // For a signed-in session, the identity preference's title is the account's e-mail.
        assertEquals("admin@mail.example", settings.findPreference("pref_account_identity").getTitle());
    }
}
