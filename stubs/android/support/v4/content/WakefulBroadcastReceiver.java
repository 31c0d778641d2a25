/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver, which no registry here serves.
 * It holds only what AutoCon calls: a receiver starts a service while holding a partial wake lock,
 * and the service releases that lock when it completes the intent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	// Marks an intent whose service has a hold on the app's lock
	private static final String EXTRA_HOLDS_WAKE_LOCK = "com.talleria.autocon.extra.HOLDS_WAKE_LOCK";

	// The app's one partial wake lock, reference-counted: one hold for each service not yet done with its intent
	private static PowerManager.WakeLock appLock;

	// Starts the service, keeping the device awake until completeWakefulIntent is called with its intent
	public static synchronized ComponentName startWakefulService(Context context, Intent intent) {
		if (appLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			appLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":wakeful");
		}
		// No time limit here, unlike the support library, whose locks time out after 60 seconds.
		appLock.acquire();
		intent.putExtra(EXTRA_HOLDS_WAKE_LOCK, true);
		ComponentName started = context.startService(intent);
		if (started == null) {
			intent.removeExtra(EXTRA_HOLDS_WAKE_LOCK);
			appLock.release();
		}
		return started;
	}

	// Lets go of the hold taken for the intent; false when the intent has none
	public static synchronized boolean completeWakefulIntent(Intent intent) {
		if (!intent.getBooleanExtra(EXTRA_HOLDS_WAKE_LOCK, false)) {
			return false;
		}
		intent.removeExtra(EXTRA_HOLDS_WAKE_LOCK);
		appLock.release();
		return true;
	}
}
