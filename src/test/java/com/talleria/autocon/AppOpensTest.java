/*
 * Checks that the activity the manifest lists for MAIN/LAUNCHER in this package opens with a
 * preference fragment whose current-state entry reads "Enabled". The test resolves the activity as
 * a launcher does rather than naming its class, so a different launcher activity in the manifest
 * is covered as well.
 */
package com.talleria.autocon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppOpensTest {

	@Test
	public void launcherIntentShowsThePreferenceScreenEnabled() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.talleria.autocon");
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		// A null summary would fail here with a NullPointerException rather than an assertion
		// message.
		assertEquals("Enabled", fragment.findPreference("pref_current_state").getSummary().toString());
	}
}
