/*
 * Process-wide application object that keeps shared services in static fields, so any code can
 * reach them through static getters. The constructor stores the context those getters rely on.
 * onCreate then sets up the analytics tracker, starts the document sync service, configures
 * Picasso with a memory cache sized from the heap class, and removes stored server addresses that
 * match known legacy values. Preferences, the local database and trackers are created on first
 * request under locks; the auto-draw animator is created and released on demand.
 */
package com.renteren.clarisketch;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.renteren.clarisketch.media.DocumentService;
import com.renteren.clarisketch.media.TouchPreference;
import com.renteren.language.UsageStats;
import com.dorrivel.imageloader.ClaskImageRequestHandler;
import com.dorrivel.imageloader.ClaskThumbRequestHandler;
import com.dorrivel.imageloader.PageThumbRequestHandler;
import com.dorrivel.pagecurl.PageCurlAnimator;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;

public class ClarisketchApplication extends Application {
    /**
     * Picasso memory cache budget in bytes, set in initImageLoader.
     */
    private static int memoryCacheBytes;
    private static SharedPreferences defaultPrefs;
    /**
     * Set in the constructor; every static helper that reads resources, system services or
     * preferences depends on it.
     */
    private static Context appContext;
    private static LruCache imageCache;
    private TouchPreference appServices;
    private static DocumentService syncService;
    private static PageCurlAnimator autoDrawAnimator;
    private static InstallIdHolder localDatabase;
    private static Object databaseLock = new Object();
    private static Object prefsLock = new Object();
    public  static boolean appendImagePageReady = false;
    public  static String appendImagePageLastDoc;

    public ClarisketchApplication() {
        appContext = this;
    }

    /**
     * Returns one seventh of the app's memory class (in megabytes) as bytes, using the large-heap
     * class when the manifest requests it on Honeycomb or later. For a 64 MB class, 1024*1024*64 =
     * 67108864, and dividing by 7 gives 9586980 bytes after integer division.
     */
    static int computeMemoryCacheSize(Context context) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = LargeMemoryHelper.readLargeMemoryClass(am);
        }

        // Target ~15% of the available heap.
        return 1024 * 1024 * memoryClass / 7;
    }

    public static String getStringRes(int id) {
        return appContext.getResources().getString(id);
    }

    /**
     * Requires initImageLoader to have run, since imageCache is set there.
     */
    public static void clearImageCache() {
        imageCache.evictAll();
    }

    /**
     * Starts the auto-draw animator with the screen size, but only while auto-draw is enabled.
     */
    public static void setScreenSize(Point point) {
        if(autoDrawAnimator != null) {
            autoDrawAnimator.start(point);
        }
    }

    public static void trackScreen(String screenName) {
        com.google.android.gms.analytics.Tracker tracker = getDefaultTracker();
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Enabling creates the animator once; disabling releases and drops it, so a later enable
     * builds a fresh one.
     */
    public static void setAutoDrawEnabled(boolean enabled) {
        if(enabled) {
            if(autoDrawAnimator == null) {
                autoDrawAnimator = new PageCurlAnimator();
            }
        }
        else {
            if(autoDrawAnimator != null) {
                autoDrawAnimator.release();
                autoDrawAnimator = null;
            }
        }
    }

    /**
     * A quarter of the Picasso cache budget; with the 9586980-byte example this is 2396745.
     */
    public static int getImageCacheSize() {
        return memoryCacheBytes / 4;
    }

    public static String getServerShareAddress() {
        SharedPreferences prefs = getDefaultPreferences();
        // Falls back to the bundled default when no address is stored, including after
        // removeLegacyServerAddress has deleted one.
        return prefs.getString("pref_serverShareAddress", getStringRes(R.string.serverDataAddressDefault));
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connecting network as available; a null active network means none.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Synchronized so only one app tracker is ever created; later calls return the cached one.
     */
    public static synchronized com.google.android.gms.analytics.Tracker getDefaultTracker() {
        if (!trackers.containsKey(TrackerId.APP_TRACKER)) {
            com.google.android.gms.analytics.GoogleAnalytics instance = GoogleAnalytics.getInstance(appContext);
            com.google.android.gms.analytics.Tracker tracker = instance.newTracker(R.xml.analytics);
            trackers.put(TrackerId.APP_TRACKER, tracker);
        }
        return trackers.get(TrackerId.APP_TRACKER);
    }

    public static String getAppVersion() {
        String versionName = "unknown";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // do nothing
        }

        return versionName;
    }

    /**
     * The unlocked check skips locking once the instance exists, and the second check inside the
     * lock stops two threads from both creating it.
     */
    public static InstallIdHolder getLocalDatabase() {
        if (localDatabase == null) {
            synchronized (databaseLock) {
                if (localDatabase == null)
                    localDatabase = new InstallIdHolder(appContext);
            }
        }
        return localDatabase;
    }

    public static File getFilesDirectory() {
        return appContext.getFilesDir();
    }

    public static SharedPreferences getDefaultPreferences() {
        synchronized (prefsLock) {
            if (defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            }
            return defaultPrefs;
        }
    }

    /**
     * Makes sure an animator exists, then resets it.
     */
    public static void restartAutoDraw() {
        setAutoDrawEnabled(true);
        if (autoDrawAnimator != null) {
            autoDrawAnimator.reset();
        }
    }

    /**
     * getLargeMemoryClass exists only from API 11; the caller reaches it only after an SDK version
     * check.
     */
    @TargetApi(11)
    private static class LargeMemoryHelper {
        static int readLargeMemoryClass(ActivityManager am) {
            return am.getLargeMemoryClass();
        }
    }

    private static final boolean enableLogging = false;

    private void initImageLoader() {
        // Picasso.setSingletonInstance throws if a singleton already exists, so this must run
        // before any other Picasso use. The single-thread executor makes image requests run one at
        // a time.
        memoryCacheBytes = computeMemoryCacheSize(getApplicationContext());

        imageCache = new LruCache(memoryCacheBytes);
        Picasso.setSingletonInstance(new Picasso
                .Builder(this)
                .memoryCache(imageCache)
                .addRequestHandler(new ClaskThumbRequestHandler())
                .addRequestHandler(new ClaskImageRequestHandler())
                .addRequestHandler(new PageThumbRequestHandler())
                .loggingEnabled(enableLogging)
                .executor(Executors.newSingleThreadExecutor())
                .build());
    }

    public enum TrackerId {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private static HashMap<TrackerId, com.google.android.gms.analytics.Tracker> trackers =
            new HashMap<TrackerId, com.google.android.gms.analytics.Tracker>();

    /**
     * Deletes a stored server share address that equals one of two known legacy values, ignoring
     * case, so getServerShareAddress returns the default instead; any other stored value is kept.
     */
    private void removeLegacyServerAddress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String value = prefs.getString("pref_serverShareAddress", null);
        if (value != null) {
            if (value.equalsIgnoreCase("http://www.drawing-app.example/data") ||
                    value.equalsIgnoreCase("https://19-dot-drawing-app-live.example/data")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("pref_serverShareAddress");
                editor.apply();
            }
        }
    }

    private void initSyncService() {
        // Starts the sync service at most once per process.
        if (syncService == null) {
            syncService = new DocumentService(this);
            syncService.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        getDefaultTracker().setAppName("Clarisketch");

        appServices = new TouchPreference();

        initSyncService();
        initImageLoader();

        removeLegacyServerAddress();

        UsageStats.recordRun();
    }

    @Override
    public void onTerminate()
    {
        if (appServices != null) {
            appServices.unregister();
            appServices = null;
        }

        if (syncService != null) {
            syncService.onDestroy();
            syncService = null;
        }

        super.onTerminate();
    }
}
