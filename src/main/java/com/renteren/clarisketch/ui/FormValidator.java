/*
 * Static checks for an EditText's text: on failure each one sets an error from a string resource,
 * moves focus to the field and returns false; on success it clears the error and returns true.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

public class FormValidator {

    public static boolean validateRequired(Context context, EditText editText, int errorResourceId) {
        String value = editText.getText().toString();
        // Whitespace-only text counts as empty because the length is taken after trimming.
        if (value == null || value.trim().length() <= 0) {
            editText.setError(context.getResources().getText(errorResourceId));
            editText.requestFocus();
            return false;
        } else {
            editText.setError(null);
            return true;
        }
    }

    public static boolean validateMinLength(Context context, EditText editText, int len, int errorResourceId) {
        String value = editText.getText().toString();
        // Length is measured after trimming, so with len 3 the input " ab " fails.
        if (value == null || value.trim().length() < len) {
            editText.setError(context.getResources().getText(errorResourceId));
            editText.requestFocus();
            return false;
        } else {
            editText.setError(null);
            return true;
        }
    }

    public static boolean validateEmail(Context context, EditText editText, int errorResourceId) {
        String value = editText.getText().toString();
        // The pattern is matched against the untrimmed text, so leading or trailing spaces make an
        // address fail.
        if (value == null || value.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            editText.setError(context.getResources().getText(errorResourceId));
            editText.requestFocus();
            return false;
        } else {
            editText.setError(null);
            return true;
        }
    }
}
