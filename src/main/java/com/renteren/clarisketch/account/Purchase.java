/*
 * Parses one in-app purchase record from its JSON text and keeps that text and its signature next
 * to the parsed fields. The constructor reads the fields, then sets an expiry for the two timed
 * products counted from the current clock, not from the recorded purchase time, and finally stores
 * an encoded copy of the order id. getValidUntilMillis gives that expiry only while the state is
 * 0, so callers comparing purchases see every other state as 0.
 */
package com.renteren.clarisketch.account;

import android.util.Base64;

import com.renteren.language.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private String packageName, purchaseToken, orderId, productId, developerPayload, encodedOrderId;
    private int purchaseState;
    private Date purchaseTime;
    private Calendar validUntil;
    private boolean autoRenewing;
    private String rawData, signature;

    public Purchase(String data, String signature) throws JSONException {
        JSONObject jsonObject=new JSONObject(data);
        packageName = jsonObject.getString("packageName");
        // A missing purchaseState becomes -1, which skips both expiry branches and makes
        // getValidUntilMillis return 0.
        purchaseState = jsonObject.optInt("purchaseState", -1);
        purchaseToken = jsonObject.getString("purchaseToken");
        orderId = jsonObject.optString("orderId");
        productId = jsonObject.getString("productId");
        developerPayload = jsonObject.getString("developerPayload");
        purchaseTime=new Date(jsonObject.optLong("purchaseTime",0));
        autoRenewing=jsonObject.optBoolean("autoRenewing");
        this.rawData =data;
        this.signature =signature;
        validUntil = Calendar.getInstance();
        // Starting at epoch means any other product id, or any state other than 0, keeps an expiry
        // of 0 ms. For example, a three-day id with state 0 parsed at noon expires at noon three
        // days later.
        validUntil.setTimeInMillis(0);
        if (AppConstants.THREE_DAY_PRODUCT_ID.equals(productId)) {
            if (purchaseState==0) {
                validUntil.setTime(new Date());
                validUntil.add(Calendar.DATE, 3);
            }
        }
        else if (AppConstants.FIFTEEN_DAY_PRODUCT_ID.equals(productId)) {
            if (purchaseState==0) {
                validUntil.setTime(new Date());
                validUntil.add(Calendar.DATE, 15);
            }
        }
        obfuscateOrderId();
    }

    private void obfuscateOrderId() {
        String obfuscated="";
        for(int i=0;i<orderId.length();i++)
            obfuscated+=(char)(orderId.charAt(i)^70);
        encodedOrderId=Base64.encodeToString(obfuscated.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public long getValidUntilMillis(){
        if (purchaseState==0)
            return validUntil.getTimeInMillis();
        return 0;
    }

    public String getRawData() {
        return rawData;
    }
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString(){
        // Both dates print as day.month.year hour:minute with no leading zeros on day and month.
        return String.format("OrderId: %s, ProductId: %s, Purchased at: %s, Valid to: %s, State: %d",
                orderId,
                productId,
                new SimpleDateFormat("d.M.yyyy HH:mm").format(purchaseTime),
                new SimpleDateFormat("d.M.yyyy HH:mm").format(validUntil.getTime()),
                purchaseState);
    }

}
