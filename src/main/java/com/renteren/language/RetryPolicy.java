/*
 * Allows at most two attempts, with the second only after allowRetry; calls return true, then
 * false, then true after allowRetry, then false from then on.
 */
package com.renteren.language;

public class RetryPolicy {
    private static final int MAX_ATTEMPTS = 2;
    private int attempts;
    private boolean retryAllowed = true;

    public boolean canAttempt() {
        if (!retryAllowed || attempts >= MAX_ATTEMPTS) return false;
        attempts++;
        retryAllowed = false;
        return true;
    }

    public void allowRetry() {
        retryAllowed = true;
    }
}
