package com.renteren.clarisketch;

import com.android.vending.billing.InAppBillingService;
import com.renteren.language.StorageLocations;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

// Robolectric makes a new Application for every test in one process: give each a fresh event bus, Picasso singleton,
// storage root, preferences and hint cache, as a new process would have.
public class TestClarisketchApplication extends ClarisketchApplication {
    @Override
    public void onCreate() {
        setAutoDrawEnabled(false);
        // Each pair is a class and one of its static fields. All are set to null before
        // super.onCreate(), so nothing the app builds there sees the previous test's object.
        Object[][] statics = {{EventBus.class, "defaultInstance"}, {Picasso.class, "singleton"}, {StorageLocations.class, "rootDir"},
                {ClarisketchApplication.class, "defaultPrefs"}, {ClarisketchApplication.class, "localDatabase"},
                {com.renteren.language.RemovedSketchStore.class, "instance"}, {com.renteren.language.EventBusHolder.class, "instance"}};
        try {
            for (Object[] s : statics) {
                // getDeclaredField looks only at that exact class, not its superclasses. A renamed
                // field makes every test here throw.
                java.lang.reflect.Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Hints.invalidateCache();
        appendImagePageReady = false;
        appendImagePageLastDoc = null;
        // Billing purchases and signatures are static and shared by all tests. They are cleared so
        // one test's purchase is not seen in the next.
        InAppBillingService.purchases.clear();
        InAppBillingService.signatures.clear();
        // Maps the billing bind intent to the binder of a local InAppBillingService, so the app's
        // bindService call gets a connection.
        android.content.Intent bind = new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, new android.content.ComponentName(this, InAppBillingService.class),
                org.robolectric.Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
        // Runs last, after every reset, so the app starts on the fresh state.
        super.onCreate();
    }

    // The process ends with the test: so do the recorder threads of the app's document service, and their encoders
    // finish before the next test's event bus is made (their last state events would reach its screen otherwise).
    @Override
    public void onTerminate() {
        try {
            // Null when the test never created the document service; then there are no recorders
            // to stop.
            Object documents = field(ClarisketchApplication.class, null, "syncService");
            if (documents != null) {
                for (Object recorder : ((java.util.Map<?, ?>) field(documents.getClass(), documents, "documentViews")).values()) {
                    ((com.renteren.clarisketch.media.DocRecorder) recorder).release();
                    Object voice = field(recorder.getClass(), recorder, "encoder");
                    Thread thread = (Thread) field(voice.getClass(), voice, "thread");
                    // Waits at most 10 s per thread. A thread still running after that is left
                    // alive and teardown goes on.
                    if (thread != null) thread.join(10000);
                    Object sink = field(voice.getClass(), voice, "sink");
                    // Only an AmrChunkEncoder sink has a worker thread to wait for; any other sink
                    // skips the second join.
                    Thread worker = sink instanceof com.renteren.clarisketch.media.AmrChunkEncoder ? (Thread) field(sink.getClass(), sink, "workerThread") : null;
                    if (worker != null) worker.join(10000);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
