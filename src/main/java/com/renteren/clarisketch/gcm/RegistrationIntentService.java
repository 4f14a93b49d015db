package com.renteren.clarisketch.gcm;

import a.a.a.a.e_2;
import a.a.a.a.g.g;
import a.a.a.a.i.b.k;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.b.a.a.c;
import com.b.a.a.t;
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

  private com.b.a.a.a_2 httpClient;

  public RegistrationIntentService() {
    super("RegIntentService");
  }

  private void subscribeTopics(String token) throws IOException {
    // Subscribe to topic channel
    com.google.android.gms.gcm.a_2 pubSub
        = com.google.android.gms.gcm.a_2.a(this);
    pubSub.a(token, "/topics/" + Locale.getDefault().getLanguage(), null);
  }

  private void sendTokenToServer(String token, final SharedPreferences sp) {
    if (ClarisketchApplication.isNetworkAvailable()) {
      final c onResponse = new c() {

        @Override
        public void a(int statusCode, e_2[] headers, byte[] binaryData) {
          try {
            final String response = new String(binaryData, "UTF-8");
            final JSONObject json = new JSONObject(response);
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
        public void a(int statusCode, e_2[] headers, byte[] binaryData, Throwable error) {
          sp.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
        }
      };

      final SharedPreferences sharedPreferences = PreferenceManager
              .getDefaultSharedPreferences(this);

      final String serverUrl = String.format("%s/rgcmt",
              ClarisketchApplication.getServerShareAddress());

      final JSONObject jsonParams = new JSONObject();
      try {
        jsonParams.put("ci", ClarisketchApplication.getLocalDatabase().getClientId());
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
      final g body = new g(jsonString, "UTF-8");
      httpClient.a(this, serverUrl, null, body, "application/json;charset=UTF-8", onResponse);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    this.httpClient = new t();
  }

  @Override
  public void onDestroy() {
    // Release the underlying HTTP client
    if (this.httpClient != null) {
      try {
        ((k) this.httpClient.a()).close();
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

    try {
        com.google.android.gms.iid.a_2 instanceId
                = com.google.android.gms.iid.a_2.b(this);
        final String senderId = getString(R.string.gcm_defaultSenderId);
        String token = instanceId.a(senderId,
                        "GCM", null);

        sendTokenToServer(token, sharedPreferences);

        // Also subscribe with current language
        subscribeTopics(token);
    } catch (Exception e) {
      sharedPreferences.edit().putBoolean(AppConstants.PREF_GCM_TOKEN_SENT, false).apply();
    }
  }

}
