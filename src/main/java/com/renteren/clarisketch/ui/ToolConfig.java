/*
 * Pairs a tool button's id with two flags about sub-selection; the constructor sets all three, and
 * they stay public and mutable.
 */
package com.renteren.clarisketch.ui;

/**
 * Tool configuration state
 */
public class ToolConfig {
    public boolean isSubSelection;
    public boolean hasSubSelection;
    public int buttonId;

    public ToolConfig(int buttonId, boolean hasSubSelection, boolean isSubSelection) {
        this.buttonId = buttonId;
        this.hasSubSelection = hasSubSelection;
        this.isSubSelection = isSubSelection;
    }
}
