/*
 * Static wrappers that write to the Android log under the tag "clarisketch"; report logs at error
 * level with a "REPORT: " prefix.
 */
package com.renteren.language;

import android.util.Log;

public class Logger {
    private static final String TAG = "clarisketch";

    public static void log(String message) { Log.i(TAG, message); }
    public static void warn(String message) { Log.w(TAG, message); }
    public static void error(String message) { Log.e(TAG, message); }
    public static void report(String message) { Log.e(TAG, "REPORT: " + message); }
}
