package com.talleria.autocon.timer.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talleria.autocon.service.WorkerIntentService;
import com.talleria.autocon.util.SuviLogger;

/**
 * Broadcast Receiver that receives the registered alarm event and delegates it
 * to {@link WorkerIntentService}
 */
public class AlarmEventReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SuviLogger.d("Alarm received for " + intent.getAction());
		Intent service = new Intent(context, WorkerIntentService.class);
		// Start the service, keeping the device awake while it is launching.
		service.putExtras(intent);
		// The wake lock taken here is held until the service calls completeWakefulIntent with this
		// intent.
		startWakefulService(context, service);
	}
}
