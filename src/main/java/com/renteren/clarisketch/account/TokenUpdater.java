/*
 * Refreshes the signed-in user's auth token on a worker thread and publishes the new session as a
 * sticky AccountHolder event. startUpdate stores context, session and stale token in fields, then
 * starts a thread whose run calls refreshToken, using AppUtils.getAccount when no session was
 * given. Non-Google sessions get a token through AccountManager for the matching stored account;
 * Google sessions get one through GoogleTokenFetcher. Afterwards the optional callback object is
 * posted on the event bus.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.language.AppUtils;
import com.renteren.language.ErrorCallback;

import java.io.IOException;

public class TokenUpdater implements Runnable {

    private String staleToken;
    private UserSession session;
    private Context context;
    private Object callback;
    private Thread workerThread;

    public TokenUpdater(){

    }

    public TokenUpdater(Object callback) {
        this.callback = callback;
    }

    // When doRetry is set, the received token is invalidated once and a fresh one is requested.
    private String fetchAuthToken(AccountManager am, Account account, boolean doRetry) {
        String authtoken = null;
        try {
            AccountManagerFuture<Bundle> accFut = am.getAuthToken(account,
                    "User", null, true, null, null);
            // getResult blocks the worker thread until the authenticator answers, possibly after a
            // network login.
            Bundle authTokenBundle = accFut.getResult();
            authtoken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN)
                    .toString();
            // USER_DATA comes back only after a fresh login; the user fields and token are then
            // stored on the account so the next peek finds them.
            if (authTokenBundle.containsKey("USER_DATA")) {
                Bundle userData = authTokenBundle.getBundle("USER_DATA");
                UserDataWriter.saveUserData(am, account, userData);
                am.setAuthToken(account, "User", authtoken);
            }
            // With doRetry the token just received is treated as stale: it is invalidated and
            // fetched once more with doRetry false, so at most two requests are made. Any
            // exception makes the method return null.
            if (doRetry) {
                am.invalidateAuthToken(account.type, authtoken);
                authtoken = fetchAuthToken(am, account, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authtoken;
    }

    /**
     * Pokušava dohvatiti svježi token.
     * @param context Kontekst aplikacije
     */
    public void start(Context context){
        startUpdate(context,null,null);
    }

    /**
     * Fields are set before the thread starts so run reads them; calling again on the same
     * instance overwrites them and starts another thread.
     */
    public void startUpdate(Context context, UserSession session, String staleToken) {
        this.context = context;
        this.session=session;
        this.staleToken = staleToken;
        workerThread = new Thread(this, "AuthTokenUpdater");
        workerThread.start();
    }

    public void startRefresh(Context context, String staleToken) {
        startUpdate(context,null,staleToken);
    }

    public void refreshToken(Context context, UserSession session, String staleToken){
        if (!session.isGoogle()){
            AccountManager accountManager = AccountManager.get(context);
            String authToken;
            Account account=null;
            // The account is matched by name to the session email; with no match or no token
            // nothing is posted.
            Account[] accounts = accountManager.getAccountsByType("com.renteren.clarisketch");
            for(Account acc:accounts){
                if (acc.name.equals(session.getEmail())) {
                    account=acc;
                    break;
                }
            }
            if (account!=null){
                accountManager.getUserData(account, "authtoken");
                authToken= fetchAuthToken(accountManager, account, true);
                if (authToken!=null){
                    UserSession ses = new UserSession(account,
                            authToken,
                            accountManager.getUserData(account, "userId"),
                            accountManager.getUserData(account,"firstName"),
                            accountManager.getUserData(account, "lastName"));
                    // A sticky post keeps this AccountHolder so subscribers registering later
                    // still receive it.
                    de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(ses));
                    return;
                }
            }
        }
        else{
            GoogleTokenFetcher tokenFetcher=new GoogleTokenFetcher() {
                @Override
                public void onToken(String aToken) {

                }
            };
            // Clearing the stale token first makes the following fetch return a new one rather
            // than the cached one; failures are only logged.
            if(staleToken!=null){
                try {
                    tokenFetcher.invalidateToken(context, staleToken);
                } catch (com.google.android.gms.auth.GoogleAuthException e) {
                    Log.e("clarisketch", String.format("Cannot invalidateToken. Error: %s",e.getMessage()));

                } catch (IOException e) {
                    Log.e("clarisketch", String.format("Cannot invalidateToken. Error: %s",e.getMessage()));
                }
            }
            String token=null;
            try {
                token = tokenFetcher.fetchToken(context, session.getEmail());
            } catch (Exception e) {
                Log.e("clarisketch", String.format("Cannot get gtoken. Error: %s",e.getMessage()));
            }
            if (token!=null){
                // Only the token changes; user id, email and full name carry over.
                UserSession ses = new UserSession(session.getUserId(),
                        token,
                        session.getEmail(),
                        session.getFullName());
                de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(ses));
            }
        }
    }

    @Override
    public void run() {
        try {
            refreshToken(context, session != null ? session : AppUtils.getAccount(), staleToken);
            context=null;
            if (callback != null) de.greenrobot.event.EventBus.getDefault().post(callback);
        }catch(Exception e){
            // On an exception only an ErrorCallback is notified and posted; any other callback is
            // not posted.
            if (callback instanceof ErrorCallback) {
                ((ErrorCallback) callback).onError(e.getMessage());
                de.greenrobot.event.EventBus.getDefault().post(callback);
            }
        }
    }
}
