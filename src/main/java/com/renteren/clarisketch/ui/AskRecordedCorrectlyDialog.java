/*
 * Asks whether the playback was recorded correctly, using two radio buttons. Either answer sets
 * the "recorded_correctly_asked" preference, logs an analytics event and dismisses the dialog 700
 * ms later. The negative answer also opens SettingsActivity with the "blinking" extra. The delayed
 * dismissal goes through a Handler, and its pending callbacks are removed in onDestroyView.
 */
package com.renteren.clarisketch.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.SettingsActivity;

public class AskRecordedCorrectlyDialog extends DialogFragment
{
	private RadioGroup recordedGroup;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the fragment, so the
	 * dismiss runs on that thread.
	 */
	private Handler handler = new Handler();

	private void openSettingsForRetry()
	{
		// The preference and event are recorded before the settings screen is started.
		markAskedPreference();
		logAnswer(false);
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.putExtra("blinking", true);
		startActivity(intent);
	}

	/**
	 * helper which dismisses the dialog after the given milliseconds
	 *
	 * @param ms delay
	 */
	private void dismissAfterDelay(int ms)
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Any pending run is removed in onDestroyView, so this does not fire after the
				// view is torn down.
				getDialog().dismiss();
			}
		}, ms);
	}

	private void logAnswer(boolean correctlyRecorded)
	{
		Activity activity = getActivity();
		// The event is sent only while the fragment is attached to an activity.
		if (activity != null)
		{
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
					.setCategory("dialog")
					.setAction("if_not_recorded_right")
					.setLabel(correctlyRecorded ? "recordedOk" : "incMicSens");
			ClarisketchApplication.getDefaultTracker().send(builder.build());
		}
	}

	private void onRecordedOk()
	{
		markAskedPreference();
		logAnswer(true);
	}

	private void markAskedPreference()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("recorded_correctly_asked", true);
		// apply commits to memory at once and writes to disk in the background.
		edit.apply();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		View layout = inflater.inflate(R.layout.ask_recorded_correctly_dialog, null);
		builder.setView(layout).setTitle(R.string.playback);
		recordedGroup = (RadioGroup) layout.findViewById(R.id.recordedGroup);
		recordedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any other checked id is ignored and leaves the dialog open.
				switch (checkedId)
				{
					case R.id.recordedOk:
						onRecordedOk();
						// The 700 ms delay leaves the checked button on screen briefly before the
						// dialog closes.
						dismissAfterDelay(700);
						break;
					case R.id.recorderBad:
						openSettingsForRetry();
						dismissAfterDelay(700);
						break;
				}
			}
		});
		return builder.create();
	}

	@Override
	public void onDestroyView()
	{
		// A null token removes every pending callback and message on this handler.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

}
