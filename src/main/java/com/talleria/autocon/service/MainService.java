/*
 * Foreground service that shows a status notification and, unless the stored state is Paused or
 * Disabled, keeps a ScreenEventReceiver registered for screen events. Each onStartCommand rebuilds
 * the notification, drops any earlier receiver and decides again whether to register one, so
 * repeated starts never stack receivers. If it starts while the screen is already off, it runs
 * ScreenOffTask directly with a built screen-off intent. Removing the app's task schedules
 * ServiceResumeTask two seconds later, and onDestroy unregisters the receiver and clears the
 * notifications.
 */
package com.talleria.autocon.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.task.ScreenOffTask;
import com.talleria.autocon.task.ServiceResumeTask;
import com.talleria.autocon.timer.DelayedTaskHandlerFactory;
import com.talleria.autocon.timer.alarm.AlarmTaskHandler;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class MainService extends Service
{

	public static final String MAIN_ACTIVITY_CLASS = "MAIN_ACTIVITY_CLASS";

	private static final int NOTIFICATION_ID = 220487;

	/**
	 * Public static flag that onStartCommand resets to false each time it registers for screen
	 * events.
	 */
	public static boolean DO_NOT_START = false;

	/**
	 * Receiver registered by this service, or null when none is; it must be unregistered before
	 * being replaced and on destroy.
	 */
	private ScreenEventReceiver eventReceiver;

	@Override
	public void onCreate()
	{
		super.onCreate();
		SuviLogger.d("***Service created");
		
	}

	/**
	 * Builds an intent shaped like those ScreenEventReceiver forwards (action plus EXTRA_ACTION
	 * extra) and runs ScreenOffTask synchronously on the calling thread, so all BasicTask guards
	 * still apply.
	 */
	private void forceScreenOffEvent()
	{

		Bundle bundle = new Bundle();
		bundle.putString(AlarmTaskHandler.EXTRA_ACTION, Intent.ACTION_SCREEN_OFF);
		Intent intent = new Intent(Intent.ACTION_SCREEN_OFF);
		intent.putExtras(bundle);

		BasicTask.get(ScreenOffTask.class, this, intent).run();
	}

	private Notification buildNotification()
	{
		boolean enableCancel = false;
		String title;
		String text;

		// Paused and Disabled both let the user cancel the notification; any other stored value
		// counts as the active state.
		if ("Paused".equals(Prefs.getString(this, "pref_current_state")))
		{
			title = getResources().getString(R.string.notif_serv_paused);
			text = Suvi.getResumeTimeString(this);
			enableCancel = true;
		}
		else if ("Disabled".equals(Prefs.getString(this, "pref_current_state")))
		{
			title = getResources().getString(R.string.app_name);
			text = getResources().getString(R.string.notif_serv_disabled);
			enableCancel = true;
		}
		else
		{

			title = getResources().getString(R.string.notif_serv);
			text = Suvi.getManagedNotificationText(this);
		}

		return Suvi.getNotification(this, enableCancel, title, text);
	}

	private void cancelNotification()
	{
		NotificationManager notificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManger.cancelAll();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Let it continue running until it is stopped.

		startForeground(NOTIFICATION_ID, buildNotification());

		// Drop the receiver from a previous start before deciding again, so a switch to Paused or
		// Disabled takes effect and re-registering does not add a second receiver.
		if (eventReceiver != null)
		{
			Suvi.unregisterForScreenEvents(this, eventReceiver);
			eventReceiver = null;
		}

		String currState = Prefs.getString(this, "pref_current_state");

		if (!"Paused".equals(currState) && !"Disabled".equals(currState))
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			MainService.DO_NOT_START = false;
			eventReceiver = Suvi.registerForSceeenEvents(this);

			// Screen-off broadcasts arrive only on a change, so if the screen is already off when
			// the receiver is registered, the off event is replayed here when screen-off actions
			// are enabled.
			if (!Suvi.isScreenOn(this) && Prefs.getBoolean(sp, "pref_scr_off_actions"))
			{
				SuviLogger.d("Service started while screen is off, forcing screen off event");
				forceScreenOffEvent();
			}
		}
		else
		{
			SuviLogger.d("Current status is " + currState + ", Not registering for screen events");
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;

	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		// Schedules ServiceResumeTask 2000 ms later when the user removes the app's task, using
		// the application context, which outlives this service.
		DelayedTaskHandlerFactory.executeAfterDelay(getApplicationContext(), ServiceResumeTask.class, 2000, null);
	}

	@Override
	public void onDestroy()
	{

		SuviLogger.d("***Service destroy");

		if (eventReceiver != null)
		{
			Suvi.unregisterForScreenEvents(this, eventReceiver);
			eventReceiver = null;
		}
		super.onDestroy();
		// cancelAll clears every notification the app has posted, not only the foreground one.
		cancelNotification();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

}
