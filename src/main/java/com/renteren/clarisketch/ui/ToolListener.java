package com.renteren.clarisketch.ui;

/**
 * Receives size and configuration changes from tools
 */
public interface ToolListener {
    void onConfigChanged(ToolConfig config);
    void onSizeChanged(int numHor, int numVert);
}
