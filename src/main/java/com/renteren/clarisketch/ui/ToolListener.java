package com.renteren.clarisketch.ui;

/**
 * Receives icon and configuration changes from tool buttons
 */
public interface ToolListener {
    void onConfigChanged(ToolConfig config);
    /**
     * buttonId names the tool button that should show iconResId.
     */
    void onIconChanged(int buttonId, int iconResId);
}
