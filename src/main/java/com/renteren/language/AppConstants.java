/*
 * Shared constant preference keys, header names, product ids and numeric settings.
 */
package com.renteren.language;

public class AppConstants {
    public static final String PREF_INSTALL_ID = "pref_installId";
    public static final String PREF_GCM_TOKEN_SENT = "pref_gcmTokenSent";
    public static final String HEADER_USER_ID = "X-Clask-User-Id";
    public static final String HEADER_AUTH_TOKEN = "X-Clask-Auth-Token";
    public static final String SKU_MONTHLY = "clarisketch_premium_monthly";
    public static final String SKU_YEARLY = "clarisketch_premium_yearly";
    public static final String THREE_DAY_PRODUCT_ID = "clarisketch_premium_3days";
    public static final String FIFTEEN_DAY_PRODUCT_ID = "clarisketch_premium_15days";
    public static final int TIMEOUT = 20000;
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    public static final long CACHE_TIME_UNIT = 60L * 60 * 1000;
    /**
     * Thirty days is 2,592,000,000 ms; the L suffix makes the product long, because this value
     * exceeds the int maximum of 2,147,483,647.
     */
    public static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;
    public static final int DEFAULT_DURATION = 100;
    public static final int END_MARGIN = 1000;
}
