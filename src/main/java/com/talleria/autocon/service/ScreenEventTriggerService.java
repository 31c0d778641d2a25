/*
 * Handles screen events forwarded by ScreenEventReceiver on the IntentService worker thread: it
 * reads the original action from EXTRA_ACTION and calls Suvi.triggerScreenOff or
 * Suvi.triggerScreenOn only when the matching preference is enabled.
 */
package com.talleria.autocon.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talleria.autocon.timer.alarm.AlarmTaskHandler;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;

public class ScreenEventTriggerService extends IntentService {

	public ScreenEventTriggerService() {
		super("ScreenEventTriggerService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String origAction = intent.getStringExtra(AlarmTaskHandler.EXTRA_ACTION);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		if (Intent.ACTION_SCREEN_OFF.equals(origAction)) {
			if (Prefs.getBoolean(sp, "pref_scr_off_actions"))
				Suvi.triggerScreenOff(this, intent);
		} else if (Intent.ACTION_SCREEN_ON.equals(origAction)) {
			if (Prefs.getBoolean(sp, "pref_scr_on_actions"))
				Suvi.triggerScreenOn(this, intent);
		}

		// Also reached for unknown actions and disabled preferences, releasing the wake lock taken
		// by startWakefulService.
		ScreenEventReceiver.completeWakefulIntent(intent);
	}

}
