/*
 * Obtains this install's push token, reports it with install and locale details to the share
 * server, and subscribes the token to a topic named after the device language. IntentService runs
 * onHandleIntent on a worker thread, and the SyncHttpClient made in onCreate blocks there. As a
 * result, the response handler has already written PREF_GCM_TOKEN_SENT before topic subscription
 * starts. The flag ends true only when the server replies without a nonzero error code.
 */
package com.renteren.clarisketch.gcm;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.language.AppConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

  private com.loopj.android.http.AsyncHttpClient httpClient;

  public RegistrationIntentService() {
    super("RegIntentService");
  }

  /**
   * The topic is the language code, e.g. en gives /topics/en; it is subscribed after sending even
   * when the server call failed.
   */
  private void subscribeTopics(String token) throws IOException {
    // Subscribe to topic channel
    com.google.android.gms.gcm.GcmPubSub pubSub
        = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
    pubSub.subscribe(token, "/topics/" + Locale.getDefault().getLanguage(), null);
  }

  /**
   * Without a network nothing is sent and the sent flag keeps its previous value.
   */
  private void sendTokenToServer(String token, final SharedPreferences sp) {
    if (ClarisketchApplication.isNetworkAvailable()) {
      final AsyncHttpResponseHandler onResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
          try {
            final String response = new String(binaryData, "UTF-8");
            final JSONObject json = new JSONObject(response);
            // A missing error field counts as success, as does error 0. Any other code, an
            // unreadable body or an HTTP failure stores false.
            if (json.has("error")) {
              final int error = json.getInt("error");
              if (error == 0) {
                sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, true).apply();
              } else {
                sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
              }
            } else {
              sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, true).apply();
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
          } catch (JSONException e) {
            e.printStackTrace();
            sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
          sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
        }
      };

      final SharedPreferences sharedPreferences = PreferenceManager
              .getDefaultSharedPreferences(this);

      final String serverUrl = String.format("%s/rgcmt",
              ClarisketchApplication.getServerShareAddress());

      final JSONObject jsonParams = new JSONObject();
      // A JSONException here is only printed, so the body is still sent with whatever fields were
      // put before it.
      try {
        jsonParams.put("ci", ClarisketchApplication.getLocalDatabase().getInstallId());
        jsonParams.put("token", token);
        jsonParams.put("country", com.renteren.language.AppUtils.getSimCountryCode(this));
        jsonParams.put("language", Locale.getDefault().getLanguage());

        // optional user id
        final UserSession account = com.renteren.language.AppUtils.getAccount();
        if (account.hasIdentity()) {
          jsonParams.put("userId", account.getUserId());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      final String jsonString = jsonParams.toString();
      final StringEntity body = new StringEntity(jsonString, "UTF-8");
      httpClient.post(this, serverUrl, null, body, "application/json;charset=UTF-8", onResponse);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The client must exist before onHandleIntent runs, since sendTokenToServer uses it directly.
    this.httpClient = new SyncHttpClient();
  }

  @Override
  public void onDestroy() {
    // Release the underlying HTTP client
    if (this.httpClient != null) {
      // The cast assumes the wrapped client is closeable; any failure while closing is only
      // printed so destruction still completes.
      try {
        ((CloseableHttpClient) this.httpClient.getHttpClient()).close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(this);

    // Any failure while getting the token, sending it or subscribing stores the token as not sent.
    try {
        com.google.android.gms.iid.InstanceID instanceId
                = com.google.android.gms.iid.InstanceID.getInstance(this);
        final String senderId = getString(R.string.gcm_defaultSenderId);
        String token = instanceId.getToken(senderId,
                        "GCM", null);

        sendTokenToServer(token, sharedPreferences);

        // Also subscribe with current language
        subscribeTopics(token);
    } catch (Exception e) {
      sharedPreferences.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
    }
  }

}
