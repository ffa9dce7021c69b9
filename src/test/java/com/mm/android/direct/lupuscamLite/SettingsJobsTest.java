/*
 * Drives the local settings, help and about screens from a launched MainActivity through
 * Robolectric, checking what the screens show and what they store in shared preferences. Helpers
 * open a settings row, pick a dialog entry, or tap and type only into views that are on screen, so
 * a hidden control fails the test by name instead of being edited unseen. Each screen a settings
 * row starts is built from the intent that Screens.next takes from the main activity.
 * Screens.returnTo brings the main screen back before its rows are checked again. StandIns.stopAll
 * runs after each test to end sessions and stop the servers.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


/** App password, local settings, white list, help, about: from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * This runs even when a test fails, so no session or server from one test is left running into
	 * the next.
	 */
	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	/**
	 * Reads the app's own preference file by name; the tests use dss_password to see what the
	 * password screen saved.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The fragment must already have its view, or getView() returns null and the cast line throws.
	 */
	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Taps the row, then the dialog's entry at <code>which</code>. */
	private static void choose(Fragment f, int row, int which) {
		f.getView().findViewById(row).performClick();
		// The row tap must open an AlertDialog; the most recent one is taken to be this row's
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The click carries no row view, so the list's listener gets only the position, passed
		// here as both position and id.
		dialog.getListView().performItemClick(null, which, which);
		// Runs posted work, such as the dismissal, before the dialog's state is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static PassWordSettingActivity openPassword(Fragment settings) throws Exception {
		settings.getView().findViewById(R.id.setting_password_protect).performClick();
		// The row tap only asks the main activity to start the screen, and Robolectric does not
		// launch it, so the test builds it from that intent.
		return Robolectric.buildActivity(PassWordSettingActivity.class, Screens.next(settings.getActivity())).setup().get();
	}

	/** Taps a view that is on screen. */
	private static void tap(Activity a, int id) {
		// The failure message carries the view's resource name, so a failure says which control
		// was hidden.
		assertTrue(a.getResources().getResourceEntryName(id) + " is not shown", a.findViewById(id).isShown());
		a.findViewById(id).performClick();
	}

	/** Types into a field that is on screen. */
	private static void type(Activity a, int id, String text) {
		assertTrue(a.getResources().getResourceEntryName(id) + " is not shown", a.findViewById(id).isShown());
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void thePasswordIsSetChangedAndSwitchedOff() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment settings = Screens.menu(main, R.string.fun_local_config);
		// The starting state is protection off, shown as local_cfg_close.
		assertEquals(main.getString(R.string.local_cfg_close), text(settings, R.id.setting_password_protect_value));

		PassWordSettingActivity set = openPassword(settings);
		// Until the switch is turned on, the save button stays hidden.
		assertFalse(set.findViewById(R.id.password_save).isShown());
		tap(set, R.id.toggleButton1);
		assertTrue(set.findViewById(R.id.toggleButton1).isSelected());
		// With no password stored yet, the old-password field stays hidden and only the new
		// password and its confirmation are asked for.
		assertFalse(set.findViewById(R.id.old_password_edit).isShown());
		type(set, R.id.new_password_edit, "4711");
		type(set, R.id.password_confirm_edit, "4711");
		tap(set, R.id.password_save);
		// Saving opens a dialog; answering it with the negative button lets the screen finish,
		// which is checked after the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(set.isFinishing());
		// Both values land in dss_password; the defaults of null and 0 make a missing write fail.
		assertEquals("4711", prefs("dss_password").getString("password", null));
		assertEquals(1, prefs("dss_password").getInt("isOpen", 0));
		Screens.returnTo(main);
		// After returning, the settings row reads local_cfg_open.
		assertEquals(main.getString(R.string.local_cfg_open), text(settings, R.id.setting_password_protect_value));

		PassWordSettingActivity change = openPassword(settings);
		assertTrue(change.findViewById(R.id.toggleButton1).isSelected());
		// Changing the password needs edit_password, which shows the old-password field; the old
		// value must match the stored 4711.
		tap(change, R.id.edit_password);
		type(change, R.id.old_password_edit, "4711");
		type(change, R.id.new_password_edit, "0815");
		type(change, R.id.password_confirm_edit, "0815");
		tap(change, R.id.password_save);
		// The new password is already stored at save, before the dialog is answered.
		assertEquals("0815", prefs("dss_password").getString("password", null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(change.isFinishing());

		PassWordSettingActivity off = openPassword(settings);
		// Switching off writes isOpen 0 but keeps the stored password, and the re-enable below
		// relies on that.
		tap(off, R.id.toggleButton1);
		assertEquals(0, prefs("dss_password").getInt("isOpen", 1));
		assertEquals("0815", prefs("dss_password").getString("password", null));
		Screens.returnTo(main);
		assertEquals(main.getString(R.string.local_cfg_close), text(settings, R.id.setting_password_protect_value));

		// switched on again, the kept password holds at once
		tap(off, R.id.toggleButton1);
		// No typing or saving is needed here; the default of 0 means only a real write of 1
		// passes.
		assertEquals(1, prefs("dss_password").getInt("isOpen", 0));
		// Save is hidden and edit is shown, the same layout as when a password is already set.
		assertFalse(off.findViewById(R.id.password_save).isShown());
		assertTrue(off.findViewById(R.id.edit_password).isShown());
	}

	@Test
	public void aWrongOldPasswordOrADifferentConfirmationIsNotSaved() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment settings = Screens.menu(main, R.string.fun_local_config);
		PassWordSettingActivity set = openPassword(settings);
		tap(set, R.id.toggleButton1);
		type(set, R.id.new_password_edit, "4711");
		// The confirmation differs from the new password by one digit.
		type(set, R.id.password_confirm_edit, "4712");
		tap(set, R.id.password_save);
		// The mismatch appears as an error on the confirmation field, and nothing is written, not
		// even isOpen.
		assertEquals(set.getString(R.string.common_msg_pwd_modify_dif_pwd),
				String.valueOf(((EditText) set.findViewById(R.id.password_confirm_edit)).getError()));
		assertNull(prefs("dss_password").getString("password", null));
		assertEquals(0, prefs("dss_password").getInt("isOpen", 0));

		// The stored state is written directly, so the change path starts from a known password
		// without going through the set flow.
		prefs("dss_password").edit().putString("password", "4711").putInt("isOpen", 1).commit();
		PassWordSettingActivity change = openPassword(settings);
		tap(change, R.id.edit_password);
		// 1234 does not match the stored 4711.
		type(change, R.id.old_password_edit, "1234");
		type(change, R.id.new_password_edit, "0815");
		type(change, R.id.password_confirm_edit, "0815");
		tap(change, R.id.password_save);
		// The error lands on the old-password field, the screen stays open and 4711 is kept.
		assertEquals(change.getString(R.string.common_msg_pwd_modify_pwd_error),
				String.valueOf(((EditText) change.findViewById(R.id.old_password_edit)).getError()));
		assertFalse(change.isFinishing());
		assertEquals("4711", prefs("dss_password").getString("password", null));
	}

	@Test
	public void localSettingsAreKeptAndReadBackByTheScreensThatUseThem() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment settings = Screens.menu(main, R.string.fun_local_config);

		settings.getView().findViewById(R.id.setting_ptz).performClick();
		// The PTZ screen is built from the intent that the row tap started.
		PTZSettingActivity ptz = Robolectric.buildActivity(PTZSettingActivity.class, Screens.next(main)).setup().get();
		SeekBar seek = (SeekBar) ptz.findViewById(R.id.seek);
		seek.setProgress(0);
		// At progress 0 the label already reads 1, not 0.
		assertEquals("1", ((TextView) ptz.findViewById(R.id.progress)).getText().toString());
		seek.setProgress(8);
		// setProgress does not end a touch, so onStopTrackingTouch is called directly, as a
		// finished drag would call it.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		ptz.findViewById(R.id.title_left_image).performClick();
		assertTrue(ptz.isFinishing());
		Screens.returnTo(main);
		assertEquals("8", text(settings, R.id.setting_ptz_value));

		// Each choose call taps a row and picks a dialog index; the results are checked only after
		// the settings are opened again below.
		choose(settings, R.id.setting_capture_mode, 2);
		choose(settings, R.id.setting_push_time, 3);
		choose(settings, R.id.setting_preplayback_time, 0);
		choose(settings, R.id.setting_canvas, 1);

		// The values are read back through the settings menu entry opened again, not through the
		// views the choices were made in.
		settings = Screens.menu(main, R.string.fun_local_config);
		String[] capture = main.getResources().getStringArray(R.array.local_cfg_capture_mode);
		assertEquals("8", text(settings, R.id.setting_ptz_value));
		assertEquals(capture[2], text(settings, R.id.setting_capture_mode_value));
		assertEquals(main.getResources().getStringArray(R.array.local_cfg_push_time)[3], text(settings, R.id.setting_push_time_value));
		assertEquals(main.getResources().getStringArray(R.array.local_cfg_preplayback_time)[0],
				text(settings, R.id.setting_preplayback_time_value));
		// Canvas index 1 shows as the single string local_cfg_display_type_compatible rather than
		// as an array entry.
		assertEquals(main.getString(R.string.local_cfg_display_type_compatible), text(settings, R.id.setting_canvas_value));

		// the preview draws on the canvas stub once "compatible" is chosen
		Fragment preview = Screens.menu(main, R.string.fun_preview);
		assertTrue(preview instanceof LivePreviewFragment);
		// With compatible display chosen, preview_content_canvas is absent and preview_content is
		// present.
		assertNull(preview.getView().findViewById(R.id.preview_content_canvas));
		assertNotNull(preview.getView().findViewById(R.id.preview_content));
	}

	@Test
	public void theWhiteListRowReachesItsServerAndSaysSoOnlyOnFailure() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment settings = Screens.menu(main, R.string.fun_local_config);
		View row = settings.getView().findViewById(R.id.setting_white);

		row.performClick();
		// The row tap shows a wait dialog while the white-list server is asked.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitUntilClosed(wait);
		// A reachable server gives no toast at all.
		assertNull(ShadowToast.getLatestToast());

		// With the white-list server stopped, the same tap ends in the common_msg_connect_timeout
		// toast.
		StandIns.whiteList.stop();
		row.performClick();
		waitUntilClosed(ShadowDialog.getLatestDialog());
		assertEquals(main.getString(R.string.common_msg_connect_timeout), ShadowToast.getTextOfLatestToast());
	}

	private static void waitUntilClosed(final Dialog dialog) throws Exception {
		// Polls until the dialog is gone, then runs the main looper so work posted on closing,
		// such as a toast, is done before the asserts.
		Screens.waitFor(() -> !dialog.isShowing());
		ShadowLooper.idleMainLooper();
	}

	/** Taps help row <code>row</code>; returns the intent of the screen it opens. */
	private static Intent tapHelpRow(MainActivity main, ListView rows, int row) throws Exception {
		// The adapter builds the row's view, and that view is clicked with the position as both
		// position and id, like a tap on that row.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		return Screens.next(main);
	}

	@Test
	public void helpRowsOpenTheirPagesAndTheLastOneTheVersion() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment help = Screens.menu(main, R.string.fun_help);
		ListView rows = (ListView) help.getView().findViewById(R.id.list);
		int count = rows.getAdapter().getCount();
		// There are eleven rows: positions 0 to 9 open help pages and position 10 opens the about
		// screen.
		assertEquals(11, count);
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals(main.getString(R.string.fun_preview), ((TextView) first.findViewById(R.id.device_item_desc)).getText().toString());

		Intent page = tapHelpRow(main, rows, 0);
		// The English locale gives the html-en asset folder; the German test below expects
		// html-de.
		assertEquals("file:///android_asset/help/html-en/preview.html", page.getStringExtra("URL"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(main.getString(R.string.fun_preview), ((TextView) web.findViewById(R.id.title_center)).getText().toString());
		// The WebView shadow reports the URL actually loaded, not just the extra that was passed.
		assertEquals(page.getStringExtra("URL"), shadowOf((WebView) web.findViewById(R.id.myWebView)).getLastLoadedUrl());
		for (int i = 1; i < count - 1; i++) {
			String url = tapHelpRow(main, rows, i).getStringExtra("URL");
			main.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}

		Intent about = tapHelpRow(main, rows, count - 1);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The version text is help_version_code followed by 1.0.
		assertEquals(main.getString(R.string.help_version_code) + "1.0", ((TextView) shown.findViewById(R.id.version)).getText().toString());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void inGermanyTheHelpPagesAreTheGermanOnes() throws Exception {
		MainActivity main = AppStart.launch();
		Fragment help = Screens.menu(main, R.string.fun_help);
		ListView rows = (ListView) help.getView().findViewById(R.id.list);
		// The de-rDE qualifier switches the locale, so row 1 points into html-de.
		assertEquals("file:///android_asset/help/html-de/playback.html", tapHelpRow(main, rows, 1).getStringExtra("URL"));
	}
}
