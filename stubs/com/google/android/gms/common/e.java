// Stand-in for Play services GooglePlayServicesUtil (obfuscated name e): services reported present; errors shown as a dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class e {
    public static int a(Context context) {
        return 0;
    }

    public static Dialog a(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }

    public static boolean b(int errorCode, Activity activity, int requestCode) {
        a(errorCode, activity, requestCode).show();
        return true;
    }
}
