/*
 * Tests the account flows against a ClarisketchServer started for each test, whose address is
 * written to the share-address preference before any screen opens. Screens are chained by building
 * each activity from the intent the previous one started. Effects are checked both on the device
 * side (AccountManager, AppUtils.getAccount(), preferences) and in the server's users, tokens,
 * sketches and owners maps. AccountManager.getAuthToken is shadowed by SystemAccountManager, which
 * calls the app's AccountAuthenticator in-process. await() polls with a 20 s limit, and tearDown
 * clears the static GoogleApiClient fields that the Google sign-in helper sets.
 */
package com.renteren.clarisketch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.SettingsActivity;
import com.renteren.clarisketch.premium.PremiumSettingsActivity;
import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.language.AppUtils;
import com.renteren.language.StorageLocations;
import com.renteren.server.ClarisketchServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Accounts against the server stand-in: sign-up, e-mail sign-in, the Android account, token refresh, sign-out,
// Google sign-in and removing shared sketches.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.SystemAccountManager.class)
public class AccountJobsTest {
    /**
     * SHA-1 of the test password; sign-up must leave exactly this value on the server, and
     * registerOnServer stores it, so typing the plain password later signs in.
     */
    static final String PWD = AppUtils.sha1("secret1");
    ClarisketchServer server;
    Application app;
    AccountManager am;

    // The system's AccountManager asks the app's authenticator for a token it does not hold, and keeps the answer.
    @Implements(AccountManager.class)
    public static class SystemAccountManager extends ShadowAccountManager {
        /**
         * The authenticator either returns a bundle directly or answers later through the
         * response; the direct bundle wins when non-null. A returned token is stored with
         * setAuthToken, so peekAuthToken sees it afterwards. The future is already done, and the
         * callback and handler are never used.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, boolean notify,
                                                            AccountManagerCallback<Bundle> callback, Handler handler) {
            final Bundle[] answer = new Bundle[1];
            Bundle direct = new AccountAuthenticator(RuntimeEnvironment.getApplication()).getAuthToken(response(answer), account, type, options);
            final Bundle result = direct != null ? direct : answer[0];
            if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) setAuthToken(account, type, result.getString(AccountManager.KEY_AUTHTOKEN));
            return new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean b) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return result; }
                public Bundle getResult(long t, TimeUnit u) { return result; }
            };
        }
    }

    /**
     * Writes the authenticator's answer into answer[0]: onResult stores the bundle as it is, and
     * onError stores a new bundle holding only the error message. The one-element array lets the
     * anonymous class hand the result back.
     */
    static IAccountAuthenticatorResponse.Stub caller(final Bundle[] answer) {
        return new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) { answer[0] = b; }
            public void onRequestContinued() {}
            public void onError(int code, String message) { answer[0] = new Bundle(); answer[0].putString(AccountManager.KEY_ERROR_MESSAGE, message); }
        };
    }

    static AccountAuthenticatorResponse response(Bundle[] answer) {
        return new AccountAuthenticatorResponse(caller(answer));
    }

    @Before
    public void setUp() throws Exception {
        server = ClarisketchServer.start(0);
        app = RuntimeEnvironment.getApplication();
        am = AccountManager.get(app);
        // commit() makes the address visible to every screen the test builds next.
        ClarisketchApplication.getDefaultPreferences().edit().putString("pref_serverShareAddress", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the statics set by signInWithGoogle; the test of Google sign-in without an
        // account depends on account being null.
        com.google.android.gms.common.api.GoogleApiClient.account = null;
        com.google.android.gms.common.api.GoogleApiClient.signedIn = false;
    }

    /**
     * Checks done before each round, idles the main looper, and fails with "timed out" once 20 s
     * have passed; each round ends with a 20 ms sleep.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits for any alert dialog and returns its message, so it suits only the first alert a test
     * expects.
     */
    static String awaitMessage() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    SignInActivity openSignIn() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    // SignInActivity -> sign up; returns the sign-up screen with the form filled
    Activity[] signUpForm(String first, String email, String password) {
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.butSignUp).performClick();
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        type(signUp, R.id.firstname, first);
        type(signUp, R.id.lastname, "Smith");
        type(signUp, R.id.email, email);
        type(signUp, R.id.password, password);
        signUp.findViewById(R.id.butSignUp).performClick();
        return new Activity[]{signIn, signUp};
    }

    /**
     * The e-mail button's intent is read from the application's shadow, not the activity's,
     * because that is where it is recorded.
     */
    Activity signInWithEmail(String email, String password) {
        openSignIn().findViewById(R.id.butEmailSignin).performClick();
        Activity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.butLogin).performClick();
        return login;
    }

    void registerOnServer(String email) {
        // Index 1 holds the password hash compared at sign-in; the array layout is the one the
        // server expects for each user entry.
        server.users.put(email, new String[]{"u7", PWD, "Ann", "Smith", "com.renteren.clarisketch"});
    }

    @Test
    public void signUpMakesTheAccountAndSignsIn() throws Exception {
        final Activity[] screens = signUpForm("Ann", "ann@example.com", "secret1");
        // Built separately, the two activities are not linked, so the sign-up result is handed to
        // the sign-in screen by hand with receiveResult.
        await(() -> screens[1].isFinishing());
        shadowOf(screens[0]).receiveResult(new Intent(app, SignUpActivity.class), shadowOf(screens[1]).getResultCode(), shadowOf(screens[1]).getResultIntent());

        assertEquals(PWD, server.users.get("ann@example.com")[1]);
        Account account = am.getAccountsByType("com.renteren.clarisketch")[0];
        assertEquals("ann@example.com", account.name);
        UserSession session = AppUtils.getAccount();
        assertTrue(session.hasIdentity());
        assertEquals("Ann Smith", session.getFullName());
        // server.tokens maps each issued token to the e-mail it was issued for.
        assertEquals("ann@example.com", server.tokens.get(session.getAuthToken()));
    }

    @Test
    public void signUpRefusesAnExistingUserAndInvalidFields() throws Exception {
        // An existing user is refused by the server, which the app shows as an alert with that
        // error.
        registerOnServer("ann@example.com");
        signUpForm("Ann", "ann@example.com", "secret1");
        assertEquals(app.getString(R.string.auth_err_signup_user_exists), awaitMessage());

        // Invalid fields are caught on the form and set as field errors; the last assert shows
        // that such a form never created the user.
        Activity signUp = signUpForm("Ann", "not-an-email", "secret1")[1];
        assertEquals(app.getString(R.string.enter_valid_email), ((EditText) signUp.findViewById(R.id.email)).getError().toString());
        signUp = signUpForm("Ann", "bob@example.com", "abc")[1];
        assertEquals(app.getString(R.string.too_short_password), ((EditText) signUp.findViewById(R.id.password)).getError().toString());
        assertFalse(server.users.containsKey("bob@example.com"));
    }

    @Test
    public void signUpWithoutNetworkSaysSo() throws Exception {
        // With no active network the sign-up stops at the no-network alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signUpForm("Ann", "ann@example.com", "secret1");
        assertEquals(app.getString(R.string.no_network), awaitMessage());
    }

    @Test
    public void emailSignInAddsTheAndroidAccountAndShowsItInSettings() throws Exception {
        registerOnServer("ann@example.com");
        final Activity login = signInWithEmail("ann@example.com", "secret1");
        await(login::isFinishing);

        Account account = am.getAccountsByType("com.renteren.clarisketch")[0];
        // The Android account stores the password hash, not the typed text.
        assertEquals(PWD, am.getPassword(account));
        // "User" is the token type under which the sign-in stores its token.
        String token = am.peekAuthToken(account, "User");
        assertEquals("ann@example.com", server.tokens.get(token));
        assertEquals(token, AppUtils.getAccount().getAuthToken());
        // A fresh settings screen shows the new account's e-mail as the identity title.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("ann@example.com", settings.findPreference("pref_account_identity").getTitle());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        registerOnServer("ann@example.com");
        signInWithEmail("ann@example.com", "wrong1");
        assertEquals(app.getString(R.string.auth_err_incorrect_credentials), awaitMessage());
        assertEquals(0, am.getAccountsByType("com.renteren.clarisketch").length);
    }

    @Test
    public void authenticatorServiceLogsInAgainWithTheStoredPassword() throws Exception {
        registerOnServer("ann@example.com");
        // One account has a stored hash and one has no password, so the authenticator takes both
        // of its paths.
        Account ann = new Account("ann@example.com", "com.renteren.clarisketch"), bob = new Account("bob@example.com", "com.renteren.clarisketch");
        am.addAccountExplicitly(ann, PWD, null);
        am.addAccountExplicitly(bob, null, null);
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service is bound with the authenticator action to obtain the IAccountAuthenticator
        // binder.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(ClarisketchAuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        Bundle[] answer = new Bundle[1];
        // With a stored password, the authenticator logs in again and returns a token the server
        // knows.
        authenticator.getAuthToken(caller(answer), ann, "User", new Bundle());
        assertEquals("ann@example.com", server.tokens.get(answer[0].getString(AccountManager.KEY_AUTHTOKEN)));

        // Without a password it cannot log in, so it returns an intent to AuthenticatorActivity
        // instead.
        authenticator.getAuthToken(caller(answer), bob, "User", new Bundle());
        Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void signOutInSettingsEndsTheSession() throws Exception {
        registerOnServer("ann@example.com");
        final Activity login = signInWithEmail("ann@example.com", "secret1");
        await(login::isFinishing);
        Robolectric.buildActivity(ClarisketchActivity.class).setup();
        SettingsActivity settings = logOutInSettings();
        assertFalse(AppUtils.getAccount().hasIdentity());
        assertNotNull(settings.findPreference("pref_account_signin"));
        // E-mail sign-out removes the stored id under this key, while Google sign-out, checked
        // below, leaves the Google id in place.
        assertNull(ClarisketchApplication.getDefaultPreferences().getString("com.renteren.clarisketch:id", null));

        signInWithGoogle();
        settings = logOutInSettings();
        assertFalse(AppUtils.getAccount().hasIdentity());
        assertNotNull(settings.findPreference("pref_account_signin"));
        assertEquals("google-1234", ClarisketchApplication.getDefaultPreferences().getString("google.plus:id", null));
    }

    /**
     * Clicks the logout preference, confirms the dialog's positive button and idles so that the
     * sign-out work queued on the main looper runs.
     */
    SettingsActivity logOutInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onPreferenceClick(settings.findPreference("pref_account_logout"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    // Sign-in screen -> Google -> Gina's account chosen in the sign-in resolution.
    SignInActivity signInWithGoogle() throws Exception {
        com.google.android.gms.common.api.GoogleApiClient.account = new String[]{"gina@gmail.example", "1234", "Gina Lee"};
        SignInActivity signIn = openSignIn();
        signIn.findViewById(R.id.butGoogleSignin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> AppUtils.getAccount().isGoogle());
        return signIn;
    }

    @Test
    public void googleSignInSavesTheProfileAndRegistersTheUser() throws Exception {
        SignInActivity signIn = signInWithGoogle();
        await(() -> server.users.containsKey("gina@gmail.example"));
        // The server registers the Google user under an id made of "google-" and the account's id.
        assertEquals("google-1234", server.users.get("gina@gmail.example")[0]);
        assertEquals("Gina Lee", server.users.get("gina@gmail.example")[2]);
        assertEquals("gina@gmail.example", AppUtils.getAccount().getEmail());
        assertEquals("google-1234", AppUtils.getAccount().getUserId());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void googleSignInWithoutAnAccountShowsTheError() throws Exception {
        // With no Google account set, the sign-in ends in an alert carrying this error text.
        openSignIn().findViewById(R.id.butGoogleSignin).performClick();
        assertEquals("Google Play services error 17", awaitMessage());
    }

    /**
     * Reads a field declared on the object's runtime class only; fields inherited from
     * superclasses are not found.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void galleryRemovesASketchTheAccountSharedFromTheServer() throws Exception {
        registerOnServer("ann@example.com");
        final Activity login = signInWithEmail("ann@example.com", "secret1");
        await(login::isFinishing);
        StorageLocations.initIfNeeded(app);
        final File base = new StorageLocations().getBaseDir();
        base.mkdirs();
        DocumentStore doc = new DocumentStore(new File(base, "Shared.clask").getPath());
        doc.open();
        doc.setTitle("Shared");
        doc.setServerId("sk1");
        doc.setOwnerId(AppUtils.getAccount().getUserId());
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, thumb);
        // The sketch is saved with an empty drawing and an 8×8 PNG thumbnail, enough for the
        // gallery to list it.
        doc.saveWithDrawing(new byte[0], thumb.toByteArray());
        server.sketches.put("sk1", new byte[]{1});
        server.owners.put("sk1", "ann@example.com");

        ClarisketchActivity gallery = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        final GridView grid = gallery.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        // A long click on the only grid item starts the fragment's action mode, whose menu is
        // reached through the private fields actionMode and mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        Object mode = field(gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_frag), "actionMode");
        Menu menu = ((android.view.ActionMode) field(mode, "mode")).getMenu();
        // The cloud delete item is visible because the signed-in user owns this sketch.
        assertTrue(menu.findItem(R.id.but_cloud_delete).isVisible());
        menu.performIdentifierAction(R.id.but_cloud_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The expected toast is the plural format filled with a count of 1.
        final String removed = String.format(app.getString(R.string.n_drawing_deleted_from_server), 1);
        await(() -> removed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.sketches.containsKey("sk1"));
        final File store = new File(base, "rfs.data");
        // Waits until the file has content, because it is written after the toast; its trimmed
        // text must be exactly the removed id.
        await(() -> store.exists() && store.length() > 0);
        assertEquals("sk1", new String(Files.readAllBytes(store.toPath())).trim());
    }

    @Test
    public void staleTokenIsRefreshedAndTheGiftCodeRequestRetried() throws Exception {
        registerOnServer("ann@example.com");
        final Activity login = signInWithEmail("ann@example.com", "secret1");
        await(login::isFinishing);
        final String stale = AppUtils.getAccount().getAuthToken();
        // Clearing the server's tokens makes the saved token unknown, so the next request with it
        // fails.
        server.tokens.clear();
        PremiumSettingsActivity premium = Robolectric.buildActivity(PremiumSettingsActivity.class).setup().get();
        premium.onPreferenceClick(premium.findPreference("pref_premium_giftcode"));
        final Dialog gift = ShadowDialog.getLatestDialog();
        final EditText code = (EditText) gift.findViewById(R.id.code);
        // The code field turns visible only once the gift-code request has succeeded, which here
        // requires a refreshed token.
        await(() -> code.getVisibility() == View.VISIBLE);
        String fresh = AppUtils.getAccount().getAuthToken();
        assertFalse(stale.equals(fresh));
        assertEquals("ann@example.com", server.tokens.get(fresh));

        // An unknown code is answered with the license-not-found error, which is set on the code
        // field.
        code.setText("GIFT-123");
        gift.findViewById(R.id.butSend).performClick();
        await(() -> code.getError() != null);
        assertEquals(app.getString(R.string.gift_err_license_not_found), code.getError().toString());
    }
}
