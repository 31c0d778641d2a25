/*
 * Fills a list of app-selection preferences with installed packages off the UI thread.
 * onPreExecute turns the task into a no-op for a null or empty list, doInBackground loads
 * PackageHelper's shared entries using the first preference's context, and onPostExecute copies
 * names and package values into each preference.
 */
package com.talleria.autocon.ui;

import android.os.AsyncTask;
import android.preference.Preference;

import com.talleria.autocon.util.PackageHelper;
import com.talleria.autocon.util.SuviLogger;

import java.util.List;

public class AppListLoader extends AsyncTask<Void, Void, Boolean> {

	private boolean shouldExecute = true;
	private List<Preference> preferences;

	public AppListLoader(List<Preference> prefs) {
		this.preferences = prefs;
	}

	@Override
	protected void onPreExecute() {
		if (preferences == null || preferences.size() == 0) {
			shouldExecute = false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (shouldExecute) {
			// Update all the preferences for which we have this AsyncTask
			if (result && PackageHelper.pkgAndNames[0] != null) {
				for (Preference pref : preferences) {
					// Every preference in the list must be a SuviAppListMultiPref or this cast
					// fails; PackageHelper.destroy runs after the loop even when loading failed.
					SuviAppListMultiPref sPref = (SuviAppListMultiPref) pref;
					sPref.setEntries(PackageHelper.pkgAndNames[1]);
					sPref.setEntryValues(PackageHelper.pkgAndNames[0]);
					sPref.updateSummary();
				}
			}
			// Release resouces
			PackageHelper.destroy();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isSuccess = false;
		if (!shouldExecute) {
			return isSuccess;
		}
		try {
			PackageHelper.loadEntries(preferences.get(0).getContext());
			isSuccess = true;
		} catch (Exception e) {
			SuviLogger.d("Exceprion while loading packages", e);
		}
		return isSuccess;
	}

}
