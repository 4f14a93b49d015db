/*
 * Collects an email address and a message, checks them, and posts them as JSON to the server with
 * an asynchronous HTTP client. The Send button runs validateInputs and then sendMessage, which
 * swaps the footer for a progress view. The response handler then either finishes the activity on
 * success or shows an error and restores the footer. The email is prefilled from the account when
 * it has an identity, and an optional intent extra sets the title.
 */
package com.renteren.clarisketch.support;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.ui.FormValidator;
import com.renteren.language.AppUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSupportMessageActivity extends Activity {

    private MaterialEditText emailField;
    private MaterialEditText messageField;
    /**
     * Built in the constructor, before onCreate, and reused for every send from this activity.
     */
    private AsyncHttpClient httpClient;

    public SendSupportMessageActivity() {
        httpClient = AppUtils.createHttpClient();
    }

    private void sendMessage() {
        // Without a network no request is made and the progress view is never shown, so the footer
        // stays usable.
        if (!ClarisketchApplication.isNetworkAvailable()) {
            AppUtils.showAlertDialog(this, R.string.problem, R.string.err_need_internet_connection);
            return;
        }
        showProgress();

        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    final String bodyString = new String(responseBody, "UTF-8");
                    JSONObject obj = new JSONObject(bodyString);
                    // A reply counts as success when it has no "error" key or error equals 0; for
                    // example {} and {"error":0} succeed while {"error":3} fails.
                    if (!obj.has("error") || obj.getInt("error") == 0) {
                        Toast.makeText(SendSupportMessageActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                AppUtils.showAlertDialog(SendSupportMessageActivity.this, R.string.problem, R.string.err_cannot_send_feedback);
                // Restoring the footer lets the user press Send again.
                hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppUtils.showAlertDialog(SendSupportMessageActivity.this, R.string.problem, R.string.err_cannot_send_feedback);
                hideProgress();
            }
        };

        PreferenceManager.getDefaultSharedPreferences(this);
        // The endpoint path is appended to the share server base address after a slash.
        String url = String.format("%s/sfedbmsg", ClarisketchApplication.getServerShareAddress());

        JSONObject json = new JSONObject();
        try {
            json.put("ci", ClarisketchApplication.getLocalDatabase().getInstallId());
            json.put("email", emailField.getText());
            json.put("text", messageField.getText());
            json.put("country", AppUtils.getSimCountryCode(this));
            json.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonTextContent = json.toString();

        StringEntity entity = new StringEntity(jsonTextContent, "UTF-8");
        // No extra headers are passed; the content type declares the UTF-8 JSON body that the
        // entity encodes.
        httpClient.post(this, url, null, entity, "application/json;charset=UTF-8", responseHandler);
    }

    private boolean validateInputs() {
        // The && chain stops at the first failing check, so only one field error is raised at a
        // time, in the order email present, email valid, message present.
        return FormValidator.validateRequired(this, emailField, R.string.enter_email) &&
                FormValidator.validateEmail(this, emailField, R.string.enter_valid_email) &&
            FormValidator.validateRequired(this, messageField, R.string.err_feedback_enter_message);
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.footer).setVisibility(View.GONE);
    }

    private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_send_mail);

        emailField = (MaterialEditText) findViewById(R.id.email);
        messageField = (MaterialEditText) findViewById(R.id.messageText);

        UserSession user = AppUtils.getAccount();
        // With a known account the email is filled in and focus goes straight to the message.
        if (user.hasIdentity()) {
            emailField.setText(user.getEmail());
            messageField.requestFocus();
        } else {
            emailField.requestFocus();
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the layout's own title is kept; with extras but no "SendMsgTitle" key,
        // R.string.feedback is used.
        if (extras != null) {
            ((TextView)findViewById(R.id.title))
                .setText(AppUtils.getString(extras.getInt("SendMsgTitle", R.string.feedback)));
        }

        ((Button) findViewById(R.id.butCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.butSend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    sendMessage();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("SendSupportMessage");
    }
}
