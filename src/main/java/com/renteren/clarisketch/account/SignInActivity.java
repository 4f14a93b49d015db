/*
 * Offers three routes to an account: Google+ sign-in through a GoogleApiClient, email sign-in in
 * AuthenticatorActivity, and registration in SignUpActivity. Registration returns under
 * requestCode 1, and handleAuthResult then stores the account, its token and the saved-id
 * preference before posting a sticky AccountHolder. The Google route depends on the flags
 * resolving, pendingResolve and awaitingSignIn. A button press connects the client, and a failure
 * that has a resolution starts the Play services flow under request code 0. onActivityResult then
 * reconnects, so onConnected can read the person and pass the profile to
 * GoogleAccountHelper.saveProfile.
 */
package com.renteren.clarisketch.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.GoogleAccountEvent;
import com.renteren.language.AppUtils;

/**
 * Clarisketch signin activity implementation
 */
public class SignInActivity extends Activity 
    implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for SignUpActivity; Google resolutions use 0, which is how onActivityResult
     * tells the two kinds of result apart.
     */
    private final int requestCode = 1;
    
    /**
     * True while a Play services resolution is open; during that time onConnectionFailed ignores
     * new results.
     */
    private boolean resolving;
    /**
     * Set once the user presses the Google button, so a later connection failure is resolved at
     * once instead of only stored.
     */
    private boolean pendingResolve;
    /**
     * True only after this activity launched a resolution; onConnected then posts a
     * GoogleAccountEvent.
     */
    private boolean awaitingSignIn;

	private View progressView;
	private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private ConnectionResult connectionResult;

	/**
	 * Reads the extras that SignUpActivity returns. A new account is added with its user data and
	 * token; an existing one has its password, user data and token replaced.
	 */
	private void handleAuthResult(Intent data) {
        AccountManager accountManager = AccountManager.get(this);

        String username = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = data.getStringExtra("USER_PASS");
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (type == null)
            type = "com.renteren.clarisketch";

        final Account account = new Account(username, type);
        Bundle userData = data.getBundleExtra("USER_DATA");
        String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String authTokenType = "User";
        if (!hasAccount(account, accountManager)) {
            accountManager.addAccountExplicitly(account, password, userData == null || userData.isEmpty() ? null : userData);
            accountManager.setAuthToken(account, authTokenType, authToken);
        }else {
            accountManager.setPassword(account, password);
            if (userData != null)
                UserDataWriter.saveUserData(accountManager, account, userData);
            accountManager.setAuthToken(account, authTokenType, authToken);
        }

        // Saving the name under "com.renteren.clarisketch:id" lets GoogleAccountHelper restore or
        // sign out this account later.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SignInActivity.this);
        SharedPreferences.Editor sed = sp.edit();
        String key = String.format("%s:id", "com.renteren.clarisketch");
        sed.putString(key, username);
        sed.apply();

        // The values are read back from AccountManager, so the session reflects exactly what was
        // stored.
        UserSession session = new UserSession(account,
                accountManager.getUserData(account, "authtoken"),
                accountManager.getUserData(account, "userId"),
                accountManager.getUserData(account, "firstName"),
                accountManager.getUserData(account, "lastName"));
        de.greenrobot.event.EventBus.getDefault().postSticky(new AccountHolder(session));

        Toast.makeText(
                this,
                String.format(AppUtils.getString(R.string.account_logged_in_as), username),
                Toast.LENGTH_SHORT)
                .show();

        setResult(RESULT_OK, data);
        finish();
	}
	
	/**
	 * Matches by name only, among accounts of the app's own type.
	 */
	private boolean hasAccount(Account account, AccountManager accountManager) {
		Account accounts[] = accountManager.getAccountsByType("com.renteren.clarisketch");
		for (Account acc : accounts) {
			if (acc.name.equals(account.name))
				return true;
		}
		return false;
	}

	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
	}
	
	private void startResolution() {
	    // Google Play services can resolve some errors it encounters.
	    // Start the resolution through this activity.
	    if (connectionResult != null && connectionResult.hasResolution()) {
	    	try {
	    		// Without a network the flow stops here with a message and no connect call.
	    		if (!ClarisketchApplication.isNetworkAvailable()) {
					AppUtils.showMessageDialog(this, AppUtils.getString(R.string.no_network));
	    			resolving = false;
	    			hideProgress();
	    		}
	    		else {
	    			resolving = true;
	    			showProgress();
		    		// The result comes back through onActivityResult under request code 0.
		    		connectionResult.startResolutionForResult(this, 0);
					awaitingSignIn = true;
	    		}
			} catch (IntentSender.SendIntentException e) {
				// retry the connection
	    		resolving = false;
	    		hideProgress();
	    		apiClient.connect();
			}
	    }
	    else {
    		// With no stored result, the client just connects; if that fails, onConnectionFailed
    		// calls back here because pendingResolve is set.
    		resolving = false;
    		hideProgress();
    		apiClient.connect();
	    }
	}

    protected void openSignUp() {
        Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivityForResult(intent, requestCode);
    }

	@Override
	public void onConnectionSuspended(int cause) {
		if (!apiClient.isConnected() && !apiClient.isConnecting())
			apiClient.connect();
	}

	@Override
	public void onConnected(Bundle data) {
        if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
        	//we are signed in, extract all data
        	com.google.android.gms.plus.model.people.Person currentUser = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient);
			String displayName	= currentUser.getDisplayName();
			// The id becomes "google-" plus the person id, and the account name is passed to
			// saveProfile as the email.
			String userId	= GoogleAccountHelper.toGoogleAccountName(currentUser.getId());
			String accountName	= com.google.android.gms.plus.Plus.AccountApi.getAccountName(apiClient);

			if (awaitingSignIn)
				de.greenrobot.event.EventBus.getDefault().post(new GoogleAccountEvent(userId, displayName, accountName));

            (new GoogleAccountHelper()).saveProfile(this, userId, accountName, displayName);
            Toast.makeText(this, String.format(AppUtils.getString(R.string.account_logged_in_as), accountName), Toast.LENGTH_SHORT).show();
            // The screen closes after any successful read of the person, whether or not this
            // activity started the sign-in.
            finish();
        } else {
        	// With no person and no network, the user is told and the client is disconnected; with
        	// a network nothing happens here.
        	if (!ClarisketchApplication.isNetworkAvailable()) {
        		AppUtils.showMessageDialog(this, AppUtils.getString(R.string.no_network));
        		if (apiClient.isConnected()) {
        			apiClient.disconnect();
        		}
        	}
        }

		// Cleared on every connection, so only the first onConnected after a resolution posts the
		// event.
		awaitingSignIn = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		int code = result.getErrorCode();
		if (!result.hasResolution()) {
			// An error that has no resolution only shows the Play services dialog and is not
			// stored.
			com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(code, this, 0).show();
			return;
		}
		
		if (!resolving) {
            // Store the ConnectionResult so that we can use it later when the user clicks on the UI button.
            connectionResult = result;

            if (pendingResolve) {
                // The user has already clicked the UI button so we should resolve the error immediately.
                startResolution();
            }
        }
	}

    protected void openEmailSignIn() {
        startActivity(new Intent(this, AuthenticatorActivity.class));
        finish();
    }

	protected void startGoogleSignIn() {
		// Reset so that a connection already under way does not post a GoogleAccountEvent.
		awaitingSignIn = false;
		
		// A press is ignored while a connect is in progress.
		if (!apiClient.isConnecting()) {
            pendingResolve = true;
            startResolution();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter shadows the field, hence this.requestCode; a cancelled sign-up goes to the
        // last branch.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            handleAuthResult(data);
        }
        else if (requestCode == 0) {
        	// A cancelled resolution clears pendingResolve, so a later failure is only stored; in
        	// either case the client reconnects to pick up the outcome.
        	if (resultCode != RESULT_OK)
        		pendingResolve = false;
        	resolving = false;
    		hideProgress();
            if (!apiClient.isConnecting())
            	apiClient.connect();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_signin);
		findViewById(R.id.butGoogleSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startGoogleSignIn();
			}
		});

		findViewById(R.id.butEmailSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                openEmailSignIn();
			}
		});

        findViewById(R.id.butSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        progressView = findViewById(R.id.progress);

        // The client is built but not connected here; its first connect comes from startResolution
        // after a button press.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(com.google.android.gms.plus.Plus.API)
		.addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN)
		.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects when the activity returns while a resolution is marked open and the client is
		// idle.
		if (pendingResolve && resolving && !apiClient.isConnected() && !apiClient.isConnecting()) {
			apiClient.connect();
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("Login");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because of this disconnect, a restarted screen connects again only through
        // startResolution or onResume.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }
}
