/*
 * Static helpers shared across the app. They cover Android version checks, unit conversion, plane
 * geometry on points, view and window changes, account lookup from the sticky event-bus holder,
 * hashing and formatting, file and bitmap sizing, and alert dialogs. Metrics passed to
 * setDisplayMetrics sit in a static field, and every unit conversion uses them in place of the
 * system metrics. getAccount and getEnvironment never return null; with no posted profile, the
 * account is a new empty session. All dialogs come from one builder with the app's alert style.
 */
package com.renteren.language;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.premium.PremiumSettingsActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AppUtils {

    public enum MediaType { MEDIA_TYPE_IMAGE }

    public static class Env {
        /**
         * Development mode follows the current account's admin flag, so it changes whenever a
         * different session is posted.
         */
        public boolean isDevelopment() { return getAccount().isAdmin(); }
    }

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000, held as a long.
     */
    public static final long millisPerDay = 24L * 60 * 60 * 1000;
    /**
     * Null until setDisplayMetrics is called; until then getDisplayMetrics falls back to the
     * system resources.
     */
    private static DisplayMetrics displayMetrics;

    public static boolean isHoneycombOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }
    public static boolean isHoneycombMr1OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1; }
    public static boolean isIceCreamSandwichMr1OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1; }
    public static boolean isJellyBeanOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; }
    public static boolean isJellyBeanMr1OrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1; }
    public static boolean isKitKatOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }
    public static boolean isLollipopOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

    public static void setDisplayMetrics(DisplayMetrics metrics) { displayMetrics = metrics; }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics != null ? displayMetrics : Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPxFloat(float dp) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()); }
    /**
     * Rounds to the nearest pixel: at a density of 1.5, 3 dp is 4.5 px and rounds to 5.
     */
    public static int dpToPx(float dp) { return Math.round(dpToPxFloat(dp)); }
    public static float spToPx(float sp) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics()); }
    public static float ptToPx(int pt) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, getDisplayMetrics()); }
    /**
     * Divides by the pixel size of one point, which inverts ptToPx; at an xdpi of 144 one point is
     * 2 px, so 10 px gives 5 pt.
     */
    public static float pxToPt(float px) { return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, getDisplayMetrics()); }

    public static float distance(PointF a, PointF b) { return PointF.length(a.x - b.x, a.y - b.y); }

    /**
     * Signed angle in degrees from direction a0→a1 to direction b0→b1. It is not normalized, so
     * the result can lie anywhere between -360 and 360; a along +x and b along +y give 90.
     */
    public static float angle(PointF a0, PointF a1, PointF b0, PointF b1) {
        return (float) Math.toDegrees(Math.atan2(b1.y - b0.y, b1.x - b0.x) - Math.atan2(a1.y - a0.y, a1.x - a0.x));
    }

    /**
     * Perpendicular distance from p to the infinite line through a and b, computed as the
     * cross-product magnitude over |ab|. Example: a=(0,0), b=(4,0), p=(1,3) gives |4*(-3)| / 4 =
     * 3. A zero-length line falls back to the distance from a.
     */
    public static float pointToLineDistance(PointF a, PointF b, PointF p) {
        float len = distance(a, b);
        if (len == 0) return distance(a, p);
        return Math.abs((b.x - a.x) * (a.y - p.y) - (a.x - p.x) * (b.y - a.y)) / len;
    }

    /**
     * Solves p1 + t(p2-p1) = p3 + u(p4-p3), and both t and u in [0,1] means the closed segments
     * meet. Example: (0,0)-(2,2) against (0,2)-(2,0) gives d = -8 and t = u = 0.5, so true.
     * Parallel or collinear pairs (d == 0) return false even when they overlap.
     */
    public static boolean segmentsIntersectF(PointF p1, PointF p2, PointF p3, PointF p4) {
        float d = (p2.x - p1.x) * (p4.y - p3.y) - (p2.y - p1.y) * (p4.x - p3.x);
        if (d == 0) return false;
        float t = ((p3.x - p1.x) * (p4.y - p3.y) - (p3.y - p1.y) * (p4.x - p3.x)) / d;
        float u = ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x)) / d;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1;
    }

    /**
     * Reads only the MSCALE_X entry, which equals the x scale only when the matrix has no rotation
     * or skew.
     */
    public static float getScaleX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Scales the HSV value component, capped at 1, and keeps alpha; a factor of 2 on a value of
     * 0.6 gives 1.0, not 1.2.
     */
    public static int scaleColorBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Alpha drops to 0 before the view becomes visible, so the view starts fully transparent when
     * the fade begins.
     */
    public static void animateShow(final View view, int duration) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration);
    }

    /**
     * Visibility becomes GONE only when the fade ends, so the view keeps its layout space while it
     * animates.
     */
    public static void animateHide(final View view, int duration) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            public void run() { view.setVisibility(View.GONE); }
        });
    }

    /**
     * Climbs the parent chain while the parents are view groups and returns the topmost one. A
     * group with no group parent returns itself; otherwise the result is null.
     */
    public static ViewGroup findParentViewGroup(View view) {
        ViewGroup top = view instanceof ViewGroup ? (ViewGroup) view : null;
        for (ViewParent p = view.getParent(); p instanceof ViewGroup; p = p.getParent()) top = (ViewGroup) p;
        return top;
    }

    /**
     * Returns the nearest ancestor of the given type, starting at the direct parent, so the view
     * itself never matches; returns null when there is none.
     */
    public static <T> T findParentOfType(View view, Class<T> type) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (type.isInstance(p)) return type.cast(p);
        }
        return null;
    }

    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (fullscreen) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Immersive sticky mode needs KitKat; on older versions nothing changes and the method returns
     * false.
     */
    public static boolean hideSystemUi(Activity activity) {
        if (!isKitKatOrLater()) return false;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return true;
    }

    /**
     * Clears all system UI flags and returns whether any were set before.
     */
    public static boolean showSystemUi(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        boolean hidden = decor.getSystemUiVisibility() != 0;
        decor.setSystemUiVisibility(0);
        return hidden;
    }

    public static UserSession getAccount() {
        AccountHolder holder = EventBus.getDefault().getStickyEvent(AccountHolder.class);
        // A missing holder and a holder with a null profile both yield a new empty session.
        return holder != null && holder.getProfile() != null ? holder.getProfile() : new UserSession();
    }

    public static Env getEnvironment() { return new Env(); }

    /**
     * Compares the SHA-1 hex of the install id plus a fixed suffix with a stored preference; a
     * missing preference returns false because equals(null) is false.
     */
    public static boolean isTouchOpen() {
        String key = sha1(ClarisketchApplication.getLocalDatabase().getInstallId() + "ano");
        return key.equals(ClarisketchApplication.getDefaultPreferences().getString("open_touch_pref", null));
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Zero is the success status of the availability check.
        return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
    }

    public static String getString(int resId) { return ClarisketchApplication.getStringRes(resId); }

    public static String getCountText(Resources res, int count, int zeroRes, int oneRes, int twoRes, int nRes) {
        // Picks a resource by count: 0, 1, below 5, then 5 and up, so 7 gives nRes and negative
        // counts fall to twoRes. The count is also the format argument.
        int resId = count == 0 ? zeroRes : count == 1 ? oneRes : count < 5 ? twoRes : nRes;
        return res.getString(resId, count);
    }

    /**
     * Treats the count as milliseconds, so 90,000 formats as 1:30.
     */
    public static String formatCount(int count) { return formatTime(count); }

    /**
     * Truncates to whole seconds and has no hour field: 125,999 ms gives 2:05, and 3,600,000 gives
     * 60:00.
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean stringsEqual(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static boolean isNullOrEmpty(String s) { return s == null || s.length() == 0; }
    /**
     * Unlike isNullOrEmpty, a whitespace-only string counts as blank.
     */
    public static boolean isBlank(String s) { return s == null || s.trim().length() == 0; }

    /**
     * Lowercase hex of the SHA-1 digest of the UTF-8 bytes, 40 characters long; any exception,
     * checked ones included, is rethrown wrapped in a RuntimeException.
     */
    public static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String generateUuid() { return UUID.randomUUID().toString(); }

    /**
     * Derived from the install id, so it stays the same for as long as that id does.
     */
    public static String getDeviceId() { return sha1(ClarisketchApplication.getLocalDatabase().getInstallId()); }

    public static String getSimCountryCode(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
    }

    /**
     * Creates the Clarisketch folder under public Pictures if needed and names the file by the
     * current second, so two calls in the same second get the same name.
     */
    public static Uri getOutputFileUri(MediaType type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Clarisketch");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
    }

    public static float getAvailableSpaceMb(File file) {
        // A path that does not exist yet is measured through its parent directory. The result is
        // in MiB: available bytes divided by 1024 * 1024.
        StatFs stat = new StatFs(file.getParentFile() != null && !file.exists() ? file.getParent() : file.getPath());
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    /**
     * Doubles the factor until the decoded size of 4 bytes per pixel, over the factor squared,
     * fits maxBytes. Example: 4000 x 3000 is 48,000,000 bytes, and with a limit of 10,000,000 it
     * goes 1, 2 (12,000,000), then returns 4 (3,000,000). Long arithmetic keeps large images from
     * overflowing int.
     */
    public static int calculateInSampleSize(int maxBytes, BitmapFactory.Options options) {
        int sampleSize = 1;
        while ((long) options.outWidth * options.outHeight * 4 / ((long) sampleSize * sampleSize) > maxBytes) sampleSize *= 2;
        return sampleSize;
    }

    public static void logElapsedTime(long start, String label) { logElapsedTime(start, label, 0); }

    /**
     * Logs at debug level only when the elapsed wall-clock time reaches the threshold; the
     * two-argument form passes 0.
     */
    public static void logElapsedTime(long start, String label, int thresholdMs) {
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed >= thresholdMs) Log.d("clarisketch", String.format("%s: %d ms", label, elapsed));
    }

    public static AsyncHttpClient createHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(AppConstants.TIMEOUT);
        return client;
    }

    /**
     * Every dialog here starts from this builder, so all share the app's alert style.
     */
    private static AlertDialog.Builder dialog(Context context) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
    }

    public static void showMessageDialog(Context context, String message) {
        dialog(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showAlertDialog(Context context, int titleRes, int messageRes) {
        dialog(context).setTitle(titleRes).setMessage(messageRes).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * The positive button opens the sign-in screen; cancel only dismisses the dialog.
     */
    public static void showLoginRequiredDialog(final Context context) {
        dialog(context).setTitle(R.string.please_signin).setMessage(R.string.login_required)
                .setPositiveButton(R.string.account_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        context.startActivity(new Intent(context, SignInActivity.class));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static void showPremiumDialog(Context context, int titleRes, int messageRes) {
        showPremium(context, context.getString(titleRes), context.getString(messageRes), null);
    }

    public static void showPremiumMessageDialog(Context context, String url) {
        showPremium(context, context.getString(R.string.premium_feature_title), context.getString(R.string.premium_feature_message), url);
    }

    /**
     * With a link, the upgrade button opens it in a view intent; without one, it opens the premium
     * settings screen.
     */
    private static void showPremium(final Context context, String title, String message, final String url) {
        dialog(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.premium_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        context.startActivity(url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                : new Intent(context, PremiumSettingsActivity.class));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
