/*
 * Requests root access for a checkbox preference while a progress dialog covers the wait.
 * onPreExecute disables the preference and shows the dialog, doInBackground calls Root.checkRoot,
 * and onPostExecute sets the checkbox, summary, enabled state and the "pref_root_access"
 * preference from the outcome. If the preference is already disabled, every step is a no-op.
 */
package com.talleria.autocon.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.SuviLogger;

public class RootUI extends AsyncTask<String, Void, Boolean> {

	private boolean shouldExecute = true;
	private Context ctx;
	private CheckBoxPreference preference;
	private ProgressDialog dialog;
	/**
	 * Written on the background thread and read by the dismiss listener on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean done = false;
	private CharSequence summary;

	public RootUI(final CheckBoxPreference preference) {
		this.ctx = preference.getContext();
		this.preference = preference;
		this.summary = preference.getSummary();
		dialog = new ProgressDialog(ctx);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// A dismissal before the check finishes leaves a please-wait summary; the
				// dismissal from onPostExecute comes after done is set in the finally block, so it
				// keeps the summary.
				if (!done) {
					preference.setSummary(R.string.lbl_please_wait);
				}
			}
		});
	}

	@Override
	protected void onPreExecute() {
		if (preference == null || !preference.isEnabled()) {
			shouldExecute = false;
		} else {
			preference.setEnabled(false);
			dialog.setMessage(ctx.getResources().getString(R.string.lbl_request_root));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		boolean userCancelled = false;
		// Touch outside cannot close the dialog, so a dialog already gone here means the user
		// backed out; that counts as a cancel, restoring the original summary and leaving the box
		// unchecked.
		if (!dialog.isShowing()) {
			userCancelled = true;
		}

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		boolean prefValue = false;
		if (shouldExecute) {
			//undo the changes if err
			if (userCancelled) {
				preference.setEnabled(true);
				preference.setChecked(false);
				preference.setSummary(summary);

			} else if (result) {
				Toast.makeText(ctx,
						R.string.toast_root_success,
						Toast.LENGTH_SHORT).show();
				preference.setEnabled(true);
				preference.setChecked(true);
				prefValue = true;
			} else {
				Toast.makeText(ctx,
						R.string.toast_root_failure,
						Toast.LENGTH_SHORT).show();
				preference.setChecked(false);
				preference.setSummary(R.string.toast_root_failure);
				// On failure the preference stays disabled with the failure text as summary; only
				// success stores true.
				preference.setEnabled(false);
			}
			Prefs.putBoolean(preference.getSharedPreferences(),
					"pref_root_access",
					prefValue);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isSuccess = false;
		if (!shouldExecute) {
			return isSuccess;
		}
		try {
			isSuccess = Root.checkRoot();
			if (isSuccess) {
				SuviLogger.d("Root success!");
			}
		} catch (Exception e) {
			SuviLogger.d("Exceprion while getting root access", e);
		}finally {
	    	done = true;
		}
		return isSuccess;
	}

}
