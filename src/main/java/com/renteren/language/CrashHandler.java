/*
 * An uncaught-exception handler that logs the throwable with its tag and the thread name, then
 * passes it to whichever default handler was installed when this object was built.
 */
package com.renteren.language;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final String tag;
    /**
     * Captured at construction; if no default handler was set then, nothing runs after the log
     * call.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context, String tag) {
        this.tag = tag;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("clarisketch", String.format("Uncaught exception in %s (thread %s)", tag, thread.getName()), ex);
        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
