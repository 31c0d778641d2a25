/*
 * One half of the periodic activation cycle: with the screen off and pref_periodic_active set, it
 * calls Suvi.manageAllManagedItems with its second flag true and schedules PeriodicWakeStopTask
 * after pref_scr_off_periodic_keep_act_delay_millis. PeriodicWakeStopTask in turn schedules this
 * task again through its base class, so the two alternate until a guard fails, nothing is managed
 * or the timers are cancelled.
 */
package com.talleria.autocon.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talleria.autocon.timer.DelayedTaskHandlerFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class PeriodicWakeStartTask extends BasicTask
{

	@Override
	public String doTask()
	{
		Context ctx = getContext();
		String status = "done";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Inside the ignore time range nothing is managed and no stop task is scheduled, which
		// ends the cycle.
		if (Prefs.getBoolean(sp, "pref_ignore_in_time_range") && Suvi.isCurrentTimeInIgnoreTimeRange(ctx))
		{
			status = "ignored";
			SuviLogger.d("In the ingnore time trange, ignoring periodic activation");
		}
		else
		{
			Suvi.manageAllManagedItems(true, ctx, true, false);
			long delay = Prefs.getLongFromString(sp, "pref_scr_off_periodic_keep_act_delay_millis");

			DelayedTaskHandlerFactory.executeAfterDelay(ctx, PeriodicWakeStopTask.class, delay, null);
		}

		return status;

	}

	@Override
	public boolean shuldCheckScreenSateBeforeRunning()
	{
		return true;
	}

	@Override
	public boolean expectScreenOnBeforeRunning()
	{
		return false;
	}

	@Override
	public String getMasterTaskEnabledPref()
	{
		return "pref_periodic_active";
	}

}
