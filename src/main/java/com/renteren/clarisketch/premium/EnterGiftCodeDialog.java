/*
 * Redeems a gift code for a premium license through the sharing server. On creation the dialog
 * shows a spinner and at once posts a request carrying the user's identity but no code. The
 * response handler in sendRequest then does one of two things: it saves an active license and
 * shows a success message, or it returns to the code form through showForm. Each tap on send
 * repeats the request with the typed code. A 401 starts a token refresh, and the
 * TokenRefreshedEvent it leads to, received while the dialog is attached and registered on
 * EventBus, resends once with retry set.
 */
package com.renteren.clarisketch.premium;

import cz.msebera.android.httpclient.Header;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.loopj.android.http.RequestParams;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.TokenUpdater;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.GiftRedeemedEvent;
import com.renteren.clarisketch.model.AccountRefreshEvent;
import com.renteren.clarisketch.model.PremiumChangedEvent;
import com.renteren.clarisketch.model.TokenRefreshedEvent;
import com.renteren.language.AppUtils;
import com.renteren.language.ThemeColors;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterGiftCodeDialog extends Dialog implements View.OnClickListener {
    private com.loopj.android.http.AsyncHttpClient httpClient = AppUtils.createHttpClient();

    private Button sendButton;
    private View progressView;
    private MaterialEditText codeInput;
    private TextView messageView;

    /**
     * False until the form has been shown once, so error codes from the automatic first request,
     * which has no gift code, are not shown on the input; showForm turns it on for every later
     * attempt.
     */
    private boolean showingErrors;
    /**
     * Set once a license has been saved; on close it decides whether GiftRedeemedEvent is posted.
     */
    private boolean redeemed;

    public EnterGiftCodeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void showForm() {
        showingErrors = true;
        progressView.setVisibility(View.GONE);
        codeInput.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    /**
     * Success state: only the message stays visible, and the input is INVISIBLE rather than GONE
     * so it keeps its space in the layout.
     */
    private void showMessage(String msg) {
        messageView.setText(msg);
        messageView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        codeInput.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * retry is true only for the resend after a token refresh, which keeps a second 401 from
     * starting another refresh.
     */
    private void sendRequest(final boolean retry) {
        com.loopj.android.http.AsyncHttpResponseHandler httpResponse = new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                try {
                    String bodyString = new String(responseBody, "UTF-8");
                    JSONObject bodyJson = new JSONObject(bodyString);

                    // A missing or zero error field counts as success. Codes 1 to 3 become an
                    // error on the input, but any other nonzero code sets none. In every error
                    // case control falls through to showForm.
                    if (bodyJson.has("error") && bodyJson.getInt("error") != 0) {
                        if (showingErrors) {
                            switch (bodyJson.getInt("error")) {
                                case 1:
                                    codeInput.setError(AppUtils.getString(R.string.gift_err_license_expired));
                                    break;
                                case 2:
                                    codeInput.setError(AppUtils.getString(R.string.gift_err_license_owned_by_another_person));
                                    break;
                                case 3:
                                    codeInput.setError(AppUtils.getString(R.string.gift_err_license_not_found));
                                    break;
                            }
                        }
                    } else {
                        String license = bodyJson.getString("license");
                        License l = new License(license, bodyJson.getString("owner"));

                        // Only an active license is saved; an inactive one, like a body that fails
                        // to decode or parse, also ends at showForm below.
                        if (l.isActive()) {
                            l.saveToPreferences(getContext());
                            redeemed = true;
                            EventBus.getDefault().post(new AccountRefreshEvent());
                            showMessage(AppUtils.getString(R.string.premium_activated));
                            EventBus.getDefault().post(new PremiumChangedEvent());
                            // Returning here skips showForm, so the success message stays on
                            // screen.
                            return;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException jsonExc) {
                    jsonExc.printStackTrace();
                }

                // Reached on every path except an activated license. For example, error 3 puts the
                // not-found text on the input and the form reappears so the user can retype.
                showForm();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                if (i == 401 && !retry) {
                    // Refresh the auth token; the request is repeated once TokenRefreshedEvent arrives
                    TokenUpdater tu = new TokenUpdater(new TokenRefreshedEvent());
                    tu.startRefresh(getContext(), AppUtils.getAccount().getAuthToken());
                } else {
                    String msg;

                    // A timeout is reported as a bad connection; any other failure, including a
                    // 401 on the retry, is reported as a server error.
                    if (error instanceof SocketTimeoutException) {
                        msg = getContext().getResources().getString(R.string.err_sharing_bad_connection);
                    } else {
                        msg = getContext().getResources().getString(R.string.err_sharing_server_error);
                    }

                    showErrorMessage(msg);
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(getContext());
        String requestUrl = String.format("%s/getgift", ClarisketchApplication.getServerShareAddress());
        RequestParams params = new RequestParams();
        UserSession acc = AppUtils.getAccount();

        // userdata is sent only for a signed-in identity, and giftcode only when the input holds
        // non-blank text, so the request made from onCreate carries no code.
        if (acc.hasIdentity()) {
            params.put("userdata", acc.toJson());
        }

        if (codeInput != null && !AppUtils.isBlank(codeInput.getText().toString())) {
            params.put("giftcode", codeInput.getText().toString());
        }

        httpClient.post(requestUrl, params, httpResponse);
    }


    /**
     * Clears any earlier field error so a stale message does not show when the form returns.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        codeInput.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        codeInput.setError(null);
    }

    private void showErrorMessage(String msg) {
        messageView.setText(msg);
        messageView.setTextColor(ThemeColors.errorTextColor);
        messageView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        codeInput.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.GONE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        // GiftRedeemedEvent is posted only if a license was saved during this dialog's life.
        if (view.getId() == R.id.butClose) {
            if (redeemed) {
                EventBus.getDefault().post(new GiftRedeemedEvent());
            }

            dismiss();
        } else if (view.getId() == R.id.butSend) {
            showProgress();
            sendRequest(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_gift_code_dialog);

        Button clsButton = (Button) findViewById(R.id.butClose);
        clsButton.setOnClickListener(this);
        clsButton.setText(clsButton.getText().toString().toUpperCase());
        sendButton = (Button) findViewById(R.id.butSend);
        sendButton.setOnClickListener(this);
        progressView = (View) findViewById(R.id.progress);
        codeInput = (MaterialEditText) findViewById(R.id.code);
        messageView = (TextView) findViewById(R.id.message);

        // The first request goes out before the user types anything; see showingErrors for how its
        // errors are handled.
        showProgress();
        sendRequest(false);
    }

    @Override
    public void onDetachedFromWindow() {
        // After unregistering, a later TokenRefreshedEvent no longer triggers a resend for this
        // dialog.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Delivered on the main thread; it resends with retry set, so a further 401 shows an error
     * instead of refreshing again.
     */
    public void onEventMainThread(TokenRefreshedEvent event) {
        sendRequest(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("EnterGiftCode");
    }
}
