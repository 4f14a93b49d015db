package com.rengwuxian.materialedittext.validation;

/**
 * Abstract class for validation.
 */
public abstract class METValidator {

    /**
     * Error message.
     */
    protected String errorMessage;

    /**
     * Validates a CharSequence.
     *
     * @param text
     *            the text to be validated.
     * @param isEmpty
     *            whether the text to be validated is empty or not.
     *
     * @return
     *           whether the CharSequence is valid or not
     */
    public abstract boolean isValid(CharSequence text, boolean isEmpty);

    /**
     *
     * @return
     *           Error message
     */
    public String getErrorMessage() {
        // This can return null: the base class never assigns errorMessage, so only a subclass that
        // sets it yields a message.
        return errorMessage;
    }

}
