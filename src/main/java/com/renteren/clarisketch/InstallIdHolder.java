/*
 * Gives each installation a UUID that persists across runs: it is read from default
 * SharedPreferences, or generated and saved on first use.
 */
package com.renteren.clarisketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;

public class InstallIdHolder {

	private String installId;
	
	public InstallIdHolder(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String installIdPref = sharedPrefs.getString(AppConstants.PREF_INSTALL_ID, null);
		if (installIdPref == null) {
			installIdPref = AppUtils.generateUuid();
			// apply saves asynchronously, but this instance already holds the new id in memory.
			sharedPrefs.edit().putString(AppConstants.PREF_INSTALL_ID, installIdPref).apply();
		}
		
		installId = installIdPref;
	}

	public String getInstallId() {
		return installId;
	}
}
