package com.talleria.autocon.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talleria.autocon.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Suvi.isCurrentTimeInIgnoreTimeRange, with ranges set around the current time. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreTimeRangeTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private boolean inRange(int startMinutesFromNow, int endMinutesFromNow) {
		// Times are set relative to now, so these checks hold at whatever hour the test runs.
		Prefs.putString(ctx, "pref_ignore_start_time", AndroidHost.time(startMinutesFromNow));
		Prefs.putString(ctx, "pref_ignore_end_time", AndroidHost.time(endMinutesFromNow));
		return Suvi.isCurrentTimeInIgnoreTimeRange(ctx);
	}

	@Test
	public void insideAndOutsideARange() {
		assertTrue(inRange(-60, 60));
		// A range that lies wholly after now, or (next line) wholly before it, excludes now.
		assertFalse(inRange(60, 120));
		assertFalse(inRange(-120, -60));
	}

	@Test
	public void rangesThatEndBeforeTheyStartRunOverMidnight() {
		// from an hour ago until two hours ago: all but an hour of the day, now included
		assertTrue(inRange(-60, -120));
		// from an hour ahead until an hour ago: now falls in the gap
		assertFalse(inRange(60, -60));
	}
}
