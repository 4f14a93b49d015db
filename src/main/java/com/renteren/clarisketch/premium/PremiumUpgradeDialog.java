/*
 * Offers the monthly and yearly premium subscriptions. The price buttons stay hidden behind a
 * progress view until a PremiumRegistry event arrives. Because the dialog registers with
 * registerSticky on attach, it receives the latest sticky registry at once if one was already
 * posted. The handler either reports a load problem and closes, or fills in the prices it finds
 * and reveals the buttons. A buy tap posts a LabelHolder with the chosen SKU and closes, unless
 * the user has no identity, in which case it asks them to sign in first.
 */
package com.renteren.clarisketch.premium;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import de.greenrobot.event.EventBus;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.LabelHolder;
import com.renteren.clarisketch.model.SignInRequestEvent;
import com.renteren.clarisketch.model.PremiumRegistry;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;

public class PremiumUpgradeDialog extends Dialog implements View.OnClickListener {

    public PremiumUpgradeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets all three texts on the price button with the given ID; callers pass an empty
     * description where none applies.
     */
    private void setupPriceButton(int res, String priceText, String subsText, String descText) {
        PriceButton priceButton = (PriceButton) findViewById(res);
        priceButton.setPriceText(priceText);
        priceButton.setSubsText(subsText);
        priceButton.setDescText(descText);
    }

    /**
     * Without a signed-in identity nothing is posted for the SKU. The alert's login button posts
     * SignInRequestEvent and closes both the alert and this dialog. OK closes only the alert, so
     * the user stays here and can sign in later.
     */
    private void startPurchase(String sku) {
        if (!AppUtils.getAccount().hasIdentity()) {
            new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getContext().getResources().getText(R.string.please_signin))
                    .setMessage(getContext().getResources().getText(R.string.premium_login_to_buy))
                    .setNeutralButton(R.string.account_login, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new SignInRequestEvent());
                            dialog.dismiss();
                            PremiumUpgradeDialog.this.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

            return;
        }

        // Reached only with an identity; the dialog closes right after posting the SKU, so a
        // second tap cannot post it again.
        EventBus.getDefault().post(new LabelHolder(sku));
        dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.butClose) {
            dismiss();
        } else if (view.getId() == R.id.butBuyMonthly) {
            startPurchase(AppConstants.SKU_MONTHLY);
        } else if (view.getId() == R.id.butBuyYearly) {
            startPurchase(AppConstants.SKU_YEARLY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_upgrade_dialog);

        Button clsButton = (Button) findViewById(R.id.butClose);
        clsButton.setOnClickListener(this);
        clsButton.setText(clsButton.getText().toString().toUpperCase());
        PriceButton butBuy = (PriceButton) findViewById(R.id.butBuyMonthly);
        butBuy.setOnClickListener(this);
        butBuy = (PriceButton) findViewById(R.id.butBuyYearly);
        butBuy.setOnClickListener(this);
        // The buttons start hidden so no purchase can begin before the registry event has been
        // handled.
        View v = findViewById(R.id.buttons);
        v.setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PremiumRegistry event) {
        // A true loaded flag shows the problem alert and closes the dialog; only the other branch
        // shows prices.
        if (event.loaded) {
            AppUtils.showAlertDialog(getContext(), R.string.problem, R.string.err_cannot_load_subscription_info);
            dismiss();
        } else {
            // Items are looked up by SKU and each may be absent. A missing plan leaves its button
            // with the layout's default texts, while the other plan still shows its price; only
            // the yearly button gets a description line.
            PremiumItem item = event.getItems().get(AppConstants.SKU_MONTHLY);

            if (item != null) {
                setupPriceButton(R.id.butBuyMonthly, item.getPrice(), AppUtils.getString(R.string.per_month), "");
            }

            item = event.getItems().get(AppConstants.SKU_YEARLY);

            if (item != null) {
                setupPriceButton(R.id.butBuyYearly, item.getPrice(), AppUtils.getString(R.string.per_year), AppUtils.getString(R.string.per_year_desc));
            }

            // The progress view is swapped for the buttons even when neither SKU was found.
            View v = findViewById(R.id.progress);
            v.setVisibility(View.GONE);
            v = findViewById(R.id.buttons);
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("BuyPremium");
    }
}
