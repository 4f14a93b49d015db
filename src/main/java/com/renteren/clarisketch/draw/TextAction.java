/*
 * Draw action carrying a string fixed at construction and exposed by getText.
 */
package com.renteren.clarisketch.draw;

public class TextAction extends DrawAction {

	private String text;

	public TextAction(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
}
