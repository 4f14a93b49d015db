/*
 * Shows the premium features layout with a single close button. onCreate inflates the layout and
 * makes this dialog the button's listener, onClick dismisses it, and onStart reports a screen view
 * each time the dialog is shown.
 */
package com.renteren.clarisketch.premium;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;

public class PremiumFeaturesDialog extends Dialog implements View.OnClickListener {

    public PremiumFeaturesDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.butClose) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_features_dialog);

        Button clsButton = (Button) findViewById(R.id.butClose);
        clsButton.setOnClickListener(this);
        // Uppercases the label at runtime using the default locale.
        clsButton.setText(clsButton.getText().toString().toUpperCase());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClarisketchApplication.trackScreen("PremiumFeatures");
    }
}
