package com.talleria.autocon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.talleria.autocon.ui.AutoConPreferenceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: does Android's part, which Robolectric records but does not run. */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers are kept by class name, so a second start of the same class reaches the same
	 * instance, as on Android.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	/** Runs the services that the app started or stopped, the way Android would. */
	@SuppressWarnings("unchecked")
	public void runServices() throws Exception {
		// Idle first, so work posted to the main looper has made its start or stop calls before
		// the queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i;
		// Stops are handled before starts. A stop and a restart in the same pass destroy the old
		// instance, and the start then creates a new one.
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			// A stop for a service that is not running here is ignored.
			ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			Class<?> cls = Class.forName(name);
			// An IntentService handles its one intent and is destroyed, so it never enters
			// running.
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<IntentService>) cls, i).create().handleIntent().destroy();
			} else {
				ServiceController<? extends Service> c = running.get(name);
				// Only the first start creates the service. Later starts only deliver
				// onStartCommand to the same instance.
				if (c == null) {
					c = Robolectric.buildService((Class<Service>) cls, i).create();
					running.put(name, c);
				}
				c.withIntent(i).startCommand(0, 1);
			}
			// Idle after each start, so work the service posted runs, and any service it starts is
			// picked up by this same loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		// This is null when no instance of the class is running.
		return c == null ? null : c.get();
	}

	/** The title and text of the running MainService's foreground notification. */
	public String notification() {
		// Throws NullPointerException when MainService is not running or has no foreground
		// notification.
		Notification n = shadowOf(service(com.talleria.autocon.service.MainService.class)).getLastForegroundNotification();
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	public ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Fires the next alarm and runs what it starts; returns its delay from now. */
	public long fireAlarm() throws Exception {
		ScheduledAlarm alarm = nextAlarm();
		assertNotNull("no alarm set", alarm);
		// The delay is measured against the wall clock, which moves on between setting and firing.
		// That is why the tests compare it with a tolerance.
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		runServices();
		return delay;
	}

	/** The screen goes on or off: the device's state, then its broadcast. */
	public void screen(boolean on) throws Exception {
		// The interactive state is set before the broadcast, so receivers that ask PowerManager
		// see the new state.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		runServices();
	}

	/** Waits for work on a background thread, running the main looper meanwhile. */
	public void await(BooleanSupplier done) throws Exception {
		// Polls up to 400 times, 50 ms apart, about 20 seconds in all, then fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** An app installed on the device. */
	public void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Stores the packages chosen in an app picker. */
	public void apps(String key, String... pkgs) {
		// Replaces the whole set stored under key. apply() makes the new set readable at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet(key, new HashSet<>(Arrays.asList(pkgs))).apply();
	}

	/** The time of day some minutes from now, as the time pickers store it. */
	public static String time(int minutesFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		// The hour is not padded and the minute has two digits, e.g. "9:05" or "14:30". The time
		// wraps past midnight: 23:30 plus 60 minutes gives "0:30".
		return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
	}

	/** The user opens the app from the launcher. */
	public AutoConPreferenceActivity open() throws Exception {
		// Builds the activity class directly, not through the launcher intent.
		AutoConPreferenceActivity a = Robolectric.buildActivity(AutoConPreferenceActivity.class).setup().get();
		runServices();
		return a;
	}

	public static PreferenceFragment fragment(AutoConPreferenceActivity a) {
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The user picks a value of a list preference from its dialog. */
	public void choose(PreferenceFragment f, String key, String value) throws Exception {
		ListPreference p = (ListPreference) f.findPreference(key);
		p.performClick(f.getPreferenceScreen());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// findIndexOfValue gives -1 when value is not one of the entry values.
		shadowOf((AlertDialog) dialog).clickOnItem(p.findIndexOfValue(value));
		// the dismissal that ListPreference posts to the dialog's window
		dialog.dismiss();
		runServices();
	}
}
