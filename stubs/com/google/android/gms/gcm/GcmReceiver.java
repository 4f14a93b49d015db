// Stand-in for Play services GcmReceiver: hands a received push message on to the app's listener service.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setComponent(null).setPackage(context.getPackageName()));
    }
}
