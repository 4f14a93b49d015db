/*
 * Tests the premium feature under Robolectric: reaching the premium screen from the launcher menu,
 * upgrade prices and sign-in prompts, starting a purchase, gift-code lookup, the gates on image
 * import, recording limit, pointer and sharing, and the rules in Purchase, License,
 * PurchaseHistory and UserSession. setUp starts a ClarisketchServer and writes its url into the
 * share-address preference, and tearDown stops it. Sign-in is simulated by posting a sticky
 * AccountHolder on the default EventBus, and purchase history by a sticky AccountInfoHolder or the
 * static purchase and signature lists of InAppBillingService. Asynchronous results are polled with
 * await, which idles the main looper between checks.
 */
package com.renteren.clarisketch.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.SettingsActivity;
import com.renteren.clarisketch.TestClarisketchApplication;
import com.renteren.clarisketch.account.Purchase;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.account.PurchaseHistory;
import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.media.VoiceRecorder;
import com.renteren.clarisketch.model.AccountInfoHolder;
import com.renteren.clarisketch.ui.ShareDialogFragment;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;
import com.renteren.server.ClarisketchServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Premium: the premium screen, buying through the billing stand-in, gift codes, and the premium gates.
@RunWith(RobolectricTestRunner.class)
@Config(application = TestClarisketchApplication.class)
public class PremiumJobsTest {
    /**
     * Holds the PNG files that shareTwoImages writes; the rule deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Length of a day in milliseconds, used to check purchase expiry with a one-minute tolerance.
     */
    static final long DAY = AppUtils.millisPerDay;
    ClarisketchServer server;

    @Before
    public void setUp() throws Exception {
        server = ClarisketchServer.start(0);
        // The app reads its server address from this preference, so requests such as the gift-code
        // lookup go to the server started here.
        ClarisketchApplication.getDefaultPreferences().edit().putString("pref_serverShareAddress", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks before each sleep, idles the main looper every 20 ms, and throws an AssertionError
     * once 20 seconds of real time have passed.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Finds the adapter position whose item is the same Preference object as the key's, then sends
     * the root screen an item click as a tap would; a key that isn't present clicks nothing.
     */
    static void click(PreferenceActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter items = root.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == screen.findPreference(key)) root.onItemClick(null, null, i, 0);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String started(Activity from) {
        // Class name of the activity that the given activity most recently asked to start.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static void signIn(String email) {
        // Sticky, so screens created later still receive the session; the token is "tok-" plus the
        // email, which is what the gift-code test registers on the server.
        EventBus.getDefault().postSticky(new AccountHolder(new UserSession("u7", "tok-" + email, email, "Ann Smith")));
    }

    static String purchase(String productId, int state) throws Exception {
        // Purchase JSON as in-app billing returns it; developerPayload "u7" matches the user id
        // that signIn posts, and purchaseState 0 is purchased while 1 and 2 are not, as the rule
        // tests below show.
        return new JSONObject().put("packageName", "com.renteren.clarisketch").put("orderId", "GPA.1").put("productId", productId)
                .put("purchaseState", state).put("purchaseToken", "pt").put("developerPayload", "u7").toString();
    }

    // launcher -> menu Settings -> premium item -> the premium screen
    static PremiumSettingsActivity openPremium(SettingsActivity[] settingsOut) {
        ClarisketchActivity main = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        // Inflates the gallery menu into a PopupMenu and performs its settings item, which leads
        // the launcher to start SettingsActivity; that intent is then used to build the settings
        // screen.
        PopupMenu menu = new PopupMenu(main, main.findViewById(R.id.toolbar));
        main.getMenuInflater().inflate(R.menu.gallery_menu, menu.getMenu());
        menu.getMenu().performIdentifierAction(R.id.settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Gives the caller the settings screen so it can read the premium item's summary; null
        // means the caller doesn't need it.
        if (settingsOut != null) settingsOut[0] = settings;
        click(settings, "pref_premium_screen");
        return Robolectric.buildActivity(PremiumSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    static Dialog openUpgrade(PremiumSettingsActivity premium) throws InterruptedException {
        click(premium, "pref_premium_gopremium");
        final Dialog upgrade = ShadowDialog.getLatestDialog();
        // The buttons become visible only after the product list has loaded, so prices can be read
        // afterwards.
        await(() -> upgrade.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        return upgrade;
    }

    @Test
    public void premiumScreenShowsProductsAndFeaturesAndAsksSignedOutUsersToSignIn() throws Exception {
        SettingsActivity[] settings = new SettingsActivity[1];
        PremiumSettingsActivity premium = openPremium(settings);
        // A user who isn't premium sees no summary on the premium item.
        assertNull(settings[0].findPreference("pref_premium_screen").getSummary());

        Dialog upgrade = openUpgrade(premium);
        // Both buttons show the price that in-app billing reports for each product.
        assertEquals("$1.99", ((TextView) upgrade.findViewById(R.id.butBuyMonthly).findViewById(R.id.priceText)).getText().toString());
        assertEquals("$1.99", ((TextView) upgrade.findViewById(R.id.butBuyYearly).findViewById(R.id.priceText)).getText().toString());
        upgrade.findViewById(R.id.butBuyMonthly).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(premium.getString(R.string.premium_login_to_buy), message(ask));
        // Signed out, a buy asks the user to sign in, and the neutral button opens SignInActivity.
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInActivity.class.getName(), started(premium));

        click(premium, "pref_premium_why");
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The features dialog lists three entries, and the third is the pointer feature.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(premium.getString(R.string.premium_pointer_title), ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        click(premium, "pref_premium_giftcode");
        ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The gift-code item also requires sign-in, here through the positive button.
        assertEquals(premium.getString(R.string.login_required), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInActivity.class.getName(), started(premium));
    }

    @Test
    public void buyStartsThePlayPurchaseWhichTheStandInLeavesUnpaid() throws Exception {
        signIn("ann@example.com");
        PremiumSettingsActivity premium = openPremium(null);
        openUpgrade(premium).findViewById(R.id.butBuyYearly).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Buying launches the in-app billing intent sender with request code 1001.
        assertEquals(1001, shadowOf(premium).getLastIntentSenderRequest().requestCode);
        Intent buy = shadowOf(((RoboIntentSender) shadowOf(premium).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(AppConstants.SKU_YEARLY, buy.getStringExtra("productId"));
        // The purchase intent names the yearly product and carries the signed-in user id as
        // developer payload.
        assertEquals("u7", buy.getStringExtra("developerPayload"));

        // A cancelled result with response code 1 shows no alert, grants nothing and leaves the
        // premium screen open.
        premium.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(AppUtils.getAccount().isLoggedInAndValid());
        assertFalse(premium.isFinishing());
    }

    // another app shares two images with Clarisketch: the drawing screen imports them
    DrawingActivity shareTwoImages() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png"}) {
            File f = tmp.newFile(name);
            FileOutputStream out = new FileOutputStream(f);
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            images.add(Uri.fromFile(f));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        share.setClass(RuntimeEnvironment.getApplication(), DrawingActivity.class);
        return Robolectric.buildActivity(DrawingActivity.class, share).setup().get();
    }

    // the record button of the drawing screen; returns the recording limit in force
    static int record(DrawingActivity drawing) throws InterruptedException {
        drawing.findViewById(R.id.record).performClick();
        // The stop button appears once recording has started, and only then is the limit read.
        await(() -> drawing.findViewById(R.id.stop).isShown());
        return VoiceRecorder.getMaxLimitMs();
    }

    @Test
    public void unpaidGatesHoldAndTheDrawingScreensPromptLeadsToThePremiumScreen() throws Exception {
        DrawingActivity drawing = shareTwoImages();
        // The import runs asynchronously; the alert appears once the drawing screen has accepted
        // just one image.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(drawing.getString(R.string.only_one_image_imported), message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt opens the premium screen.
        assertEquals(PremiumSettingsActivity.class.getName(), started(drawing));

        // Without premium the recording limit is 120000 ms, and the pointer tool stays hidden.
        assertEquals(120000, record(drawing));
        assertEquals(View.GONE, drawing.findViewById(R.id.pointer).getVisibility());
        drawing.findViewById(R.id.stop).performClick();
    }

    /**
     * Depth-first search for the first DrawingView in the hierarchy, or null.
     */
    static DrawingView find(View v) {
        if (v instanceof DrawingView) return (DrawingView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            DrawingView d = find(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    @Test
    public void purchaseSetOnTheStandInMakesTheUserPremiumAndOpensTheGates() throws Exception {
        // Adds one three-day purchase and its signature to InAppBillingService's static lists
        // before any screen queries purchases.
        InAppBillingService.purchases.add(purchase(AppConstants.THREE_DAY_PRODUCT_ID, 0));
        InAppBillingService.signatures.add("sig");
        signIn("ann@example.com");
        final SettingsActivity[] settings = new SettingsActivity[1];
        openPremium(settings);
        // Loading the purchases while the premium screen opens makes the session valid.
        await(() -> AppUtils.getAccount().isLoggedInAndValid());
        long left = AppUtils.getAccount().getExpiry().getTime() - System.currentTimeMillis();
        // The expiry must be three days from the purchase, within one minute of scheduling delay.
        assertTrue(left > 3 * DAY - 60000 && left <= 3 * DAY);
        // A valid purchase alone doesn't activate premium; that also needs a licence.
        assertFalse(AppUtils.getAccount().isPremiumActive());   // no licence
        // Waits until the settings summary turns into the premium-valid text.
        await(() -> settings[0].getString(R.string.premium_valid).equals(String.valueOf(settings[0].findPreference("pref_premium_screen").getSummary())));
        await(AppUtils::isTouchOpen);

        DrawingActivity drawing = shareTwoImages();
        // With the session valid both images are imported as two pages, and the drawing counts as
        // saved with no prompt shown.
        await(() -> find(drawing.getWindow().getDecorView()).isSaved());   // both images imported: two pages
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "Send";
        // Registers an app for plain-text ACTION_SEND so the share dialog has a target to list.
        shadowOf(drawing.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        drawing.findViewById(R.id.share).performClick();   // premium content (two pages) may be shared
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawing.getSupportFragmentManager().findFragmentByTag("ShareDialog") instanceof ShareDialogFragment);
        // With a valid session the recording limit rises to 3600000 ms and the pointer tool is
        // shown.
        assertEquals(3600000, record(drawing));
        assertEquals(View.VISIBLE, drawing.findViewById(R.id.pointer).getVisibility());
        drawing.findViewById(R.id.stop).performClick();
    }

    @Test
    public void giftCodeIsLookedUpAndTheServersRefusalShown() throws Exception {
        // Registers the signed-in user's token on the server so the lookup request is accepted.
        server.tokens.put("tok-ann@example.com", "ann@example.com");
        signIn("ann@example.com");
        PremiumSettingsActivity premium = openPremium(null);
        click(premium, "pref_premium_giftcode");
        Dialog gift = ShadowDialog.getLatestDialog();
        final EditText code = (EditText) gift.findViewById(R.id.code);
        // The code field appears only after the dialog finishes loading, and starts with no error.
        await(() -> code.getVisibility() == View.VISIBLE);
        assertNull(code.getError());

        code.setText("GIFT-123");
        gift.findViewById(R.id.butSend).performClick();
        await(() -> code.getError() != null);
        // The server knows no licence for "GIFT-123", so the field shows the not-found message and
        // premium stays off.
        assertEquals(premium.getString(R.string.gift_err_license_not_found), code.getError().toString());
        assertFalse(AppUtils.getAccount().isPremiumActive());
    }

    // ---- the rules the premium state rests on

    @Test
    public void purchaseIsValidOnlyForTheTimedProductsWhenPurchased() throws Exception {
        long now = System.currentTimeMillis();
        long three = new Purchase(purchase(AppConstants.THREE_DAY_PRODUCT_ID, 0), "s").getValidUntilMillis() - now;
        long fifteen = new Purchase(purchase(AppConstants.FIFTEEN_DAY_PRODUCT_ID, 0), "s").getValidUntilMillis() - now;
        assertTrue(Math.abs(three - 3 * DAY) < 60000);
        assertTrue(Math.abs(fifteen - 15 * DAY) < 60000);
        // The same product in state 1, or the monthly product, yields 0, meaning not valid.
        assertEquals(0, new Purchase(purchase(AppConstants.THREE_DAY_PRODUCT_ID, 1), "s").getValidUntilMillis());
        assertEquals(0, new Purchase(purchase(AppConstants.SKU_MONTHLY, 0), "s").getValidUntilMillis());
    }

    /**
     * Builds the licence JSON: a Base64 payload with id, email and validTo, plus a Base64 sign
     * field that License refuses, as the next test shows.
     */
    static String forgedLicence(String validTo) throws Exception {
        String payload = new JSONObject().put("id", "L1").put("email", "ann@example.com").put("validTo", validTo).toString();
        return new JSONObject().put("license", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP))
                .put("sign", Base64.encodeToString(new byte[128], Base64.NO_WRAP)).toString();
    }

    @Test
    public void licenceWithoutTheMatchingSignatureIsRefusedAndNotStored() throws Exception {
        License forged = new License(forgedLicence("2099/12/31"), "ann@example.com");
        assertFalse(forged.isValid());
        assertFalse(forged.isActive());
        forged.saveToPreferences(RuntimeEnvironment.getApplication());
        // A licence that isn't valid writes nothing under the licence preference key.
        assertNull(ClarisketchApplication.getDefaultPreferences().getString("mojepeknali-psst", null));
    }

    @Test
    public void purchaseHistoryTakesTheLatestPurchaseAndIgnoresAForgedLicence() throws Exception {
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                purchase(AppConstants.THREE_DAY_PRODUCT_ID, 0), purchase(AppConstants.FIFTEEN_DAY_PRODUCT_ID, 0))));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("a", "b")));
        PurchaseHistory history = new PurchaseHistory(answer);
        // With two purchases, the date taken is the latest expiry, that of the fifteen-day
        // product.
        long latest = history.getPurchaseDate("ann@example.com").getTime();
        assertTrue(Math.abs(latest - System.currentTimeMillis() - 15 * DAY) < 60000);
        // Purchases alone don't count as premium, but the history built from them is a valid
        // cache.
        assertFalse(history.isPremiumFound());
        assertTrue(history.isCacheValid());

        ClarisketchApplication.getDefaultPreferences().edit().putString("mojepeknali-psst", forgedLicence("2099/12/31"))
                .putString("olehlav-psst", "ann@example.com").commit();
        // Built from the stored preferences, the history skips the refused licence, giving date 0
        // and no premium.
        PurchaseHistory licensed = new PurchaseHistory(RuntimeEnvironment.getApplication());
        assertEquals(0, licensed.getPurchaseDate("ann@example.com").getTime());
        assertFalse(licensed.isPremiumFound());
    }

    @Test
    public void sessionExpiresWithItsPurchases() throws Exception {
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchase(AppConstants.THREE_DAY_PRODUCT_ID, 2))));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        // A purchase in state 2 leaves the session with no valid purchase, so it counts as
        // expired.
        EventBus.getDefault().postSticky(new AccountInfoHolder(new PurchaseHistory(answer)));
        UserSession lapsed = new UserSession("u7", "t", "ann@example.com", "Ann");
        assertFalse(lapsed.isNotExpired());
        assertFalse(lapsed.isLoggedInAndValid());

        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchase(AppConstants.THREE_DAY_PRODUCT_ID, 0))));
        EventBus.getDefault().postSticky(new AccountInfoHolder(new PurchaseHistory(answer)));
        // The session rereads the sticky history, now a purchased one, and becomes valid.
        lapsed.refreshFromStore();
        assertTrue(lapsed.isLoggedInAndValid());
        // A session created with no arguments is never logged in.
        assertFalse(new UserSession().isLoggedInAndValid());
    }
}
