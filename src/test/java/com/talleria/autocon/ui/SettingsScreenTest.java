/*
 * Drives the settings activity through Robolectric as a user would, by opening it, clicking
 * preferences, pressing dialog buttons and picking menu items. It then checks the stored
 * preferences, summaries, toasts, started activities, the service and its alarm. Dialogs are
 * reached as the latest one Robolectric recorded, and each button press idles the main looper so
 * the asserts see the click's effects.
 */
package com.talleria.autocon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.lib.R;
import com.talleria.autocon.service.MainService;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 1 and 14 to 19: the settings screen, its dialogs and its menu, as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;

	/**
	 * Returns only the most recently shown dialog, so each test reads it right after the click
	 * that shows it; the cast fails if that dialog is not an AlertDialog.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Runs whatever the click left queued on the main looper before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingWritesDefaultsShowsSummariesAsksForTheTestOnceAndStartsTheService() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		// Opening writes the default delay of 30000 into storage, and the list summary shows the
		// matching entry, 30 seconds.
		assertEquals("30000", Prefs.getString(ctx, "pref_scr_off_con_close_delay_millis"));
		assertEquals("30 seconds", f.findPreference("pref_scr_off_con_close_delay_millis").getSummary());
		assertEquals("Open quick actions", f.findPreference("pref_notification_click_action").getSummary());
		AlertDialog first = dialog();
		assertEquals(ctx.getString(R.string.msg_test_connections), shadowOf(first).getMessage());
		assertNotNull(host.service(MainService.class));

		host.open();
		// A second open shows no new dialog, so the test prompt is asked for only once.
		assertSame(first, dialog());
	}

	@Test
	public void appPickerListsInstalledAppsByNameAndShowsTheChosenOnes() throws Exception {
		host.install("com.example.zeta", "Zeta Game");
		host.install("com.example.alpha", "Alpha Maps");
		PreferenceFragment f = AndroidHost.fragment(host.open());
		SuviAppListMultiPref picker = (SuviAppListMultiPref) f.findPreference("pref_kill_apps_list");
		picker.performClick(f.getPreferenceScreen());
		// Items come out sorted by label, so Alpha Maps leads even though it was installed after
		// Zeta Game.
		assertEquals(Arrays.asList("Alpha Maps", "Zeta Game"), Arrays.asList(shadowOf(dialog()).getItems()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming with nothing checked leaves the summary at the no-app label.
		assertEquals(ctx.getString(R.string.lbl_no_app_selected), picker.getSummary());

		picker.performClick(f.getPreferenceScreen());
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Zeta Game", picker.getSummary());
		// Item 1 is Zeta Game, and the stored value is its package name, not its label.
		assertEquals(Arrays.asList("com.example.zeta"), Arrays.asList(picker.getValues().toArray()));
	}

	@Test
	public void ignoreTimePickerStoresTheChosenTime() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		PreferenceScreen screen = f.getPreferenceScreen();
		f.findPreference("pref_ignore_in_time_range").performClick(screen);
		// Turning the range on writes the default start time, 23:00, before any time is picked.
		assertEquals("23:00", Prefs.getString(ctx, "pref_ignore_start_time"));
		SuviTimePreference start = (SuviTimePreference) f.findPreference("pref_ignore_start_time");
		start.performClick(screen);
		TimePicker picker = (TimePicker) shadowOf(dialog()).getView();
		picker.setHour(6);
		picker.setMinute(5);
		press(DialogInterface.BUTTON_POSITIVE);
		// Hour 6 and minute 5 are stored as 6:05: the hour is not padded, and the minute is padded
		// to two digits.
		assertEquals("6:05", Prefs.getString(ctx, "pref_ignore_start_time"));
		assertEquals("6:05", start.getSummary());
		// one built without a summary starts at noon
		assertEquals("12:00", new SuviTimePreference(ctx).getSummary());
	}

	@Test
	public void helpShowsTheStatsAndItsButtonsOpenThePages() throws Exception {
		AutoConPreferenceActivity a = host.open();
		Prefs.putInt(ctx, "turn_on_counter_WiFi", 2);
		Prefs.putInt(ctx, "turn_off_counter_WiFi", 3);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		String stats = shadowOf(dialog()).getMessage().toString();
		// The counters stored above read as on/off, so WiFi shows 2/3; Data, with no counters
		// stored, shows 0/0, and Kill Apps gets no line.
		assertTrue(stats, stats.contains("\nWiFi : 2/3\n") && stats.contains("\nData : 0/0\n") && !stats.contains("Kill Apps"));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(ctx.getString(R.string.url_autocon_xda_help_page), shadowOf(a).getNextStartedActivity().getDataString());

		a.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ctx.getString(R.string.url_autocon_plus_play), shadowOf(a).getNextStartedActivity().getDataString());

		// no store app: only a browser takes the web page
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.url_autocon_plus_web)));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, starting an intent that no activity resolves fails. Only the
		// web page intent resolves, to the browser added above, so the store link fails and the
		// web link is the one started.
		shadowOf(host.app).checkActivities(true);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(web.getDataString(), shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void toggleThemeSwitchesBetweenLightAndDark() throws Exception {
		ActivityController<AutoConPreferenceActivity> c = Robolectric.buildActivity(AutoConPreferenceActivity.class).setup();
		assertEquals(R.style.AppTheme, c.get().getThemeResId());
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.toggleTheme));
		// Lets the work that the toggle posted to the main looper finish before the stored theme
		// and the theme id are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Light", Prefs.getString(ctx, "pref_app_theme"));
		// The first toggle from the default stores Light and keeps AppTheme; only Dark maps to
		// AppTheme_Dark.
		assertEquals(R.style.AppTheme, c.get().getThemeResId());
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.toggleTheme));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Dark", Prefs.getString(ctx, "pref_app_theme"));
		assertEquals(R.style.AppTheme_Dark, c.get().getThemeResId());
	}

	@Test
	public void exitStopsTheServiceAndCancelsThePendingAlarm() throws Exception {
		AutoConPreferenceActivity a = host.open();
		host.screen(false);
		// Turning the screen off while the service runs leaves a pending alarm, which the exit
		// path must cancel.
		assertNotNull(host.nextAlarm());
		// what the Exit item does before System.exit, which would end the test JVM
		Suvi.stopServiceAndExit(a);
		// The stop only takes effect once the queued service work runs.
		host.runServices();
		assertNull(host.service(MainService.class));
		assertNull(host.nextAlarm());
	}

	@Test
	public void preferenceChangesWarnSwitchLoggingAndRestartTheService() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		PreferenceScreen screen = f.getPreferenceScreen();
		f.findPreference("pref_manage_bt").performClick(screen);
		assertEquals(ctx.getString(R.string.bt_warn), ShadowToast.getTextOfLatestToast());
		host.runServices();
		// Managing Bluetooth shows a warning toast, and once the service work runs, the
		// notification names Bluetooth.
		assertTrue(host.notification(), host.notification().contains("Bluetooth"));

		f.findPreference("pref_additional_logging").performClick(screen);
		assertTrue(SuviLogger.ENABLE_INFO_LOGS);
		f.findPreference("pref_additional_logging").performClick(screen);
		// ENABLE_INFO_LOGS is a static flag that outlives this test; the second click turns it
		// back off.
		assertFalse(SuviLogger.ENABLE_INFO_LOGS);
	}
}
