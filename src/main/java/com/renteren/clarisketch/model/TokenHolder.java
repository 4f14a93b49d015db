package com.renteren.clarisketch.model;

public class TokenHolder {

	private String token;
	
	public TokenHolder(String token) {
		this.token = token;
	}
	
}
