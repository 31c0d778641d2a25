/*
 * Checks the gates BasicTask applies before running a task: the master preference for its kind of
 * action, the last task recorded, and the screen state. Setup prepares a screen-off task that is
 * ready to run: the screen is not interactive, WiFi is managed and on, screen-off actions are
 * enabled, and ScreenOnTask is the last task. Each gated case changes one condition. It then
 * expects the task's own name stored as pref_last_task, the status "ignored", and WiFi left as it
 * was.
 */
package com.talleria.autocon.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.talleria.autocon.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BasicTask's gates: a gated task does not run, and the last task is still recorded. */
@RunWith(RobolectricTestRunner.class)
public class BasicTaskGatesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

	@Before
	public void screenOffWithWiFiManaged() {
		shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		Prefs.putBoolean(ctx, "pref_manage_wifi", true);
		Prefs.putBoolean(ctx, "pref_scr_off_actions", true);
		Prefs.putString(ctx, "pref_last_task", "ScreenOnTask");
		wifi.setWifiEnabled(true);
	}

	private void assertIgnored(Class<? extends BasicTask> task) {
		// The third argument to get is null in every test here.
		BasicTask.get(task, ctx, null).run();
		assertEquals(task.getSimpleName(), Prefs.getString(ctx, "pref_last_task"));
		assertEquals("ignored", Prefs.getString(ctx, "pref_last_task_status"));
	}

	@Test
	public void screenOffTaskRunsWhenNoGateStops() {
		// With every gate passing, the task turns WiFi off and records "done".
		BasicTask.get(ScreenOffTask.class, ctx, null).run();
		assertFalse(wifi.isWifiEnabled());
		assertEquals("done", Prefs.getString(ctx, "pref_last_task_status"));
	}

	@Test
	public void masterPreferenceOffStopsTheTask() {
		Prefs.putBoolean(ctx, "pref_scr_off_actions", false);
		assertIgnored(ScreenOffTask.class);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void unexpectedLastTaskStopsTheTask() {
		// A ScreenOffTask that follows another ScreenOffTask is expected to be ignored.
		Prefs.putString(ctx, "pref_last_task", "ScreenOffTask");
		assertIgnored(ScreenOffTask.class);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void wrongScreenStateStopsTheTask() {
		// ScreenOnTask gets its master preference and an expected predecessor, so only the screen
		// being off stops it; WiFi stays off.
		Prefs.putBoolean(ctx, "pref_scr_on_actions", true);
		Prefs.putString(ctx, "pref_last_task", "ScreenOffTask");
		wifi.setWifiEnabled(false);
		assertIgnored(ScreenOnTask.class);
		assertFalse(wifi.isWifiEnabled());
	}
}
