/*
 * Single-method callback that receives an error message string.
 */
package com.renteren.language;

public interface ErrorCallback {
    void onError(String message);
}
