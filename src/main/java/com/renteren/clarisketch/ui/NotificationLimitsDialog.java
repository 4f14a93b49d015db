/*
 * Shows a dialog where the user picks how often notifications may appear, stored as the string
 * preference "pref_notification_limit" with the values "anytime", "monthly" or "never". On
 * creation it reads the stored value, defaulting to "monthly", and checks the matching radio
 * button. Each radio change saves the new value at once, so the OK button only closes the dialog.
 */
package com.renteren.clarisketch.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renteren.clarisketch.R;

public class NotificationLimitsDialog extends DialogFragment {
	private RadioGroup notificationGroup;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		View view = getActivity().getLayoutInflater().inflate(R.layout.ask_notifications_limits_dialog, null);
        builder.setView(view).setTitle(R.string.notification_limits);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A stored value outside the three cases matches none of them and leaves every button
        // unchecked.
        switch (prefs.getString("pref_notification_limit", "monthly")) {
        case "anytime":
        	((RadioButton)view.findViewById(R.id.notifyAnytime)).setChecked(true);
        	break;
        case "monthly":
        	((RadioButton)view.findViewById(R.id.notifyMonthly)).setChecked(true);
        	break;
        case "never":
        	((RadioButton)view.findViewById(R.id.notifyNever)).setChecked(true);
        	break;
        }
        // Writes the default so that other readers of the key find "monthly" even if the user
        // never touches the selection.
        if (!prefs.contains("pref_notification_limit"))
        	prefs.edit().putString("pref_notification_limit", "monthly").apply();
        notificationGroup = (RadioGroup)view.findViewById(R.id.notificationGroup);
        // The listener is attached after the initial setChecked call, so preselecting the stored
        // value does not trigger a write.
        notificationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.notifyAnytime:
					prefs.edit().putString("pref_notification_limit", "anytime").apply();
					break;
				case R.id.notifyMonthly:
					prefs.edit().putString("pref_notification_limit", "monthly").apply();
					break;
				case R.id.notifyNever:
					prefs.edit().putString("pref_notification_limit", "never").apply();
					break;
				}
			}
		});
        ((Button)view.findViewById(R.id.butOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The builder has no positive button, so this layout button is the explicit way to
				// close. Nothing is saved here because each choice was already applied.
				getDialog().dismiss();
			}
		});
		return builder.create();
	}

}
