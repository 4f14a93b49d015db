package com.renteren.clarisketch.ui;

/**
 * Tool configuration state
 */
public class ToolConfig {
    public boolean visible;
    public boolean filled;
    public int width;

    public ToolConfig(int width, boolean filled, boolean visible) {
        this.width = width;
        this.filled = filled;
        this.visible = visible;
    }
}
