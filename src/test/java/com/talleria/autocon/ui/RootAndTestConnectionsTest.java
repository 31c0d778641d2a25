/*
 * Runs the connection test and the root-access preference as a user would, through dialogs, a menu
 * item and checkbox clicks. The work finishes on a background thread, so each step waits with
 * AndroidHost.await. okAndAwaitReport confirms the latest dialog, then polls until a different
 * dialog titled "Test results" shows, and returns that dialog's message. The root tests click
 * checkboxes on the fragment's screen. They then check the checked and enabled state, the stored
 * root setting, dialogs and toasts.
 */
package com.talleria.autocon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.talleria.autocon.AndroidHost;
import com.talleria.autocon.lib.R;
import com.talleria.autocon.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the connection test and root access, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class RootAndTestConnectionsTest {
	private final AndroidHost host = new AndroidHost();
	private final Context ctx = host.app;

	private String okAndAwaitReport() throws Exception {
		// The confirm dialog is kept so the wait can tell the report dialog from it, since each is
		// the latest dialog at a different time.
		Dialog asked = ShadowDialog.getLatestDialog();
		((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await(() -> ShadowDialog.getLatestDialog() != asked
				&& "Test results".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void testConnectionsRunsFromTheFirstRunDialogAndFromTheMenu() throws Exception {
		// Opening the app the first time is expected to show a dialog offering the connection
		// test, which okAndAwaitReport confirms.
		AutoConPreferenceActivity activity = host.open();
		String report = okAndAwaitReport();
		// Each item shows its starting state and two toggles: WiFi starts on, so it goes off and
		// back on, while Data and Auto Sync start off and go on and then off.
		assertEquals("WiFi\nCurrent state of WiFi: ON\nTurning OFF WiFi......ok\nTurning ON WiFi......ok"
				+ "\n\nData\nCurrent state of Data: OFF\nTurning ON Data......ok\nTurning OFF Data......ok"
				+ "\n\nAuto Sync\nCurrent state of AutoSync: OFF\nTurning ON AutoSync......ok\nTurning OFF AutoSync......ok"
				+ "\n\nRoot Access......OK", report);

		// Running the test again from the menu is expected to give the same report.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.test));
		assertEquals(report, okAndAwaitReport());
	}

	@Test
	public void rootAccessIsCheckedWhenSuGrantsAndDataNeedsIt() throws Exception {
		PreferenceFragment f = AndroidHost.fragment(host.open());
		PreferenceScreen screen = f.getPreferenceScreen();
		CheckBoxPreference root = (CheckBoxPreference) f.findPreference("pref_root_access");
		CheckBoxPreference data = (CheckBoxPreference) f.findPreference("pref_manage_data");

		// Without root, clicking Data leaves it unchecked and shows the error dialog.
		data.performClick(screen);
		assertFalse(data.isChecked());
		assertEquals(ctx.getString(R.string.lillipop_data_err), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		root.performClick(screen);
		// The root check finishes in the background, so the test waits until the box is checked.
		host.await(root::isChecked);
		assertTrue(root.isEnabled() && Prefs.isUsingRootAccess(ctx));
		assertEquals(ctx.getString(R.string.toast_root_success), ShadowToast.getTextOfLatestToast());
		data.performClick(screen);
		assertTrue(data.isChecked());

		// Unchecking root is expected to uncheck Data as well.
		root.performClick(screen);
		assertFalse(root.isChecked() || data.isChecked());
	}

	@Test
	public void refusedRootEndsUncheckedAndGreyedWithTheFailure() throws Exception {
		CheckBoxPreference root = (CheckBoxPreference) AndroidHost.fragment(host.open()).findPreference("pref_root_access");
		// the root check runs, and su refuses
		new RootUI(root) {
			@Override
			protected Boolean doInBackground(String... params) {
				super.doInBackground(params);
				return false;
			}
		}.execute();
		String failure = ctx.getString(R.string.toast_root_failure);
		// String.valueOf turns a null summary into "null", so the wait keeps polling instead of
		// throwing.
		host.await(() -> failure.equals(String.valueOf(root.getSummary())));
		assertFalse(root.isChecked() || root.isEnabled() || Prefs.isUsingRootAccess(ctx));
		assertEquals(failure, ShadowToast.getTextOfLatestToast());
	}
}
