/*
 * Base for tasks that manage items through doTaskInner and then, if it reports a positive count,
 * schedule PeriodicWakeStartTask after the pref_scr_off_periodic_activation_delay_millis delay.
 * The status becomes ignored and nothing is scheduled when nothing was managed or the ignore time
 * range is active. It runs only with the screen off and with pref_scr_off_actions and
 * pref_periodic_active both enabled, unless a subclass overrides these checks.
 */
package com.talleria.autocon.task;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talleria.autocon.timer.DelayedTaskHandlerFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class BasicPeriodicActivationStartTask extends BasicTask
{
	@Override
	public String doTask()
	{
		Context ctx = getContext();
		String status = "done";
		Intent intent = getIntent();

		int managedCount = doTaskInner(ctx, intent);

		if (managedCount > 0)
		{

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (Prefs.getBoolean(sp, "pref_ignore_in_time_range") && Suvi.isCurrentTimeInIgnoreTimeRange(ctx))
			{
				status = "ignored";
				SuviLogger.d("In the ingnore time trange, periodic activation is NOT started");
			}
			else
			{

				long delay = Prefs.getLongFromString(sp, "pref_scr_off_periodic_activation_delay_millis");

				DelayedTaskHandlerFactory.executeAfterDelay(ctx, PeriodicWakeStartTask.class, delay, null);

			}
		}
		else
		{
			status = "ignored";
			SuviLogger.d("Nothing to manage here. periodic activation is NOT started");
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

	/**
	 * Must be overridden, because the base version throws; it returns how many items were managed,
	 * and zero or less skips scheduling.
	 */
	public int doTaskInner(Context ctx, Intent intent)
	{
		throw new NullPointerException("Override me");
	}

	@Override
	public String[] getMasterTaskEnabledPrefs()
	{
		return new String[] { "pref_scr_off_actions", "pref_periodic_active" };
	}
}
