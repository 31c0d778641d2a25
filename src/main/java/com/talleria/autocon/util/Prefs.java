/*
 * Central place for preference key names and the fixed string values stored under some of them,
 * plus typed get and put helpers over the default SharedPreferences. Each Context overload only
 * resolves the default preferences and delegates to its SharedPreferences overload, so both paths
 * share one store. Writes go through apply(), which updates the in-memory values at once and
 * persists in the background. Reads fall back to an empty string, false or 0 when a key is absent,
 * and the int and long readers also accept numbers that were saved as strings.
 */
package com.talleria.autocon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class Prefs {
	
	public static final String pref_current_state = "pref_current_state";
	public static final String pref_resume_time = "pref_resume_time";
	public static final String pref_pause_delay = "pref_pause_delay";
	public static final String pref_wifi_turned_off_as_not_connected = "pref_wifi_turned_off_as_not_connected";
	public static final String pref_data_turned_off_as_wifi_connected = "pref_data_turned_off_as_wifi_connected";


	public static final String pref_enable_toasts = "pref_enable_toasts";
	public static final String pref_app_theme = "pref_app_theme";
	public static final String pref_use_dark_theme = "pref_use_dark_theme";
	public static final String pref_additional_logging = "pref_additional_logging";

	public static final String pref_last_task = "pref_last_task";
	public static final String pref_last_task_status = "pref_last_task_status";
	public static final String pref_notification_click_action = "pref_notification_click_action";
	public static final String pref_autostart_boot = "pref_autostart_boot";
	public static final String pref_listen_screen_unlock = "pref_listen_screen_unlock";
	public static final String pref_periodic_active = "pref_periodic_active";
	public static final String pref_battery_low_dont_turn_on = "pref_battery_low_dont_turn_on";
	public static final String pref_test_dialog_shown = "pref_test_dialog_shown";


	public static final String pref_ignore_app_list = "pref_ignore_app_list";
	public static final String pref_ignore_whitelist = "pref_ignore_whitelist";
	public static final String pref_ignore_in_time_range = "pref_ignore_in_time_range";
	public static final String pref_ignore_start_time = "pref_ignore_start_time";
	public static final String pref_ignore_end_time = "pref_ignore_end_time";
	public static final String pref_ignore_while_app_running = "pref_ignore_while_app_running";
	public static final String pref_ignore_while_charging = "pref_ignore_while_charging";
	public static final String pref_ignore_in_airplane = "pref_ignore_in_airplane";


	public static final String pref_scr_on_actions = "pref_scr_on_actions";
	public static final String pref_scr_on_conn_on_delay_millis = "pref_scr_on_conn_on_delay_millis";
	public static final String pref_scr_on_restore_last_state = "pref_scr_on_restore_last_state";


	public static final String pref_scr_off_actions = "pref_scr_off_actions";
	public static final String pref_scr_off_con_close_delay_millis = "pref_scr_off_con_close_delay_millis";
	public static final String pref_scr_off_periodic_activation_delay_millis = "pref_scr_off_periodic_activation_delay_millis";
	public static final String pref_scr_off_periodic_keep_act_delay_millis = "pref_scr_off_periodic_keep_act_delay_millis";
	
	
	public static final String pref_baap = "pref_baap";
	public static final String pref_stop_service_by_app = "pref_stop_service_by_app";

	// root
	public static final String pref_root_access = "pref_root_access";
	public static final String pref_kill_apps = "pref_kill_apps";
	public static final String pref_kill_apps_list = "pref_kill_apps_list";
	public static final String pref_hibernate_apps_list = "pref_hibernate_apps_list";
	public static final String pref_global_pause = "pref_global_pause";

	// manage
	public static final String pref_manage_wifi = "pref_manage_wifi";
	public static final String pref_manage_data = "pref_manage_data";
	public static final String pref_manage_bt = "pref_manage_bt"; 

	public static final String pref_manage_auto_sync = "pref_manage_auto_sync";
	public static final String pref_manage_hibernate = "pref_manage_hibernate";

	public static final String THEME_DARK = "Dark";
	public static final String THEME_LIGHT = "Light";
	
	/**
	 * Values stored under pref_current_state; WidgetActions saves one of these and passes the same
	 * string on as the requested action.
	 */
	public static final String CURRENT_STATE_ENABLED = "Enabled";
	public static final String CURRENT_STATE_DISABLED = "Disabled";
	public static final String CURRENT_STATE_PAUSED = "Paused";
	public static final String NOTIFICAITION_CLICK_ACTION_QUICK_ACTIONS = "quick_actions";
	public static final String NOTIFICAITION_CLICK_ACTION_MAIN_APP = "main_app";

	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_DONE = "done";
	public static final String STATUS_IGNORED = "ignored";


	/**
	 * Filled once by the static block below, so it holds only the mobile data key unless other
	 * code adds to it at run time.
	 */
	public static List<String> rootPrefs = new ArrayList<String> ();
	public static final String OPTION_LAUNCH_APP = "Launch Application";

	
	static {
		rootPrefs.add ( Prefs.pref_manage_data );
	}
	
	

	/*
	 * Helpers
	 * 
	 */

	public static String getString(Context ctx, String pf) {
		return getString(PreferenceManager.getDefaultSharedPreferences(ctx), pf  );
	}

	public static String getString(SharedPreferences pref, String pf) {

		// An absent key yields the empty string, never null; a value stored under another type
		// makes SharedPreferences throw ClassCastException.
		return pref.getString(pf, "" );
	}
	

	public static void putString(Context ctx, String pf, String val ) {
		putString(PreferenceManager.getDefaultSharedPreferences(ctx),  pf, val );
	}

	public static void putString(SharedPreferences pref, String pf, String val ) {
		// apply() reports no failure; the new value can be read at once from the same
		// SharedPreferences, even before it reaches disk.
		pref.edit().putString(pf, val).apply ( );
	}

	public static boolean getBoolean(Context ctx, String prefName) {
		return getBoolean(PreferenceManager.getDefaultSharedPreferences(ctx), prefName );
	}

	public static boolean getBoolean(SharedPreferences pref, String prefName) {
		return pref.getBoolean(prefName, false);
	}

	public static void putBoolean(Context ctx, String prefName,
			boolean val) {
		putBoolean(PreferenceManager.getDefaultSharedPreferences(ctx),  prefName, val);
	}


	public static void putBoolean(SharedPreferences pref, String prefName,
			boolean val) {
		pref.edit().putBoolean ( prefName, val ).apply ( );
	}
	
	
	
	public static int getInt(Context ctx, String pf) {
		return getInt(PreferenceManager.getDefaultSharedPreferences(ctx), pf  );
	}



	/**
	 * A key stored as a string makes getInt throw ClassCastException, and the fallback then parses
	 * the text: "30" gives 30, while non-numeric text lets NumberFormatException reach the caller.
	 * An absent key gives 0.
	 */
	public static int getInt(SharedPreferences pref, String pf) {
		int i;
		try {
			i = pref.getInt(pf, 0 );
		} catch (ClassCastException e ){
			String val = pref.getString(pf, "0" );
			i = Integer.parseInt ( val );
		}
		return i;
	}
	

	public static void putInt(Context ctx, String pf, int val ) {
		putInt(PreferenceManager.getDefaultSharedPreferences(ctx),  pf, val );
	}

	public static void putInt(SharedPreferences pref, String pf, int val ) {
		pref.edit().putInt(pf, val).apply ( );
	}
	
	
	
	public static long getLong(Context ctx, String pf) {
		return getLong(PreferenceManager.getDefaultSharedPreferences(ctx), pf  );
	}


	/**
	 * Same fallback as getInt: a stored string "5000" parses to 5000L, and an absent key returns
	 * 0.
	 */
	public static long getLong(SharedPreferences pref, String pf) {
		long l;
		try {
			l = pref.getLong(pf, 0 );
		} catch (ClassCastException e ){
			String val = pref.getString(pf, "0" );
			l = Long.parseLong ( val );
		}
		return l;
	}


	/**
	 * in case value stored in string form is asked in long form
	 */
	public static long getLongFromString(SharedPreferences pref, String prefName)
	{
		// Tries the reverse order of getLong: string first, then long, then int, and 0 when all
		// three fail. Trace: "900" gives 900; a value saved with putLong makes getString throw, so
		// getLong returns it; an absent key reads as "", which fails to parse, and getLong then
		// returns its -1 default, so absence yields -1 here, not 0.
		long l ;
		try {
			String s = pref.getString ( prefName, "" );
			l = Long.parseLong ( s );
		} catch ( Exception e ) {
			// in case value was directly placed as long
			try {
				l = pref.getLong ( prefName, -1 );
			} catch ( Exception ee ){
				try {
					l = pref.getInt ( prefName, -1 );
				} catch ( Exception eee ){
					l = 0;
				} 
			}
		}
		return l;
	}


	public static void putLong(Context ctx, String pf, long val ) {
		putLong(PreferenceManager.getDefaultSharedPreferences(ctx),   pf, val );
	}

	public static void putLong(SharedPreferences pref, String pf, long val ) {
		pref.edit().putLong(pf, val).apply ( );
	}

	/**
	 * 
	 * additional functions
	 * 
	 */
	public static boolean isUsingRootAccess(Context ctx) {
		// Goes through the boolean helper, so an absent key means root is not in use.
		return Prefs.getBoolean( PreferenceManager.getDefaultSharedPreferences( ctx ), Prefs.pref_root_access );
	}


	/**
	 * Reads through getInt, so an absent counter starts at 0: incrementing by 3 stores 3, and a
	 * stored 4 becomes 7.
	 */
	public static void incrementCounterPref(Context cxt, String pref, int countToIncrese) 
	{
		int newVal = Prefs.getInt ( cxt, pref ) + countToIncrese;
		SuviLogger.d ( "Updating counter : " + pref + " to " + newVal );
		Prefs.putInt ( cxt, pref, newVal );
	}








}
