package com.rengwuxian.materialedittext.a;

/**
 * Abstract class for validation.
 */
public abstract class a_2 {

    /**
     * Error message.
     */
    protected String a;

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
    public abstract boolean a(CharSequence text, boolean isEmpty);

    /**
     *
     * @return
     *           Error message
     */
    public String a() {
        return a;
    }

}
