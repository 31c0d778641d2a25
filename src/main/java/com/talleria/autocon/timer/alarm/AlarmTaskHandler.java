/*
 * Schedules tasks through AlarmManager broadcasts and cancels them as a group. executeAfterDelay
 * puts the task class name and optional data into a GENERIC_TASK_TIMER broadcast intent, records
 * its request code in default shared preferences and sets an alarm; cancelAllDelayedTasks rebuilds
 * a matching intent for each stored code, cancels it and clears the record. Both methods are
 * synchronized, so calls on one handler instance don't interleave their read-modify-write of the
 * stored set.
 */
package com.talleria.autocon.timer.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.timer.DelayedTaskHandler;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to set and manage the alarms needed to run approperiate tasks.
 * 
 */
public class AlarmTaskHandler implements DelayedTaskHandler {

	public static String GENERIC_TASK_TIMER = "com.talleria.autocon.GENERIC_TASK_TIMER";
	public static String EXTRA_CLASS_NAME = "com.talleria.autocon.TASK_CLASS_NAME";
	public static String EXTRA_ACTION = "com.talleria.autocon.INTENT_ACTOIN";
	public static String EXTRA_TASK_ADDITIONAL_DATA = "com.talleria.autocon.TASK_ADDITIONAL_DATA";
	// request codes of the alarms set, kept so that all of them can be cancelled
	private static String PREF_ALARM_REQUEST_CODES = "pref_alarm_request_codes";
	
	@Override
	public synchronized void executeAfterDelay(Context context,
			Class<? extends BasicTask> clazz, long delayMils, String taskAdditionalData) {
		Bundle tempBundle = new Bundle();
		tempBundle.putString(EXTRA_CLASS_NAME, clazz.getName());
		if (taskAdditionalData != null && taskAdditionalData.length() > 0) {
			tempBundle.putString(EXTRA_TASK_ADDITIONAL_DATA, taskAdditionalData);
		}

		// one alarm for each task and its data, so that a task does not replace another's alarm
		int requestCode = (clazz.getName() + taskAdditionalData).hashCode();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The set returned by getStringSet must not be modified, so codes are added to a copy that
		// is then stored.
		Set<String> requestCodes = new HashSet<String>(sp.getStringSet(PREF_ALARM_REQUEST_CODES, new HashSet<String>()));
		requestCodes.add(String.valueOf(requestCode));
		sp.edit().putStringSet(PREF_ALARM_REQUEST_CODES, requestCodes).apply();

		PendingIntent pi = getPendingIntent(context, tempBundle, requestCode);
		// The trigger time is wall-clock now plus the delay, and RTC_WAKEUP wakes the device when
		// it fires.
		Calendar cal = Calendar.getInstance();
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set alarm to run the task after the given delay
		alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + delayMils, pi);

	}

	private PendingIntent getPendingIntent(Context context, Bundle extras, int requestCode) {
		PendingIntent pi;
		Intent alarmIntent = new Intent(GENERIC_TASK_TIMER);
		if (extras != null) {
			alarmIntent.putExtras(extras);
		}
		pi = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		return pi;
	}

	@Override
	public synchronized void cancelAllDelayedTasks(Context ctx) {
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		for (String requestCode : sp.getStringSet(PREF_ALARM_REQUEST_CODES, new HashSet<String>())) {
			// An intent built with null extras still matches the scheduled one, since
			// PendingIntent matching compares action and request code but not extras; parseInt
			// also reads back negative hash codes.
			alarmMgr.cancel(getPendingIntent(ctx, null, Integer.parseInt(requestCode)));
		}
		sp.edit().remove(PREF_ALARM_REQUEST_CODES).apply();
	}
}
