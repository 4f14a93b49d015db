/*
 * Reports whether flags contain every bit of the mutable defaultFlags; with 1, flags 3 pass and 2
 * fail.
 */
package com.renteren.storage;

public class ModelUtils {
    public static int defaultFlags = 1;

    public static boolean hasFlag(int flags) {
        return (defaultFlags & flags) == defaultFlags;
    }
}
