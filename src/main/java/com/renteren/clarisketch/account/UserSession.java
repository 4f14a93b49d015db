/*
 * Holds a signed-in user's identity and derives expiry and premium state from the sticky
 * AccountInfoHolder event on the default EventBus. Both identity constructors call
 * refreshFromStore, which reads the purchase date for the email before reading the premium flag.
 * That order matters because getPurchaseDate is what sets the flag. Until a sticky holder exists,
 * expiry stays at epoch and subscribed stays false, so isNotExpired and isPremiumActive return
 * false.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.model.AccountInfoHolder;
import com.renteren.language.AppUtils;

import java.util.Date;

import org.json.JSONObject;

public class UserSession {

    private String accountType, userId, email, fullName, authToken;
    private Date expiry=new Date(0);
    private boolean subscribed=false;

    public UserSession(){
    }

    public UserSession(Account account, String authToken, String userId, String firstName, String lastName){
        accountType = account.type;
        this.userId = userId;
        this.email = account.name;
        this.authToken=authToken;
        // Joins the names with one space and trims the result. A blank first name with "Smith"
        // gives "Smith", and two blank names give "".
        this.fullName = String.format("%s%s", AppUtils.isBlank(firstName) ?"":firstName, AppUtils.isBlank(lastName) ? "" :" " + lastName).trim();
        refreshFromStore();
    }

    public UserSession(String userId, String authToken, String email, String fullName){
        // This constructor always records the account type as Google.
        accountType = "Google";
        this.userId = userId;
        this.email = email;
        this.fullName=fullName;
        this.authToken=authToken;
        refreshFromStore();
    }

    public void refreshFromStore(){
        AccountInfoHolder al=de.greenrobot.event.EventBus.getDefault().getStickyEvent(AccountInfoHolder.class);
        if (al!=null){
            // The email is passed where a product id is expected, so the license owner is matched
            // against the email, ignoring case.
            this.expiry = al.getAccountInfo().getPurchaseDate(email);
            subscribed=al.getAccountInfo().isPremiumFound();
        }
    }

    public boolean isPremiumActive(){
        return isNotExpired() && subscribed;
    }

    public boolean isLoggedInAndValid(){
        return hasIdentity() && isNotExpired();
    }

    public boolean isNotExpired(){
        // The check is inclusive, so the session still counts as valid at the exact expiry
        // millisecond.
        return new Date().getTime()<=expiry.getTime();
    }

    public Date getExpiry(){
        return expiry;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasIdentity() {
        return userId !=null && accountType !=null;
    }

    public String getAuthToken(){
        return authToken;
    }

    public boolean isAdmin(){
        // Requires a Google account whose email equals one fixed address.
        return hasIdentity() && isGoogle() && "admin@mail.example".equals(email);
    }

    public boolean isGoogle(){
        return "Google".equals(accountType);
    }

    public String toJson(){
        // String.valueOf turns null fields into the text "null", which quote then emits as a JSON
        // string, never as JSON null. "ci" carries the install id from the local database.
        return String.format("{\"accountType\":%s,\"accountId\":%s,\"email\":%s,\"fullName\":%s,\"authtoken\":%s,\"ci\":%s}",
                JSONObject.quote(String.valueOf(accountType)),
                JSONObject.quote(String.valueOf(userId)),
                JSONObject.quote(String.valueOf(email)),
                JSONObject.quote(String.valueOf(fullName)),
                JSONObject.quote(String.valueOf(getAuthToken())),
                JSONObject.quote(String.valueOf(ClarisketchApplication.getLocalDatabase().getInstallId())));
    }

}
