/*
 * Callback that receives a PlayerState when an item is selected.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.PlayerState;

public interface SelectionListener {

	void onSelected(PlayerState item);
	
}
