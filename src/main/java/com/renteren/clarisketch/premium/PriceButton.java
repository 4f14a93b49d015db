/*
 * Clickable vertical layout showing a subscription label, price and description. These are filled
 * either from XML attributes at inflation or from the setters at runtime. Every constructor
 * funnels into applyAttributes, which inflates but_price into the view itself.
 */
package com.renteren.clarisketch.premium;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

public class PriceButton extends LinearLayout {

  public PriceButton(Context context) {
    super(context);
    applyAttributes(context, null);
  }

  public PriceButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public PriceButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public PriceButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    applyAttributes(context, attrs);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    setOrientation(LinearLayout.VERTICAL);
    inflate(context, R.layout.but_price, this);
    setClickable(true);
    setFocusable(true);
    setFocusableInTouchMode(false);

    if (attrs != null) {
      final TypedArray a = context
          .obtainStyledAttributes(attrs, R.styleable.PriceButton);

      // Attribute index 0 sets the subscription label and index 1 the description; -1 means the
      // attribute was not given. The TypedArray is recycled once both are read.
      int resId = a.getResourceId(0, -1);
      if (resId >= 0) {
        ((TextView) findViewById(R.id.priceSubscription)).setText(AppUtils.getString(resId));
      }

      resId = a.getResourceId(1, -1);
      if (resId >= 0) {
        ((TextView) findViewById(R.id.priceDesc)).setText(AppUtils.getString(resId));
      }
      a.recycle();
    }
  }

  public void setDescText(String descText) {
    final TextView priceDesc = (TextView) findViewById(R.id.priceDesc);
    // The description is shown upper-cased, and null clears it to empty text instead.
    priceDesc.setText((descText != null) ? descText.toUpperCase() : "");
  }

  public void setPriceText(String priceText) {
    final TextView priceTextView = (TextView) findViewById(R.id.priceText);
    priceTextView.setText(priceText);
  }

  public void setSubsText(String subsText) {
    final TextView priceSubs = (TextView) findViewById(R.id.priceSubscription);
    priceSubs.setText(subsText);
  }

}
