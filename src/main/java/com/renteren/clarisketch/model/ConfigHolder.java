/*
 * Carries one DocumentService, set once at construction, under the name config.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.media.DocumentService;

public class ConfigHolder {

	private DocumentService config;
	
	public ConfigHolder(DocumentService config) {
		this.config = config;
	}

	public DocumentService getConfig() {
		return config;
	}
	
}
