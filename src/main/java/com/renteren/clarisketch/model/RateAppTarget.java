/*
 * Describes a rating option by a label plus either a RateChoice or an int index.
 */
package com.renteren.clarisketch.model;

import com.renteren.clarisketch.rating.RateAppDialog.RateChoice;

public class RateAppTarget {

	private String label;
	private RateChoice choice;
	/**
	 * Stays -1 when built from a RateChoice, while choice stays null when built from an index.
	 */
	private int choiceIndex = -1;
	
	public RateAppTarget(int choiceIndex, String label) {
		this.choiceIndex = choiceIndex;
		this.label = label;
	}
	
	public RateAppTarget(RateChoice choice, String label) {
		this.choice = choice;
		this.label = label;
	}

	public RateChoice getChoice() {
		return choice;
	}
	
	public int getChoiceIndex() {
		return choiceIndex;
	}

	public String getLabel() {
		return label;
	}
	
}
