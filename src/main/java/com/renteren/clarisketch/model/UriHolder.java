/*
 * Carries one Android Uri fixed at construction.
 */
package com.renteren.clarisketch.model;

import android.net.Uri;

public class UriHolder {

	private Uri uri;
	
	public UriHolder(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

}
