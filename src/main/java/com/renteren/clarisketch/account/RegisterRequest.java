package com.renteren.clarisketch.account;

import a.a.a.a.e_2;

import android.os.Bundle;

import com.b.a.a.a_2;
import com.b.a.a.c;
import com.b.a.a.p;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterRequest {

    private a_2 httpClient = AppUtils.createDefaultConfig();

    public abstract void onSuccess(AuthResult authResult, Bundle userData);

    public abstract void onFailure(AuthResult authResult);

    public void register(final String firstname, final String lastname, final String email, final String password, final Bundle userData){
        if (!ClarisketchApplication.isNetworkAvailable()){
            onFailure(new AuthResult(R.string.no_network));
            return;
        }

        c jsonResponseHandler = new c() {

            @Override
            public void a(int code, e_2[] headers, byte[] responseBody) {
                String response=new String(responseBody);
                AuthResult authResult = new AuthResult();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int v=jsonObject.getInt("error");
                    if (code == 200 || code == 201 ) {
                        switch (v){
                            case 0:
                                authResult.errorCode = 0;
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
                    userData.clear();
                    userData.putString("firstName",authResult.firstName);
                    userData.putString("lastName",authResult.lastName);
                    userData.putString("userId",authResult.userId);
                    onSuccess(authResult, userData);
                }
                else {
                    onFailure(authResult);
                }
            }

            @Override
            public void a(int code, e_2[] headers, byte[] errorResponse, Throwable e) {
                AuthResult authResult = new AuthResult();
                authResult.errorCode=R.string.auth_err_server_error;
                onFailure(authResult);
            }

        };

        String url= String.format("%s/register", ClarisketchApplication.getServerShareAddress());
        httpClient.a("X-Clask_app-Id", "YOUR_APP_ID");
        p myParams = new p();
        myParams.a("email", email);
        myParams.a("pwd", password);
        myParams.a("firstname",firstname);
        myParams.a("lastname",lastname);
        myParams.a("ci", ClarisketchApplication.getLocalDatabase().getClientId());
        httpClient.b(url, myParams, jsonResponseHandler);
    }
}
