/*
 * Holds one mutable static int, frameDelay, which starts at 16 and is shared by all callers.
 */
package com.renteren.util;

public class Timing {
    public static int frameDelay = 16;
}
