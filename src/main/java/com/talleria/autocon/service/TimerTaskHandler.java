/*
 * In-process DelayedTaskHandler that runs each task on its own java.util.Timer and keeps every
 * Timer so that all pending tasks can be cancelled together. Both methods are synchronized on the
 * handler, which keeps the list consistent between scheduling and cancelling.
 */
package com.talleria.autocon.service;

import android.content.Context;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.timer.DelayedTaskHandler;
import com.talleria.autocon.timer.TimerTaskWithBasicTask;
import com.talleria.autocon.util.SuviLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class TimerTaskHandler implements DelayedTaskHandler
{

	/**
	 * Timers stay in this list after they fire, until cancelAllDelayedTasks clears it.
	 */
	private List<Timer> timers = new ArrayList<Timer>();

	@Override
	public synchronized void executeAfterDelay(Context ctx, Class<? extends BasicTask> clazz, long delayInMillis, String additionalData)
	{
		try
		{
			// The task gets no intent; a non-empty additionalData is attached, while an empty
			// string is treated as none.
			BasicTask task = BasicTask.get(clazz, ctx, null);

			if (additionalData != null && additionalData.length() > 0)
				task.setAdditionalData(additionalData);

			Timer t = new Timer();
			t.schedule(new TimerTaskWithBasicTask(task), delayInMillis);
			timers.add(t);

		}
		catch(Exception e)
		{
			SuviLogger.d("Exception while scheduling task " + clazz, e);
		}

	}

	@Override
	public synchronized void cancelAllDelayedTasks(Context ctx)
	{
		Timer t;
		for(Iterator<Timer> it = timers.iterator(); it.hasNext();)
		{
			t = it.next();
			// Cancelling stops the timer thread and any pending run, and removing through the
			// iterator avoids a ConcurrentModificationException.
			t.cancel();
			it.remove();
		}
	}

}
