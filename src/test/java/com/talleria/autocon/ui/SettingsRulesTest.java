/*
 * Checks the rules behind the settings screen's summaries, its installed-app list and its enabled
 * states. Each test finds preferences by key on a freshly opened fragment, sets the inputs
 * directly, then calls the rule under test and asserts its visible result.
 */
package com.talleria.autocon.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.util.PackageHelper;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** The rules the settings screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host, and ctx is that
	 * host's application.
	 */
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;

	@Test
	public void listSummaryFallsBackToTheFirstEntryForAnUnknownValue() throws Exception {
		ListPreference delay = (ListPreference) AndroidHost.fragment(host.open()).findPreference("pref_scr_off_con_close_delay_millis");
		// 12345 is not an entry value of this list, so the rule shows the first entry and also
		// sets the value to that entry's value, 0.
		new SuviPreferenceChangeHandler().setListSummary(delay, "12345");
		assertEquals("Immediately", delay.getSummary());
		assertEquals("0", delay.getValue());
	}

	@Test
	public void appListSummaryNamesTheChosenAppsOrNoneAndIsCut() throws Exception {
		SuviAppListMultiPref list = (SuviAppListMultiPref) AndroidHost.fragment(host.open()).findPreference("pref_ignore_whitelist");
		String[] names = new String[20];
		String[] pkgs = new String[20];
		for (int i = 0; i < 20; i++) {
			names[i] = "Application number " + i;
			pkgs[i] = "com.example.app" + i;
		}
		list.setEntries(names);
		list.setEntryValues(pkgs);
		list.updateSummary();
		assertEquals("No app selected", list.getSummary());

		// com.example.other is in the stored set but is not an entry value, so it adds nothing to
		// the summary and only app3's label shows.
		list.getEditor().putStringSet("pref_ignore_whitelist", new HashSet<>(Arrays.asList("com.example.app3", "com.example.other"))).commit();
		list.updateSummary();
		assertEquals("Application number 3", list.getSummary());

		list.getEditor().putStringSet("pref_ignore_whitelist", new HashSet<>(Arrays.asList(pkgs))).commit();
		list.updateSummary();
		// Each of the twenty labels is 20 or 21 characters long, so joining them all would run
		// past 400 characters; the summary is cut to exactly 118, and any change to the cut length
		// shows up here.
		assertEquals(118, list.getSummary().length());
	}

	@Test
	public void installedAppsAreSortedByNameWithoutEitherEditionOfThisApp() {
		host.install("com.example.b", "Banana");
		host.install("com.talleria.autoconlite", "AutoCon Lite");
		host.install("com.example.a", "Cherry");
		host.install("com.example.c", "Apple");
		host.install("com.example.d", "Banana");
		PackageHelper.loadEntries(ctx);
		// pkgAndNames holds two parallel arrays, packages at 0 and labels at 1, sorted by label;
		// the two Banana apps come out b before d, and the lite edition's package is in neither
		// array.
		assertArrayEquals(new String[] {"com.example.c", "com.example.b", "com.example.d", "com.example.a"}, PackageHelper.pkgAndNames[0]);
		assertArrayEquals(new String[] {"Apple", "Banana", "Banana", "Cherry"}, PackageHelper.pkgAndNames[1]);
		// pkgAndNames is read from the class itself, so it outlives this test; destroy is called
		// after the asserts.
		PackageHelper.destroy();
	}

	@Test
	public void everythingButTheStateIsGreyedUnlessEnabled() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		Prefs.putString(ctx, "pref_current_state", "Paused");
		// The state must be stored before this call, because the call reads it to decide whether
		// the other preferences are enabled.
		Suvi.disableEnableAllButCurrState(f.getPreferenceManager());
		assertTrue(f.findPreference("pref_current_state").isEnabled());
		assertFalse(f.findPreference("pref_pause_delay").isEnabled() || f.findPreference("pref_manage_wifi").isEnabled());

		Prefs.putString(ctx, "pref_current_state", "Enabled");
		Suvi.disableEnableAllButCurrState(f.getPreferenceManager());
		assertTrue(f.findPreference("pref_pause_delay").isEnabled() && f.findPreference("pref_manage_wifi").isEnabled());
	}
}
