/*
 * Runs the BasicTask whose class name is in the intent's EXTRA_CLASS_NAME extra, on the
 * IntentService worker thread, passing it the intent and any EXTRA_TASK_ADDITIONAL_DATA string.
 */
package com.talleria.autocon.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.timer.alarm.AlarmEventReceiver;
import com.talleria.autocon.timer.alarm.AlarmTaskHandler;
import com.talleria.autocon.util.SuviLogger;

public class WorkerIntentService extends IntentService
{

	public WorkerIntentService()
	{
		super("WorkerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		SuviLogger.d("WorkerIntentService start handling intent");
		Bundle bundle = intent.getExtras();

		String taskClassName = bundle.getString(AlarmTaskHandler.EXTRA_CLASS_NAME);
		SuviLogger.d("WorkerIntentService executing task = " + taskClassName);

		try
		{

			// An unknown class makes BasicTask.get return null, so the failure shows up as an
			// exception caught below.
			BasicTask task = BasicTask.get(taskClassName, this, intent);
			String additionalData = bundle.getString(AlarmTaskHandler.EXTRA_TASK_ADDITIONAL_DATA);
			if (additionalData != null)
				task.setAdditionalData(additionalData);

			task.run();
		}
		catch(Exception e)
		{
			SuviLogger.d("Exception in WorkerIntentService running taks " + taskClassName, e);
		}
		finally
		{
			try
			{
				// Placed in finally so the wake lock from a wakeful start is released whether or
				// not the task failed; its own exception is caught so that it cannot escape.
				AlarmEventReceiver.completeWakefulIntent(intent);
			}
			catch(Exception e)
			{
				SuviLogger.d("Exception while completeWakefulIntent", e);
			}
		}

		SuviLogger.d("WorkerIntentService end handling intent");

	}

}
