package com.renteren.clarisketch.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renteren.language.AppUtils;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context appContext;

    public AccountAuthenticator(Context appContext) {
        super(appContext);
        this.appContext = appContext;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(appContext, AuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle params = new Bundle();
        params.putParcelable(AccountManager.KEY_INTENT, intent);
        return params;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * Ova se metoda poziva kada Account Authenticatoru treba authToken za neki account.
     *
     * @param response Odgovor pozivatelja koji očekuje rezultat getAuthToken operacije
     * @param authTokenType Tip authTokena koji se traži
     * @param account Account koji treba authToken
     * @return Bundle - sadrži null ako i dalje obrađuje zahtjev
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, final Account account, String authTokenType, Bundle options) {
        // Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager am = AccountManager.get(appContext);
        final String accountName = account.name;
        final String accountType=account.type;
        String authToken="";
        Bundle result;
        // If the caller requested an authToken type we don't support, then
        // return an error
        if (!authTokenType.equals("User")) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        {
            authToken = am.peekAuthToken(account, authTokenType);
            if (TextUtils.isEmpty(authToken)) {
                final String password = am.getPassword(account);
                if (password != null) {
                    Bundle userData = new Bundle();
                    LoginRequest request = new LoginRequest(true) {

                        @Override
                        public void onSuccess(AuthResult authResult, Bundle userData) {
                            final Bundle result = new Bundle();
                            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                            result.putString(AccountManager.KEY_AUTHTOKEN, authResult.authToken);
                            if (!userData.isEmpty())
                                result.putBundle("USER_DATA", userData);
                            response.onResult(result);
                        }

                        @Override
                        public void onFailure(AuthResult authResult) {
                            response.onError(authResult.errorCode, AppUtils.getString(authResult.errorCode));
                        }
                    };
                    request.login(accountName, password, userData);
                    // The result is delivered through the response once the login finishes
                    return null;
                }
            }
            if (!TextUtils.isEmpty(authToken)) {
                final Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return bundle;
            }
            final Intent intent = new Intent(appContext, AuthenticatorActivity.class);
            // Here we store the response - as we don't know the state of the
            // request we can then use this to return the result later
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("ACCOUNT_TYPE", account.type);
            intent.putExtra("AUTH_TYPE", authTokenType);
            intent.putExtra("ACCOUNT_NAME", account.name);

            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if ("User".equals(authTokenType)) {
            return "User access to Clarisketch";
        } else {
            return authTokenType +" (Label)";
        }
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account authAccount, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

}
