/*
 * Collects purchases and merges them with a license record to work out how long premium access
 * lasts. The Bundle constructor parses parallel lists of purchase data and signatures from a
 * billing response and sets a cache deadline. The Context constructor only builds a License and
 * holds no purchases. getPurchaseDate takes the latest purchase expiry and raises it to the
 * license expiry when the license matches. It also sets the flag that isPremiumFound reports, so
 * it must run before that getter.
 */
package com.renteren.clarisketch.account;

import android.content.Context;
import android.os.Bundle;

import com.renteren.language.AppConstants;
import com.renteren.language.Logger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class PurchaseHistory {

    ArrayList<Purchase> purchases = new ArrayList<Purchase>();
    private com.renteren.clarisketch.premium.License billing;
    /**
     * Stays 0 after the Context constructor, so isCacheValid is false for such an instance.
     */
    private long cacheExpiry;
    private boolean premiumFound;

    public PurchaseHistory(Context context){
        billing = new com.renteren.clarisketch.premium.License(context);
    }

    public PurchaseHistory(Bundle response) {
        ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        for (int i = 0; i < purchaseDataList.size(); ++i) {
            String DATA = purchaseDataList.get(i);
            // A signature list shorter than the data list leaves SIGN null for the extra entries
            // instead of failing.
            String SIGN = null;
            if (signatureList.size() > i)
                SIGN = signatureList.get(i);
            try {

                Purchase p=new Purchase(DATA, SIGN);

                purchases.add(p);

            } catch (JSONException e) {
                Logger.error(String.format("Invalid purchase data. Error: %s", e.getMessage()));
            }
        }
        // The cache lasts eight CACHE_TIME_UNITs, counted in milliseconds from construction.
        cacheExpiry = new Date().getTime() + AppConstants.CACHE_TIME_UNIT * 8L;
    }

    public Purchase getLatestPurchase() {
        Purchase result = null;
        if (purchases != null) {
            for (Purchase p : purchases) {
                // The comparison is strictly greater, so a tie keeps the earlier purchase and an
                // expiry of 0 never wins. The result is null when no purchase has a positive
                // expiry.
                if (p.getValidUntilMillis() > (result != null ? result.getValidUntilMillis() : 0))
                    result = p;
            }
        }
        return result;
    }

    public Date getPurchaseDate(String productId) {
        long latestMsec=0;
        premiumFound=false;
        if (purchases != null) {
            for (Purchase p : purchases) {
                latestMsec = Math.max(latestMsec, p.getValidUntilMillis());
            }
        }
        if (billing!=null) {
            if (billing.isActive() && billing.getOwner()!=null && billing.getOwner().equalsIgnoreCase(productId)){
                // The flag is true only when the license expiry beats every purchase expiry. With
                // purchases at 1000 and the license at 2000, the flag is true and the date is
                // 2000. With the license at 1000, the flag is false and the date stays 1000.
                premiumFound=billing.getExpiryMillis()>latestMsec;
                latestMsec=Math.max(latestMsec,billing.getExpiryMillis());
            }
        }
        return new Date(latestMsec);
    }

    public void refreshBilling(Context ctx) {
        com.renteren.clarisketch.premium.License newBi = new com.renteren.clarisketch.premium.License(ctx);
        if (newBi!=null) billing = newBi;
    }

    public boolean isCacheValid() {
        return new Date().getTime()<=cacheExpiry;
    }

    public boolean isPremiumFound() {
        return premiumFound;
    }

    @Override
    public String toString() {
        String result="";
        for(int i=0;i<purchases.size();i++){
            Purchase purchase = purchases.get(i);
            // Entries are numbered from 1, and each line ends in CR LF.
            result+=String.format("%d. %s\r\n",i+1,purchase);
        }
        return result;
    }
}
