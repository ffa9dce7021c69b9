/*
 * Drives the device manager screen through Robolectric the way a user does: each test starts the
 * app, opens Menu ▸ Device manager and then adds, edits, deletes or inspects a device, with the
 * StandIns device, DDNS and P2P servers answering the app. The static helpers find views by
 * resource id, click them, build the activity a screen started from its intent, and return with
 * Screens.back; DDNSJobsTest reuses them. Results are checked on the screens and also directly in
 * the DeviceManager, ChannelManager and PushManager stores and the database. Work that finishes
 * later is awaited with Screens.waitFor, which polls a Callable.
 */
package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.back;
import static com.mm.android.direct.lupuscamLite.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.PushManager;
import com.mm.android.manager.RealplayerManager;
import com.mm.android.stubs.ddns.DDNSServer;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.stubs.device.StandInDevice;
import com.mm.android.stubs.p2p.P2PServer;
import com.zxing.activity.CaptureActivity;

/**
 * Jobs of the device manager from the app's start (menu ▸ Device manager): add a device, edit,
 * delete, disk state, alarm outputs, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * JUnit gives each test its own folder and deletes it afterwards; the QR frame file the
	 * scanner reads is written here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by setUp before every test, so each test begins on the device manager of a freshly
	 * launched app.
	 */
	private MainActivity m_main;
	private DeviceManagerFragment m_dm;

	@Before
	public void setUp() throws Exception {
		m_main = AppStart.launch();
		m_dm = openDeviceManager(m_main);
	}

	@After
	public void tearDown() {
		// System properties live as long as the JVM, so the scanner image path set by the serial
		// test is cleared here rather than left for later tests.
		System.clearProperty(CaptureActivity.IMAGE_SETTING);
		RealplayerManager.instance().removeAllPlayers();
		// Stops every StandIns server after players are removed, undoing what the test started.
		StandIns.stopAll();
	}

	// ---- the screens as a person reaches them (also used by DDNSJobsTest) ----

	/** Menu ▸ Device manager. */
	static DeviceManagerFragment openDeviceManager(MainActivity main) {
		// The left menu's first group holds the device manager as its third child (index 2); the
		// group must be expanded before that child has a flat row.
		ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.mainmenu_leftmenu);
		menu.expandGroup(0);
		// performItemClick takes a flat list position, so the packed group/child position is
		// converted first.
		int row = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2));
		menu.performItemClick(new View(main), row, 0);
		// Idling the main looper lets the fragment transaction commit; without it findFragmentById
		// could still return the previous content.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return (DeviceManagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment);
	}

	/** Builds and shows the activity that <code>from</code> started last, which must be of class cls. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the shadow's queue, so repeated calls
		// walk through successive starts; if nothing was started the result is null and
		// getComponent throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start, resume and visible, so its views exist
		// when the caller looks them up.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the toast with this text is shown. */
	static void waitForToast(final Activity a, final int resId) throws Exception {
		// Only the latest toast is compared, so an older toast with the same text does not count
		// once another toast has replaced it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the button and asserts that the field now shows the message and the screen stays. */
	static void refused(Activity a, int button, int field, int msg) {
		EditText edit = (EditText) a.findViewById(field);
		// The old error is cleared first so that an error left from an earlier refused() call
		// cannot satisfy the assertion.
		edit.setError(null);
		a.findViewById(button).performClick();
		// String.valueOf turns a missing error into the text "null", so a tap that sets no error
		// fails the comparison instead of throwing.
		assertEquals(a.getString(msg), String.valueOf(edit.getError()));
		// A refused input must leave the screen open.
		assertFalse(a.isFinishing());
	}

	/** Chooses a row of the single-choice dialog that the tap opened, by its label. */
	static void choose(View row, String label) {
		// The tap must open an AlertDialog; the latest one shown is taken as the choice list.
		row.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their string form against the label, and the first match is
			// clicked.
			if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// Reached only when no item's text equals the label.
		fail(label + " is not offered");
	}

	static List<String> listed(DeviceManagerFragment dm) {
		ListView list = (ListView) dm.getView().findViewById(R.id.device_listview);
		List<String> names = new ArrayList<String>();
		// Rows that do not hold a Device are skipped, so only device names are returned, in list
		// order.
		for (int row = 0; row < list.getCount(); row++) {
			if (list.getItemAtPosition(row) instanceof Device) {
				names.add(((Device) list.getItemAtPosition(row)).getDeviceName());
			}
		}
		return names;
	}

	/** Taps the device's row, then an entry of its popup menu. */
	static void menu(DeviceManagerFragment dm, String name, int entry) {
		ListView list = (ListView) dm.getView().findViewById(R.id.device_listview);
		for (int row = 0; row < list.getCount(); row++) {
			Object item = list.getItemAtPosition(row);
			if (item instanceof Device && name.equals(((Device) item).getDeviceName())) {
				// The row index also serves as the item id; the click is expected to show a popup,
				// which is fetched as the application's latest popup window.
				list.performItemClick(list, row, row);
				PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				popup.getContentView().findViewById(entry).performClick();
				return;
			}
		}
		fail(name + " is not listed");
	}

	private DeviceDetailActivity openAdd() {
		// The title bar's right image on the device manager opens the add form.
		m_dm.getView().findViewById(R.id.title_right_image).performClick();
		return next(m_main, DeviceDetailActivity.class);
	}

	private static String mode(Activity a, int index) {
		// The index picks a label from R.array.device_type; the tests use index 3 for address and
		// port (port row shown), 1 for quick DDNS and 0 for serial (serial row shown).
		return a.getResources().getStringArray(R.array.device_type)[index];
	}

	private static Device stored(String name) {
		// Linear scan of the stored devices; the first with this exact name wins, and null is
		// returned when none matches, which the tests assert after refused or failed saves.
		for (Device d : DeviceManager.instance().getAllDevice()) {
			if (d.getDeviceName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	private static boolean busy() {
		// A dialog that is still showing counts as work in progress; null means no dialog was
		// shown yet.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	// ---- add a device ----

	@Test
	public void addsByAddressAndPortChecksVtoAndSavesTheDeviceWithItsChannels() throws Exception {
		DeviceDetailActivity add = openAdd();
		// Choosing mode 3 switches the form to address and port, which the next line checks by the
		// port row being visible.
		choose(add.findViewById(R.id.register_mode_row), mode(add, 3));
		assertEquals(View.VISIBLE, add.findViewById(R.id.port_row).getVisibility());
		type(add, R.id.device_edit_name, "Hall");
		type(add, R.id.device_edit_address, "localhost");
		// The VTO check runs while a dialog shows, so the test waits until that dialog is gone
		// before reading the result text.
		add.findViewById(R.id.check_vto_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !busy();
			}
		});
		assertEquals(add.getString(R.string.not_contain_VTO), text(add, R.id.show_checkvto_result));

		// Saving the form must end the add screen with RESULT_OK.
		add.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		back(m_main, add);
		assertTrue(listed(m_dm).contains("Hall"));
		Device hall = stored("Hall");
		// The typed address "localhost" is stored upper-cased as "LOCALHOST", and the port, never
		// typed, is stored as "37777", the form's prefilled value.
		assertEquals("LOCALHOST", hall.getIp());
		assertEquals("37777", hall.getPort());
		assertEquals(Device.DEV_TYPE_IP, hall.getDeviceType());
		// One channel row is stored for each channel the device reports.
		assertEquals(StandIns.device.channelCount, ChannelManager.instance().getChannelsByDid(hall.getId()).size());
		// Counts the alarmchannel rows for the new device id; the single result row is reached by
		// moveToNext and must read twenty.
		Cursor c = DBHelper.instance().getDatabase().rawQuery("SELECT count(*) FROM alarmchannel WHERE did = ?",
				new String[] { String.valueOf(hall.getId()) });
		c.moveToNext();
		assertEquals(20, c.getInt(0));
		c.close();
	}

	@Test
	public void previewLogsInStoresTheDeviceAndOpensLiveViewWithItsChannels() throws Exception {
		DeviceDetailActivity add = openAdd();
		choose(add.findViewById(R.id.register_mode_row), mode(add, 3));
		type(add, R.id.device_edit_name, "Porch");
		type(add, R.id.device_edit_address, "localhost");
		// Preview logs in to the device, stores it and closes the form, so the test waits for
		// finishing instead of pressing save.
		add.findViewById(R.id.preview_btn).performClick();
		waitFor(finished(add));

		// A preview ends with REQUEST_STARTPREVIEW rather than RESULT_OK; its gIds extra lists the
		// channel ids to open, the first of which is the first stored channel.
		assertEquals(DeviceManagerFragment.REQUEST_STARTPREVIEW, shadowOf(add).getResultCode());
		List<Integer> ids = shadowOf(add).getResultIntent().getIntegerArrayListExtra("gIds");
		assertEquals(StandIns.device.channelCount, ids.size());
		assertEquals(ids.get(0).intValue(), ChannelManager.instance().getChannelsByDid(stored("Porch").getId()).get(0).getId());
		back(m_main, add);
		// Handing that result to the main activity replaces the device manager with live preview.
		assertTrue(m_main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
		// Waits until every one of the four preview windows shows a label beginning with the
		// device name, "Porch-".
		final int[] windows = { R.id.window1, R.id.window2, R.id.window3, R.id.window4 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int w : windows) {
					TextView label = (TextView) m_main.findViewById(w).findViewById(R.id.preview_text);
					if (!label.getText().toString().startsWith("Porch-")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void addsByDdnsDomainAndByTheScannedP2PSerial() throws Exception {
		DDNSServer ddns = StandIns.ddns;
		P2PServer p2p = StandIns.p2p;
		// The DDNS server knows the device under an owner account with domain name www and serial
		// PZ4711A, and the P2P server maps that serial to the default device port.
		DDNSServer.Device entry = new DDNSServer.Device();
		entry.devName = "Yard";
		// the device's DDNS name www.<quick DDNS domain> is one that stubs/hosts resolves to this machine
		entry.domainName = "www";
		entry.serial = "PZ4711A";
		entry.port = StandInDevice.DEFAULT_PORT;
		ddns.addDevice("owner@example.org", entry);
		p2p.register("PZ4711A", StandInDevice.DEFAULT_PORT);

		// quick DDNS is the first mode offered: only the domain is asked for (logging in by it: DDNSJobsTest)
		DeviceDetailActivity add = openAdd();
		// Quick DDNS is preselected in a new form and hides the port row.
		assertEquals(mode(add, 1), text(add, R.id.register_mode_text));
		assertEquals(View.GONE, add.findViewById(R.id.port_row).getVisibility());
		type(add, R.id.device_edit_name, "Yard");
		type(add, R.id.device_edit_address, "www" + DDNSHelper.QUICKSTR);
		add.findViewById(R.id.title_right_image).performClick();
		back(m_main, add);
		// The quick DDNS address is stored upper-cased, with device type 1.
		assertEquals(("www" + DDNSHelper.QUICKSTR).toUpperCase(), stored("Yard").getIp());
		assertEquals(1, stored("Yard").getDeviceType());

		// the scan row fills the serial from the scanner, and the device is reached through the P2P server
		BitMatrix code = new QRCodeWriter().encode("PZ4711A", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File frame = tmp.newFile("frame.png");
		ImageIO.write(image, "png", frame);
		// CaptureActivity reads its frame from the file named by this property instead of a
		// camera.
		System.setProperty(CaptureActivity.IMAGE_SETTING, frame.getPath());
		DeviceDetailActivity bySerial = openAdd();
		bySerial.findViewById(R.id.scan_row).performClick();
		// The scanner built from the started intent returns to the form, which then shows the
		// decoded serial.
		back(bySerial, next(bySerial, CaptureActivity.class));
		assertEquals("PZ4711A", text(bySerial, R.id.device_edit_sn));
		// A scanned serial switches the form to mode 0 and shows the serial row.
		assertEquals(mode(bySerial, 0), text(bySerial, R.id.register_mode_text));
		assertEquals(View.VISIBLE, bySerial.findViewById(R.id.sn_row).getVisibility());
		type(bySerial, R.id.device_edit_name, "Gate");
		bySerial.findViewById(R.id.preview_btn).performClick();
		waitFor(finished(bySerial));
		assertEquals(DeviceManagerFragment.REQUEST_STARTPREVIEW, shadowOf(bySerial).getResultCode());
		// A device added by serial keeps the serial in its address field.
		assertEquals("PZ4711A", stored("Gate").getIp());
	}

	@Test
	public void eachInputCheckRefusesWithItsMessageAndBackWarnsOnce() throws Exception {
		DeviceDetailActivity add = openAdd();
		choose(add.findViewById(R.id.register_mode_row), mode(add, 3));
		int save = R.id.title_right_image;
		// With every field empty, the name is checked first.
		refused(add, save, R.id.device_edit_name, R.string.dev_msg_name_null);
		type(add, R.id.device_edit_name, "Demo");
		// Demo is the name of the device that is already stored, so it is refused as existing.
		refused(add, save, R.id.device_edit_name, R.string.dev_msg_dev_exsit);
		type(add, R.id.device_edit_name, "Hall");
		refused(add, save, R.id.device_edit_address, R.string.dev_msg_ip_null);
		// the demo device already is 127.0.0.1:37777
		type(add, R.id.device_edit_address, "127.0.0.1");
		// An address already used by another device is refused with the same existing-device
		// message as a duplicate name.
		refused(add, save, R.id.device_edit_address, R.string.dev_msg_dev_exsit);
		type(add, R.id.device_edit_address, "localhost");
		// The port field is prefilled, so it has to be emptied for the empty-port check.
		type(add, R.id.device_edit_port, "");
		refused(add, save, R.id.device_edit_port, R.string.dev_msg_port_null);
		// 0 and 65536 are both refused as invalid while 65535 passes, since the next refusal is
		// about the user name.
		type(add, R.id.device_edit_port, "0");
		refused(add, save, R.id.device_edit_port, R.string.dev_msg_port_invalid);
		type(add, R.id.device_edit_port, "65536");
		refused(add, save, R.id.device_edit_port, R.string.dev_msg_port_invalid);
		type(add, R.id.device_edit_port, "65535");
		type(add, R.id.device_edit_user_name, "");
		refused(add, save, R.id.device_edit_user_name, R.string.dev_msg_username_null);
		type(add, R.id.device_edit_user_name, "admin");
		// 32 bytes of UTF-8 at most: eleven three-byte characters are 33
		type(add, R.id.device_edit_password, "\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac");
		// The password length rule is hit through the preview button; eleven euro signs take 33
		// UTF-8 bytes, one more than allowed.
		refused(add, R.id.preview_btn, R.id.device_edit_password, R.string.dev_msg_password_invalid);

		// a filled form is not left at the first Back
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.dev_msg_no_save), ShadowToast.getTextOfLatestToast());
		// A second Back closes the form without storing anything.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(add.isFinishing());
		assertNull(stored("Hall"));
	}

	@Test
	public void aWrongPasswordShowsTheLoginErrorAndStoresNothing() throws Exception {
		DeviceDetailActivity add = openAdd();
		choose(add.findViewById(R.id.register_mode_row), mode(add, 3));
		type(add, R.id.device_edit_name, "Hall");
		type(add, R.id.device_edit_address, "localhost");
		type(add, R.id.device_edit_password, "wrong");
		add.findViewById(R.id.preview_btn).performClick();
		// A rejected login is reported by toast, and the form stays open with nothing stored.
		waitForToast(add, R.string.login_psw_error);
		assertFalse(add.isFinishing());
		assertNull(stored("Hall"));
	}

	// ---- edit, delete ----

	@Test
	public void editRenamesAndChangesAddressAndPasswordAndPreviewUsesThem() throws Exception {
		// The device now accepts only this password for admin, so the later preview succeeds only
		// if the edited password was saved.
		StandIns.device.setPassword("admin", "s3cret");
		menu(m_dm, "Demo", R.id.devicemanager_rename);
		// The rename entry opens the same detail form, prefilled with the stored name and address.
		DeviceDetailActivity edit = next(m_main, DeviceDetailActivity.class);
		assertEquals("Demo", text(edit, R.id.device_edit_name));
		assertEquals("127.0.0.1", text(edit, R.id.device_edit_address));
		type(edit, R.id.device_edit_name, "Office");
		type(edit, R.id.device_edit_address, "localhost");
		type(edit, R.id.device_edit_password, "s3cret");
		edit.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		back(m_main, edit);
		assertTrue(listed(m_dm).contains("Office"));
		assertFalse(listed(m_dm).contains("Demo"));
		// An edited address keeps the case it was typed in, unlike the add path, which stored
		// "LOCALHOST".
		assertEquals("localhost", stored("Office").getIp());

		menu(m_dm, "Office", R.id.devicemanager_rename);
		DeviceDetailActivity again = next(m_main, DeviceDetailActivity.class);
		// Reopening the form shows the saved password, and preview with it logs in and ends with
		// REQUEST_STARTPREVIEW.
		assertEquals("s3cret", text(again, R.id.device_edit_password));
		again.findViewById(R.id.preview_btn).performClick();
		waitFor(finished(again));
		assertEquals(DeviceManagerFragment.REQUEST_STARTPREVIEW, shadowOf(again).getResultCode());
	}

	@Test
	public void deletesADeviceAtOnceOrAfterItsPushIsStoppedOnTheDevice() throws Exception {
		// a second device without push rows goes at once
		Device shed = new Device();
		// Shed is written straight to the store with one channel and no push rows;
		// getSequence("devices") supplies the device id for that channel.
		shed.setDeviceName("Shed");
		shed.setIp("localhost");
		shed.setPort("37777");
		shed.setUserName("admin");
		shed.setPassWord("admin");
		shed.setDeviceType(Device.DEV_TYPE_IP);
		DeviceManager.instance().addDevice(shed);
		ChannelManager.instance().insertChannelsByDid(DBHelper.instance().getSequence("devices"), 1, "Channel");
		// onResume reloads the list so that Shed has a row to tap.
		m_dm.onResume();
		menu(m_dm, "Shed", R.id.devicemanager_delete);
		// The positive button of the confirmation dialog deletes; with no push rows the delete is
		// done once the main looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(stored("Shed"));
		assertFalse(listed(m_dm).contains("Shed"));

		// the demo device has a push row and a push registration on the device
		final Device demo = stored("Demo");
		int channelId = ChannelManager.instance().getChannelsByDid(demo.getId()).get(0).getId();
		// Gives Demo a push row on its first channel, a registration id under the c2dm
		// preferences, and a matching registration in the device's module state.
		DBHelper.instance().getDatabase().execSQL(
				"INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)",
				new Object[] { channelId, demo.getId(), "VideoMotion", demo.getUid(), 0L, 0 });
		m_main.getSharedPreferences("com.google.android.c2dm", 0).edit().putString("dm_registration", "reg-1").commit();
		ModuleState.of(StandIns.device).getPushRegistrations().put("reg-1", new JSONObject());
		menu(m_dm, "Demo", R.id.devicemanager_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With push rows the delete finishes later, so the test waits until Demo is gone from the
		// store.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored("Demo") == null;
			}
		});
		// The device's registration, the device's channels and its push rows are all removed along
		// with it.
		assertFalse(ModuleState.of(StandIns.device).getPushRegistrations().containsKey("reg-1"));
		assertTrue(ChannelManager.instance().getChannelsByDid(demo.getId()).isEmpty());
		assertTrue(PushManager.instance().getPushItemsByDid(demo.getId()).isEmpty());
		assertFalse(listed(m_dm).contains("Demo"));
	}

	// ---- disk state, alarm outputs ----

	@Test
	public void diskStateShowsOneRowPerDiskOfTheDevice() throws Exception {
		menu(m_dm, "Demo", R.id.devicemanager_disk);
		DiskStateActivity disks = next(m_main, DiskStateActivity.class);
		final LinearLayout rows = (LinearLayout) disks.findViewById(R.id.disk_layout_parent);
		// Disk rows are added once the device answers; the two disks of the device each produce
		// one row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 2;
			}
		});
		String[] status = disks.getResources().getStringArray(R.array.hdd_report_disk_status);
		String disk = disks.getString(R.string.hdd_report_disk);
		// Expected name, status, free and total text for each row; the status words come from
		// R.array.hdd_report_disk_status.
		String[][] expected = { { disk + " 01", status[0], "512.00 G", "1024.00 G" },
				{ disk + " 02", status[1], "0 M", "2048.00 G" } };
		int[] ids = { R.id.disk_item_name_value, R.id.disk_item_status_value, R.id.disk_item_free_value,
				R.id.disk_item_total_value };
		for (int r = 0; r < 2; r++) {
			for (int i = 0; i < ids.length; i++) {
				assertEquals(expected[r][i], ((TextView) rows.getChildAt(r).findViewById(ids[i])).getText().toString());
			}
		}
		// The screen title shows the device name.
		assertEquals("Demo", text(disks, R.id.title_center));
	}

	@Test
	public void alarmOutputsAreSwitchedOnTheDeviceAndKeepTheirNewName() throws Exception {
		// The device reports two alarm outputs, giving two rows.
		StandIns.device.alarmOutCount = 2;
		menu(m_dm, "Demo", R.id.devicemanager_alarm);
		final AlarmOutActivity outs = next(m_main, AlarmOutActivity.class);
		final ListView list = outs.getListView();
		// Waits until both rows are listed and no progress dialog remains.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2 && !busy();
			}
		});
		ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.device_push_icon);
		// The icon's tag carries the output state; tapping it switches output 1 on the device, and
		// output 0 must stay off.
		assertEquals("off", icon.getTag());
		icon.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ModuleState.of(StandIns.device).isAlarmOutOn(1);
			}
		});
		assertFalse(ModuleState.of(StandIns.device).isAlarmOutOn(0));

		// A row tap opens the name dialog; idling 300 ms lets the confirm finish before returning
		// to the output list.
		outs.onListItemClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		DialogActivity name = next(outs, DialogActivity.class);
		type(name, R.id.groupname_edit, "Siren");
		name.findViewById(R.id.group_confirm).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		back(outs, name);
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.device_push_desc);
		assertEquals("Siren", row.getText().toString());

		// opened again, the states come from the device and the name stays
		outs.finish();
		menu(m_dm, "Demo", R.id.devicemanager_alarm);
		AlarmOutActivity again = next(m_main, AlarmOutActivity.class);
		final ListView list2 = again.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list2.getAdapter().getCount() == 2 && !busy();
			}
		});
		View second = list2.getAdapter().getView(1, null, list2);
		assertEquals("Siren", ((TextView) second.findViewById(R.id.device_push_desc)).getText().toString());
		assertEquals("on", second.findViewById(R.id.device_push_icon).getTag());
	}
}
