/*
 * Checks the quick-actions activity and MainService's foreground notification. A helper opens the
 * quick actions, picks one of four items by index, runs the services it starts and checks that the
 * activity finishes. The tests then read the stored state, the notification text, the pause alarm
 * and which activity the notification's tap intent opens.
 */
package com.talleria.autocon.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.service.MainService;
import com.talleria.autocon.ui.AutoConPreferenceActivity;
import com.talleria.autocon.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Job 10: the quick actions, and the notification that opens them or the app. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;

	/**
	 * choice is an index into the fixed item order: 0 Enable, 1 Pause, 2 Disable, 3 Launch
	 * Application.
	 */
	private WidgetActions quickActions(int choice) throws Exception {
		WidgetActions activity = Robolectric.buildActivity(WidgetActions.class).setup().get();
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("Enable", "Pause", "Disable", "Launch Application"), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(choice);
		host.runServices();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void quickActionsSwitchTheStateOrLaunchTheApp() throws Exception {
		// Opening the settings screen first starts the service whose notification the checks read.
		host.open();
		quickActions(1);
		assertEquals("Paused", Prefs.getString(ctx, "pref_current_state"));
		assertTrue(host.notification().startsWith("AutoCon is paused: Paused for 30 minutes"));
		// Pausing for 30 minutes sets the alarm 1800000 ms ahead; the 2000 ms tolerance allows for
		// time passing during the test.
		assertEquals(1800000, host.nextAlarm().triggerAtTime - System.currentTimeMillis(), 2000);

		quickActions(2);
		assertEquals("AutoCon: AutoCon is disabled", host.notification());
		quickActions(0);
		assertTrue(host.notification().startsWith("AutoCon is running: Managing "));

		WidgetActions launcher = quickActions(3);
		assertEquals(AutoConPreferenceActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	private String notificationOpens() {
		Notification n = shadowOf(host.service(MainService.class)).getLastForegroundNotification();
		// Returns the class name of the activity that the notification's tap intent targets.
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void notificationOpensQuickActionsOrTheAppAsChosen() throws Exception {
		AutoConPreferenceActivity activity = host.open();
		assertEquals(WidgetActions.class.getName(), notificationOpens());
		// Setting the click action to main_app switches the tap target from the quick actions to
		// the settings activity.
		host.choose(AndroidHost.fragment(activity), "pref_notification_click_action", "main_app");
		assertEquals(AutoConPreferenceActivity.class.getName(), notificationOpens());
	}
}
