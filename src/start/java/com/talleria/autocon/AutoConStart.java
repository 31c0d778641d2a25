/*
 * Boots the app under Robolectric the way a device launcher would, and prints its visible state to
 * standard output instead of asserting anything. The start method resolves the launcher activity
 * from the manifest and builds it through its lifecycle. It then walks the preference screen of
 * the fragment in the content view with the recursive print helper. Next it shows the latest
 * dialog if that dialog is still on screen. Last, it drains the queue of services the app asked to
 * start, creating each one and delivering one start command so that any foreground notification it
 * posts can be printed.
 */
package com.talleria.autocon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of AutoCon: runs the app in Robolectric as Android would and prints what a user sees.
 * It asserts nothing and is not one of the tests: mvn test -Dtest=AutoConStart
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what the launcher does: resolve the MAIN/LAUNCHER activity of the manifest and start it
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first matching activity; an empty match list throws
		// IndexOutOfBoundsException, so the manifest must declare a MAIN/LAUNCHER activity in this
		// package.
		ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		// setup() runs create, start, postCreate, resume and visible, so the fragment and any
		// dialog opened on startup exist before anything is printed.
		Activity activity = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

		System.out.println("\n=== " + activity.getTitle() + " (" + ri.activityInfo.name + ") ===");
		// The cast assumes a PreferenceFragment sits in android.R.id.content; another fragment
		// type throws ClassCastException, and no fragment fails with a NullPointerException on the
		// next line.
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		print(fragment.getPreferenceScreen(), "");

		// Only the most recent dialog is checked, and the cast assumes it is an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("\n--- dialog: " + shadowOf(dialog).getTitle() + " ---\n" + shadowOf(dialog).getMessage());
		}

		// what Android does with the services the app started
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			// startCommand(0, 1) passes flags 0 and start id 1, so each service sees one fresh
			// start.
			Service service = Robolectric.buildService(cls.asSubclass(Service.class), started).create().startCommand(0, 1).get();
			Notification n = shadowOf(service).getLastForegroundNotification();
			if (n != null) {
				System.out.println("\n--- notification of " + cls.getSimpleName() + " ---\n"
						+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	/**
	 * Prints depth-first: a group shows as its bracketed title and its children follow, indented
	 * two more spaces; a leaf shows title, summary (empty when null) and " [greyed]" when
	 * disabled, so a "Screen" group holding a disabled "WiFi" prints "[Screen]" and then "  WiFi:
	 * ... [greyed]".
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) {
				System.out.println(indent + "[" + p.getTitle() + "]");
				print((PreferenceGroup) p, indent + "  ");
			} else {
				System.out.println(indent + p.getTitle() + ": " + (p.getSummary() == null ? "" : p.getSummary())
						+ (p.isEnabled() ? "" : " [greyed]"));
			}
		}
	}
}
