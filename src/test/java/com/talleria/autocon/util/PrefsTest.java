/*
 * Checks that Prefs.getLongFromString reads a delay stored either as a numeric string or as a
 * long.
 */
package com.talleria.autocon.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prefs.getLongFromString reads a delay however it was stored. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void longFromAStringAStoredLongOrNothing() {
		// apply is enough here because the reads go to the same in-memory SharedPreferences.
		sp.edit().putString("a", "30000").putLong("b", 5000L).apply();
		assertEquals(30000L, Prefs.getLongFromString(sp, "a"));
		assertEquals(5000L, Prefs.getLongFromString(sp, "b"));
		// A key that was never stored gives -1.
		assertEquals(-1L, Prefs.getLongFromString(sp, "none"));
	}
}
