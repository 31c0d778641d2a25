/*
 * Decides whether a screen-on event should act on managed items and, if so, hands it to
 * Suvi.manageAllManagedItems. Three optional checks run in order, each enabled by its own boolean
 * preference and skipped once an earlier one has already ruled the event out: airplane mode, the
 * ignore time range, then low battery. doTask returns "ignored" when any check blocks and "done"
 * otherwise. The other overrides return fixed values: cancel other task timers, expect
 * ScreenOffTask as the previous task, require the screen to be on, and use "pref_scr_on_actions"
 * as the master switch.
 */
package com.talleria.autocon.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class ScreenOnTask extends BasicTask {

	public static final String NAME = "ScreenOnTask";

	@Override
	public String doTask() {
		String status = "done";
		Context context = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		boolean takeAction = true;
		// check here for airplane mode
		if (takeAction && Prefs.getBoolean(prefs, "pref_ignore_in_airplane")) {
			takeAction = !Suvi.isAirplaneModeOn(context);
			if (!takeAction) {
				SuviLogger.d(NAME + " : phone in Airplane mode, Ignoring screen ON event");
			}
		}
		// check if we are in ignore time range
		if (takeAction && Prefs.getBoolean(prefs, "pref_ignore_in_time_range")) {
			takeAction = !Suvi.isCurrentTimeInIgnoreTimeRange(context);
			if (!takeAction) {
				SuviLogger.d(NAME + " : In the ingnore time trange, Ignoring screen ON event");
			}
		}

		// check if the battery is low, in which case nothing is turned on
		if (takeAction && Prefs.getBoolean(prefs, "pref_battery_low_dont_turn_on")) {
			int level = Suvi.getBatteryLevel(context);
			// A level of -1 never blocks the event, so an unreadable battery lets it proceed; only
			// a known level at or below the threshold ignores it.
			if (level != -1 && level <= Suvi.MIN_BATTERY_LEVEL_TO_IGNORE_SCREEN_ON) {
				takeAction = false;
				SuviLogger.d(NAME + " : Battery level is " + level + "%, Ignoring screen ON event");
			}
		}

		// now call the handler
		if (takeAction) {
			Suvi.manageAllManagedItems(false, context,
					true,
					Prefs.getBoolean(prefs, "pref_enable_toasts"));
		} else {
			status = "ignored";
		}
		return status;
	}

	@Override
	public boolean shouldCancelAllOtherTaskTimers() {
		return true;
	}

	@Override
	public String getExpectedLastTask() {
		return ScreenOffTask.NAME;
	}

	@Override
	public boolean shuldCheckScreenSateBeforeRunning() {
		return true;
	}

	@Override
	public boolean expectScreenOnBeforeRunning() {
		return true;
	}

	@Override
	public String getMasterTaskEnabledPref() {
		return "pref_scr_on_actions";
	}

}
