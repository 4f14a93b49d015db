/*
 * Sends email, password and the install id to the server's login endpoint, maps the JSON reply to
 * an AuthResult and reports it through the subclass's onSuccess or onFailure. The constructor
 * picks a blocking or an asynchronous HTTP client, so with isSync true the callbacks have already
 * run when login returns. Without a network, onFailure runs at once and no request is made. The
 * caller's userData bundle is changed only on success.
 */
package com.renteren.clarisketch.account;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.language.AppConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Konfigurira HTTP klijent i šalje zahtjev za autentikaciju putem email/lozinke.
 * Nakon što se dobije odgovor, pokreće metodu onSuccess() ili onFailure().
 */
public abstract class LoginRequest {

    private AsyncHttpClient httpClient;

    public LoginRequest() {
        this(false);
    }

    public LoginRequest(boolean isSync){
        // The sync client blocks the calling thread until the handler has run; the async client
        // returns at once and calls back later.
        httpClient = isSync ? new SyncHttpClient() : new AsyncHttpClient();
        httpClient.setTimeout(AppConstants.TIMEOUT);
    }

    public abstract void onSuccess(AuthResult authResult, Bundle userData);

    public abstract void onFailure(AuthResult authResult);

    public void login(final String email, final String password, final Bundle userData){
        if (!ClarisketchApplication.isNetworkAvailable()){
            onFailure(new AuthResult(R.string.no_network));
            return;
        }

        AsyncHttpResponseHandler jsonResponseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int code, Header[] headers, byte[] responseBody) {
                String response=new String(responseBody);
                AuthResult authResult = new AuthResult();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws when error is missing or not a number; the catch below then
                    // reports a server error even for a 200 reply.
                    int serverError=jsonObject.getInt("error");
                    // Only 200 and 201 are read, so a 202 with error 0 still fails. Error 0 is
                    // success, 1 wrong credentials, anything else a server error.
                    if (code == 200 || code == 201 ) {
                        switch (serverError){
                            case 0:
                                authResult.errorCode = 0;
                                // authtoken, userId and firstName are required, so a reply lacking
                                // one becomes a server error; lastName may be absent and then
                                // stays null.
                                authResult.authToken = jsonObject.getString("authtoken");
                                authResult.userId = jsonObject.getString("userId");
                                authResult.firstName = jsonObject.getString("firstName");
                                authResult.lastName = jsonObject.has("lastName") ? jsonObject.getString("lastName") : null;
                                break;
                            case 1:
                                authResult.errorCode=R.string.auth_err_incorrect_credentials;
                                break;
                            default:
                                authResult.errorCode = R.string.auth_err_server_error;
                                break;
                        }
                    }
                    else
                        authResult.errorCode = R.string.auth_err_server_error;
                }
                catch (JSONException e){
                    authResult.errorCode=R.string.auth_err_server_error;
                }
                if (authResult.isSuccess()) {
                    // The bundle is emptied first so no earlier keys survive next to the four
                    // fields written here.
                    userData.clear();
                    userData.putString("firstName",authResult.firstName);
                    userData.putString("lastName",authResult.lastName);
                    userData.putString("userId",authResult.userId);
                    userData.putString("authtoken", authResult.authToken);
                    LoginRequest.this.onSuccess(authResult, userData);
                }
                else {
                    LoginRequest.this.onFailure(authResult);
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] errorResponse, Throwable e) {
                int errorCode;
                // Timeouts and other I/O errors show as a bad connection; any other throwable, or
                // none, shows as a server error.
                if (e instanceof SocketTimeoutException || e instanceof IOException) {
                    errorCode = R.string.err_sharing_bad_connection;
                }
                else
                    errorCode=R.string.auth_err_server_error;
                LoginRequest.this.onFailure(new AuthResult(errorCode));
            }

        };

        String url= String.format("%s/login", ClarisketchApplication.getServerShareAddress());
        httpClient.addHeader("X-Clask_app-Id", "YOUR_APP_ID");
        RequestParams myParams = new RequestParams();
        myParams.put("email", email);
        myParams.put("pwd", password);
        myParams.put("ci", ClarisketchApplication.getLocalDatabase().getInstallId());
        // The result reaches only the handler above; the request sends email, pwd and ci as form
        // parameters.
        httpClient.post(url, myParams, jsonResponseHandler);
    }
}
