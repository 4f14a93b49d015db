/*
 * Immutable account event; its constructor takes id, name and email in that order, which differs
 * from the field order.
 */
package com.renteren.clarisketch.model;

public class GoogleAccountEvent {
	private String email;
	private String id;
	private String name;

	public GoogleAccountEvent(String id, String name, String email) {
		this.email = email;
		this.id = id;
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
