/*
 * Template for runnable tasks: get creates a task by reflection and gives it a context and an
 * optional intent, and run applies a chain of guards before doTask. The guards come from
 * overridable hooks: one master preference or, failing that, a list of preferences that must all
 * be true; an expected previous task recorded in preferences; and an expected screen state. When
 * an expected last task is set, run records this task's name and status as the new last task even
 * if it was skipped, which is how consecutive tasks are chained.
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

public abstract class BasicTask implements Runnable
{
	/**
	 * Simple class name, used in logs and stored in pref_last_task, where it is compared with
	 * other tasks' getExpectedLastTask values.
	 */
	private String clsName = getClass().getSimpleName();
	private Intent intent;
	private Context ctx;
	private String additionalData;

	public Context getContext()
	{
		return ctx;
	}

	public Intent getIntent()
	{
		return intent;
	}

	public void setCntext(Context ctx)
	{
		this.ctx = ctx;
	}

	public void setIntent(Intent i)
	{
		intent = i;
	}

	/**
	 * Returns a status string, which run stores as pref_last_task_status.
	 */
	abstract String doTask();

	@Override
	public void run()
	{

		SuviLogger.d(clsName + " START");
		boolean shouldRun = true;
		// Stays ignored unless doTask runs and returns its own status.
		String taskStatus = "ignored";
		String expectedLastTask = getExpectedLastTask();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A single master preference takes precedence, and the list is consulted only when it
		// returns null. Example: ScreenOffTask returns pref_scr_off_actions, so the
		// pref_periodic_active entry in its inherited list is never checked.
		if (getMasterTaskEnabledPref() != null)
		{
			if (Prefs.getBoolean(sp, getMasterTaskEnabledPref()) == false)
			{
				SuviLogger.d(clsName + " is not enabled (" + getMasterTaskEnabledPref() + " is false), " + clsName + " will not run");
				shouldRun = false;
			}
		}
		else if (getMasterTaskEnabledPrefs() != null)
		{
			for(String pref : getMasterTaskEnabledPrefs())
			{
				if (Prefs.getBoolean(sp, pref) == false)
				{
					SuviLogger.d(clsName + " is not enabled (" + pref + " is false), " + clsName + " will not run");
					shouldRun = false;
					break;
				}
			}

		}
		boolean lastTaskEmatters = false;

		// An empty expected name counts as no expectation.
		if (expectedLastTask != null && getExpectedLastTask().length() > 0)
		{
			lastTaskEmatters = true;
		}

		if (shouldRun && lastTaskEmatters)
		{
			String actualLastTask = Prefs.getString(sp, "pref_last_task");
			String lastTaskStatus = Prefs.getString(sp, "pref_last_task_status");

			if (expectedLastTask.equals(actualLastTask) == false)
			{
				shouldRun = false;
				SuviLogger.d("expectedLastTask = " + expectedLastTask + ", actualLastTask = " + actualLastTask + ", lastTaskStatus = " + lastTaskStatus
						+ ", shouldRun = " + shouldRun);
			}
		}

		// Other timers are cancelled before the screen check and even when the task has already
		// been ruled out.
		if (shouldCancelAllOtherTaskTimers())
		{
			DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		}

		if (shouldRun && shuldCheckScreenSateBeforeRunning())
		{
			boolean currentScrState = Suvi.isScreenOn(ctx);
			boolean expectedScreenState = expectScreenOnBeforeRunning();

			// Example: a task expecting the screen off (false) is skipped when isScreenOn returns
			// true.
			if (currentScrState != expectedScreenState)
			{
				shouldRun = false;
				SuviLogger.d("currentScrState = " + currentScrState + ", expectedScreenState = " + expectedScreenState + ", shouldRun = "
						+ shouldRun);
			}

		}

		if (shouldRun)
		{
			taskStatus = doTask();
		}
		else
		{
			SuviLogger.d("Task " + clsName + " is not executed");
		}

		// Written after a skip too. Example: after any ScreenOffTask run, pref_last_task is
		// ScreenOffTask, so another ScreenOffTask is refused until the task named by
		// ScreenOnTask.NAME records itself.
		if (lastTaskEmatters)
		{
			SuviLogger.d("Setting last task = " + clsName + ", status = " + taskStatus);
			Prefs.putString(sp, "pref_last_task", clsName);
			Prefs.putString(sp, "pref_last_task_status", taskStatus);

		}

		SuviLogger.d(clsName + " END");

	}

	public String getExpectedLastTask()
	{
		return null;
	}

	public boolean shouldCancelAllOtherTaskTimers()
	{
		return false;
	}

	public boolean shuldCheckScreenSateBeforeRunning()
	{
		return false;
	}

	public boolean expectScreenOnBeforeRunning()
	{
		return false;
	}

	public String getMasterTaskEnabledPref()
	{
		return null;
	}

	public String[] getMasterTaskEnabledPrefs()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return clsName;
	}

	public String getAdditionalData()
	{
		return additionalData;
	}

	public void setAdditionalData(String additionalData)
	{
		this.additionalData = additionalData;
	}

	/**
	 * Resolves a fully qualified class name and returns null when the class is not found; the cast
	 * to a BasicTask type is unchecked.
	 */
	public static BasicTask get(String clazz, Context ctx, Intent i)
	{
		BasicTask bt = null;
		try
		{
			Class<? extends BasicTask> cls = (Class<? extends BasicTask>) Class.forName(clazz);
			bt = get(cls, ctx, i);
		}
		catch(ClassNotFoundException e)
		{
			SuviLogger.d("Exception while creating task instance from string class " + clazz, e);
		}
		return bt;
	}

	/**
	 * Needs an accessible no-argument constructor; any instantiation failure is logged and null is
	 * returned to the caller.
	 */
	public static BasicTask get(Class<? extends BasicTask> clazz, Context ctx, Intent i)
	{

		BasicTask bt = null;
		try
		{
			bt = clazz.newInstance();
			bt.setCntext(ctx);
			bt.setIntent(i);
		}
		catch(Exception e)
		{
			SuviLogger.d("Exception while creating task instance " + clazz.getName(), e);
		}

		return bt;

	}

}
