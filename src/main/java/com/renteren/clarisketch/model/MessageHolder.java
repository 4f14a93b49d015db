/*
 * Carries one GcmMessage, given at construction, for passing to other code.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.gcm.GcmMessage;

public class MessageHolder {

	private GcmMessage message;
	
	public MessageHolder(GcmMessage message) {
		this.message = message;
	}

	public GcmMessage getMessage() {
		return message;
	}
}
