/*
 * Compound view that inflates the premium_feature layout into itself and fills its image, title
 * and description from XML attributes. Every constructor routes through applyAttributes, so the
 * layout is present however the view is built; the one-argument constructor only inflates.
 */
package com.renteren.clarisketch.premium;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

public class PremiumFeatureView extends LinearLayout {

  public PremiumFeatureView(Context context) {
    super(context);
    applyAttributes(context, null);
  }

  public PremiumFeatureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public PremiumFeatureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public PremiumFeatureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    applyAttributes(context, attrs);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.premium_feature, this);

    if (attrs != null) {
      final TypedArray a = context
          .obtainStyledAttributes(attrs, R.styleable.PremiumFeatureView);

      // Styleable indexes 0, 1 and 2 map to image, title and description. -1 marks an absent
      // attribute, and each value is applied only if the inflated layout has the matching view.
      int resId = a.getResourceId(0, -1);
      if (resId >= 0 && findViewById(R.id.image) != null) {
        ((ImageView) findViewById(R.id.image)).setImageResource(resId);
      }

      resId = a.getResourceId(1, -1);
      if (resId >= 0 && findViewById(R.id.title) != null) {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(resId));
      }

      resId = a.getResourceId(2, -1);
      if (resId >= 0 && findViewById(R.id.desc) != null) {
        ((TextView) findViewById(R.id.desc)).setText(AppUtils.getString(resId));
      }
    }
  }

}
