/*
 * Drives the drawing screen's share and export features under Robolectric against a
 * ClarisketchServer that is started for each test and stopped after it. setUp writes that server's
 * url into the share-address preference and registers a text/plain send app, so shares go to this
 * server and the E-mail target has an app to resolve to. Each test calls drawnSketch first: it
 * opens the drawing screen through the launcher, records one stroke and sets activity and view,
 * which touch, shareForm and the assertions rely on. Background work is observed by polling with
 * await, which idles the main looper between checks so results posted to the UI thread get
 * delivered.
 */
package com.renteren.clarisketch.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.android.vending.billing.InAppBillingService;
import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.AccountJobsTest;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.draw.DrawingView;
import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;
import com.renteren.language.LanguageRegistry;
import com.renteren.server.ClarisketchServer;
import com.renteren.share.ShareDialog;
import com.renteren.share.ShareItemView;
import com.renteren.share.UploadDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Sharing from the drawing screen: upload and link, progress and cancel, errors, and SVG export, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AccountJobsTest.SystemAccountManager.class)
public class ShareJobsTest {
    /**
     * Fresh for each test: server is created in setUp and stopped in tearDown, while activity and
     * view stay null until drawnSketch sets them.
     */
    ClarisketchServer server;
    Application app;
    DrawingActivity activity;
    DrawingView view;

    @Before
    public void setUp() throws Exception {
        server = ClarisketchServer.start(0);
        app = RuntimeEnvironment.getApplication();
        setServer(server.url());
        // Gives the E-mail share target an app to resolve to; the first test later swaps it for a
        // non-mail app to check the case where no mail app is installed.
        installSendApp("com.google.android.gm", "Gmail");
    }

    /**
     * Builds a ResolveInfo for an activity named after the package, so "com.google.android.gm"
     * gives "com.google.android.gm.ComposeActivity", shows the given label as is, and registers it
     * for ACTION_SEND of type text/plain.
     */
    void installSendApp(String packageName, String label) {
        ResolveInfo sendApp = new ResolveInfo();
        sendApp.activityInfo = new ActivityInfo();
        sendApp.activityInfo.name = packageName + ".ComposeActivity";
        sendApp.activityInfo.packageName = packageName;
        sendApp.activityInfo.applicationInfo = new ApplicationInfo();
        sendApp.activityInfo.applicationInfo.packageName = packageName;
        sendApp.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sendApp);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the address the app shares to; tests call it again mid-test to point later shares at a
     * failing address.
     */
    static void setServer(String url) {
        ClarisketchApplication.getDefaultPreferences().edit().putString("pref_serverShareAddress", url).commit();
    }

    /**
     * Polls for up to 30 seconds: each pass checks done, runs pending main-looper tasks, fails
     * with "timed out" once past the deadline, then sleeps 20 ms; if done is already true it
     * returns without idling.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Depth-first search of the view tree that returns the first DrawingView in child order, or
     * null when there is none.
     */
    static DrawingView find(View v) {
        if (v instanceof DrawingView) return (DrawingView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            DrawingView d = find(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    /**
     * Sends one single-pointer event straight to the DrawingView, with the down time and the event
     * time both set to now and no meta state.
     */
    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    // launcher -> new drawing FAB -> drawing screen; record, draw one stroke, stop until the idle menu is back
    void drawnSketch() throws Exception {
        // The activity started by the new-drawing button is taken from the shadow application and
        // built with that intent, so the drawing screen receives the launcher's extras.
        ClarisketchActivity launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        launcher.findViewById(R.id.butNewDrawing).performClick();
        activity = Robolectric.buildActivity(DrawingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        view = find(activity.getWindow().getDecorView());
        activity.findViewById(R.id.record).performClick();
        // Touches are sent only after the view reports that it is drawing, so the stroke lands in
        // the recording.
        await(view::isDrawing);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Ten moves along the line from (110,105) to (200,150), stepping 10 in x and 5 in y; the
        // last move and the UP share the point (200,150).
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 + 5 * i);
        touch(MotionEvent.ACTION_UP, 200, 150);
        // Recording is stopped with a Command rather than a click; the helper then waits until the
        // share button is visible again.
        activity.onCommand(new Command(CommandType.StopRecording));
        await(() -> activity.findViewById(R.id.share).isShown());
    }

    // Share button -> name, privacy, language dialog -> Send
    AlertDialog shareForm(String name) {
        // Idling runs the fragment transaction, so the ShareDialog fragment and its AlertDialog
        // exist before they are looked up by tag.
        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareDialog")).getDialog();
        ((EditText) form.findViewById(R.id.editSketchName)).setText(name);
        // Send can leave the form open, as it does for a blank name, so the form is returned for
        // callers to check its field error or dismiss it.
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return form;
    }

    /**
     * Waits for a showing alert dialog and reads its message, then dismisses it and resets the
     * shadow so the next call waits for a new dialog instead of finding this one.
     */
    String awaitMessage() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * Returns once the latest dialog is a ShareDialog; callers reset ShadowDialog before a second
     * share so an older ShareDialog is not returned.
     */
    ShareDialog awaitLink() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareUploadsOnceStoresTheIdAndOffersTheLink() throws Exception {
        drawnSketch();
        // A name made of a single space gets the empty_name error on the field, and nothing
        // reaches the server.
        AlertDialog form = shareForm(" ");
        assertEquals(app.getString(R.string.empty_name), ((EditText) form.findViewById(R.id.editSketchName)).getError().toString());
        assertTrue(server.sketches.isEmpty());
        form.dismiss();

        shareForm("Sun and sea");
        // The upload dialog is taken right after Send, before the upload finishes, so it can still
        // be checked after the link dialog replaces it.
        UploadDialog upload = (UploadDialog) ShadowDialog.getLatestDialog();
        ShareDialog link = awaitLink();
        assertEquals(100, ((ProgressBar) upload.findViewById(R.id.progress)).getProgress());
        assertFalse(upload.isShowing());
        assertEquals(1, server.sketches.size());
        String skid = server.sketches.keySet().iterator().next();
        String path = view.getDocumentPath();
        // The document is read back until its title holds the sketch id the server assigned; an
        // exception while reading counts as not done yet.
        await(() -> { try { return skid.equals(new DocumentStore(path).getTitle()); } catch (Exception e) { return false; } });
        DocumentStore stored = new DocumentStore(path);
        // The typed name comes back through getDocumentId, the version is 1, and getFileName holds
        // the code of the default language.
        assertEquals("Sun and sea", stored.getDocumentId());
        assertEquals(1, stored.getVersion());
        assertEquals(LanguageRegistry.getInstance().getLanguages().get(LanguageRegistry.getInstance().getDefaultIndex()).code, stored.getFileName());

        GridView targets = (GridView) link.findViewById(R.id.gridView);
        // Position 0 starts a send to the Gmail package, with the share text built around the
        // sketch url.
        targets.performItemClick(null, 0, 0);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        // The link is the server url with "/data" replaced; for example, ".../data" with skid
        // "abc" becomes ".../sketch/abc".
        String url = server.url().replace("/data", "/sketch/" + skid);
        assertEquals(app.getString(R.string.share_email_text, url), mail.getStringExtra(Intent.EXTRA_TEXT));
        // Finds the Facebook target's position by its label.
        int fb = 0;
        while (!"Facebook".equals(((ShareItemView) targets.getAdapter().getView(fb, null, targets)).label.getText().toString())) fb++;
        targets.performItemClick(null, fb, 0);
        Intent facebook = shadowOf(app).getNextStartedActivity();
        // Facebook is opened as ACTION_VIEW on the sharer url with the link appended.
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + url, facebook.getDataString());

        // no mail app on the device: the E-mail entry finds no app for mailto and just closes
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.google.android.gm");
        installSendApp("org.example.notes", "Notes");
        // Clears the recorded dialogs so awaitLink waits for the new ShareDialog, not the one from
        // the first share.
        ShadowDialog.reset();
        shareForm("Sun and sea");
        ShareDialog noMail = awaitLink();
        // A second share of the same document adds no sketch on the server.
        assertEquals(1, server.sketches.size());
        targets = (GridView) noMail.findViewById(R.id.gridView);
        int email = 0;
        while (!"E-mail".equals(((ShareItemView) targets.getAdapter().getView(email, null, targets)).label.getText().toString())) email++;
        // With activity checking on, starting an activity that no app resolves throws instead of
        // being recorded; the E-mail entry is expected to close the dialog in that case.
        shadowOf(app).checkActivities(true);
        targets.performItemClick(null, email, 0);
        assertFalse(noMail.isShowing());
    }

    @Test
    public void uploadDialogCancelStopsTheShareAndALaterShareStillWorks() throws Exception {
        drawnSketch();
        shareForm("Sun and sea");
        UploadDialog upload = (UploadDialog) ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        upload.findViewById(R.id.butCancel).performClick();
        assertFalse(upload.isShowing());
        // About two seconds of looper idling and 20 ms sleeps give a late upload time to arrive
        // before the test checks that none did.
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        assertTrue(server.sketches.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        shareForm("Sun and sea");
        awaitLink();
        assertEquals(1, server.sketches.size());
    }

    @Test
    public void shareErrorsGiveTheirMessages() throws Exception {
        drawnSketch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, pressing Share gives the no_network message without opening the
        // form; the saved network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.share).performClick();
        assertEquals(app.getString(R.string.no_network), awaitMessage());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A wrong path on the running server gives err_sharing_server_error.
        setServer(server.url() + "/missing");
        shareForm("Sun and sea");
        assertEquals(app.getString(R.string.err_sharing_server_error), awaitMessage());

        // Pointing at port 1 on the local host gives err_sharing_bad_connection, and none of the
        // failed shares stored a sketch.
        setServer("http://127.0.0.1:1/data");
        shareForm("Sun and sea");
        assertEquals(app.getString(R.string.err_sharing_bad_connection), awaitMessage());
        assertTrue(server.sketches.isEmpty());
    }

    @Test
    public void staleSignInIsRefreshedAndTheUploadRetriedOnce() throws Exception {
        // Ann's server record and her system account both hold the sha1 of "secret1", the password
        // that the refresh is expected to use.
        server.users.put("ann@example.com", new String[]{"u7", AppUtils.sha1("secret1"), "Ann", "Smith", "com.renteren.clarisketch"});
        Account ann = new Account("ann@example.com", "com.renteren.clarisketch");
        AccountManager.get(app).addAccountExplicitly(ann, AppUtils.sha1("secret1"), null);
        drawnSketch();
        // A sticky AccountHolder with the token "stale", which the server does not know, makes the
        // share run as Ann.
        EventBus.getDefault().postSticky(new AccountHolder(new UserSession(ann, "stale", "u7", "Ann", "Smith")));

        shareForm("Sun and sea");
        awaitLink();
        String skid = server.sketches.keySet().iterator().next();
        // The retried upload belongs to Ann, and the session now holds a token the server maps to
        // her.
        assertEquals("ann@example.com", server.owners.get(skid));
        assertEquals("ann@example.com", server.tokens.get(AppUtils.getAccount().getAuthToken()));

        // the password was changed elsewhere: the refresh gets no token and the session keeps its own
        server.users.get("ann@example.com")[1] = AppUtils.sha1("secret2");
        EventBus.getDefault().postSticky(new AccountHolder(new UserSession(ann, "stale", "u7", "Ann", "Smith")));
        ShadowDialog.reset();
        shareForm("Sun and sea");
        // With the hashes no longer matching, the refresh fails, the share reports
        // err_sharing_server_error, and the session still holds "stale".
        assertEquals(app.getString(R.string.err_sharing_server_error), awaitMessage());
        assertEquals("stale", AppUtils.getAccount().getAuthToken());
    }

    @Test
    public void serverRefusalOfPremiumSharingGivesItsMessage() throws Exception {
        // Adds a purchase of the three-day product with payload "u7", plus a signature, to
        // InAppBillingService; with it, the share is expected to be refused with
        // cannot_share_premium_no_subscription and no upload.
        InAppBillingService.purchases.add(new JSONObject().put("packageName", "com.renteren.clarisketch").put("orderId", "GPA.1")
                .put("productId", AppConstants.THREE_DAY_PRODUCT_ID).put("purchaseState", 0).put("purchaseToken", "pt").put("developerPayload", "u7").toString());
        InAppBillingService.signatures.add("sig");
        drawnSketch();
        shareForm("Sun and sea");
        assertEquals(app.getString(R.string.cannot_share_premium_no_subscription), awaitMessage());
        assertTrue(server.sketches.isEmpty());
    }

    @Test
    public void exportSvgSendsAnSvgFileWithTheStroke() throws Exception {
        drawnSketch();
        assertTrue(activity.findViewById(R.id.export_svg).isShown());
        activity.findViewById(R.id.export_svg).performClick();
        // Export finishes in the background, so the test waits until an activity start is
        // recorded.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND of type image/svg+xml whose EXTRA_STREAM uri path names
        // the exported file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/svg+xml", send.getType());
        File svg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(svg.getName().endsWith(".svg"));
        String content = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
        // The file content doubles as the failure message; it must be XML with a path element
        // whose d data starts with a move command.
        assertTrue(content, content.startsWith("<?xml") && content.contains("<path") && content.contains(" d=\"M"));
    }
}
