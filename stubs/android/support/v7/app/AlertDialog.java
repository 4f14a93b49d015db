// Stand-in for appcompat-v7 AlertDialog: the framework android.app.AlertDialog with the support Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) { this(context, 0); }
        public Builder(Context context, int theme) { dialog = new AlertDialog(context, theme); }

        private CharSequence text(int resId) { return dialog.getContext().getText(resId); }

        public Builder setTitle(CharSequence title) { dialog.setTitle(title); return this; }
        public Builder setTitle(int resId) { return setTitle(text(resId)); }
        public Builder setMessage(CharSequence message) { dialog.setMessage(message); return this; }
        public Builder setMessage(int resId) { return setMessage(text(resId)); }
        public Builder setView(View view) { dialog.setView(view); return this; }
        public Builder setView(View view, int left, int top, int right, int bottom) { dialog.setView(view, left, top, right, bottom); return this; }
        public Builder setCancelable(boolean cancelable) { dialog.setCancelable(cancelable); return this; }
        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) { dialog.setOnDismissListener(l); return this; }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) { dialog.setButton(BUTTON_POSITIVE, text, l); return this; }
        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener l) { return setPositiveButton(text(resId), l); }
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) { dialog.setButton(BUTTON_NEGATIVE, text, l); return this; }
        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener l) { return setNegativeButton(text(resId), l); }
        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener l) { dialog.setButton(BUTTON_NEUTRAL, text(resId), l); return this; }
        /**
         * Returns the single dialog built in the constructor on every call, and each setter
         * changes that dialog at once; the appcompat Builder instead builds a new dialog on each
         * create call.
         */
        public AlertDialog create() { return dialog; }
        public AlertDialog show() { dialog.show(); return dialog; }
    }
}
