/*
 * Hosts the app's preference screen and its options menu. onCreate sets the log tag, defaults and
 * theme, then onPostCreate swaps a SuviPreferenceFragment into the container given by
 * getUIResourceToReplaceWithPrefScreen and shows the connection-test dialog on first launch. While
 * resumed it listens for Suvi.ACTIVITY_UPDATE_BROADCAST and recreates itself on each one.
 * Subclasses can supply a layout, a container and extra preference-change handlers through the
 * overridable methods at the end.
 */
package com.talleria.autocon.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

import java.util.Map;

/**
 * Preference activity of the app, hosting the preference screen and its menu.
 */
@SuppressWarnings("deprecation")
public class AutoConPreferenceActivity extends Activity {
    private BroadcastReceiver updateReceiver;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The log tag is set first so that any later logging uses the app name.
		SuviLogger.LOG_TAG = getResources().getString(R.string.app_name);
		// Set default values only when they are not set before.
		PreferenceManager.setDefaultValues(this, R.xml.auto_con_prefs, false);

		// Set theme
		String currTheme = Prefs.getString(this, "pref_app_theme");
		// The theme has to be applied before super.onCreate and before any view is inflated; any
		// value other than "Dark" keeps the default theme.
		if ("Dark".equals(currTheme)) {
			setTheme(R.style.AppTheme_Dark);
		}
	    super.onCreate(savedInstanceState);
	    // The default -1 means no layout, leaving android.R.id.content as the fragment's
	    // container.
	    if (getInitialLayoutId() != -1) {
	    	setContentView(getInitialLayoutId());
	    }

	    // Register the toast handler
	    if (Suvi.toastHandler == null) {
	    	Suvi.toastHandler = new ToastHandler();
	    }
	    // The handler is a shared static; it gets the application context, which outlives this
	    // activity, refreshed on every create.
	    Suvi.toastHandler.setAppContext(getApplicationContext());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);

		// Each create, including one from recreate, replaces the container's contents with a new
		// fragment.
		getFragmentManager().beginTransaction()
			.replace(getUIResourceToReplaceWithPrefScreen(), new SuviPreferenceFragment())
				.commit();

		// The flag is saved before the dialog is shown, so the test prompt appears at most once
		// even if it is dismissed.
		if (!Prefs.getBoolean(this, "pref_test_dialog_shown")) {
			Prefs.putBoolean(this, "pref_test_dialog_shown", true);
			//show the test dialog boxe
			getTestAlertDialog().show();
		}
    }

    @Override
    protected void onStop() {
    	// unregister the broadcast listener
    	unregisterActivityUpdateBroadcast();
    	super.onStop();
    }

    @Override
    protected void onPause() {
    	// onPause and onStop both unregister; the second call throws for a receiver that is no
    	// longer registered and the empty catch absorbs it, while the receiver object is kept for
    	// reuse in onResume.
    	unregisterActivityUpdateBroadcast();
    	super.onPause();
    }

    private void unregisterActivityUpdateBroadcast() {
		try {
			if (updateReceiver != null) {
				unregisterReceiver(updateReceiver);
			}
		} catch (Exception e) {}
    }

    @Override
    protected void onResume() {
		// Registering here and unregistering in onPause limits the listener to the foreground; a
		// broadcast, such as the one ServiceEnableTask sends after re-enabling the service,
		// rebuilds the activity so it shows the current state.
		if (updateReceiver == null) {
			updateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
			    	recreate();
				}
			};
		}
    	registerReceiver(updateReceiver, new IntentFilter(Suvi.ACTIVITY_UPDATE_BROADCAST));
    	super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * OK starts a TestConnections task bound to this activity; Cancel has no listener and only
     * closes the dialog.
     */
    public Dialog getTestAlertDialog() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.test)
    		.setMessage(R.string.msg_test_connections)
    		.setPositiveButton(R.string.ok,
    				new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int id) {
		            	new TestConnections(AutoConPreferenceActivity.this).execute();
				    }
		            }
		    ) ;
		builder. setNegativeButton(R.string.cancel,
	               null);
		return builder.create();
    }

    public Dialog getHelpAlertDialog() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		StringBuilder statsStringStart = new StringBuilder(getResources()
				.getString(R.string.stats_alert_desc_start));
		statsStringStart.append("\n--------------------------------\n");
		SparseArray<ManagedItem> managedItems = ManagedItemsFactory.getAllManagedItems();
		// Only items that collect stats get a line, in the form "label : turn-ons/turn-offs", for
		// example "Label : 12/9", between two dashed rules.
		for (int i = 0; i < managedItems.size(); i++) {
			ManagedItem managedItem = managedItems.valueAt(i);
			if (managedItem.canCollectStats()) {
				statsStringStart.append(
						managedItem.getLabel(AutoConPreferenceActivity.this))
						.append(" : ")
						.append(managedItem.getStatsTurnOn(
								AutoConPreferenceActivity.this))
						.append("/")
						.append(managedItem.getStatsTurnOff(
								AutoConPreferenceActivity.this))
						.append("\n");
			}
		}
		statsStringStart.append("--------------------------------\n"
				+ getResources().getString(R.string.stats_alert_desc_end));

    	builder.setTitle(R.string.help)
    		.setMessage(statsStringStart.toString())
    		.setPositiveButton(R.string.stats_btn_rate,
    				new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int id) {
		            	// If no activity can handle the first URL, the web URL is opened instead.
		            	try {
		            		startActivity(new Intent(Intent.ACTION_VIEW,
		            				Uri.parse(getResources().getString(
		            						R.string.url_autocon_plus_play) )));
		            	} catch (ActivityNotFoundException e) {
		            		//fall back to the web page
		            		startActivity(new Intent(Intent.ACTION_VIEW,
		            				Uri.parse(getResources().getString(
		            						R.string.url_autocon_plus_web) )));
		            	}
				    }
		            }
		    ).setNeutralButton(R.string.stats_btn_help_page,
		    		new DialogInterface.OnClickListener() {
							@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getResources().getString(
											R.string.url_autocon_xda_help_page)));
							startActivity(browserIntent);
						}
					});
		builder. setNegativeButton(R.string.stats_btn_no_thx,
	               new DialogInterface.OnClickListener() {

			            public void onClick(DialogInterface dialog, int id) {
					    	//do nothing
					    }
			            });
		return builder.create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.help) {
        	getHelpAlertDialog().show();

        } else if (id == R.id.exit) {
        	// finish alone would leave the process running; System.exit(0) ends it once the
        	// service is stopped.
        	Suvi.stopServiceAndExit(AutoConPreferenceActivity.this);
        	finish();
        	System.exit(0);

        } else if (id == R.id.toggleTheme) {
        	// Toggle between the dark and light theme
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String currTheme = Prefs.getString(sp, "pref_app_theme");
			// A missing or empty theme counts as "Dark", so the first toggle stores "Light";
			// recreate runs onCreate again to apply the stored theme.
			if (currTheme == null || currTheme.length() == 0) {
				currTheme = "Dark";
			}
			if ("Dark".equals(currTheme)) {
				currTheme = "Light";
			} else {
				currTheme = "Dark";
			}
			Prefs.putString(sp, "pref_app_theme", currTheme);
			recreate();

        } else {
        	// The test item shows the dialog and also falls through to super, whose result is
        	// returned; the items handled above return true.
        	if (id == R.id.test) {
        		getTestAlertDialog().show();
        	}
        	// also let super handle the item
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
	 * Map with additional preferences and their change handlers. Override this to supply your own
	 * handlers for your activity.
	 */
    public Map<String, Preference.OnPreferenceChangeListener> getAdditionalPrefChangeHandlers() {return null;}

    /**
     * Override this method to do anything with the initial layout. You need to return here the
     * layout id to be set to your content view
     */
    public int getInitialLayoutId() {return -1;}

    /**
     * Subclasses with their own layout override this to name the view that should hold the
     * preference fragment.
     */
    public int getUIResourceToReplaceWithPrefScreen() {
    	return android.R.id.content;
    }
}
