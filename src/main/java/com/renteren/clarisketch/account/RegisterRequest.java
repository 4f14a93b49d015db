/*
 * Sends a sign-up with names, email, password and the install id to the server's register
 * endpoint, maps the JSON reply to an AuthResult and reports it through the subclass's onSuccess
 * or onFailure. Without a network, onFailure runs at once and no request is made. Reply handling
 * mirrors login, with one extra server code for an existing user; transport failures of any kind
 * report a server error.
 */
package com.renteren.clarisketch.account;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterRequest {

    /**
     * The client comes from AppUtils, so its timeout and threading are set there rather than in
     * this class.
     */
    private AsyncHttpClient httpClient = AppUtils.createHttpClient();

    public abstract void onSuccess(AuthResult authResult, Bundle userData);

    public abstract void onFailure(AuthResult authResult);

    public void register(final String firstname, final String lastname, final String email, final String password, final Bundle userData){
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
                    int serverError=jsonObject.getInt("error");
                    // Only 200 and 201 are read. Error 0 is success, 1 wrong credentials, 2 an
                    // existing user, anything else a server error; a missing or non-numeric error
                    // field also ends as a server error through the catch.
                    if (code == 200 || code == 201 ) {
                        switch (serverError){
                            case 0:
                                authResult.errorCode = 0;
                                // Only authtoken and userId are required here; both name fields
                                // may be absent and then stay null.
                                authResult.authToken = jsonObject.getString("authtoken");
                                authResult.userId = jsonObject.getString("userId");
                                authResult.firstName = jsonObject.has("firstName") ? jsonObject.getString("firstName") :null;
                                authResult.lastName = jsonObject.has("lastName") ? jsonObject.getString("lastName"):null;
                                break;
                            case 1:
                                authResult.errorCode=R.string.auth_err_incorrect_credentials;
                                break;
                            case 2:
                                authResult.errorCode=R.string.auth_err_signup_user_exists;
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
                    // The caller's bundle is emptied and refilled only on success, so a failure
                    // leaves it untouched.
                    userData.clear();
                    userData.putString("firstName",authResult.firstName);
                    userData.putString("lastName",authResult.lastName);
                    userData.putString("userId",authResult.userId);
                    userData.putString("authtoken", authResult.authToken);
                    RegisterRequest.this.onSuccess(authResult, userData);
                }
                else {
                    RegisterRequest.this.onFailure(authResult);
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] errorResponse, Throwable e) {
                // Unlike login, every transport failure, timeouts included, is reported as a
                // server error.
                AuthResult authResult = new AuthResult();
                authResult.errorCode=R.string.auth_err_server_error;
                RegisterRequest.this.onFailure(authResult);
            }

        };

        String url= String.format("%s/register", ClarisketchApplication.getServerShareAddress());
        httpClient.addHeader("X-Clask_app-Id", "YOUR_APP_ID");
        RequestParams myParams = new RequestParams();
        myParams.put("email", email);
        myParams.put("pwd", password);
        myParams.put("firstname",firstname);
        myParams.put("lastname",lastname);
        myParams.put("ci", ClarisketchApplication.getLocalDatabase().getInstallId());
        // Names go as firstname and lastname alongside email, pwd and ci; the reply reaches only
        // the handler above.
        httpClient.post(url, myParams, jsonResponseHandler);
    }
}
