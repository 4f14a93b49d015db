/*
 * Tracks in-app hints in two ways. Each hint id maps to one bit in a long, and discovered hints
 * are stored as a bitmask in default SharedPreferences under "DiscoveredHints.v2". Separately, an
 * in-memory map records when each hint was shown, which lets callers check whether a hint is
 * visible or has been up long enough. The stored mask and the "pref_hints_on" setting are read
 * lazily into static fields, which stay cached until resetHints or invalidateCache clears them.
 */
package com.renteren.clarisketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

public class Hints {

    /**
     * Set only when a hint is marked shown; hiding a hint does not clear it.
     */
    public static int lastHintId;
    private static SparseArray<Long> hintBits = new SparseArray<Long>();
    private static SparseArray<Long> hintShownTimes = new SparseArray<Long>();
    private static Object lock = new Object();
    private static Long cachedFlags = null;
    private static boolean hintsEnabled = false;

    /**
     * Stores the current time in milliseconds when a hint is shown, which is what isHintDue
     * measures against.
     */
    public static void setHintShown(int hintId, boolean isShown) {
        if (isShown) {
            hintShownTimes.put(hintId, System.currentTimeMillis());
            lastHintId = hintId;
        }
        else
            hintShownTimes.remove(hintId);
    }

    public static void resetHints(Context ctx) {
        synchronized(lock) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putLong("DiscoveredHints.v2", 0);
            // apply writes asynchronously. Clearing cachedFlags makes the next read reload the
            // mask and the enabled setting.
            ed.apply();
            cachedFlags = null;
        }
    }

    public static boolean hasShownHints() {
        return hintShownTimes.size() > 0;
    }

    public static boolean isHintShown(int hintId) {
        return hintShownTimes.get(hintId) != null;
    }

    /**
     * graceInterval is in milliseconds. Example: a hint shown at 1000 with a grace of 500 becomes
     * due once the clock passes 1500. A hint that is not shown is never due.
     */
    public static boolean isHintDue(int hintId, int graceInterval) {
        return hintShownTimes.get(hintId) != null && hintShownTimes.get(hintId) + graceInterval < System.currentTimeMillis();
    }

    /**
     * An id with no mapped bit gets 0, and (flags & 0) == 0 holds, so unknown ids always count as
     * discovered.
     */
    public static boolean isHintDiscovered(Context context, int hintId) {
        long bit = getHintBit(hintId);
        return (getDiscoveredFlags(context) & bit) == bit;
    }

    /**
     * True only if every bit in flags is discovered; passing 0 returns true.
     */
    public static boolean hasFlags(Context context, long flags) {
        return (getDiscoveredFlags(context) & flags) == flags;
    }

    private static long getHintBit(int hintId) {
        // The table is filled on first use, under its own lock, so concurrent first calls do not
        // fill it twice.
        synchronized(hintBits) {
            if (hintBits.size() == 0)
                initHintBits();
            Long bit = hintBits.get(hintId);
            return bit != null ? bit.longValue() : 0;
        }
    }

    private static long getDiscoveredFlags(Context context) {

        if (cachedFlags == null) {
            synchronized(lock) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                cachedFlags = sharedPrefs.getLong("DiscoveredHints.v2", 0);
                hintsEnabled = sharedPrefs.getBoolean("pref_hints_on", true);
            }
        }
        // With hints turned off, the low 32 bits are all set, so every mapped hint reads as
        // already discovered.
        return hintsEnabled ? cachedFlags : 0xFFFFFFFFL;
    }

    /**
     * Forces the next read to reload both the mask and the enabled setting.
     */
    public static void invalidateCache() {
        synchronized(lock) {
            cachedFlags = null;
        }
    }

    public static void markHintDiscovered(Context context, int hintId) {

        final long bit = getHintBit(hintId);
        saveFlags(context, bit);
    }

    private static void saveFlags(Context context, long bit) {

        SharedPreferences sharedPrefs = null;
        {
            synchronized(lock) {
                // Preferences are fetched only when a write or a load may be needed. When the
                // cached mask already holds the bit, sharedPrefs stays null and neither later
                // branch reads it.
                if (cachedFlags == null || (cachedFlags & bit) != bit)
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (cachedFlags == null) {
                    cachedFlags = sharedPrefs.getLong("DiscoveredHints.v2", 0);
                    hintsEnabled = sharedPrefs.getBoolean("pref_hints_on", true);
                }
                // Nothing is persisted while hints are disabled, or when the bit is already set. A
                // bit of 0 is never written, because (flags & 0) != 0 is false.
                if (hintsEnabled && (cachedFlags & bit) != bit) {
                    SharedPreferences.Editor ed = sharedPrefs.edit();
                    cachedFlags |= bit;
                    ed.putLong("DiscoveredHints.v2", cachedFlags);
                    ed.apply();
                }
            }
        }
    }

    private static void initHintBits() {
        hintBits.put(R.id.hint_start_draw, 0x00000001L);
        hintBits.put(R.id.hint_new_drawing, 0x00000002L);
        hintBits.put(R.id.hint_palette_fore, 0x00000004L);
        hintBits.put(R.id.hint_palette_back, 0x00000008L);
        hintBits.put(R.id.hint_mic_mute, 0x00000010L);
        hintBits.put(R.id.hint_mic_unmute, 0x00000020L);
        hintBits.put(R.id.hint_end_draw, 0x00000040L);
        hintBits.put(R.id.hint_play, 0x00000080L);
        hintBits.put(R.id.hint_draw_and_speak, 0x00000100L);
        hintBits.put(R.id.hint_pinch_to_zoom, 0x00000200L);
        hintBits.put(R.id.hint_palette_palette, 0x00000400L);
        hintBits.put(R.id.hint_share, 0x00000800L);
        hintBits.put(R.id.hint_show_menu, 0x00001000L);
        hintBits.put(R.id.hint_enable_fingers, 0x00002000L);

        // This bit stands apart from the contiguous low bits above and is still within the low 32,
        // so the disabled-hints mask covers it too.
        hintBits.put(R.id.hint_last_15_sec, 0x08000000L);

    }
}
