package com.renteren.clarisketch;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

// Robolectric makes a new Application for every test in one process: give each a fresh event bus and Picasso singleton.
public class TestClarisketchApplication extends ClarisketchApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
