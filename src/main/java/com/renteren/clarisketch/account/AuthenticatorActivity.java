/*
 * Runs the login screen for the Android account framework. It validates email and password, passes
 * the password through AppUtils.sha1 and sends a LoginRequest. A successful result is packed into
 * an Intent and handed to handleAuthResult. The sign-up button's OK result also goes to
 * handleAuthResult, which stores the account and token, saves the username to preferences, posts a
 * sticky AccountHolder and finishes. onCreate must run first because it sets accountManager and
 * authTokenType.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.ui.FormValidator;
import com.renteren.language.AppUtils;

/**
 * Clarisketch authenticator activity implementation
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	/**
	 * onActivityResult handles only results that carry this code, which the sign-up launch uses.
	 */
	private final int requestCode = 1;

	private String authTokenType;
	private AccountManager accountManager;
	private LoginRequest pendingTask = null;
	private Object lock = new Object();
	
	/**
	 * Expects the account name, "USER_PASS", account type, auth token and an optional "USER_DATA"
	 * bundle as extras; a missing type falls back to the fixed account type.
	 */
	private void handleAuthResult(Intent data) {
		String username = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String password = data.getStringExtra("USER_PASS");
		String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
		if (type == null)
			type = "com.renteren.clarisketch";

		final Account account = new Account(username, type);
		Bundle userData = data.getBundleExtra("USER_DATA");
		String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		String authTokenType = this.authTokenType;
		// add a new account, or update the stored one
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false) || !hasAccount(account)) {
			// An empty user-data bundle is passed as null.
			accountManager.addAccountExplicitly(account, password, userData == null || userData.isEmpty() ? null : userData);
			accountManager.setAuthToken(account, authTokenType, authToken);
        }else {
			accountManager.setPassword(account, password);
			// Skipped when the result carried no USER_DATA, so the stored user data is not
			// touched.
			if (userData != null)
				UserDataWriter.saveUserData(accountManager, account, userData);
	        accountManager.setAuthToken(account, authTokenType, authToken);
		}

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AuthenticatorActivity.this);
		SharedPreferences.Editor sed = sp.edit();
		// Key becomes "com.renteren.clarisketch:id".
		String key = String.format("%s:id", "com.renteren.clarisketch");
		sed.putString(key, username);
		sed.apply();

        // The session values are read back from AccountManager user data, not taken from the
        // Intent, so they reflect what is now stored for the account.
        UserSession session = new UserSession(account,
        		accountManager.getUserData(account, "authtoken"),
			accountManager.getUserData(account, "userId"),
			accountManager.getUserData(account, "firstName"),
			accountManager.getUserData(account, "lastName"));
		// Sticky, so subscribers that register later still receive the latest AccountHolder.
		de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(session));
			   
        Toast.makeText(
    		this, 
    		String.format(AppUtils.getString(R.string.account_logged_in_as), username), 
    		Toast.LENGTH_SHORT)
			.show();
        // Hands the extras to the account framework's waiting response before the activity closes.
        setAccountAuthenticatorResult(data.getExtras());
        setResult(RESULT_OK, data);
        finish();
	}
	
	/**
	 * Compares names only, and only among accounts of the fixed type.
	 */
	private boolean hasAccount(Account account) {
		Account accounts[] = accountManager.getAccountsByType("com.renteren.clarisketch");
		for (Account acc : accounts) {
			if (acc.name.equals(account.name))
				return true;
		}
		return false;
	}

	/**
	 * Hides the footer buttons while a request is running; hideProgress restores them after a
	 * failure.
	 */
	private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.footer).setVisibility(View.GONE);
	}

	private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
	}
	
	public void submitLogin() {
		EditText emailText = (EditText) findViewById(R.id.email);
		EditText passwordText = (EditText) findViewById(R.id.password);

		boolean validationSuccess = true;
		// The && chain stops at the first failed check. For example, an empty email skips the
		// email-format and password checks, so only one error is shown.
		validationSuccess = validationSuccess && FormValidator.validateRequired(this, emailText, R.string.enter_email);
		validationSuccess = validationSuccess && FormValidator.validateEmail(this, emailText, R.string.enter_valid_email);
		validationSuccess = validationSuccess && FormValidator.validateRequired(this, passwordText, R.string.enter_password);
        
        if(validationSuccess) {
        	final String email = emailText.getText().toString();
        	// hash the password before it is sent
	        final String password = AppUtils.sha1(passwordText.getText().toString());
			// May be null; handleAuthResult then uses the fixed account type.
			final String accountType = getIntent().getStringExtra("ACCOUNT_TYPE");

			Bundle params = new Bundle();

			showProgress();
            new LoginRequest() {

            	@Override
            	public void onFailure(AuthResult result) {
                	// errorCode is used as a string resource id for the dialog text.
                	AppUtils.showMessageDialog(AuthenticatorActivity.this, AppUtils.getString(result.errorCode));
                    hideProgress();
            	}

            	@Override
            	public void onSuccess(AuthResult result, Bundle user) {
               		// we're done, send it back to accountManager
            		Bundle data = new Bundle();
            		data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
            		data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            		data.putString(AccountManager.KEY_AUTHTOKEN, result.authToken);
            		data.putString("USER_PASS", password);
            		// An empty user bundle is left out, so handleAuthResult reads null for
            		// USER_DATA.
            		if (!user.isEmpty())
                		data.putBundle("USER_DATA", user);

                    final Intent res = new Intent();
                    res.putExtras(data);
                    handleAuthResult(res);
            	}
			}.login(email, password, params);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or foreign results go to the superclass.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			handleAuthResult(data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
        
        accountManager = AccountManager.get(getBaseContext());
        
		// The caller's token type is used, with "User" as the default.
		authTokenType = getIntent().getStringExtra("AUTH_TYPE");
        if (authTokenType == null)
            authTokenType = "User";
		
		findViewById(R.id.butCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.butLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                submitLogin();
			}
		});		
		
		findViewById(R.id.butSignUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
				// The caller's extras, such as IS_ADDING_ACCOUNT, are forwarded so the sign-up
				// result is handled with the same options.
				if (getIntent() != null && getIntent().getExtras() != null)
					intent.putExtras(getIntent().getExtras());
				startActivityForResult(intent, requestCode);
			}
		});
	}
}
