/*
 * Drives the push-message features under Robolectric. Each test points the app's share-server
 * preference at a freshly started ClarisketchServer, then plays Android's part itself: it builds
 * the launcher activity, runs the registration and listener services by hand, and reads the shadow
 * notification manager and the queues of started intents. The helpers seed the server with promo
 * sketches, build GCM receive intents and locate the files a message leaves behind. `await` idles
 * the main looper while background work finishes. setUp initialises StorageLocations with the
 * application before the tests build StorageLocations objects for file paths.
 */
package com.renteren.clarisketch.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renteren.clarisketch.ClarisketchActivity;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.DrawingActivity;
import com.renteren.clarisketch.R;
import com.renteren.language.AppConstants;
import com.renteren.language.StorageLocations;
import com.renteren.server.ClarisketchServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Push messages as Android runs them: registration from the launcher, token refresh, a message delivered to the
// listener service, the launcher's banner and the notification's tap, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * A fresh server is used for each test, started in setUp and stopped in tearDown; the tests
     * seed and read its maps (pushTokens, sketches, promos) directly.
     */
    ClarisketchServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port argument 0 is passed, and the tests reach the server only through url().
        server = ClarisketchServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, unlike apply(), so the address is in place before any
        // activity or service reads it.
        prefs.edit().putString("pref_serverShareAddress", server.url()).commit();
        StorageLocations.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the condition every 20 ms for at most 20 seconds, idling the main looper on each pass
     * so results posted back to the main thread by background work get run; it throws
     * AssertionError on timeout. The condition is checked before the first idle, so an already
     * true condition returns without running queued tasks.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Drains the application's queue of started-service intents until one targets the given class;
     * intents for other services are consumed and dropped. Null means no matching start was queued
     * since the last drain, so a single start is found only once.
     */
    Intent nextStarted(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }

    /**
     * Runs one RegistrationIntentService job synchronously on the test thread through create,
     * handleIntent and destroy, with the intent the app queued.
     */
    void register(Intent intent) {
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent().destroy();
    }

    /**
     * Builds the intent a GCM message arrives with and starts MyGcmListenerService with it. Title
     * and message are percent-encoded and the message carries HTML tags, so the tests can check
     * decoding. The token is "t" plus the id, matching what promo stores on the server, so id 5
     * gets t5. A null sketch or url leaves that extra out.
     */
    void deliver(String type, long id, String sketch, String url) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("msgType", type).putExtra("msgid", Long.toString(id)).putExtra("token", "t" + id)
                .putExtra("title", "News%20" + id).putExtra("message", "Try%20<b>this</b>").putExtra("notify", "true");
        if (sketch != null) push.putExtra("sketch", sketch);
        if (url != null) push.putExtra("url", url);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
    }

    /**
     * Seeds the server with the sketch bytes under skid and a promo entry that maps the message id
     * to its token and sketch id. It returns the bytes, for example "clask sk5" for sk5, so a test
     * can compare them with the downloaded copy.
     */
    byte[] promo(long id, String skid) {
        byte[] clask = ("clask " + skid).getBytes();
        server.sketches.put(skid, clask);
        server.promos.put(Long.toString(id), new String[]{"t" + id, skid});
        return clask;
    }

    /**
     * Counts every notification the shadow notification manager holds at this moment, across all
     * ids.
     */
    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /**
     * A received message is stored as <id>.msg in the messages directory.
     */
    File messageFile(long id) {
        return new File(new StorageLocations().getMessagesDir(), id + ".msg");
    }

    /**
     * A message's downloaded sketch lands as <skid>.msg.clask in the base directory.
     */
    File sketchFile(String skid) {
        return new File(new StorageLocations().getBaseDir(), skid + ".msg.clask");
    }

    @Test
    public void launcherRegistersOnceAndTokenRefreshRegistersAgain() throws Exception {
        // Launching with no token recorded queues the registration service, which the test then
        // runs itself.
        Robolectric.buildActivity(ClarisketchActivity.class).setup();
        register(nextStarted(RegistrationIntentService.class));

        String sent = server.pushTokens.get(ClarisketchApplication.getLocalDatabase().getInstallId());
        // The body the server received for this install must carry the language and a country.
        // sent is kept so it can be compared with the body sent after a refresh.
        assertTrue(sent, sent.contains("\"language\":\"en\"") && sent.contains("\"country\""));
        assertTrue(prefs.getBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false));
        // Checks the English topic subscription that registration recorded in that preference set.
        assertTrue(app.getSharedPreferences("com.google.android.gms.gcm", 0).getStringSet("topics", null).contains("/topics/en"));
        // Once the token is marked as sent, a second launch starts no registration.
        Robolectric.buildActivity(ClarisketchActivity.class).setup();
        assertNull(nextStarted(RegistrationIntentService.class));

        // A token refresh queues registration again even though the sent flag is set, and the new
        // upload must differ from the first.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        register(nextStarted(RegistrationIntentService.class));
        assertNotEquals(sent, server.pushTokens.get(ClarisketchApplication.getLocalDatabase().getInstallId()));
    }

    @Test
    public void serverErrorLeavesRegistrationUnrecorded() throws Exception {
        // A path the server does not serve makes the token upload fail.
        prefs.edit().putString("pref_serverShareAddress", server.url() + "/none").commit();
        Robolectric.buildActivity(ClarisketchActivity.class).setup();
        register(nextStarted(RegistrationIntentService.class));
        // A failed upload leaves the sent flag false and stores nothing, so the next launch queues
        // registration again.
        assertFalse(prefs.getBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false));
        assertTrue(server.pushTokens.isEmpty());
        Robolectric.buildActivity(ClarisketchActivity.class).setup();
        assertNotNull(nextStarted(RegistrationIntentService.class));
    }

    @Test
    public void messageIsSavedWithItsSketchNotifiedAndShown() throws Exception {
        // The launcher is created first so the test can see its banner pick up the message when it
        // arrives.
        ClarisketchActivity launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        byte[] clask = promo(5, "sk5");
        deliver("PromoMessage", 5, "sk5", null);
        // The banner view's tag holds the shown message id as a Long, hence 5L rather than 5.
        assertEquals(5L, launcher.findViewById(R.id.message).getTag());
        assertTrue(messageFile(5).exists());
        // The sketch named in the message is downloaded byte for byte from the server into the
        // base directory.
        assertArrayEquals(clask, Files.readAllBytes(sketchFile("sk5").toPath()));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // %20 decodes to a space in both fields; the notification text keeps two spaces where the
        // tag stood, while the banner later shows "Try this".
        assertEquals("News 5", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try  this", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The id of the last notified message is remembered in preferences, so delivering id 5
        // again adds no second notification.
        assertEquals(5, prefs.getLong("NotificationMsg.id", 0));

        deliver("PromoMessage", 5, "sk5", null);   // the same message again
        assertEquals(1, notifications());
    }

    @Test
    public void otherTypesMissingSketchesAndLimitsAreRespected() throws Exception {
        // Message types other than PromoMessage are not stored.
        deliver("Other", 6, null, "example.com");
        assertFalse(messageFile(6).exists());

        deliver("PromoMessage", 7, "gone", null);   // the server has no such sketch
        // A sketch missing on the server still leaves the message saved, but nothing is downloaded
        // and no notification is shown.
        assertTrue(messageFile(7).exists());
        assertFalse(sketchFile("gone").exists());
        assertEquals(0, notifications());

        // With the limit set to never, messages are stored but none is notified.
        prefs.edit().putString("pref_notification_limit", "never").commit();
        deliver("PromoMessage", 8, null, "example.com");
        assertTrue(messageFile(8).exists());
        assertEquals(0, notifications());

        // With a monthly limit, only the first of two messages delivered back to back gets a
        // notification.
        prefs.edit().putString("pref_notification_limit", "monthly").commit();
        deliver("PromoMessage", 9, null, "example.com");
        deliver("PromoMessage", 10, null, "example.com");
        assertEquals(1, notifications());
    }

    /**
     * Builds a launcher and waits until its banner becomes visible, because the stored message is
     * loaded in the background.
     */
    ClarisketchActivity launcherWithBanner() throws Exception {
        ClarisketchActivity launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        final View banner = launcher.findViewById(R.id.message);
        await(() -> banner.getVisibility() == View.VISIBLE);
        return launcher;
    }

    @Test
    public void bannerOpensTheAddressOrTheSketchAndStaysClosed() throws Exception {
        deliver("PromoMessage", 11, null, "example.com/news");
        ClarisketchActivity launcher = launcherWithBanner();
        TextView text = (TextView) launcher.findViewById(R.id.msgText);
        assertEquals("Try this", text.getText().toString());
        text.performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/news", view.getDataString());
        // Clicking the text records the message as read.
        assertEquals(11, prefs.getLong("LastReadedMessage.Id", 0));

        promo(12, "sk12");
        // A message with a sketch opens DrawingActivity on the downloaded file instead of a
        // browser.
        deliver("PromoMessage", 12, "sk12", null);
        launcher = launcherWithBanner();
        launcher.findViewById(R.id.msgText).performClick();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(sketchFile("sk12").getAbsolutePath(), open.getStringExtra("docFilePath"));

        // A launch after both messages were read removes their files in the background and hides
        // the banner. The extra idle runs any main-thread work still queued after the files
        // vanished.
        launcher = Robolectric.buildActivity(ClarisketchActivity.class).setup().get();
        await(() -> !messageFile(11).exists() && !messageFile(12).exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, launcher.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void notificationTapOpensTheLauncherWithTheMessageAndAsksForLimits() throws Exception {
        // Two messages are delivered, yet the test reads only the first notification, whose tap
        // intent is then replayed as the launcher's start intent.
        deliver("PromoMessage", 13, null, "example.com");
        deliver("PromoMessage", 14, null, "example.com/second");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        ClarisketchActivity launcher = Robolectric.buildActivity(ClarisketchActivity.class, tap).setup().get();
        final View banner = launcher.findViewById(R.id.message);
        await(() -> banner.getVisibility() == View.VISIBLE);
        // The banner shows the newer message, 14, and the tap also opens the dialog asking for a
        // notification limit.
        assertEquals(14L, banner.getTag());
        assertNotNull(launcher.getSupportFragmentManager().findFragmentByTag("AskNotificationLimitsDialog"));
        // Closing the banner marks message 14 as read.
        launcher.findViewById(R.id.butCloseMessage).performClick();
        assertEquals(14, prefs.getLong("LastReadedMessage.Id", 0));
    }
}
