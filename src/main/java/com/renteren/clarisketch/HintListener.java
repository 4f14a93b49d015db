/*
 * Callback that shows, updates or hides an on-screen hint by id.
 */
package com.renteren.clarisketch;

public interface HintListener {
      void updateHint(int hintId, boolean switchedOn, int paddingTop, int paddingBottom);
	  void hideHint(int hintId);
}
