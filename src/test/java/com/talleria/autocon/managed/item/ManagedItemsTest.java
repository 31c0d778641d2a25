/*
 * Exercises each managed item directly against the device services Robolectric provides and the
 * rooted shell, and reads the results from the system managers or from what Root logs. Each test
 * gets its items from ManagedItemsFactory and drives turnOn, turnOff or isOn with the application
 * context. It then checks both the device state and the item's own boolean report. Info logging is
 * switched on before each test and off after it, because shell() only sees lines logged under
 * SuviLogger's tag. Root use and stats are set through Prefs keys before the calls.
 */
package com.talleria.autocon.managed.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Job 11: the items on the device's stand-ins (Robolectric's managers, stubs/bin's rooted shell). */
@RunWith(RobolectricTestRunner.class)
public class ManagedItemsTest {
	/**
	 * host supplies the application context and the helper that stores app lists in the default
	 * shared preferences.
	 */
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;
	private final WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

	@Before
	public void logShellOutput() {
		// ENABLE_INFO_LOGS is static, so it would stay set across tests if quiet did not reset it.
		SuviLogger.ENABLE_INFO_LOGS = true;
	}

	@After
	public void quiet() {
		SuviLogger.ENABLE_INFO_LOGS = false;
	}

	private static ManagedItem item(Class<? extends ManagedItem> cls) {
		return ManagedItemsFactory.getManagedItem(cls);
	}

	/** What the rooted shell printed, as Root logs it. */
	private static String shell() {
		StringBuilder sb = new StringBuilder();
		// Joins every message logged under the tag, one per line, so a test can match a whole line
		// by its trailing newline.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(SuviLogger.LOG_TAG)) {
			sb.append(log.msg).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void wifiAutoSyncAndBluetoothFollowTheDevice() {
		ManagedItem w = item(WiFi.class);
		assertTrue(w.turnOn(ctx));
		assertTrue(wifi.isWifiEnabled() && w.isOn(ctx));
		assertTrue(w.turnOff(ctx));
		assertFalse(wifi.isWifiEnabled() || w.isOn(ctx));

		ManagedItem s = item(AutoSync.class);
		assertTrue(s.turnOn(ctx));
		assertTrue(ContentResolver.getMasterSyncAutomatically() && s.isOn(ctx));
		assertTrue(s.turnOff(ctx));
		assertFalse(ContentResolver.getMasterSyncAutomatically() || s.isOn(ctx));

		ManagedItem b = item(Bluetooth.class);
		// The adapter is switched on through its shadow, because the item is only checked for
		// reading and turning off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(b.isOn(ctx));
		assertTrue(b.turnOff(ctx));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled() || b.isOn(ctx));
		// Bluetooth is expected to report that it cannot be turned on.
		assertFalse(b.canBeTurnedOn());

		// a device without Bluetooth has no adapter: the item is off and is not turned off
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The || short-circuits: turnOff is called only after isOn has returned false, and both
		// must be false.
		assertFalse(b.isOn(ctx) || b.turnOff(ctx));
	}

	@Test
	public void dataGoesThroughSuAndSvc() {
		ManagedItem d = item(Data.class);
		assertTrue(d.turnOff(ctx));
		assertTrue(d.turnOn(ctx));
		// Passing shell() as the message prints the whole shell log when either line is missing.
		assertTrue(shell(), shell().contains("data disabled\n") && shell().contains("data enabled\n"));
	}

	@Test
	public void killAndHibernateAppsAsRoot() {
		// With root access set, both items are expected to log one line each: a kill for the kill
		// list and a force-stop for the hibernate list.
		Prefs.putBoolean(ctx, "pref_root_access", true);
		host.apps("pref_kill_apps_list", "com.example.game");
		host.apps("pref_hibernate_apps_list", "com.example.mail");
		assertTrue(item(KillApps.class).turnOff(ctx));
		assertTrue(item(HibernateApps.class).turnOff(ctx));
		assertTrue(shell(), shell().contains("killed com.example.game\n") && shell().contains("force-stopped com.example.mail\n"));
	}

	@Test
	public void onlyItemsThatCollectStatsCountTheirTurnOffs() {
		for (String key : new String[] {"pref_manage_wifi", "pref_manage_auto_sync", "pref_kill_apps"}) {
			Prefs.putBoolean(ctx, key, true);
		}
		wifi.setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		// With these three items managed and WiFi and sync on, the call is expected to return 3,
		// but only WiFi and AutoSync raise their turn-off counters, while KillApps stays at 0.
		assertEquals(3, Suvi.manageAllManagedItems(false, ctx, false, false));
		assertEquals(1, item(WiFi.class).getStatsTurnOff(ctx));
		assertEquals(1, item(AutoSync.class).getStatsTurnOff(ctx));
		assertEquals(0, item(KillApps.class).getStatsTurnOff(ctx));
	}

	@Test
	public void hibernateWithoutRootFailsAndWithNoAppsRunsNothing() {
		// Without root, hibernation reports failure; with root and no hibernate list stored it
		// reports success, and no "Waiting for root grant" line may appear.
		assertFalse(item(HibernateApps.class).turnOff(ctx));
		Prefs.putBoolean(ctx, "pref_root_access", true);
		assertTrue(item(HibernateApps.class).turnOff(ctx));
		assertFalse(shell(), shell().contains("Waiting for root grant"));
	}

	@Test
	public void killAppsWithoutRootGoesThroughActivityManager() {
		host.apps("pref_kill_apps_list", "com.example.game");
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow lists the app as a running process, so the non-root path has something to act
		// on; ActivityManager is then expected to record it as the background package.
		shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.example.game", 4242, null)));
		assertTrue(item(KillApps.class).turnOff(ctx));
		assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
		assertFalse(shell(), shell().contains("Waiting for root grant"));
	}

	@Test
	public void runAsRootFailsWhenACommandFails() throws Exception {
		// RunAsRoot is expected to return false for this command.
		assertFalse(Root.RunAsRoot("svc data toggle"));
	}

	@Test
	public void testItemReportsATurnOnThatFails() {
		// Bluetooth is off here, and the expected report shows its turn-on marked FAILED.
		String report = Suvi.testItem(item(Bluetooth.class), ctx);
		assertEquals("\nCurrent state of Bluetooth: OFF\nTurning ON Bluetooth......FAILED", report);
	}
}
