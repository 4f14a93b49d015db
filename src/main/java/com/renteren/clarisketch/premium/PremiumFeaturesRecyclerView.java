package com.renteren.clarisketch.premium;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// simplest form of recycler view : populate the features list at runtime
public class PremiumFeaturesRecyclerView extends RecyclerView {

  // ====================================CONSTRUCTORS=================================================

  public PremiumFeaturesRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Both constructors take attrs, so this view is built only from XML; fixed size, a vertical
    // linear layout and the features adapter are set here.
    initialize();
  }

  public PremiumFeaturesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  // ============================INITIALIZATION=================================================

  // general initialization for each overloads
  private void initialize() {
    // this should make things faster
    setHasFixedSize(true);
    // linear layout
    this.setLayoutManager(new LinearLayoutManager(getContext()));
    // features adapter
    this.setAdapter(new PremiumFeaturesAdapter());
  }

}
