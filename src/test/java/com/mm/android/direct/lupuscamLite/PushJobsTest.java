/*
 * Runs the app's push-alarm features end to end under Robolectric. Each test launches MainActivity
 * through AppStart and subscribes the Demo device in the push settings screens. It then raises
 * alarms on StandIns.device, or sends raw messages through StandIns.push, and checks what reaches
 * the "pushMessage" preferences, the notification manager and the screens that open. Robolectric
 * starts no services by itself, so runServices takes each started-service intent and runs it as
 * C2DMReceiver, and waitFor alternates that with short sleeps so background work can finish. The
 * m_main field holds the launched activity that next, subscribeDemo and open act on. tearDown
 * resets the static listener, the players and StandIns between tests.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.android.direct.c2dm.C2DMessaging;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.PushManager;
import com.mm.android.eventwatch.PushEventsTabActivity;
import com.mm.android.eventwatch.PushHelper;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.stubs.device.DeviceAlarms;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.stubs.push.PushService;

/**
 * Push alarms from the app's start: subscribe the demo device (the stand-in device) in
 * Menu ▸ Push settings, receive its alarms through the push stand-in, open them, list them, and a
 * door-station call. The test plays the system: it runs the C2DMReceiver service that
 * C2DMBroadcastReceiver starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	/**
	 * The Robolectric application object: started-service and started-activity queues,
	 * preferences, resources and system services are all read through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each test from AppStart.launch() and used by next, subscribeDemo and open, so it must
	 * be assigned before any of them runs.
	 */
	private MainActivity m_main;

	@After
	public void tearDown() {
		// The receive listener is static, so it is cleared here; otherwise a listener from one
		// test would still be attached in the next.
		C2DMReceiver.setReciveListener(null);
		RealplayerManager.instance().removeAllPlayers();
		StandIns.stopAll();
	}

	// ---- the system's part and the screens ----

	/** Runs the services that the app's receivers started, as the system does. */
	private void runServices() {
		// Idling the main looper first lets posted work make its startService calls before the
		// queue is drained below.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// Drains every started-service intent; each one, whatever component it names, is built as
		// C2DMReceiver and run through onCreate then onStartCommand with flags 0 and startId 1.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper and the started services until done (at most 15 s). */
	private void waitFor(Callable<Boolean> done) throws Exception {
		// At most 300 rounds of 50 ms, about 15 s, ending as soon as done returns true; each round
		// also runs services so results from background threads reach the main thread.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(50);
			runServices();
		}
		// Asks done once more, so a condition that became true on the last round passes and one
		// still false fails with "timed out".
		assertTrue("timed out", done.call());
	}

	/** The next activity that from starts, built and shown. */
	private <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the first intent it finds; later polls reuse
		// it instead of taking the next queued intent.
		waitFor(() -> started[0] != null || (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be clicked at once.
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** The row of the list whose text view id shows text. */
	private static int row(ListView list, int id, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index, so the text
			// compared is what that row would show; rows lacking the view id are skipped.
			TextView name = (TextView) adapter.getView(i, null, list).findViewById(id);
			if (name != null && text.equals(name.getText().toString())) {
				return i;
			}
		}
		// No match fails the test here rather than returning an index that would click the wrong
		// row.
		throw new AssertionError("no row " + text);
	}

	private static void tapRow(ListView list, int id, String text) {
		int i = row(list, id, text);
		// performItemClick needs the row's view, its position and its adapter id to reach the
		// list's item-click listener as a real tap does.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		// Runs the work the click posted before the caller looks at the result.
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		// Acts on the most recently created AlertDialog only; an earlier dialog still open is left
		// alone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String pushType(int index) {
		// Rows on the channel screen are titled from this array, so tests name them by index
		// rather than by a fixed string.
		return app.getResources().getStringArray(R.array.push_type)[index];
	}

	private ListView pushList(DevicePushFragment push) {
		return (ListView) push.getView().findViewById(R.id.device_listview);
	}

	/** The label of the first live window once the demo device's channel plays there. */
	private String label(Activity a) throws Exception {
		final TextView label = (TextView) a.findViewById(R.id.window1).findViewById(R.id.preview_text);
		// A label starting "Demo-" is taken as the sign that the device's channel has started
		// playing in window1.
		waitFor(() -> label.getText().toString().startsWith("Demo-"));
		return label.getText().toString();
	}

	/** Menu ▸ Push settings ▸ Demo: checks the channels named under the alarm type, 7 days, a display type; saves. */
	private void subscribeDemo(String type, int display, String... channels) throws Exception {
		// Screens.menu opens the named menu entry and returns its fragment; the cast fails if
		// another fragment is shown.
		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		// Tapping Demo logs in to the device first, so the channel screen's intent appears only
		// later; next waits for it.
		final DevicePushChannelActivity screen = next(m_main, DevicePushChannelActivity.class);
		ListView list = screen.getListView();
		tapRow(list, R.id.changel_item_dname, type);
		for (String name : channels) {
			tapRow(list, R.id.changel_item_dname, name);
		}
		((EditText) screen.findViewById(R.id.periodDay)).setText("7");
		((Spinner) screen.findViewById(R.id.spinner_pushType)).setSelection(display);
		ShadowLooper.idleMainLooper();
		// Saves; the screen finishes and shows the success toast only once the subscription is
		// done, which the wait below polls for.
		screen.findViewById(R.id.title_right_image).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(app.getString(R.string.push_push_success), ShadowToast.getTextOfLatestToast());
		// Robolectric does not pass a finished activity's result back by itself, so it is
		// delivered to m_main here before the menu is used again.
		shadowOf(m_main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private JSONObject registration() {
		// Looks up this app's entry among the device's push registrations by the registration id
		// the app holds.
		return ModuleState.of(StandIns.device).getPushRegistrations().get(C2DMessaging.getRegistrationId(app));
	}

	private SharedPreferences messages() {
		// Received alarms are kept here: one string per message under keys "0", "1", … and the
		// message count under "last", as the tests below read them.
		return app.getSharedPreferences("pushMessage", Context.MODE_PRIVATE);
	}

	private Notification waitNotification() throws Exception {
		final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> !nm.getAllNotifications().isEmpty());
		// Waits for at least one posted notification and returns the first in the shadow's list.
		return nm.getAllNotifications().get(0);
	}

	/** The user taps the notification: MainActivity (single task, running) gets its intent. */
	private void open(Notification n) {
		// The intent saved inside the notification's PendingIntent goes straight to onNewIntent,
		// standing for the tap that would bring the running single-task activity forward.
		m_main.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void subscribeKeptByTheDeviceThenCancel() throws Exception {
		m_main = AppStart.launch();
		// the local alarm type's rows follow, opened by a tap on its own row
		subscribeDemo(pushType(0), 0, "Channel 1", "Channel 3", pushType(2), pushType(2) + " 01", pushType(2) + " 02");
		// A non-empty registration id shows the save registered the app with the push service.
		assertFalse(C2DMessaging.getRegistrationId(app).isEmpty());
		// Ticked channels are kept per event name as 0-based numbers: Channel 1 and Channel 3
		// become [0,2] under VideoMotion, and the two entries under pushType(2) become [0,1] under
		// AlarmLocal.
		assertEquals("{\"VideoMotion\":[0,2],\"AlarmLocal\":[0,1]}", registration().getJSONObject("pushList").toString());
		// The 7 typed into periodDay is stored in seconds: 7 × 24 × 3600 = 604800.
		assertEquals(7 * 24 * 3600, registration().getLong("period"));
		assertTrue(PushManager.instance().hasRecord());

		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		ListView list = pushList(push);
		View icon = list.getAdapter().getView(row(list, R.id.device_push_desc, "Demo"), null, list).findViewById(R.id.device_push_icon);
		// The tag "on" marks a subscribed device; a tap on that icon asks whether to cancel.
		assertEquals("on", icon.getTag());
		icon.performClick();
		confirm();
		waitFor(() -> app.getString(R.string.push_cancel_push).equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling removes the device's registration and the local record alike.
		assertTrue(ModuleState.of(StandIns.device).getPushRegistrations().isEmpty());
		assertFalse(PushManager.instance().hasRecord());
	}

	@Test
	public void aTypeTickedAfterOneOfItsChannelsKeepsEachChannelOnce() throws Exception {
		m_main = AppStart.launch();
		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		final DevicePushChannelActivity screen = next(m_main, DevicePushChannelActivity.class);
		ListView list = screen.getListView();
		tapRow(list, R.id.changel_item_dname, pushType(0));
		tapRow(list, R.id.changel_item_dname, "Channel 1");
		// Ticks the alarm type through its icon after Channel 1 was already ticked on its own, so
		// that channel is selected twice.
		list.getAdapter().getView(row(list, R.id.changel_item_dname, pushType(0)), null, list)
				.findViewById(R.id.change_item_icon).performClick();
		((EditText) screen.findViewById(R.id.periodDay)).setText("7");
		screen.findViewById(R.id.title_right_image).performClick();
		waitFor(() -> screen.isFinishing());
		// Rows in the pushs table after the save: one per channel, with Channel 1, ticked twice,
		// stored only once.
		assertEquals(4, DatabaseUtils.queryNumEntries(DBHelper.instance().getDatabase(), "pushs"));
	}

	/** Left while the push service has not yet given a registration id: the screen closes at once. */
	@Test
	public void leavingWhileTheRegistrationIsAwaitedClosesAtOnce() throws Exception {
		m_main = AppStart.launch();
		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		final Intent[] started = new Intent[1];
		// The intent is taken here instead of through next so the test keeps the
		// ActivityController and can run the lifecycle itself.
		waitFor(() -> started[0] != null || (started[0] = shadowOf(m_main).getNextStartedActivity()) != null);
		ActivityController<DevicePushChannelActivity> screen = Robolectric.buildActivity(DevicePushChannelActivity.class, started[0]).setup();
		tapRow(screen.get().getListView(), R.id.changel_item_dname, pushType(0));
		tapRow(screen.get().getListView(), R.id.changel_item_dname, "Channel 1");
		((EditText) screen.get().findViewById(R.id.periodDay)).setText("7");
		screen.get().findViewById(R.id.title_right_image).performClick();
		// The save is awaiting a registration id at this point; pausing, stopping and destroying
		// must return within 5 s and leave no registration on the device.
		long left = System.currentTimeMillis();
		screen.pause().stop().destroy();
		assertTrue(System.currentTimeMillis() - left < 5000);
		assertTrue(ModuleState.of(StandIns.device).getPushRegistrations().isEmpty());
	}

	@Test
	public void rePushFromTheLiveViewStartUpPrompt() throws Exception {
		// an earlier install left a subscription of the demo device's channel 1 and never asked to renew it
		DBHelper.instance().init(app);
		// The database is set up and seeded before launch so the app finds an existing
		// subscription at start.
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		Device demo = DeviceManager.instance().getAllDevice().get(0);
		// Channel number 0 of the demo device is Channel 1.
		int channelId = ChannelManager.instance().getChannelByDIDAndNum(demo.getId(), 0).getId();
		// The period column is set to now plus 86 400 000 ms, one day ahead.
		DBHelper.instance().getDatabase().execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] { channelId, demo.getId(), "VideoMotion", demo.getUid(), System.currentTimeMillis() + 86400000L, 0 });

		m_main = AppStart.launch();
		// Launching finds the stored subscription and shows the renewal prompt without any tap.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.push_update_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// Confirming the prompt swaps the main content to the push settings fragment.
		assertTrue(m_main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof DevicePushFragment);
		// renewed on the device with the stored subscription, and off the list of devices to renew
		waitFor(() -> registration() != null && new ArrayList<Integer>().equals(PushHelper.instance().getRePushDeviceID(app)));
		// The stored VideoMotion row for channel number 0 is sent to the device as [0], under the
		// device's uid.
		assertEquals("[0]", registration().getJSONObject("pushList").getJSONArray("VideoMotion").toString());
		assertEquals(demo.getUid(), registration().getString("devId"));
	}

	@Test
	public void aDoorStationIsSubscribedToItsCallsStraightFromTheList() throws Exception {
		m_main = AppStart.launch();
		StandIns.device.deviceType = 255; // the login reply names the type
		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		// With this device type the tap on Demo subscribes at once: the success toast comes with
		// no channel screen, and one local row is kept.
		waitFor(() -> app.getString(R.string.push_push_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(m_main).getNextStartedActivity()); // no channel screen
		// The device keeps a CallNoAnswered entry for channel 0 only.
		assertEquals("{\"CallNoAnswered\":[0]}", registration().getJSONObject("pushList").toString());
		assertEquals(1, PushManager.instance().getPushItemsByDid(DeviceManager.instance().getAllDevice().get(0).getId()).size());
	}

	@Test
	public void anAlarmOfASubscribedTypeIsStoredAndNotified() throws Exception {
		m_main = AppStart.launch();
		subscribeDemo(pushType(0), 0, "Channel 2");
		// the device pushes only what the registration asks for
		assertEquals(0, DeviceAlarms.raise(StandIns.device, "VideoMotion", 0));
		// 0 again: VideoBlind is not a subscribed event.
		assertEquals(0, DeviceAlarms.raise(StandIns.device, "VideoBlind", 1));
		// 1 for VideoMotion on channel index 1, which is the ticked Channel 2.
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "VideoMotion", 1));
		Notification n = waitNotification();
		// Each stored message is one "::"-joined string: field 0 the device name, 2 the channel
		// index, 3 the event name; fields 6 and 8 read "0" here.
		String[] stored = messages().getString("0", "").split("::");
		assertEquals("Demo", stored[0]);
		assertEquals("1", stored[2]);
		assertEquals("VideoMotion", stored[3]);
		assertEquals("0", stored[6]);
		assertEquals("0", stored[8]);
		// "last" counts stored messages, so a second message would take key "1".
		assertEquals(1, messages().getInt("last", 0));
		// The notification text is the type title, four spaces, then the device name.
		assertEquals(pushType(0) + "    Demo", shadowOf(n).getContentText());
	}

	/** Messages the receiver drops: a type the app has no subscription for, an unknown device, too few fields. */
	@Test
	public void receiverDropsWhatNoSubscriptionAsksFor() throws Exception {
		m_main = AppStart.launch();
		subscribeDemo(pushType(0), 0, "Channel 2");
		// The registration's devId is the uid that incoming messages must carry.
		String uid = registration().getString("devId");
		PushService push = StandIns.push;
		String regId = C2DMessaging.getRegistrationId(app);
		// send returning true only means the push service took the message; whether it is dropped
		// is decided later by the receiver.
		assertTrue(push.send(regId, "Demo::" + uid + "::1::VideoBlind::2026-01-02 03:04:05"));
		// Channel 0 was not ticked, since only Channel 2, index 1, was, so this message is dropped
		// like the VideoBlind one.
		assertTrue(push.send(regId, "Demo::" + uid + "::0::VideoMotion::2026-01-02 03:04:05"));
		// No device has this uid.
		assertTrue(push.send(regId, "Demo::no-such-device::1::VideoMotion::2026-01-02 03:04:05"));
		// The message stops after the channel field.
		assertTrue(push.send(regId, "Demo::" + uid + "::1"));
		// A fixed ten rounds, about half a second, instead of waitFor, because nothing is expected
		// to appear.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			runServices();
		}
		assertTrue(messages().getAll().isEmpty());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	/** Refused on the way to a subscription: a login the device refuses, a period out of 1..365 days, nothing checked. */
	@Test
	public void subscribeRefusesAFailedLoginABadPeriodAndNothingChecked() throws Exception {
		m_main = AppStart.launch();
		DevicePushFragment push = (DevicePushFragment) Screens.menu(m_main, R.string.fun_push_config);
		// The device's admin password is changed while the app keeps the old one, so the login
		// made by the next tap fails.
		StandIns.device.setPassword("admin", "changed");
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		waitFor(() -> app.getString(R.string.login_psw_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// After the failed login no channel screen is started.
		assertNull(shadowOf(m_main).getNextStartedActivity());

		StandIns.device.setPassword("admin", "admin");
		tapRow(pushList(push), R.id.device_push_desc, "Demo");
		DevicePushChannelActivity screen = next(m_main, DevicePushChannelActivity.class);
		// All values are tried on one open screen: "", "0" and "366" fall outside 1..365 and "7d"
		// is not a number, so each gets push_period_invalid; "7" passes and is refused only
		// because nothing is ticked.
		for (String days : new String[] { "", "0", "366", "7d", "7" }) {
			// Clearing the toast record makes each pass read only its own toast.
			ShadowToast.reset();
			((EditText) screen.findViewById(R.id.periodDay)).setText(days);
			screen.findViewById(R.id.title_right_image).performClick();
			ShadowLooper.idleMainLooper();
			// The days value is the assertion message, so a failure names the input that failed.
			assertEquals(days, app.getString(days.equals("7") ? R.string.push_no_data : R.string.push_period_invalid),
					ShadowToast.getTextOfLatestToast());
		}
		assertFalse(screen.isFinishing());
		assertTrue(ModuleState.of(StandIns.device).getPushRegistrations().isEmpty());
	}

	/** A storage alarm is subscribed for the whole device; opened, it is only marked read. */
	@Test
	public void aStorageAlarmIsForTheDeviceAndOpensNoEvent() throws Exception {
		m_main = AppStart.launch();
		subscribeDemo(app.getString(R.string.push_type_disk_alarm), 0, pushType(5));
		// isNull holds for a missing key and for a JSON null alike: the registration keeps no
		// channel list under StorageLowSpace.
		assertTrue(registration().getJSONObject("pushList").isNull("StorageLowSpace"));
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "StorageLowSpace", 0));
		// Waiting for "last" to reach 1 and then 2 keeps the two alarms in order under keys "0"
		// and "1".
		waitFor(() -> messages().getInt("last", 0) == 1);
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "StorageLowSpace", 0));
		waitFor(() -> messages().getInt("last", 0) == 2);
		open(waitNotification());
		// the newer one opened: it is marked read, the older one stays as it was
		assertTrue(messages().getString("1", "").endsWith("::1"));
		assertTrue(messages().getString("0", "").endsWith("::0"));
		// Gives any delayed start about half a second before checking that no activity was
		// started.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			runServices();
		}
		assertNull(shadowOf(m_main).getNextStartedActivity());
	}

	@Test
	public void openAnAlarmThroughThePasswordGate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is reported mounted, with these block counts registered for its
		// directory, before launch.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		m_main = AppStart.launch();
		subscribeDemo(pushType(0), 0, "Channel 2");
		// Turns on the app's password gate with "1234" while not logged in, so opening the alarm
		// first asks for the password.
		app.getSharedPreferences("dss_password", 0).edit().putInt("isOpen", 1).putString("password", "1234")
				.putBoolean("IsLogin", false).commit();
		// the device's motion alarm of an hour ago (its record files of the last half hour are not closed yet)
		String hourAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 3600000L));
		assertTrue(StandIns.push.send(C2DMessaging.getRegistrationId(app), "Demo::" + registration().getString("devId") + "::1::VideoMotion::" + hourAgo));
		open(waitNotification());

		DialogActivity gate = next(m_main, DialogActivity.class);
		EditText pass = (EditText) gate.findViewById(R.id.enter_password_edit);
		pass.setText("9999");
		gate.findViewById(R.id.group_confirm).performClick();
		// A wrong password puts login_psw_error on the field and keeps the gate open.
		assertEquals(app.getString(R.string.login_psw_error), String.valueOf(pass.getError()));
		assertFalse(gate.isFinishing());
		pass.setText("1234");
		gate.findViewById(R.id.group_confirm).performClick();
		assertTrue(gate.isFinishing());
		// The gate's result is delivered by hand; the message counts as read only after the right
		// password.
		shadowOf(m_main).receiveResult(gate.getIntent(), shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
		assertTrue(messages().getString("0", "").endsWith("::1"));

		final PushEventsTabActivity tabs = next(m_main, PushEventsTabActivity.class);
		final Fragment video = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		assertTrue(video instanceof PlayBackActivity);
		// the clip: 30 s (prefs pushTime 1) either side of the alarm, on channel 2
		String[] time = messages().getString("0", "").split("::")[4].split("[ :]");
		// Seconds of the day; 14:05:10 gives 14×3600 + 5×60 + 10 = 50710.
		int alarm = Integer.parseInt(time[1]) * 3600 + Integer.parseInt(time[2]) * 60 + Integer.parseInt(time[3]);
		Bundle args = video.getArguments();
		// channelNum is 0-based: 1 is Channel 2.
		assertEquals(1, args.getInt("channelNum"));
		// Adding 86400 before the modulo wraps across midnight: an alarm at 00:00:10 gives (10 −
		// 30 + 86400) % 86400 = 86380, that is 23:59:40.
		assertEquals((alarm - 30 + 86400) % 86400, args.getInt("startHour") * 3600 + args.getInt("startMinute") * 60 + args.getInt("startSecond"));
		assertEquals((alarm + 30) % 86400, args.getInt("endHour") * 3600 + args.getInt("endMinute") * 60 + args.getInt("endSecond"));
		// The private play-state array's first entry turns true once the first window plays.
		waitFor(() -> ((boolean[]) ReflectionHelpers.getField(video, "mPlayStates"))[0]);

		tabs.findViewById(R.id.tag_photo).performClick();
		ShadowLooper.idleMainLooper();
		final Fragment photo = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		assertTrue(photo instanceof PlaybackPicture);
		// The photo fragment's private mPlayer is set once it starts playing.
		waitFor(() -> ReflectionHelpers.getField(photo, "mPlayer") != null);

		tabs.findViewById(R.id.tag_live).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LivePreviewFragment);
		assertEquals("Demo-Channel 2", label(tabs));

		tabs.findViewById(R.id.title_back).performClick();
		assertTrue(tabs.isFinishing());
		// Back from the tabs finishes them with result code 100.
		assertEquals(100, shadowOf(tabs).getResultCode());
	}

	@Test
	public void messageListReadOpenDeleteOneDeleteAll() throws Exception {
		m_main = AppStart.launch();
		// Display type 2 this time; the device sends one message for each of the two alarms below.
		subscribeDemo(pushType(0), 2, "Channel 1");
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "VideoMotion", 0));
		waitFor(() -> messages().getInt("last", 0) == 1);
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "VideoMotion", 0));
		waitFor(() -> messages().getInt("last", 0) == 2);

		PushMessageFragment events = (PushMessageFragment) Screens.menu(m_main, R.string.fun_event_list);
		ListView list = (ListView) events.getView().findViewById(R.id.device_listview);
		ListAdapter rows = list.getAdapter();
		// Counts data rows only, leaving out header and footer views.
		assertEquals(2, rows.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		int first = list.getHeaderViewsCount();
		View newest = rows.getView(first, null, list);
		// The first data row is the newest message; unread, its device text is black.
		assertEquals(Color.rgb(0, 0, 0), ((TextView) newest.findViewById(R.id.push_device)).getCurrentTextColor());
		assertEquals("Demo - " + app.getString(R.string.remote_chn_num) + " 1", ((TextView) newest.findViewById(R.id.push_device)).getText().toString());

		// open the newest: marked read, its alarm opens in live view
		list.performItemClick(newest, first, rows.getItemId(first));
		assertTrue(messages().getString("1", "").endsWith("::1"));
		PushEventsTabActivity tabs = next(m_main, PushEventsTabActivity.class);
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof LivePreviewFragment);
		tabs.finish();
		new Instrumentation().callActivityOnPause(m_main);
		// Pausing and resuming m_main makes the list read the messages again, so the opened row
		// shows the grey read colour.
		new Instrumentation().callActivityOnResume(m_main);
		ShadowLooper.idleMainLooper();
		assertEquals(Color.rgb(127, 127, 127),
				((TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.push_device)).getCurrentTextColor());

		// delete the older one (long press, confirm)
		list.getOnItemLongClickListener().onItemLongClick(list, rows.getView(first + 1, null, list), first + 1, 1);
		confirm();
		// Deleting one message removes its key and leaves the other.
		assertNull(messages().getString("0", null));
		assertNotNull(messages().getString("1", null));

		// delete all (title right, confirm)
		events.getView().findViewById(R.id.title_right_image).performClick();
		confirm();
		// Delete all empties the preferences; the list then has no data rows left.
		waitFor(() -> messages().getAll().isEmpty());
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 0);
	}

	@Test
	public void doorStationCallTalkUnlockHangUp() throws Exception {
		// the stand-in device's channel 1 is a door station; the device's edit screen finds it
		m_main = AppStart.launch();
		// Marks channel index 0 on the device as a door station.
		StandIns.device.doorStations.add(0);
		DeviceManagerFragment dm = DeviceJobsTest.openDeviceManager(m_main);
		DeviceJobsTest.menu(dm, "Demo", R.id.devicemanager_rename);
		DeviceDetailActivity edit = next(m_main, DeviceDetailActivity.class);
		// The check asks the device for door stations; once contain_VTO shows, the stored device
		// and its first channel carry the flag.
		edit.findViewById(R.id.check_vto_btn).performClick();
		waitFor(() -> app.getString(R.string.contain_VTO).equals(DeviceJobsTest.text(edit, R.id.show_checkvto_result)));
		edit.finish();
		Device demo = DeviceManager.instance().getAllDevice().get(0);
		assertTrue(demo.isHasVTO());
		assertTrue(ChannelManager.instance().getChannelsByDid(demo.getId()).get(0).isVTO());
		subscribeDemo(pushType(3), 2, "Channel 1");
		// The device keeps channel 0 under NoAnswerCall.
		assertEquals("[0]", registration().getJSONObject("pushList").getJSONArray("NoAnswerCall").toString());

		// One message is sent for this call, which gives the notification opened next.
		assertEquals(1, DeviceAlarms.raise(StandIns.device, "NoAnswerCall", 0, "8001", "9901"));
		open(waitNotification());
		PushEventsTabActivity tabs = next(m_main, PushEventsTabActivity.class);
		LivePreviewFragment live = (LivePreviewFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// The live fragment is opened in mode 3, read from its private field.
		assertEquals(3, (int) ReflectionHelpers.getField(live, "mFragmentMode"));
		assertEquals("Demo-Channel 1", label(tabs));

		tabs.findViewById(R.id.menu_talk).performClick();
		// talk is on once it is attached to the call
		waitFor(() -> ReflectionHelpers.getField(live, "mTalkDevice") != null);
		assertTrue((boolean) ReflectionHelpers.getField(live, "mIsTalking"));
		// The device counting received talk bytes shows audio is actually reaching it.
		waitFor(() -> StandIns.device.getTalkBytesReceived() > 0);

		// Unlock is enabled during the call, and its success toast follows the tap.
		assertTrue(tabs.findViewById(R.id.menu_unlock).isEnabled());
		tabs.findViewById(R.id.menu_unlock).performClick();
		waitFor(() -> app.getString(R.string.open_door_success).equals(ShadowToast.getTextOfLatestToast()));

		// the station hangs up: its "Idle" notice ends talk, and the ended call is not talked to again
		DeviceAlarms.hangUp(StandIns.device);
		waitFor(() -> !(boolean) ReflectionHelpers.getField(live, "mIsTalking"));
		tabs.findViewById(R.id.menu_talk).performClick();
		// A talk tap after the hang-up toasts talk_session_existed and leaves talk off.
		waitFor(() -> app.getString(R.string.talk_session_existed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse((boolean) ReflectionHelpers.getField(live, "mIsTalking"));
	}
}
