// Stand-in for Play services GooglePlayServicesUtil: services reported present; errors shown as a dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always 0, meaning SUCCESS, whatever the device; the library checks the installed
        // services.
        return 0;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        getErrorDialog(errorCode, activity, requestCode).show();
        return true;
    }
}
