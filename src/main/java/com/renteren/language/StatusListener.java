/*
 * Single-method callback that receives a status message string.
 */
package com.renteren.language;

public interface StatusListener {
    void onStatus(String message);
}
