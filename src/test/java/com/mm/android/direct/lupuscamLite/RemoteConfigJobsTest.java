/*
 * Walks each remote-configuration screen from the app's start to the device and back. openHub
 * launches MainActivity, opens Device manager, taps Demo and its remote row, then builds
 * TeleConfigListActivity and waits until it has loaded channel names and alarm caps. open taps a
 * hub row, expanding its group when needed, and builds the screen it starts; pick and delay do the
 * same for pickers started for a result, whose results Screens.back hands back. Each test changes
 * settings, saves, checks the JSON kept by ModuleState.config and reopens the screen to see the
 * values read back. setUp clears the hub's static fields and tearDown waits until the P2P port can
 * be bound again, since both outlive one test.
 */
package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.back;
import static com.mm.android.direct.lupuscamLite.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.stubs.p2p.P2PServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Remote configuration from the app's start: menu ▸ Device manager ▸ Demo ▸ remote config
 * opens TeleConfigListActivity against the stand-in device; each row opens its screen, whose
 * settings are read, changed, saved and read back changed when the screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RemoteConfigJobsTest {

	@Before
	public void setUp() {
		// These statics outlive a test; startHub waits for mChannelNames and mAlarmCaps to become
		// non-null, so values left from an earlier test would end that wait before loading.
		TeleConfigListActivity.DEVICE = null;
		TeleConfigListActivity.mAlarmCaps = null;
		TeleConfigListActivity.mChannelNames = null;
	}

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		// The P2P server's port can stay taken for a moment after its stop; the next test binds it again.
		for (int i = 0; i < 100; i++) {
			try {
				new ServerSocket(P2PServer.DEFAULT_PORT, 50, InetAddress.getByName("127.0.0.1")).close();
				return;
			} catch (IOException e) {
				// If every try fails, tearDown ends without an error and the next test's bind
				// meets the busy port.
				Thread.sleep(50);
			}
		}
	}

	private static void waitText(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the whole text, so waiting for "5" plus the unit does not match "50"
				// plus the unit.
				return text.equals(((TextView) a.findViewById(id)).getText().toString());
			}
		});
	}

	/** Whether the switch looks on to a person: it shows switch_on, not the off look. */
	private static boolean shownOn(View sw) {
		GradientDrawable on = (GradientDrawable) sw.getResources().getDrawable(R.drawable.switch_on);
		// getCurrent resolves a state or level drawable to the layer shown, whose fill colour is
		// compared with switch_on's; both must be GradientDrawables or the casts throw.
		return ((GradientDrawable) ((ImageView) sw).getDrawable().getCurrent()).getColor().getDefaultColor()
				== on.getColor().getDefaultColor();
	}

	/** Switches the first time section of the schedule (day 1) and saves the screen. */
	private static void switchFirstSectionAndSave(Activity a) throws Exception {
		DetectShowActivity detect = pick(a, R.id.detect_time_layout, DetectShowActivity.class);
		detect.findViewById(R.id.detect_time1_check).performClick();
		detect.findViewById(R.id.title_right_image).performClick();
		// back hands the picker's result to the screen before the screen saves.
		back(a, detect);
		a.findViewById(R.id.title_right_image).performClick();
		// The screen saves and the success dialog must be confirmed before anything else is
		// tapped.
		confirm(R.string.common_msg_save_cfg_success);
	}

	/** Waits for the dialog with this message and confirms it. */
	private static void confirm(final int message) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(message);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Only a dialog still showing counts, so an earlier dialog with the same text that
				// was already closed does not end the wait.
				return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many message dialogs with this text have been shown. */
	private static int shown(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is excluded; dialogs without a message are
			// skipped.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && shadowOf((AlertDialog) d).getMessage() != null
					&& text.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				n++;
			}
		}
		// The count covers every dialog shown so far in the test, so callers compare it with a
		// count taken before.
		return n;
	}

	private static JSONObject deviceConfig(String name, int index) throws Exception {
		// index picks the channel or alarm input within the device's config array for name.
		return ModuleState.of(StandIns.device).config(name).getJSONObject(index);
	}

	/** Launches the app and follows menu ▸ Device manager ▸ Demo ▸ remote config to the logged-in hub. */
	private static TeleConfigListActivity openHub() throws Exception {
		return openHub(AppStart.launch());
	}

	private static TeleConfigListActivity openHub(MainActivity main) throws Exception {
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.mainmenu_leftmenu);
		menu.expandGroup(0);
		// Child 2 of group 0 is the Device manager entry; the packed position is turned into a
		// flat list position for performItemClick.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
		shadowOf(Looper.getMainLooper()).idle();
		DeviceManagerFragment dm = (DeviceManagerFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.main_content_fragment);
		ListView devices = (ListView) dm.getView().findViewById(R.id.device_listview);
		int row = 0;
		// Skips rows that are not Device items or are not named Demo; such a row must exist.
		while (!(devices.getItemAtPosition(row) instanceof Device)
				|| !"Demo".equals(((Device) devices.getItemAtPosition(row)).getDeviceName())) {
			row++;
		}
		devices.performItemClick(devices, row, row);
		// Tapping a device opens a popup menu instead of a screen; its remote entry starts the
		// hub.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.devicemanager_remote).performClick();
		// The hub is started for a result from main, so it is read from that queue.
		return startHub(shadowOf(main).getNextStartedActivityForResult().intent);
	}

	private static TeleConfigListActivity startHub(Intent open) throws Exception {
		assertEquals(TeleConfigListActivity.class.getName(), open.getComponent().getClassName());
		// The hub loads from the device in the background after setup.
		TeleConfigListActivity hub = Robolectric.buildActivity(TeleConfigListActivity.class, open).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TeleConfigListActivity.mChannelNames != null && TeleConfigListActivity.mAlarmCaps != null;
			}
		});
		// Runs what was posted along with the loaded data before the hub is used.
		shadowOf(Looper.getMainLooper()).idle();
		return hub;
	}

	/** Taps the hub's row with this title (opening its group when the row is hidden) and starts its screen. */
	private static <T extends Activity> T open(TeleConfigListActivity hub, int group, int row, Class<T> type) {
		// Empties earlier started intents so the intent read below is the one this tap starts.
		while (shadowOf(hub).getNextStartedActivity() != null) {
		}
		ListView list = hub.getListView();
		// A visible row is tapped at once; otherwise the group title is tapped to expand it and
		// the row tapped again, and both taps must succeed.
		if (!tap(list, hub.getString(row))) {
			assertTrue(tap(list, hub.getString(group)));
			assertTrue(tap(list, hub.getString(row)));
		}
		Intent intent = shadowOf(hub).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static boolean tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.changel_item_cname, R.id.changel_item_dname }) {
				TextView text = (TextView) row.findViewById(id);
				// Only a VISIBLE title counts, so hidden text in a row does not match; a row can
				// show its title in either of the two views.
				if (text.getVisibility() == View.VISIBLE && title.equals(text.getText().toString())) {
					list.performItemClick(row, i, i);
					return true;
				}
			}
		}
		return false;
	}

	/** Taps a view that starts a picker for a result and gives the picker, started. */
	private static <T extends Activity> T pick(Activity from, int viewId, Class<T> type) {
		// Same emptying as in open, for activities started for a result.
		while (shadowOf(from).getNextStartedActivityForResult() != null) {
		}
		from.findViewById(viewId).performClick();
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static int indexOf(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// equals on the adapter item means the spinner must hold Strings that match exactly.
			if (item.equals(spinner.getItemAtPosition(i))) {
				return i;
			}
		}
		throw new AssertionError("no " + item);
	}

	private static void delay(Activity from, int viewId, int seconds) {
		DelaySettingActivity d = pick(from, viewId, DelaySettingActivity.class);
		((SeekBar) d.findViewById(R.id.seekbar_bar)).setProgress(seconds - d.getIntent().getIntExtra("min", 0));
		d.findViewById(R.id.title_right_image).performClick();
		back(from, d);
	}

	@Test
	public void motionDetectionOfAChosenChannel() throws Exception {
		TeleConfigListActivity hub = openHub();
		MotionDetectConfigActivity a = open(hub, R.string.remote_type_video_detect,
				R.string.remote_type_video_detect_motion, MotionDetectConfigActivity.class);
		// Level "3" showing is taken as the config having loaded.
		waitText(a, R.id.level_text, "3");
		assertEquals("Channel 1", ((TextView) a.findViewById(R.id.motion_channel_label)).getText().toString());
		ChannelChooseActivity channel = pick(a, R.id.channel_choose_layout, ChannelChooseActivity.class);
		// Item 1 is Channel 2.
		shadowOf(channel.getListView()).performItemClick(1);
		back(a, channel);
		waitText(a, R.id.motion_channel_label, "Channel 2");

		a.findViewById(R.id.motion_enable_layout).performClick();
		a.findViewById(R.id.level_layout).performClick();
		// Level items are 0-based: item 4 is level 5, which the reopened screen reads back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// motion_delete clears the region, so the saved Region starts with 0.
		a.findViewById(R.id.motion_delete).performClick();
		switchFirstSectionAndSave(a);

		// Channel 2 is config index 1; its first time section starts with "0 " after the switch,
		// while index 0 stays disabled.
		JSONObject saved = deviceConfig("MotionDetect", 1);
		assertTrue(saved.getBoolean("Enable"));
		assertEquals(0, saved.getJSONArray("Region").getLong(0));
		assertTrue(saved.getJSONObject("EventHandler").getJSONArray("TimeSection").getJSONArray(0).getString(0).startsWith("0 "));
		assertFalse(deviceConfig("MotionDetect", 0).getBoolean("Enable"));

		MotionDetectConfigActivity again = open(hub, R.string.remote_type_video_detect,
				R.string.remote_type_video_detect_motion, MotionDetectConfigActivity.class);
		// Reopened, the screen shows Channel 1 first, level 3 and switched off; choosing Channel 2
		// again loads its saved level 5 and the on switch.
		waitText(again, R.id.level_text, "3");
		assertFalse(shownOn(again.findViewById(R.id.enable_btn)));
		channel = pick(again, R.id.channel_choose_layout, ChannelChooseActivity.class);
		shadowOf(channel.getListView()).performItemClick(1);
		back(again, channel);
		waitText(again, R.id.level_text, "5");
		assertTrue(shownOn(again.findViewById(R.id.enable_btn)));
	}

	@Test
	public void blindDetection() throws Exception {
		TeleConfigListActivity hub = openHub();
		BlindDetectConfigActivity a = open(hub, R.string.remote_type_video_detect,
				R.string.remote_type_video_detect_blind, BlindDetectConfigActivity.class);
		waitText(a, R.id.level_text, "3");
		a.findViewById(R.id.blind_enable_layout).performClick();
		a.findViewById(R.id.level_layout).performClick();
		// Item 0 is level 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		a.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_save_cfg_success);
		assertTrue(deviceConfig("BlindDetect", 0).getBoolean("Enable"));

		BlindDetectConfigActivity again = open(hub, R.string.remote_type_video_detect,
				R.string.remote_type_video_detect_blind, BlindDetectConfigActivity.class);
		waitText(again, R.id.level_text, "1");
		assertTrue(shownOn(again.findViewById(R.id.enable_btn)));
	}

	@Test
	public void pirAlarmWithScheduleAndDelays() throws Exception {
		TeleConfigListActivity hub = openHub();
		String s = hub.getString(R.string.remote_second);
		PIRConfigActivity a = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_PIR, PIRConfigActivity.class);
		waitText(a, R.id.dejitter_time, "5" + s);
		a.findViewById(R.id.enable_layout).performClick();
		// The more-config row shows the rows for dejitter, flashlight and record time.
		a.findViewById(R.id.more_config_btn_layout).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.more_config_layout).getVisibility());
		delay(a, R.id.dejitter_layout, 30);
		assertEquals("30" + s, ((TextView) a.findViewById(R.id.dejitter_time)).getText().toString());
		a.findViewById(R.id.flashlight_enable_layout).performClick();
		delay(a, R.id.record_time_layout, 60);
		switchFirstSectionAndSave(a);

		JSONObject pir = deviceConfig("Alarm", 0);
		assertTrue(pir.getBoolean("Enable"));
		JSONObject handler = pir.getJSONObject("EventHandler");
		assertEquals(30, handler.getInt("Dejitter"));
		assertTrue(handler.getBoolean("FlashEnable"));
		assertEquals(60, handler.getInt("RecordLatch"));
		assertTrue(handler.getJSONArray("TimeSection").getJSONArray(0).getString(0).startsWith("0 "));
		// Only input 0 was enabled; input 1 keeps its old value.
		assertFalse(deviceConfig("Alarm", 1).getBoolean("Enable"));

		PIRConfigActivity again = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_PIR, PIRConfigActivity.class);
		waitText(again, R.id.dejitter_time, "30" + s);
		assertTrue(shownOn(again.findViewById(R.id.enable_btn)));
		assertTrue(shownOn(again.findViewById(R.id.flashlight_enable_btn)));
		assertEquals("60" + s, ((TextView) again.findViewById(R.id.record_time_text)).getText().toString());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void flashlightDaysAndTime() throws Exception {
		TeleConfigListActivity hub = openHub();
		FlashlightConfigActivity a = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_light,
				FlashlightConfigActivity.class);
		waitText(a, R.id.time_text, "18:00:00-06:00:00");
		a.findViewById(R.id.enable_layout).performClick();
		WeekdayChooseActivity days = pick(a, R.id.date_choose, WeekdayChooseActivity.class);
		for (int d = 0; d < 7; d++) {
			// Checks positions 1 and 3 only; the reopened screen shows them as "Mon, Wed, ".
			days.getListView().setItemChecked(d, d == 1 || d == 3);
		}
		days.findViewById(R.id.title_right_image).performClick();
		back(a, days);
		DateSettingActivity time = pick(a, R.id.time_choose, DateSettingActivity.class);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(19);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentMinute(30);
		time.findViewById(R.id.title_right_image).performClick();
		back(a, time);
		a.findViewById(R.id.title_right_image).performClick();
		final String success = a.getString(R.string.common_msg_save_cfg_success);
		// This screen reports a successful save with a toast rather than a dialog, so confirm is
		// not used.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return success.equals(ShadowToast.getTextOfLatestToast());
			}
		});

		JSONObject flash = deviceConfig("FlashLight", 0);
		assertTrue(flash.getBoolean("Enable"));
		JSONArray week = flash.getJSONArray("TimeSection");
		// TimeSection is indexed by weekday position: the chosen days start with "1", the others
		// with "0", all with the new span.
		assertEquals("1 19:30:00-06:00:00", week.getJSONArray(1).getString(0));
		assertEquals("0 19:30:00-06:00:00", week.getJSONArray(2).getString(0));

		FlashlightConfigActivity again = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_light,
				FlashlightConfigActivity.class);
		waitText(again, R.id.time_text, "19:30:00-06:00:00");
		assertTrue(shownOn(again.findViewById(R.id.enable_btn)));
		assertEquals("Mon, Wed, ", ((TextView) again.findViewById(R.id.date_text)).getText().toString());
	}

	@Test
	public void alarmInputLinkage() throws Exception {
		TeleConfigListActivity hub = openHub();
		String s = hub.getString(R.string.remote_second);
		AlarmMotionActivity a = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_linkage,
				AlarmMotionActivity.class);
		waitText(a, R.id.alarm_dejitter, "5" + s);
		ChannelChooseActivity input = pick(a, R.id.alarm_channel_layout, ChannelChooseActivity.class);
		// The device offers two alarm inputs.
		assertEquals(2, input.getListView().getCount());
		shadowOf(input.getListView()).performItemClick(1);
		back(a, input);
		waitText(a, R.id.alarm_channel, "Channel 2");

		a.findViewById(R.id.alarm_detail_layout).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.alarm_detail_parent).getVisibility());
		ChannelChooseActivity alarmIn = pick(a, R.id.alarm_in_layout, ChannelChooseActivity.class);
		assertEquals(1, alarmIn.getListView().getCount()); // the loaded config's one input
		shadowOf(alarmIn.getListView()).performItemClick(0);
		back(a, alarmIn);
		a.findViewById(R.id.alarm_startup_layout).performClick();
		// Toggling the sensor row stores "NC", and the reopened switch shows off.
		a.findViewById(R.id.alarm_sensor_layout).performClick();
		ChannelChooseActivity record = pick(a, R.id.alarm_record_channel_layout, ChannelChooseActivity.class);
		// Position 2 is checked in addition to what the list already checks; the saved
		// RecordChannels read [0,2], shown as Channel 1 and Channel 3.
		record.getListView().setItemChecked(2, true);
		record.findViewById(R.id.title_right_image).performClick();
		back(a, record);
		a.findViewById(R.id.alarm_alarmout_layout).performClick();
		delay(a, R.id.alarm_alarmout_delay_layout, 20);
		a.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_save_cfg_success);

		JSONObject in2 = deviceConfig("Alarm", 1);
		assertTrue(in2.getBoolean("Enable"));
		assertEquals("NC", in2.getString("SensorType"));
		JSONObject handler = in2.getJSONObject("EventHandler");
		assertEquals("[0,2]", handler.getJSONArray("RecordChannels").toString());
		assertTrue(handler.getBoolean("AlarmOutEnable"));
		assertEquals(20, handler.getInt("AlarmOutLatch"));
		assertFalse(deviceConfig("Alarm", 0).getBoolean("Enable"));

		AlarmMotionActivity again = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_linkage,
				AlarmMotionActivity.class);
		// Reopened, the screen starts on input 1; choosing input 2 again shows its saved values.
		waitText(again, R.id.alarm_channel, "Channel 1");
		input = pick(again, R.id.alarm_channel_layout, ChannelChooseActivity.class);
		shadowOf(input.getListView()).performItemClick(1);
		back(again, input);
		waitText(again, R.id.alarm_alarmout_delay, "20" + s);
		assertTrue(shownOn(again.findViewById(R.id.alarm_startup)));
		assertFalse(shownOn(again.findViewById(R.id.alarm_sensor)));
		assertEquals("Channel 1 Channel 3 ", ((TextView) again.findViewById(R.id.alarm_record_channel)).getText().toString());
	}

	@Test
	public void anInputWithoutAFlashLightSavesItsLinkage() throws Exception {
		TeleConfigListActivity hub = openHub();
		// Removes FlashEnable from input 0's handler on the device before the screen loads it.
		deviceConfig("Alarm", 0).getJSONObject("EventHandler").remove("FlashEnable");
		AlarmMotionActivity a = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_linkage,
				AlarmMotionActivity.class);
		waitText(a, R.id.alarm_dejitter, "5" + hub.getString(R.string.remote_second));
		// With no FlashEnable in the loaded config the flashlight row stays hidden, yet the save
		// below still succeeds.
		assertEquals(View.GONE, a.findViewById(R.id.alarm_flashlight_layout).getVisibility());
		a.findViewById(R.id.alarm_startup_layout).performClick();
		a.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_save_cfg_success);
		assertTrue(deviceConfig("Alarm", 0).getBoolean("Enable"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void recordScheduleEditedForADayAndCopied() throws Exception {
		TeleConfigListActivity hub = openHub();
		RecordPlanConfigActivity a = open(hub, R.string.remote_type_storage, R.string.remote_type_storage_time,
				RecordPlanConfigActivity.class);
		waitText(a, R.id.channel_choose_text, "Channel 1");
		// On this screen the title's right image opens the plan editor for a result.
		RecordPlanSettingActivity plan = pick(a, R.id.title_right_image, RecordPlanSettingActivity.class);

		WeekdayChooseActivity day = pick(plan, R.id.detect_date_layout, WeekdayChooseActivity.class);
		// Item 2 is Tuesday, as the date label reads.
		shadowOf(day.getListView()).performItemClick(2);
		back(plan, day);
		assertEquals("Tue", ((TextView) plan.findViewById(R.id.detect_date)).getText().toString());
		DateSettingActivity time = pick(plan, R.id.detect_time2_layout, DateSettingActivity.class);
		((TimePicker) time.findViewById(R.id.timePicker)).setCurrentHour(8);
		((TimePicker) time.findViewById(R.id.timePicker2)).setCurrentHour(12);
		((TimePicker) time.findViewById(R.id.timePicker2)).setCurrentMinute(0);
		time.findViewById(R.id.title_right_image).performClick();
		// The seconds of the end are left as the picker gives them, so only the prefix is checked
		// and the whole span is reused below.
		String span = shadowOf(time).getResultIntent().getStringExtra("time");
		assertTrue(span, span.startsWith("08:00:00-12:00:"));
		back(plan, time);
		// Marks section 2 as a motion section; the reopened tags read on for motion and off for
		// normal.
		plan.findViewById(R.id.time2_motion).performClick();
		WeekdayChooseActivity copy = pick(plan, R.id.detect_copy_layout, WeekdayChooseActivity.class);
		// Position 4 (Thursday) gets a copy of the edited day's sections.
		copy.getListView().setItemChecked(4, true);
		copy.findViewById(R.id.title_right_image).performClick();
		back(plan, copy);
		plan.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_save_cfg_success);
		plan.findViewById(R.id.title_left_image).performClick();
		back(a, plan);
		// the week view now draws a motion band on Tuesday and on Thursday
		View view = a.findViewById(R.id.record_plan_view);
		// Measures and lays out 720 px wide so the view draws even though it is not attached to a
		// window.
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, 720, view.getMeasuredHeight());
		Canvas canvas = new Canvas();
		view.draw(canvas);
		int motionBands = 0;
		for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
			// Counts rects drawn in the motion colour; Tuesday and Thursday give one band each.
			if (shadowOf(canvas).getDrawnRect(i).paint.getColor() == Color.rgb(0xf0, 0xa0, 0x30)) {
				motionBands++;
			}
		}
		assertEquals(2, motionBands);

		JSONArray week = deviceConfig("Record", 0).getJSONArray("TimeSection");
		// Slot 1 of days 2 and 4 carries the prefix "2" with the new span, while day 3 keeps an
		// untouched "0 00:00:00-" section.
		assertEquals("2 " + span, week.getJSONArray(2).getString(1));
		assertEquals("2 " + span, week.getJSONArray(4).getString(1));
		assertTrue(week.getJSONArray(3).getString(1).startsWith("0 00:00:00-"));

		RecordPlanConfigActivity again = open(hub, R.string.remote_type_storage, R.string.remote_type_storage_time,
				RecordPlanConfigActivity.class);
		waitText(again, R.id.channel_choose_text, "Channel 1");
		plan = pick(again, R.id.title_right_image, RecordPlanSettingActivity.class);
		day = pick(plan, R.id.detect_date_layout, WeekdayChooseActivity.class);
		shadowOf(day.getListView()).performItemClick(4);
		back(plan, day);
		assertEquals(span, ((TextView) plan.findViewById(R.id.detect_time2)).getText().toString());
		assertEquals("on", plan.findViewById(R.id.time2_motion).getTag());
		assertEquals("off", plan.findViewById(R.id.time2_normal).getTag());
	}

	@Test
	public void channelTitleAndEncoding() throws Exception {
		TeleConfigListActivity hub = openHub();
		ChannelConfigActivity a = open(hub, R.string.remote_type_camera, R.string.remote_type_camera_stream,
				ChannelConfigActivity.class);
		waitText(a, R.id.channel_config_name, "Channel 1");
		assertTrue(shownOn(a.findViewById(R.id.video_enable_btn)));
		// The screen opens on a stream with bit rate 256; video_main switches to the main stream
		// at 1024 and D1.
		assertEquals("256", ((TextView) a.findViewById(R.id.channel_bit_rate)).getText().toString());
		a.findViewById(R.id.video_main).performClick();
		assertEquals("1024", ((TextView) a.findViewById(R.id.channel_bit_rate)).getText().toString());
		Spinner resolution = (Spinner) a.findViewById(R.id.spinner_resolution);
		assertEquals("D1", resolution.getSelectedItem());
		resolution.setSelection(indexOf(resolution, "720P"));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.channel_config_name)).setText("Garage");
		((EditText) a.findViewById(R.id.channel_bit_rate)).setText("2048");
		a.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_save_cfg_success);
		assertEquals("Garage", deviceConfig("ChannelTitle", 0).getString("Name"));
		JSONObject video = deviceConfig("Encode", 0).getJSONArray("MainFormat").getJSONObject(0).getJSONObject("Video");
		assertEquals(2048, video.getInt("BitRate"));
		// Choosing 720P stores a width of 1280 on the device.
		assertEquals(1280, video.getInt("Width"));

		ChannelConfigActivity again = open(hub, R.string.remote_type_camera, R.string.remote_type_camera_stream,
				ChannelConfigActivity.class);
		waitText(again, R.id.channel_config_name, "Garage");
		again.findViewById(R.id.video_main).performClick();
		assertEquals("720P", ((Spinner) again.findViewById(R.id.spinner_resolution)).getSelectedItem());
		assertEquals("2048", ((TextView) again.findViewById(R.id.channel_bit_rate)).getText().toString());
	}

	@Test
	public void devicePasswordChangedAndUsedByTheNextLogin() throws Exception {
		TeleConfigListActivity hub = openHub();
		ModifyPasswordActivity a = open(hub, R.string.remote_type_account, R.string.remote_type_account_pwd_modify,
				ModifyPasswordActivity.class);
		((EditText) a.findViewById(R.id.password_old_text)).setText("admin");
		((EditText) a.findViewById(R.id.password_new_text)).setText("s3cret");
		((EditText) a.findViewById(R.id.password_confirm_text)).setText("s3cret");
		a.findViewById(R.id.title_right_image).performClick();
		confirm(R.string.common_msg_pwd_modify_success);
		assertEquals("s3cret", StandIns.device.getPassword("admin"));
		// The new password is stored on the device and in the app's own device record, and the
		// old-password field is cleared.
		assertEquals("s3cret", DeviceManager.instance().getDeviceByID(a.getIntent().getIntExtra("deviceId", -1)).getPassWord());
		assertEquals("", ((EditText) a.findViewById(R.id.password_old_text)).getText().toString());

		Intent reopen = hub.getIntent();
		hub.findViewById(R.id.title_left_image).performClick();
		assertTrue(hub.isFinishing());
		// Reopening with the hub's first intent logs in again; startHub returns only if the new
		// password loads names and caps.
		startHub(reopen);
	}
	@Test
	public void aUserWithoutTheRightGetsTheNoPermissionMessageOnceOnEachScreen() throws Exception {
		TeleConfigListActivity hub = openHub();
		// Rights are taken away after the hub has loaded, so each screen's own request is refused.
		ModuleState.of(StandIns.device).rights.put("AlarmConf", false);
		ModuleState.of(StandIns.device).rights.put("RecordConf", false);
		int[][] rows = { { R.string.remote_type_video_detect, R.string.remote_type_video_detect_motion },
				{ R.string.remote_type_alarm, R.string.remote_type_alarm_PIR },
				{ R.string.remote_type_alarm, R.string.remote_type_alarm_light },
				{ R.string.remote_type_alarm, R.string.remote_type_alarm_linkage },
				{ R.string.remote_type_storage, R.string.remote_type_storage_time } };
		Class<?>[] screens = { MotionDetectConfigActivity.class, PIRConfigActivity.class, FlashlightConfigActivity.class,
				AlarmMotionActivity.class, RecordPlanConfigActivity.class };
		// For each screen the no-permission dialog appears and confirming it finishes the screen;
		// after 100 ms and an idle, exactly one more such dialog must have been shown.
		for (int i = 0; i < rows.length; i++) {
			int before = shown(R.string.common_msg_no_permission);
			Activity screen = open(hub, rows[i][0], rows[i][1], screens[i].asSubclass(Activity.class));
			confirm(R.string.common_msg_no_permission);
			assertTrue(screens[i].getSimpleName(), screen.isFinishing());
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i].getSimpleName(), before + 1, shown(R.string.common_msg_no_permission));
		}
		// Nothing was saved on any refused screen.
		assertFalse(deviceConfig("MotionDetect", 0).getBoolean("Enable"));
	}

	@Test
	public void theHubHidesTheLinkageRowOfADeviceWithoutAlarmOutputs() throws Exception {
		MainActivity main = AppStart.launch();
		// Set before the hub loads, so it learns the device has no alarm outputs.
		StandIns.device.alarmOutCount = 0;
		TeleConfigListActivity hub = openHub(main);
		PIRConfigActivity pir = open(hub, R.string.remote_type_alarm, R.string.remote_type_alarm_PIR, PIRConfigActivity.class);
		assertFalse(pir.isFinishing());
		// open expanded the alarm group for PIR, so the failed tap means the linkage row is
		// hidden, not collapsed.
		assertFalse(tap(hub.getListView(), hub.getString(R.string.remote_type_alarm_linkage)));
	}

	@Test
	public void passwordAndChannelInputChecksAnswerOnceAndSaveNothing() throws Exception {
		TeleConfigListActivity hub = openHub();
		ModifyPasswordActivity pw = open(hub, R.string.remote_type_account, R.string.remote_type_account_pwd_modify,
				ModifyPasswordActivity.class);
		EditText confirmText = (EditText) pw.findViewById(R.id.password_confirm_text);
		((EditText) pw.findViewById(R.id.password_old_text)).setText("admin");
		((EditText) pw.findViewById(R.id.password_new_text)).setText("one");
		confirmText.setText("two");
		// Counts dialogs before the save so the check can show the mismatch makes no dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		pw.findViewById(R.id.title_right_image).performClick();
		// Mismatched new and confirm passwords put an error on the confirm field only.
		assertEquals(pw.getString(R.string.common_msg_pwd_modify_dif_pwd), confirmText.getError().toString());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		((EditText) pw.findViewById(R.id.password_old_text)).setText("wrong");
		confirmText.setText("one");
		pw.findViewById(R.id.title_right_image).performClick();
		// A wrong old password shows exactly one error dialog; both sides keep "admin" and the
		// screen stays open.
		confirm(R.string.common_msg_pwd_modify_pwd_error);
		assertEquals(1, shown(R.string.common_msg_pwd_modify_pwd_error));
		assertEquals("admin", StandIns.device.getPassword("admin"));
		assertEquals("admin", DeviceManager.instance().getDeviceByID(pw.getIntent().getIntExtra("deviceId", -1)).getPassWord());
		assertFalse(pw.isFinishing());

		ChannelConfigActivity channel = open(hub, R.string.remote_type_camera, R.string.remote_type_camera_stream,
				ChannelConfigActivity.class);
		waitText(channel, R.id.channel_config_name, "Channel 1");
		EditText name = (EditText) channel.findViewById(R.id.channel_config_name);
		EditText bitRate = (EditText) channel.findViewById(R.id.channel_bit_rate);
		// A single space counts as an empty name.
		name.setText(" ");
		channel.findViewById(R.id.title_right_image).performClick();
		assertEquals(channel.getString(R.string.remote_chn_chn_name_null), name.getError().toString());
		name.setText("Porch");
		bitRate.setText("999999");
		channel.findViewById(R.id.title_right_image).performClick();
		// An out-of-range bit rate puts an error on that field starting with
		// remote_chn_bit_rate_range.
		assertTrue(bitRate.getError().toString().startsWith(channel.getString(R.string.remote_chn_bit_rate_range)));
		// Waits and idles so a late save answer would show; neither save dialog appears and the
		// title stays "Channel 1".
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown(R.string.common_msg_save_cfg_success) + shown(R.string.common_msg_save_cfg_failed));
		assertEquals("Channel 1", deviceConfig("ChannelTitle", 0).getString("Name"));
	}
}
