/*
 * Builds a dialog that collects a name, a privacy choice and a voice language for the document at
 * a given path, then starts an upload and broadcasts the chosen values. newInstance stores the
 * path and name as fragment arguments, and onCreateDialog reads them back to fill the form. The
 * form starts with private checked and preselects the language last saved in default shared
 * preferences, or the registry default. onStart replaces the positive button's click handling so
 * that submit validates the name first. On a valid name, submit dismisses the dialog, shows an
 * UploadDialog, saves the language and posts a DocumentUpdateEvent on the EventBus.
 */
package com.renteren.clarisketch.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.DocumentUpdateEvent;
import com.renteren.language.Language;
import com.renteren.language.LanguageRegistry;
import com.renteren.share.UploadDialog;

public class ShareDialogFragment extends DialogFragment {

    private String documentPath;

    private String documentName;

    private EditText nameField;

    private Spinner languageSpinner;

    private RadioGroup privacyGroup;

    /**
     * Path and name are kept in the arguments bundle rather than in fields, so onCreateDialog can
     * read them back, including when the framework recreates the fragment.
     */
    public static ShareDialogFragment newInstance(String path, String initialName) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString("documentPath", path);
        args.putString("documentName", initialName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A whitespace-only name counts as empty: "  " trims to length 0, so the field shows the
     * empty_name error and the method returns false. A valid name clears any earlier error by
     * setting it to null.
     */
    private boolean isNameValid() {
        String name = nameField.getText().toString();
        if (name == null || name.trim().length() <= 0) {
            nameField.setError(getResources().getText(R.string.empty_name));
            return false;
        } else {
            nameField.setError(null);
            return true;
        }
    }

    /**
     * Called only from the positive button listener installed in onStart. When the name is invalid
     * it returns without dismissing, so the dialog stays open for correction.
     */
    private void submit() {
        if (isNameValid()) {
            getDialog().dismiss();
            new UploadDialog(getActivity(), documentPath).show();

            // Maps the checked radio id to an integer key: public gives 0 and private gives 1. Any
            // other id leaves the initial 0.
            int privacyKey = 0;
            switch (privacyGroup.getCheckedRadioButtonId()) {
                case R.id.privacyPublic:
                    privacyKey = 0;
                    break;
                case R.id.privacyPrivate:
                    privacyKey = 1;
                    break;
            }
            // The selected language's code is saved as preferedVoiceLang so the next dialog
            // preselects it, and the same code is sent in the event.
            Language lang = (Language) languageSpinner.getSelectedItem();

            SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            prefsEdit.putString("preferedVoiceLang", lang.code);
            prefsEdit.apply();

            // The name is read from the field again and sent untrimmed, so leading or trailing
            // spaces pass through.
            de.greenrobot.event.EventBus.getDefault().post(new DocumentUpdateEvent(nameField.getText().toString(),
                    privacyKey, lang.code));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle args = getArguments();
        // documentPath goes only to UploadDialog in submit, and documentName only seeds the name
        // field.
        documentPath = args.getString("documentPath");
        documentName = args.getString("documentName");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.share_dialog, null);
        builder.setView(view)
                .setTitle(R.string.share_title)
                .setPositiveButton(R.string.share_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // empty for overriding click handler to prevent premature closing on validation failure
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ShareDialogFragment.this.getDialog().cancel();
                    }
                });

        privacyGroup = (RadioGroup) view.findViewById(R.id.privacyGroup);
        // Private is checked before the change listener is attached, so the listener does not fire
        // here. For that reason the matching unlisted description is set directly on the next
        // lines.
        privacyGroup.check(R.id.privacyPrivate);
        TextView privacyDesc = (TextView) view.findViewById(R.id.privacyDesc);
        privacyDesc.setText(R.string.unlisted_desc);

        nameField = (EditText) view.findViewById(R.id.editSketchName);
        nameField.setText(documentName);

        languageSpinner = (Spinner) view.findViewById(R.id.languageSpinner);
        // Spinner positions follow the order of getLanguages, so the indices from getIndex and
        // getDefaultIndex must refer to that same list.
        ArrayAdapter<Language> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.language_spinner, LanguageRegistry.getInstance().getLanguages());
        languageSpinner.setAdapter(spinnerArrayAdapter);
        int languageIndex;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null value means no language has been saved yet, which falls back to the registry's
        // default index.
        String preferedVoiceLang = sharedPreferences.getString("preferedVoiceLang", null);
        if (preferedVoiceLang != null) {
            languageIndex = LanguageRegistry.getInstance().getIndex(preferedVoiceLang);
        } else {
            languageIndex = LanguageRegistry.getInstance().getDefaultIndex();
        }
        languageSpinner.setSelection(languageIndex);

        // Keeps the description text in step with whichever privacy option the user checks.
        privacyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TextView privacyDesc = (TextView) view.findViewById(R.id.privacyDesc);
                switch (checkedId) {
                    case R.id.privacyPublic:
                        privacyDesc.setText(R.string.public_desc);
                        break;
                    case R.id.privacyPrivate:
                        privacyDesc.setText(R.string.unlisted_desc);
                        break;
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Buttons can be looked up here because super.onStart has already shown the dialog, which
        // was not yet the case in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // This View listener takes the place of the DialogInterface path, which would close
            // the dialog on every click. As a result, the dialog is dismissed only inside submit
            // after validation passes.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });

            int uiOptions = dialog.getWindow().getDecorView().getSystemUiVisibility();
            dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus, so the name EditText
            // can receive keyboard input.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        }
    }
}
