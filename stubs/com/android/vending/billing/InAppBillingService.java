// Stand-in for Play's in-app billing service (bound with action com.android.vending.billing.InAppBillingService.BIND):
// answers the asked products with a price, no purchases unless a test adds one to `purchases`/`signatures`,
// and a buy intent whose purchase screen is never completed here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every call in-process with response code 0 and ignores apiVersion and packageName, which
 * Play checks: product details get a fixed price with the SKU as title, and purchases come only
 * from the static lists.
 */
public class InAppBillingService extends Service {
    public static final ArrayList<String> purchases = new ArrayList<String>(), signatures = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return new com.a.a.a.a_2.a_3() {
            public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                try {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$1.99").put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku).putExtra("developerPayload", developerPayload);
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
                return result;
            }
        };
    }
}
