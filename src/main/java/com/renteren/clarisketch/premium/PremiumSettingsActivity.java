/*
 * Preference screen for premium subscriptions. It binds to the Play Store in-app billing endpoint
 * and, once connected, queries prices for the monthly and yearly SKUs. It also starts purchase
 * flows requested through EventBus events. The object built from the bound binder is held in
 * billingService between connection and disconnection. Loaded prices go out as a sticky
 * PremiumRegistry event. A completed purchase posts a DirtyFlag, shows a thank-you dialog and
 * records an analytics event. The activity registers on EventBus in onCreate and unregisters in
 * onDestroy, and its three preferences open the upgrade, features and gift-code dialogs.
 */
package com.renteren.clarisketch.premium;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.account.SignInActivity;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.model.DirtyFlag;
import com.renteren.clarisketch.model.FinishRequest;
import com.renteren.clarisketch.model.LabelHolder;
import com.renteren.clarisketch.model.PremiumRegistry;
import com.renteren.clarisketch.model.SignInRequestEvent;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;
import com.renteren.language.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

  com.a.a.a.a_2 billingService = null;

  /**
   * Connection callbacks keep billingService in step with the binding; product loading starts only
   * after a connection is established.
   */
  ServiceConnection billingConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      billingService = com.a.a.a.a_2.a_3.a(service);
      loadProducts();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      billingService = null;
    }
  };

  /**
   * Queries subscription details off the main thread and delivers the resulting registry on the
   * main thread through onPostExecute.
   */
  private void loadProducts() {
    new AsyncTask<Void, Void, PremiumRegistry>() {

      @Override
      protected PremiumRegistry doInBackground(Void... params) {
        final PremiumRegistry premiumRegistry = new PremiumRegistry();

        try {
          // Waits three seconds before querying; an interrupt only cuts the wait short and the
          // query still runs.
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        final ArrayList<String> skuList = new ArrayList<> ();
        skuList.add(AppConstants.SKU_MONTHLY);
        skuList.add(AppConstants.SKU_YEARLY);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
          // The request carries version 3, the package name, type subs and the SKU list stored
          // under ITEM_ID_LIST.
          final Bundle skuDetails =
                  billingService.a(3, getPackageName(), "subs", querySkus);

          final int response = skuDetails.getInt("RESPONSE_CODE");
          // Response code 0 is success, and each DETAILS_LIST entry is a JSON string whose
          // productId and price become one PremiumItem. Any other code returns an empty registry.
          if (response == 0) {
            final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            for (String thisResponse : responseList) {
              final JSONObject object = new JSONObject(thisResponse);
              premiumRegistry.addItem(new PremiumItem(object.getString("productId"),
                      object.getString("price")));
            }
          }
        } catch (RemoteException e) {
          // On either error the registry is flagged loaded and returned with whatever items were
          // added before the failure.
          premiumRegistry.loaded = true;
          Logger.error(String.format("Cannot load subscription information. Error: %s.", e.getMessage()));
        } catch (JSONException e) {
          premiumRegistry.loaded = true;
          Logger.error(String.format("Invalid subs product JSON. Error: %s.", e.getMessage()));
        }

        return premiumRegistry;
      }

      @Override
      protected void onPostExecute(PremiumRegistry premiumRegistry) {
        postProducts(premiumRegistry);
      }

      private void postProducts(PremiumRegistry premiumRegistry) {
        // Sticky posting keeps the last registry, so subscribers that register after this still
        // receive it.
        de.greenrobot.event.EventBus.getDefault().postSticky(premiumRegistry);
      }

    }.execute();
  }

  /**
   * A purchase needs a signed-in user, whose id is passed after the SKU and type; without one, the
   * user is shown a login-required alert instead.
   */
  private void launchPurchaseFlow(String sku) {
    final UserSession session = AppUtils.getAccount();
    if (session.hasIdentity()) {
      try {
        final Bundle buyIntentBundle = billingService.a(3, getPackageName(),
                sku, "subs", session.getUserId());

        final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Request code 1001 is the one onActivityResult checks to recognise this purchase result.
        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
      } catch (RemoteException e) {
        e.printStackTrace();
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    } else {
      AppUtils.showAlertDialog(this, R.string.problem, R.string.premium_login_to_buy);
    }
  }

  private void showThankYouDialog() {
    final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app
            .AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

    alertDialogBuilder
          .setTitle(getResources().getText(R.string.thank_you))
          .setMessage(getResources().getText(R.string.premium_activated_thankyou))
          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                PremiumSettingsActivity.this.finish();
              }
          });

    alertDialogBuilder.show();
  }

  private void openSignIn() {
    startActivity(new Intent(this, SignInActivity.class));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result code -1 is Activity.RESULT_OK; any other result, such as a cancel, is ignored without
    // a message. The bought SKU is read from productId in INAPP_PURCHASE_DATA.
    if (requestCode == 1001) {
      int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

      if (resultCode == -1) {
        try {
          JSONObject jo = new JSONObject(purchaseData);
          String sku = jo.getString("productId");

          // DirtyFlag(true) tells other EventBus subscribers that state changed, before the
          // thank-you dialog is shown.
          de.greenrobot.event.EventBus.getDefault().post(new DirtyFlag(true));
          showThankYouDialog();

          ClarisketchApplication.getDefaultTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
              .setCategory("usage")
              .setAction("buy")
              .setLabel(sku)
              .build());
        } catch (JSONException e) {
          AppUtils.showMessageDialog(this, "Failed to parse purchase data");
          e.printStackTrace();
        }
      }
    }
  }

  // ======================================LIFECYCLE========================================================

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with the unregister in onDestroy; the onEventMainThread methods below receive events
    // only while registered.
    de.greenrobot.event.EventBus.getDefault().register(this);

    addPreferencesFromResource(R.xml.premium_preferences);
    findPreference("pref_premium_gopremium").setOnPreferenceClickListener(this);
    findPreference("pref_premium_why").setOnPreferenceClickListener(this);
    findPreference("pref_premium_giftcode").setOnPreferenceClickListener(this);

    // Setting the package makes the bind intent target only the Play Store app. BIND_AUTO_CREATE
    // starts the service if needed, and onServiceConnected then triggers loadProducts.
    final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    // Unbinding is paired with the bind in onCreate.
    unbindService(billingConnection);
    de.greenrobot.event.EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  // ==================================EVENT HANDLERS======================================

  // sign-in is required before continuing
  public void onEventMainThread(SignInRequestEvent event) {
    // EventBus calls onEventMainThread methods on the main thread, choosing the method by the
    // posted event's type.
    openSignIn();
  }

  // user choose to purchase product
  public void onEventMainThread(LabelHolder event) {
    // The event's label is used as the SKU to purchase.
    launchPurchaseFlow(event.getLabel());
  }

  // close this screen on request
  public void onEventMainThread(FinishRequest event) {
    finish();
  }

  // ======================================PREFERENCE EVENTS========================================================
  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Returns true for the three keys handled here and false for any other, so default handling
    // applies. Upgrade needs a network, while the gift code needs both a network and a signed-in
    // account.
    if (preference.getKey().equals("pref_premium_gopremium")) {
      if (!ClarisketchApplication.isNetworkAvailable()) {
        AppUtils.showAlertDialog(PremiumSettingsActivity.this, R.string.problem,
                R.string.err_need_internet_connection);
      } else {
        PremiumUpgradeDialog premiumUpgradeDialog = new PremiumUpgradeDialog(PremiumSettingsActivity
                .this, R.style.AppCompatDialogStyle);
        premiumUpgradeDialog.show();
      }
    } else if (preference.getKey().equals("pref_premium_why")) {
      PremiumFeaturesDialog premiumFeaturesDialog = new PremiumFeaturesDialog(this,
              R.style.AppCompatDialogStyle);
      premiumFeaturesDialog.show();
    } else if (preference.getKey().equals("pref_premium_giftcode")) {
      if (!ClarisketchApplication.isNetworkAvailable()) {
        AppUtils.showAlertDialog(PremiumSettingsActivity.this, R.string.problem,
                R.string.err_need_internet_connection);
      } else if (!AppUtils.getAccount().hasIdentity()) {
        AppUtils.showLoginRequiredDialog(this);
      } else {
        EnterGiftCodeDialog enterGiftCodeDialog = new EnterGiftCodeDialog(PremiumSettingsActivity
                .this, R.style.AppCompatDialogStyle);
        enterGiftCodeDialog.show();
      }
    } else {
      return false;
    }

    return true;
  }

  // ============================================ANALYTICS========================================================
  @Override
  protected void onStart() {
    super.onStart();
    // Tracked in onStart, so each time the screen becomes visible is counted, not only its
    // creation.
    ClarisketchApplication.trackScreen("PremiumSettings");
  }

}
