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
        setSpinnerEnabled(false);
        Object[][] statics = {{EventBus.class, "defaultInstance"}, {Picasso.class, "singleton"}, {StorageLocations.class, "rootDir"},
                {ClarisketchApplication.class, "defaultPrefs"}, {ClarisketchApplication.class, "localDatabase"},
                {com.renteren.language.RemovedSketchStore.class, "instance"}, {com.renteren.language.EventBusHolder.class, "instance"}};
        try {
            for (Object[] s : statics) {
                java.lang.reflect.Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Hints.invalidateCache();
        debugLogging = false;
        appVersionName = null;
        InAppBillingService.purchases.clear();
        InAppBillingService.signatures.clear();
        android.content.Intent bind = new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, new android.content.ComponentName(this, InAppBillingService.class),
                org.robolectric.Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
        super.onCreate();
    }

    // The process ends with the test: so do the recorder threads of the app's document service.
    @Override
    public void onTerminate() {
        try {
            java.lang.reflect.Field service = ClarisketchApplication.class.getDeclaredField("syncService");
            service.setAccessible(true);
            Object documents = service.get(null);
            if (documents != null) {
                java.lang.reflect.Field views = documents.getClass().getDeclaredField("documentViews");
                views.setAccessible(true);
                for (Object recorder : ((java.util.Map<?, ?>) views.get(documents)).values())
                    ((com.renteren.clarisketch.media.DocRecorder) recorder).release();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }
}
