/*
 * Registration form that validates its fields, hashes the password and sends a RegisterRequest. On
 * success it returns an Intent whose extras match what SignInActivity.handleAuthResult reads, then
 * finishes. The account type comes from the "ACCOUNT_TYPE" extra, which SignInActivity forwards
 * from its own intent. Cancel and back set RESULT_CANCELED, while a failed request keeps the form
 * open and shows an error dialog.
 */
package com.renteren.clarisketch.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.ui.FormValidator;
import com.renteren.language.AppUtils;

/**
 * Clarisketch registration activity implementation
 */
public class SignUpActivity extends Activity {
	
	/**
	 * May be null when the extra is absent; SignInActivity then falls back to the app's own
	 * account type.
	 */
	private String accountType;
	
	private void submitRegistration() {
		EditText firstNameText = (EditText) findViewById(R.id.firstname);
		EditText lastNameText = (EditText) findViewById(R.id.lastname);
		EditText emailText = (EditText) findViewById(R.id.email);
		EditText passwordText = (EditText) findViewById(R.id.password);
		
		// Each check runs only while all earlier ones have passed, so only the first failing field
		// is reported. Last name is optional, and the password needs at least 6 characters.
		boolean validationSuccess = true;
		validationSuccess = validationSuccess && FormValidator.validateRequired(this, firstNameText, R.string.enter_firstname);
		validationSuccess = validationSuccess && FormValidator.validateRequired(this, emailText, R.string.enter_email);
		validationSuccess = validationSuccess && FormValidator.validateEmail(this, emailText, R.string.enter_valid_email);
		validationSuccess = validationSuccess && FormValidator.validateRequired(this, passwordText, R.string.enter_password);
		validationSuccess = validationSuccess && FormValidator.validateMinLength(this, passwordText, 6, R.string.too_short_password);
		
        if(validationSuccess) {
        	final String email = ((TextView) findViewById(R.id.email)).getText().toString().trim();
        	// hash the password before it is sent
	        final String password = AppUtils.sha1(((TextView) findViewById(R.id.password)).getText().toString().trim());
	        final String firstname = firstNameText.getText().toString().trim();
	        final String lastnameStr = lastNameText.getText().toString();
	        // A blank last name becomes null rather than an empty string.
	        final String lastname = AppUtils.isBlank(lastnameStr) ? null : lastnameStr.trim();

	        // Passed to register with no entries.
	        Bundle params = new Bundle();
	        
			showProgress();
			new RegisterRequest() {
            	@Override
            	public void onSuccess(AuthResult result, Bundle extras) {
            		// we're done, send it back to accountManager
            		Bundle data = new Bundle();
            		data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
            		data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            		data.putString(AccountManager.KEY_AUTHTOKEN, result.authToken);
            		data.putString("USER_PASS", password);
            		// "USER_DATA" is added only when extras are non-empty, so handleAuthResult's
            		// null check decides whether user data is stored.
            		if (!extras.isEmpty())
                		data.putBundle("USER_DATA", extras);

                    final Intent res = new Intent();
                    res.putExtras(data);
                    setResult(RESULT_OK, res);

                    ClarisketchApplication.getDefaultTracker().send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory("usage")
                                    .setAction("register")
                                    .build()
                    );
                    finish();
            	}
            	
            	@Override
            	public void onFailure(AuthResult result) {
                   	// The form reappears so the user can correct it and resubmit; errorCode is
                   	// used as a string resource id.
                   	hideProgress();
                	AppUtils.showMessageDialog(SignUpActivity.this, AppUtils.getString(result.errorCode));
            	}
            }.register(firstname, lastname, email, password, params);
        }
	}

	/**
	 * Swaps the footer for the progress indicator while the request runs; hideProgress reverses
	 * this.
	 */
	private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.footer).setVisibility(View.GONE);
	}

	private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
	    
		setContentView(R.layout.account_signup);

		findViewById(R.id.butCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.butSignUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
		
		//show the password while the toggle is held down
		findViewById(R.id.showPwd).setOnTouchListener(new View.OnTouchListener() {
			final EditText passwordField = (EditText) findViewById(R.id.password);
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
	                // The caret is saved and restored because changing the transformation method
	                // resets the selection.
	                int caretPosition = passwordField.getSelectionStart();
					passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	                passwordField.setSelection(caretPosition);
	            } break;
				// No break: after the click, the release falls through to ACTION_CANCEL, so the
				// text is masked again.
				case MotionEvent.ACTION_UP: v.performClick();
				case MotionEvent.ACTION_CANCEL: {
	                int caretPosition = passwordField.getSelectionStart();
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
	                passwordField.setSelection(caretPosition);
	            } default: break;
				}
				// Returning true consumes the touch, so this listener keeps receiving the rest of
				// the gesture, including the release.
				return true;
			}
		});
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("Registration");
    }
}
