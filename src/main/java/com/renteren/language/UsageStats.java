/*
 * Keeps app usage counters and a rate-dialog flag in the application's default SharedPreferences.
 * Static methods update the stored values directly, and the constructor copies them into public
 * fields once. Values recorded after construction show up only in a new instance.
 */
package com.renteren.language;

import android.content.SharedPreferences;

import com.renteren.clarisketch.ClarisketchApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageStats {

    public int dailyStartCount;
    public int sharingCount;
    public int runCount;
    public boolean rateDialogShown;

    /**
     * Every key falls back to zero or false, so a fresh install yields all-zero counts and an
     * unshown dialog.
     */
    public UsageStats() {
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();

        this.dailyStartCount = prefs.getInt("Usage.StartedDailyCount", 0);
        this.sharingCount = prefs.getInt("Usage.SharingCount", 0);
        this.runCount = prefs.getInt("Usage.RunCount", 0);
        this.rateDialogShown = prefs.getBoolean("Pref.RateDialogShown", false);
    }

    public static void recordRun() {
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();
        String oldDate = prefs.getString("Usage.LastRunDate", "");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        String currDate = fmt.format(new Date());

        SharedPreferences.Editor ed = prefs.edit();

        // The stored day starts as an empty string, which never equals a formatted day, so the
        // first run counts; later runs on the same local day leave the daily count unchanged.
        if (!oldDate.equals(currDate)) {
            ed.putString("Usage.LastRunDate", currDate);
            ed.putInt("Usage.StartedDailyCount",
                    prefs.getInt("Usage.StartedDailyCount", 0) + 1);
        }

        ed.putInt("Usage.RunCount",
                prefs.getInt("Usage.RunCount", 0) + 1);

        // Both increments are staged on one editor and committed together in the background.
        ed.apply();
    }

    public static void setRateDialogShown(boolean value) {
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();
        prefs.edit().putBoolean("Pref.RateDialogShown", value).apply();
    }

    public static void recordShare() {
        SharedPreferences prefs = ClarisketchApplication.getDefaultPreferences();
        prefs.edit().putInt("Usage.SharingCount",
                prefs.getInt("Usage.SharingCount", 0) + 1).apply();

        // The share is counted locally first, then sent as a usage/share analytics event.
        ClarisketchApplication.getDefaultTracker().send(
                new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("usage").setAction("share").build());
    }

}
