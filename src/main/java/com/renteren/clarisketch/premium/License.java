/*
 * Holds a signed license, given directly with an owner name or read from the default shared
 * preferences, and decides whether it is genuine and unexpired. Both constructors end in verify(),
 * which parses the stored JSON wrapper, checks its "sign" entry against its "license" payload with
 * an embedded RSA public key, and only then fills the id, email and expiry. isActive() combines
 * the validity flag with the expiry, and saveToPreferences() writes the raw JSON and owner back
 * only when both hold, so a later load re-verifies them.
 */
package com.renteren.clarisketch.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.renteren.language.AppUtils;
import com.renteren.language.Logger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class License {
    /**
     * Base64 X.509 encoding of the RSA public key that verify() checks every signature against.
     */
    private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCl+OK/P2d9cwQNAcHaX0a8VS1QyHQHcM32ZYAru/bkJ/0X2pCpqgOsGePEKpa33vxyn4XiTufYmkZp364mkNZ+thun7lwarpgqfgxtaf9NdY+gCHIpIyH/syRrqrJCRCXRRXJ3coBbRaY/eMYtXX4/vTBqxISMBTHF4SdBzABZwIDAQAB";

    /**
     * Raw wrapper JSON as received, kept unparsed so it can be persisted and checked again on the
     * next load.
     */
    private String licenseJson;
    private String owner;
    private String licenseId;
    private String email;
    private Date expiry;
    /**
     * Becomes true only as the last step of a fully successful verify().
     */
    private boolean valid;

    public License(Context ctx) {
        loadFromPreferences(ctx);
    }

    public License(String string, String own) {
        licenseJson = string;
        owner = own;
        verify();
    }

    // Checks the RSA signature of the license payload and reads its fields
    public void verify() {
        // Reset first so that any early return or caught exception leaves the license invalid,
        // even after an earlier successful check.
        valid = false;

        if (AppUtils.isBlank(licenseJson)) {
            return;
        }

        JSONObject jobj = null;

        try {
            jobj = new JSONObject(licenseJson);
        } catch (JSONException exc) {
            return;
        }

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            PublicKey pubKey = kf.generatePublic(spec);

            Signature publicSignature = Signature.getInstance("SHA1withRSA");
            publicSignature.initVerify(pubKey);

            // getString throws JSONException when either entry is missing, which the catch below
            // turns into an invalid license.
            String license64 = jobj.getString("license");
            String sign64 = jobj.getString("sign");

            byte[] data = Base64.decode(license64, Base64.DEFAULT);
            byte[] signBytes = Base64.decode(sign64, Base64.DEFAULT);
            // The signature covers the decoded payload bytes, not their Base64 text.
            publicSignature.update(data);

            if (publicSignature.verify(signBytes)) {
                JSONObject semijobj = new JSONObject(new String(data));

                this.licenseId = semijobj.getString("id");
                this.email = semijobj.isNull("email") ? null : semijobj.getString("email").toLowerCase().trim();
                String expiryDateString = semijobj.getString("validTo");
                // validTo must use slash-separated year/month/day; a mismatch throws
                // ParseException before valid is set.
                this.expiry = new SimpleDateFormat("yyyy/MM/dd", new Locale("en_US")).parse(expiryDateString);
                valid = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        } catch (InvalidKeySpecException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        } catch (InvalidKeyException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        } catch (SignatureException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        } catch (JSONException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        } catch (ParseException e) {
            Logger.log(String.format("L.pav(%s):%s", e.toString(), e.getMessage()));
        }
    }

    /**
     * Missing keys yield null, which verify() treats as blank and therefore invalid.
     */
    public void loadFromPreferences(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.licenseJson = pref.getString("mojepeknali-psst", null);
        this.owner = pref.getString("olehlav-psst", null);
        verify();
    }

    public void saveToPreferences(Context ctx) {
        // Nothing is written for an invalid or expired license, so any previously stored values
        // stay as they were.
        if (isValid() && isActive()) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            ed.putString("mojepeknali-psst", licenseJson);
            ed.putString("olehlav-psst", owner);
            ed.apply();
        }
    }

    public boolean isActive() {
        Date currentDate = new Date();

        if (!isValid()) {
            return false;
        }

        return (expiry != null && new Date(getExpiryMillis()).after(currentDate));
    }

    public boolean isValid() {
        return this.valid;
    }

    // The license stays valid until the end of its expiry day
    public long getExpiryMillis() {
        // Adds millisPerDay minus one to the parsed start of the expiry day, and returns 0 when no
        // expiry was parsed.
        return expiry != null ? (expiry.getTime() + AppUtils.millisPerDay - 1) : 0;
    }

    public String getOwner() {
        return this.owner;
    }
}
