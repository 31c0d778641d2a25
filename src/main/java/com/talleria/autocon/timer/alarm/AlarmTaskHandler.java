package com.talleria.autocon.timer.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.timer.DelayedTaskHandler;

import java.util.Calendar;

/**
 * Class to set and manage the alarms needed to run approperiate tasks.
 * 
 */
public class AlarmTaskHandler implements DelayedTaskHandler {

	public static String GENERIC_TASK_TIMER = "com.talleria.autocon.GENERIC_TASK_TIMER";
	public static String EXTRA_CLASS_NAME = "com.talleria.autocon.TASK_CLASS_NAME";
	public static String EXTRA_ACTION = "com.talleria.autocon.INTENT_ACTOIN";
	public static String EXTRA_TASK_ADDITIONAL_DATA = "com.talleria.autocon.TASK_ADDITIONAL_DATA";
	
	@Override
	public void executeAfterDelay(Context context,
			Class<? extends BasicTask> clazz, long delayMils, String taskAdditionalData) {
		Bundle tempBundle = new Bundle();
		tempBundle.putString(EXTRA_CLASS_NAME, clazz.getName());
		if (taskAdditionalData != null && taskAdditionalData.length() > 0) {
			tempBundle.putString(EXTRA_TASK_ADDITIONAL_DATA, taskAdditionalData);
		}

		PendingIntent pi = getPendingIntent(context, tempBundle);
		Calendar cal = Calendar.getInstance();
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set alarm to run the task after the given delay
		alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + delayMils, pi);

	}

	private PendingIntent getPendingIntent(Context context, Bundle extras) {
		PendingIntent pi;
		Intent alarmIntent = new Intent(GENERIC_TASK_TIMER);
		if (extras != null) {
			alarmIntent.putExtras(extras);
		}
		pi = PendingIntent.getBroadcast(context, 220487, alarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		return pi;
	}

	@Override
	public void cancelAllDelayedTasks(Context ctx) {
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(getPendingIntent(ctx, null));
	}
}
