/*
 * Converts dimension strings such as "10pt" or "4dp" to pixels through TypedValue.applyDimension
 * with the app's display metrics; a string with no known unit is read as a plain number.
 */
package com.renteren.language;

import android.util.TypedValue;

public class DimenParser {
    private static final String[] UNITS = { "px", "dip", "dp", "sp", "pt", "in", "mm" };
    /**
     * Each entry matches UNITS by position, and "dip" and "dp" both map to DIP.
     */
    private static final int[] TYPES = { TypedValue.COMPLEX_UNIT_PX, TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_DIP,
            TypedValue.COMPLEX_UNIT_SP, TypedValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_IN, TypedValue.COMPLEX_UNIT_MM };

    public static float parse(String value) {
        String s = value.trim();
        for (int i = 0; i < UNITS.length; i++) {
            if (s.endsWith(UNITS[i])) {
                // Strips the suffix and surrounding spaces, e.g. " 1.5 dp " becomes 1.5 in DIP; a
                // malformed number throws NumberFormatException.
                float number = Float.parseFloat(s.substring(0, s.length() - UNITS[i].length()).trim());
                return TypedValue.applyDimension(TYPES[i], number, AppUtils.getDisplayMetrics());
            }
        }
        // No suffix matched, so the number is returned unconverted, as pixels.
        return Float.parseFloat(s);
    }

    public static float parseOrDefault(String value, float defaultValue) {
        // Null gives the default; any other string, even a malformed one, goes through parse.
        return value != null ? parse(value) : defaultValue;
    }
}
