/*
 * Forwards each received screen broadcast to ScreenEventTriggerService, copying the action into
 * the EXTRA_ACTION extra. startWakefulService holds a wake lock until the service calls
 * completeWakefulIntent, so the work can finish before the device sleeps.
 */
package com.talleria.autocon.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talleria.autocon.timer.alarm.AlarmTaskHandler;
import com.talleria.autocon.util.SuviLogger;

public class ScreenEventReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		SuviLogger.d("Received event : " + intent.getAction());
		Intent serviceIntent = new Intent(ctx, ScreenEventTriggerService.class);

		Bundle bundle = new Bundle();
		bundle.putString(AlarmTaskHandler.EXTRA_ACTION, intent.getAction());

		serviceIntent.putExtras(bundle);
		startWakefulService(ctx, serviceIntent);
	}

}
