/*
 * Checks which managed items Suvi.manageAllManagedItems switches and the count it returns, with
 * WiFi as the only item managed. Each test starts with WiFi managed, its saved last state off and
 * the radio off.
 */
package com.talleria.autocon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Suvi.manageAllManagedItems: which items are turned on or off. */
@RunWith(RobolectricTestRunner.class)
public class ManageAllManagedItemsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

	@Before
	public void wifiManagedAndOffAsSaved() {
		Prefs.putBoolean(ctx, "pref_manage_wifi", true);
		Prefs.putBoolean(ctx, "last_state_WiFi", false);
		wifi.setWifiEnabled(false);
	}

	/**
	 * Passes true as the third argument; the tests expect 0 or 1 back, matching whether WiFi was
	 * switched on.
	 */
	private int turnOn() {
		return Suvi.manageAllManagedItems(false, ctx, true, false);
	}

	@Test
	public void restoringKeepsWhatWasOffWhileForcingTurnsAllOn() {
		Prefs.putBoolean(ctx, "pref_scr_on_restore_last_state", true);
		assertEquals(0, turnOn());
		assertFalse(wifi.isWifiEnabled());

		Prefs.putBoolean(ctx, "pref_scr_on_restore_last_state", false);
		// Without restore, the saved off state is ignored and WiFi is turned on, which gives 1.
		assertEquals(1, turnOn());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void anItemForcedOffCountsAsOn() {
		Prefs.putBoolean(ctx, "pref_scr_on_restore_last_state", true);
		Prefs.putBoolean(ctx, "pref_wifi_turned_off_as_not_connected", true);
		assertEquals(1, turnOn());
		assertTrue(wifi.isWifiEnabled());
		// The forced-off flag wins over the saved off state, and it is cleared once WiFi is back
		// on.
		assertFalse(Prefs.getBoolean(ctx, "pref_wifi_turned_off_as_not_connected"));
	}

	@Test
	public void aDisabledItemIsLeftAlone() {
		Prefs.putBoolean(ctx, "pref_manage_wifi", false);
		assertEquals(0, turnOn());
		assertFalse(wifi.isWifiEnabled());
		wifi.setWifiEnabled(true);
		// With the third argument false and WiFi not managed, WiFi that is on stays on, and
		// nothing is counted.
		assertEquals(0, Suvi.manageAllManagedItems(false, ctx, false, false));
		assertTrue(wifi.isWifiEnabled());
	}
}
