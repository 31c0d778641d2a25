/*
 * Drives the app's background jobs end to end through AndroidHost, which delivers broadcasts,
 * started services and alarms by hand. Each test then checks the WiFi and master-sync state,
 * stored preferences, notification text and toasts. Most tests open the activity so the main
 * service runs, turn the screen off or on, and fire the next alarm. The alarm's delay from now is
 * compared with the expected setting, with 2000 ms of slack for the time the test itself takes.
 * Order within a test matters: the alarm fired is always the earliest one pending, so earlier
 * steps decide which alarm comes next.
 */
package com.talleria.autocon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Jobs 2 to 9: from the broadcast, the service and the alarm to the items on the device. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;
	private final WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

	@Before
	public void itemsOn() {
		// WiFi and master sync start on, so a screen-off run has items to turn off.
		wifi.setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
	}

	private boolean sync() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	/**
	 * A sticky broadcast stays in place, so any later read of the battery state, including a
	 * registration with a null receiver, gets these plugged and level values until the next call
	 * replaces them.
	 */
	private void battery(int plugged, int level) {
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	@Test
	public void stateSwitchDisablesEnablesAndPausesUntilTheAlarmEnables() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		host.screen(false);
		// Disabled is expected to leave no alarm set, switch to the disabled notification and grey
		// out the item preferences.
		host.choose(f, "pref_current_state", "Disabled");
		assertNull(host.nextAlarm());
		assertEquals("AutoCon: AutoCon is disabled", host.notification());
		assertFalse(f.findPreference("pref_manage_wifi").isEnabled());

		host.choose(f, "pref_current_state", "Enabled");
		assertTrue(host.notification().startsWith("AutoCon is running: Managing "));

		host.choose(f, "pref_current_state", "Paused");
		// Paused stores a resume time of now plus 1800000 ms, which is 30 minutes and matches the
		// "Paused for 30 minutes" summary; the 2000 ms delta absorbs the time the test takes.
		assertEquals(System.currentTimeMillis() + 1800000, Prefs.getLong(ctx, "pref_resume_time"), 2000);
		String summary = f.findPreference("pref_current_state").getSummary().toString();
		assertTrue(summary, summary.matches("Paused for 30 minutes, resumes at \\d\\d?:\\d\\d.*"));
		assertEquals("AutoCon is paused: " + summary, host.notification());
		// The resume alarm comes about 30 minutes out, and firing it sets the state back to
		// Enabled.
		assertEquals(1800000, host.fireAlarm(), 2000);
		assertEquals("Enabled", Prefs.getString(ctx, "pref_current_state"));
		assertTrue(host.notification().startsWith("AutoCon is running: Managing "));
	}

	@Test
	public void serviceNotifiesWhatItManagesAndTurnsOffWhenStartedWithTheScreenOff() throws Exception {
		host.open();
		String text = host.notification();
		// With the defaults the activity sets, the notification names WiFi and Auto Sync but not
		// Bluetooth.
		assertTrue(text, text.contains("WiFi") && text.contains("Auto Sync") && !text.contains("Bluetooth"));

		Prefs.putBoolean(ctx, "pref_manage_auto_sync", false);
		// The device is marked non-interactive before the service starts, so the start is expected
		// to turn off the items still managed; sync is no longer managed and stays on.
		shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		ServiceManager.getInstance().startAndBindService(ctx);
		host.runServices();
		assertEquals("AutoCon is running: Managing WiFi", host.notification());
		assertFalse(wifi.isWifiEnabled());
		assertTrue(sync());
	}

	@Test
	public void screenOffSavesAndTurnsOffManagedItemsAfterTheDelay() throws Exception {
		host.open();
		host.screen(false);
		assertTrue(wifi.isWifiEnabled());
		// WiFi stays on until the screen-off alarm fires 30000 ms later; the saved last_state_WiFi
		// of true is what a later screen-on restores from.
		assertEquals(30000, host.fireAlarm(), 2000);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(sync());
		assertTrue(Prefs.getBoolean(ctx, "last_state_WiFi"));
		assertEquals(1, Prefs.getInt(ctx, "turn_off_counter_WiFi"));
		assertEquals(1, Prefs.getInt(ctx, "turn_off_counter_AutoSync"));
	}

	/**
	 * Turns the screen off and fires the resulting alarm expecting WiFi to stay on, then turns the
	 * screen on and fires that alarm, so the next case starts from a screen-on state; callers set
	 * one ignore condition before this call and clear it after.
	 */
	private void screenOffLeavesWiFiOn() throws Exception {
		host.screen(false);
		host.fireAlarm();
		assertTrue(wifi.isWifiEnabled());
		host.screen(true);
		host.fireAlarm();
	}

	@Test
	public void screenOffExceptionsLeaveItemsOnOrStatesUnsaved() throws Exception {
		host.open();
		Prefs.putBoolean(ctx, "pref_ignore_in_airplane", true);
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		screenOffLeavesWiFiOn();
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

		Prefs.putBoolean(ctx, "pref_ignore_while_charging", true);
		// USB plugged at 50% with ignore-while-charging set; battery(0, 50) then reports the
		// device unplugged for the following case.
		battery(BatteryManager.BATTERY_PLUGGED_USB, 50);
		screenOffLeavesWiFiOn();
		battery(0, 50);

		Prefs.putBoolean(ctx, "pref_ignore_while_app_running", true);
		host.apps("pref_ignore_whitelist", "com.example.nav");
		ActivityManager.RunningAppProcessInfo nav = new ActivityManager.RunningAppProcessInfo("com.example.nav", 7, null);
		// 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND, so the whitelisted app counts as
		// running in the foreground.
		nav.importance = 100;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(nav));
		screenOffLeavesWiFiOn();
		Prefs.putBoolean(ctx, "pref_ignore_while_app_running", false);

		// in the ignore time range the items go off, but their saved states are kept
		Prefs.putBoolean(ctx, "pref_ignore_in_time_range", true);
		// The range runs from one hour before now to one hour after, so the current time falls
		// inside it; time() formats a value such as 9:05.
		Prefs.putString(ctx, "pref_ignore_start_time", AndroidHost.time(-60));
		Prefs.putString(ctx, "pref_ignore_end_time", AndroidHost.time(60));
		host.screen(false);
		host.fireAlarm();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(Prefs.getBoolean(ctx, "last_state_WiFi"));
	}

	@Test
	public void screenOnTurnsBackOnWhatWasOnWithAToast() throws Exception {
		// Sync starts off, so only WiFi should come back at screen-on, and the toast names only
		// WiFi.
		ContentResolver.setMasterSyncAutomatically(false);
		host.open();
		host.screen(false);
		host.fireAlarm();
		assertFalse(wifi.isWifiEnabled());
		host.screen(true);
		// A delay of 0 means that with the defaults, screen-on restores the items at once.
		assertEquals(0, host.fireAlarm(), 2000);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(sync());
		assertEquals("AutoCon: turning on WiFi", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Prefs.getInt(ctx, "turn_on_counter_WiFi"));
	}

	@Test
	public void screenOnTurnsAllOnUnlessTheBatteryIsLow() throws Exception {
		host.open();
		// With restore-last-state off, screen-on turns on every managed item, including sync that
		// was off before; the "5000" delay gives the 5-second toast and an alarm 5000 ms out.
		Prefs.putBoolean(ctx, "pref_scr_on_restore_last_state", false);
		Prefs.putString(ctx, "pref_scr_on_conn_on_delay_millis", "5000");
		ContentResolver.setMasterSyncAutomatically(false);
		host.screen(false);
		host.fireAlarm();
		host.screen(true);
		assertEquals("AutoCon: connections will be turned on in 5 seconds", ShadowToast.getTextOfLatestToast());
		assertEquals(5000, host.fireAlarm(), 2000);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(sync());

		Prefs.putBoolean(ctx, "pref_battery_low_dont_turn_on", true);
		// Level 10 with battery-low-dont-turn-on set keeps both items off after the next
		// screen-on.
		battery(0, 10);
		host.screen(false);
		host.fireAlarm();
		host.screen(true);
		host.fireAlarm();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(sync());
	}

	@Test
	public void periodicWakeTurnsItemsOnAndOffWhileTheScreenIsOff() throws Exception {
		host.open();
		Prefs.putBoolean(ctx, "pref_periodic_active", true);
		host.screen(false);
		host.fireAlarm();
		assertFalse(wifi.isWifiEnabled());
		// With periodic wake on, items come on 1800000 ms (30 minutes) after the screen-off
		// turn-off and go off again 60000 ms later, which is before WiFi's own 90000 ms check.
		assertEquals(1800000, host.fireAlarm(), 2000);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(sync());
		assertEquals(60000, host.fireAlarm(), 2000);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(sync());
		// WiFi's own delayed turn-off, set when it was turned on, finds it off
		assertEquals(90000, host.fireAlarm(), 2000);
		assertFalse(wifi.isWifiEnabled());
		// After the cycle, the next alarm is the following periodic wake, 30 minutes out.
		assertEquals(1800000, host.nextAlarm().triggerAtTime - System.currentTimeMillis(), 2000);
	}

	@Test
	public void wifiTurnedOnButNotConnectedGoesOffAndComesBackAtTheNextScreenOn() throws Exception {
		host.open();
		host.screen(false);
		host.fireAlarm();
		host.screen(true);
		host.fireAlarm();
		assertTrue(wifi.isWifiEnabled());
		// The 90000 ms alarm is WiFi's connection check: with no connection reported, WiFi goes
		// off, and the flag records why, so the next screen-on turns it on again.
		assertEquals(90000, host.fireAlarm(), 2000);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(Prefs.getBoolean(ctx, "pref_wifi_turned_off_as_not_connected"));

		host.screen(false);
		host.fireAlarm();
		host.screen(true);
		host.fireAlarm();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void dataTurnedOnGoesOffAgainWhenWiFiIsConnected() throws Exception {
		host.open();
		Prefs.putBoolean(ctx, "pref_manage_auto_sync", false);
		Prefs.putBoolean(ctx, "pref_root_access", true);
		Prefs.putBoolean(ctx, "pref_manage_data", true);
		Prefs.putBoolean(ctx, "pref_scr_on_restore_last_state", false);
		host.screen(false);
		host.fireAlarm();
		host.screen(true);
		host.fireAlarm();
		// the device reports data on and WiFi connected
		Settings.Global.putString(ctx.getContentResolver(), "mobile_data", "1");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// each item turned on has its own delayed turn-off: WiFi's keeps it on, as it is connected
		assertEquals(90000, host.fireAlarm(), 2000);
		assertTrue(wifi.isWifiEnabled());
		// The 120000 ms alarm is Data's check: with WiFi connected it turns data off and sets the
		// flag.
		assertEquals(120000, host.fireAlarm(), 2000);
		assertTrue(Prefs.getBoolean(ctx, "pref_data_turned_off_as_wifi_connected"));
	}

	@Test
	public void bootRestoresTheSavedState() throws Exception {
		// With Paused and a future resume time, boot is expected not to start MainService; with
		// Disabled it runs with the disabled text; with Enabled and the activity never opened, it
		// reports that nothing is managed.
		Prefs.putString(ctx, "pref_current_state", "Paused");
		Prefs.putLong(ctx, "pref_resume_time", System.currentTimeMillis() + 60000);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.runServices();
		assertNull(host.service(MainService.class));

		Prefs.putString(ctx, "pref_current_state", "Disabled");
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.runServices();
		assertEquals("AutoCon: AutoCon is disabled", host.notification());

		Prefs.putString(ctx, "pref_current_state", "Enabled");
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.runServices();
		assertEquals("AutoCon is running: Nothing is managed", host.notification());
	}

	@Test
	public void removedTaskResumesTheServiceAfterTwoSeconds() throws Exception {
		host.open();
		// onTaskRemoved is expected to set an alarm about 2000 ms out (500 ms tolerance) that
		// starts the service again after it has been stopped.
		host.service(MainService.class).onTaskRemoved(new Intent());
		ServiceManager.getInstance().stopAndUnbindService(ctx);
		host.runServices();
		assertNull(host.service(MainService.class));
		assertEquals(2000, host.fireAlarm(), 500);
		assertTrue(host.notification().startsWith("AutoCon is running: Managing "));
	}
}
