/*
 * Shows a single-choice dialog as soon as the activity is created, and turns the picked row into
 * an app state or a launch of the main screen. Rows 0 to 2 save enabled, paused or disabled under
 * pref_current_state and pass that value to Suvi.handleEnableDisablePause. Row 3 starts the
 * activity class named in MainService's meta-data. Cancel, a pick and any dismissal each finish
 * the activity.
 */
package com.talleria.autocon.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.service.MainService;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class WidgetActions extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTestAlertDialog().show();
	}
	
	
	public Dialog getTestAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_activity_widget_actions);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// The -1 checked index leaves no row preselected; the action is chosen by row index, not
		// by text, so the array's row order must match the switch below.
		builder.setSingleChoiceItems(R.array.pref_arr_val_current_state_alert, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SuviLogger.d("Selected " + which);
				if (which >= 0) {
					String action = Prefs.CURRENT_STATE_ENABLED;
					switch (which) {
					case 0:
						action = Prefs.CURRENT_STATE_ENABLED;
						break;
					case 1:
						action = Prefs.CURRENT_STATE_PAUSED;
						break;
					case 2:
						action = Prefs.CURRENT_STATE_DISABLED;
						break;
					case 3:
						// launch
						break;
					}

					// The class name comes from the service's manifest meta-data and is loaded by
					// reflection; any failure from lookup to startActivity is only logged, and
					// finish below still runs.
					if (which == 3) {
						// open the main activity named in the service meta data
						try {
							ComponentName cn = new ComponentName(WidgetActions.this, MainService.class);
							ServiceInfo serviceInfo = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
							String activityClass = serviceInfo.metaData.getString(MainService.MAIN_ACTIVITY_CLASS);

							Intent intent = new Intent(WidgetActions.this, Class.forName(activityClass));
							startActivity(intent);
						} catch (Exception e) {
							SuviLogger.d("WidgetActions : Exception while reading meta data class name", e);
						}
					}else{
						Prefs.putString ( WidgetActions.this, Prefs.pref_current_state, action );
						Suvi.handleEnableDisablePause ( WidgetActions.this, action, null );
					}
				}
				finish();
			}
			
		});

		Dialog d = builder.create();
		// Touches outside the dialog are ignored, so it closes only through Cancel, a pick or
		// back; the dismiss listener finishes the activity on each of those paths.
		d.setCanceledOnTouchOutside(false);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		return d;
	}

}
