/*
 * Handles the screen turning off: unless airplane mode, charging or a foreground app in the ignore
 * list applies (each checked only when its preference is on), it saves current states and manages
 * all items, returning how many were managed. The base class may then schedule periodic
 * activation. The task cancels all other pending delayed tasks, runs only when the last recorded
 * task is ScreenOnTask, and is gated by pref_scr_off_actions alone.
 */
package com.talleria.autocon.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class ScreenOffTask extends BasicPeriodicActivationStartTask
{

	/**
	 * Equals the simple class name, so it matches the value BasicTask stores in pref_last_task.
	 */
	public static final String NAME = "ScreenOffTask";

	@Override
	public int doTaskInner(Context ctx, Intent intent)
	{
		int managedCount = 0;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (Prefs.getBoolean(sp, "pref_ignore_in_airplane") && Suvi.isAirplaneModeOn(ctx))
		{
			SuviLogger.d("ScreenOffTask : phone in Airplane mode, Ignoring screen OFF event");
		}
		else if (Prefs.getBoolean(sp, "pref_ignore_while_charging") && Suvi.isCharging(ctx))
		{
			SuviLogger.d("ScreenOffTask : Device is plugged in, Ignoring screen OFF event");
		}
		else if (Prefs.getBoolean(sp, "pref_ignore_while_app_running") && Suvi.isForgroundTaskInIgnoreList(ctx, intent))
		{
			// foreground app is in the ignore list, nothing is managed
		}
		else
		{

			boolean saveState = true;
			// Inside the ignore time range items are still managed, but the previously saved
			// states are kept instead of being overwritten.
			if (Prefs.getBoolean(sp, "pref_ignore_in_time_range") && Suvi.isCurrentTimeInIgnoreTimeRange(ctx))
			{
				SuviLogger.d("In the ingnore time trange, connection states are preserved (not overwritten");
				saveState = false;
			}

			if (saveState)
			{
				Suvi.saveStates(ctx);
			}

			managedCount = Suvi.manageAllManagedItems(false, ctx, false, false);

		}

		return managedCount;

	}

	@Override
	public boolean shouldCancelAllOtherTaskTimers()
	{
		return true;
	}

	@Override
	public String getExpectedLastTask()
	{
		return ScreenOnTask.NAME;
	}

	@Override
	public String getMasterTaskEnabledPref()
	{
		return "pref_scr_off_actions";
	}
}
