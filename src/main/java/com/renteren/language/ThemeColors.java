/*
 * Fixed ARGB color constants; NOTIFICATION_COLOR reuses accentColor.
 */
package com.renteren.language;

public class ThemeColors {
    public static final int accentColor = 0xFFE53935;
    public static final int NOTIFICATION_COLOR = accentColor;
    public static final int colorStart = 0xFF1565C0;
    public static final int colorEnd = 0xFF0A3260;
    public static final int errorTextColor = 0xFFD32F2F;
    public static final int gridSolidColor = 0xFFEEEEEE;
    public static final int labelColor = 0xFF616161;
    public static final int lineColor = 0xFFBDBDBD;
    /**
     * Black at alpha 0x22, which is 34 of 255, about 13 percent opaque.
     */
    public static final int tileTint = 0x22000000;
}
