/*
 * Builds the settings screen from the XML preferences resource and handles the clicks and value
 * changes of most entries itself. EventBus keeps the account and premium entries current: the
 * sticky registration in onCreate delivers the latest AccountHolder at once, and later
 * AccountHolder or PremiumChangedEvent posts rewrite the account category and premium summary on
 * the main thread. Logout and Google unlink are confirmed in a dialog and then posted as command
 * events for other subscribers to carry out. onDestroy undoes the bus registration.
 */
package com.renteren.clarisketch;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import de.greenrobot.event.EventBus;

import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.PremiumChangedEvent;
import com.renteren.clarisketch.premium.PremiumSettingsActivity;
import com.renteren.clarisketch.support.SendSupportMessageActivity;
import com.renteren.clarisketch.ui.MicSensitivityPreference;
import com.renteren.language.AppUtils;

import java.text.DateFormat;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {

    /**
     * Set from the launching intent's boolean extra "blinking" in onCreate; it stays false when
     * the extra is absent or the intent is null.
     */
    public boolean blinking = false;

    /**
     * These entries are looked up once in onCreate and then added to or removed from the account
     * category, so the same instances are reused each time they are hidden or shown.
     */
    private Preference accountIdentityPref;
    private Preference premiumPref;
    private Preference signInPref;
    private Preference logoutPref;
    private Preference unlinkGplusPref;

    /**
     * Puts the account category into its signed-out state, showing only the sign-in entry and
     * removing the identity, logout and unlink entries. It runs at startup and whenever an account
     * event carries no identity.
     */
    private void updateAccountPreferences() {
        PreferenceCategory accountCategory = (PreferenceCategory)findPreference("pref_account");
        accountCategory.addPreference(signInPref);
        accountCategory.removePreference(accountIdentityPref);
        accountCategory.removePreference(logoutPref);
        accountCategory.removePreference(unlinkGplusPref);

    }

    /**
     * A null profile means read the current account from AppUtils.getAccount(); the account event
     * handler passes the profile it received instead.
     */
    private void updatePremiumSummary(UserSession profile) {
        if (profile == null)
            profile = AppUtils.getAccount();

        // There are three outcomes: signed in with active premium shows the expiry date, signed in
        // without it shows the generic premium text, and signed out clears the summary and shows
        // the disabled icon.
        if (profile.isLoggedInAndValid()) {

            if (profile.isPremiumActive()) {
                // The expiry is formatted in the default locale's date style and inserted into the
                // premium_valid_to format string.
                String validTo = String.format(AppUtils.getString(R.string.premium_valid_to), DateFormat.getDateInstance().format(profile.getExpiry()));
                premiumPref.setSummary(validTo);
            } else {
                premiumPref.setSummary(AppUtils.getString(R.string.premium_valid));
            }
            // Preference.setIcon exists only from API 11, so older devices get the summary text
            // without an icon.
            if (AppUtils.isHoneycombOrLater())
                premiumPref.setIcon(R.drawable.premium);
        } else {
            premiumPref.setSummary(null);
            if (AppUtils.isHoneycombOrLater())
                premiumPref.setIcon(R.drawable.premium_disabled);
        }
    }


    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            blinking = intent.getBooleanExtra("blinking",false);

        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen prefsList = (PreferenceScreen)findPreference("main_pref_screen");

        Preference developerSettings = findPreference("pref_developer_settings");
        // Developer settings remain only for admin accounts; the null check allows a preferences
        // XML that has no such entry.
        if (developerSettings != null && !AppUtils.getAccount().isAdmin()) {
            prefsList.removePreference(developerSettings);

        }
        signInPref = findPreference("pref_account_signin");
        signInPref.setOnPreferenceClickListener(this);

        accountIdentityPref = findPreference("pref_account_identity");
        logoutPref = findPreference("pref_account_logout");
        logoutPref.setOnPreferenceClickListener(this);
        unlinkGplusPref = findPreference("pref_account_unlink_gplus");
        unlinkGplusPref.setOnPreferenceClickListener(this);

        // premiumPref must be assigned before registerSticky below, because a sticky AccountHolder
        // is delivered during registration and updatePremiumSummary writes to this field.
        premiumPref = findPreference("pref_premium_screen");

        // Starts from the signed-out layout; if a sticky AccountHolder with an identity exists,
        // registerSticky replaces it with the signed-in layout straight away.
        updateAccountPreferences();
        EventBus.getDefault().registerSticky(this);

        final Preference hintsReset = findPreference("pref_hints_reset");
        hintsReset.setOnPreferenceClickListener(this);

        final Preference hintsOn = findPreference("pref_hints_on");
        hintsOn.setOnPreferenceChangeListener(this);

        final Preference aboutPreference = findPreference("pref_about");
        aboutPreference.setOnPreferenceClickListener(this);

        Preference kubaPreference = findPreference("pref_kuba_on");
        if (kubaPreference != null)
            kubaPreference.setOnPreferenceChangeListener(this);

        final Preference licPreference = findPreference("pref_open_source_lic");
        licPreference.setOnPreferenceClickListener(this);

        final Preference tosPreference = findPreference("pref_tos");
        tosPreference.setOnPreferenceClickListener(this);

        final Preference privacyPreference = findPreference("pref_privacy");
        privacyPreference.setOnPreferenceClickListener(this);

        final Preference webPreference = findPreference("pref_web_site");
        webPreference.setOnPreferenceClickListener(this);

        final Preference facebookPreference = findPreference("pref_facebook");
        facebookPreference.setOnPreferenceClickListener(this);

        final Preference supportPreference = findPreference("pref_support");
        supportPreference.setOnPreferenceClickListener(this);

        final Preference twitterPreference = findPreference("pref_twitter");
        twitterPreference.setOnPreferenceClickListener(this);

        final Preference youtubePreference = findPreference("pref_youtube");
        youtubePreference.setOnPreferenceClickListener(this);

        final Preference gplusPreference = findPreference("pref_gplus");
        gplusPreference.setOnPreferenceClickListener(this);

        // A click on this entry stops its pulse, which requires the key to map to a
        // MicSensitivityPreference.
        final Preference micSensitivityPreference = findPreference("mic_sensitivity");
        micSensitivityPreference.setOnPreferenceClickListener(this);

        final Preference premiumPreference = findPreference("pref_premium_screen");
        premiumPreference.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onDestroy(){
        // Matches the sticky registration in onCreate, so the bus stops delivering account and
        // premium events to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * TargetApi silences lint for the setIcon calls, which are still guarded at runtime by the
     * Honeycomb check.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onEventMainThread(AccountHolder holder)
    { 
        UserSession account = holder.getProfile();
        // With an identity, the sign-in entry is swapped for the identity and logout entries. The
        // unlink entry appears only for Google accounts and is removed otherwise, and the icon
        // shows which kind of account is signed in.
        if (account.hasIdentity()) {
            PreferenceCategory accountCategory = (PreferenceCategory) findPreference("pref_account");
            accountCategory.removePreference(signInPref);
            accountCategory.addPreference(accountIdentityPref);
            accountCategory.addPreference(logoutPref);
            if (account.isGoogle()) {
                accountCategory.addPreference(unlinkGplusPref);
                accountIdentityPref.setTitle(account.getEmail());
                accountIdentityPref.setSummary(account.getFullName());
                if (AppUtils.isHoneycombOrLater())
                    accountIdentityPref.setIcon(R.drawable.googleplus);
            }
            else {
                accountCategory.removePreference(unlinkGplusPref);
                accountIdentityPref.setTitle(account.getEmail());
                accountIdentityPref.setSummary(account.getFullName());
                if (AppUtils.isHoneycombOrLater())
                    accountIdentityPref.setIcon(R.drawable.clask_icon);
            }
        } else {
            updateAccountPreferences();
        }

        // Both branches reach this call, so the premium entry follows the profile just received.
        updatePremiumSummary(account);
    }

    /**
     * Passing null makes updatePremiumSummary re-read the account; the event object itself is not
     * used.
     */
    public void onEventMainThread(PremiumChangedEvent product) {

        updatePremiumSummary(null);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object value) {

        boolean handled = true;
        // Only these two keys get this listener in onCreate. Returning true for them lets the new
        // value be saved, and any other key gets false.
        if (preference.getKey().equals("pref_hints_on")) {
            // Toggling hints invalidates the Hints cache so cached hint state is not reused.
            Hints.invalidateCache();
        }
        else if (preference.getKey().equals("pref_kuba_on")) {
            // Auto-draw is enabled only when the new value is Boolean true; null or any other type
            // turns it off.
            ClarisketchApplication.setAutoDrawEnabled(value != null && value instanceof Boolean && ((Boolean)value).booleanValue());
        }
        else
            handled = false;

        return handled;
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void sendSupportEmail(String to, String subject) {

        // Without a network an alert is shown. Otherwise SendSupportMessageActivity opens, with
        // the support_request string resource id passed as its "SendMsgTitle" extra.
        if (!ClarisketchApplication.isNetworkAvailable()) {
            AppUtils.showAlertDialog(this, R.string.problem, R.string.err_need_internet_connection);
        } else {
            Intent sendMsgIntent = new Intent(this, SendSupportMessageActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("SendMsgTitle", R.string.support_request);
            sendMsgIntent.putExtras(extras);
            startActivity(sendMsgIntent);
        }

    }

    private void showLogoutDialog(final boolean unlinkGplus) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.account_logout_warning);
        builder.setTitle(R.string.are_you_sure);

        // Confirming posts a Logout or UnlinkGplus command on the default EventBus for its
        // subscribers to handle. Unlinking then closes settings, while logging out refreshes the
        // premium summary from the account AppUtils returns.
        builder.setPositiveButton(R.string.pref_account_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EventBus.getDefault().post(new CommandEvent(new Command(unlinkGplus ? CommandType.UnlinkGplus : CommandType.Logout)));
                if (unlinkGplus)
                    finish();
                else
                    updatePremiumSummary(null);
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Back or an outside tap dismisses the dialog without posting any command.
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;
        // Only the hints-reset branch returns true; every other key falls through to false, so the
        // preference's own click handling is not suppressed.
        if (preference.getKey().equals("pref_hints_reset")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);

            // This dialog can't be cancelled, so the user has to choose yes or no, and only yes
            // resets the hints.
            builder.setMessage(getResources().getText(R.string.reset_hints_query))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Hints.resetHints(SettingsActivity.this);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            if (preference.getKey().equals("pref_premium_screen")) {
                // 0 is ConnectionResult.SUCCESS, so the premium screen opens only when Google Play
                // services are usable; otherwise the library shows its own error dialog.
                int googleApi = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                if (googleApi == 0)
                    startActivity(new Intent(this, PremiumSettingsActivity.class));
                else
                    com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(googleApi, this, 0);

            } else if (preference.getKey().equals("pref_about")) {
                new AboutDialog(this, R.style.AppCompatDialogStyle).show();
            } else if (preference.getKey().equals("pref_open_source_lic")) {
                new OpenSourceDialog(this, R.style.AppCompatDialogStyle).show();
            } else if (preference.getKey().equals("pref_tos")) {
                // Each web entry opens its address with an ACTION_VIEW intent and leaves it to
                // whatever app handles the link.
                openUrl("http://www.drawingapp.example/tos");
            } else if (preference.getKey().equals("pref_privacy")) {
                openUrl("http://www.drawingapp.example/privacy");
            } else if (preference.getKey().equals("pref_web_site")) {
                openUrl("http://www.drawingapp.example");
            } else if (preference.getKey().equals("pref_facebook")) {
                openUrl("http://www.facebook.com/drawingapp");
            } else if (preference.getKey().equals("pref_twitter")) {
                openUrl("https://twitter.com/drawingapp");
            } else if (preference.getKey().equals("pref_youtube")) {
                openUrl("https://www.youtube.com/channel/CHANNEL_ID");
            } else if (preference.getKey().equals("pref_gplus")) {
                openUrl("https://plus.google.com/+DrawingApp");
            } else if (preference.getKey().equals("pref_support")) {
                sendSupportEmail("support@drawingapp.example", "Support request");
            } else if (preference.getKey().equals("mic_sensitivity")) {
                ((MicSensitivityPreference)preference).stopPulse();
            } else if (preference.getKey().equals("pref_account_signin")) {
                startActivity(new Intent(this, SignInActivity.class));
            } else if (preference.getKey().equals("pref_account_logout")) {
                // Logout and unlink share one confirmation dialog, and the flag selects which
                // command it posts.
                showLogoutDialog(false);
            } else if (preference.getKey().equals("pref_account_unlink_gplus")) {
                showLogoutDialog(true);
            }
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recorded on every start, so coming back to settings from another screen is counted
        // again.
        ClarisketchApplication.trackScreen("Settings");
    }
}
