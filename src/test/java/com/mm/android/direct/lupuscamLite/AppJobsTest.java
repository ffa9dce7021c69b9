/*
 * Starts the app from the launcher Intent through SplashActivity and follows each launch path a
 * person takes: a later launch over existing data, no Wi-Fi, no network at all, the app password
 * asked by DialogActivity, a shortcut straight to MainActivity, and leaving with back. Each screen
 * is built from the Intent the previous one started, and results are handed back with
 * receiveResult. The "dss_password" preferences carry the password, whether it is switched on
 * (isOpen) and whether this session is unlocked (IsLogin). Leaving ends in System.exit, which a
 * temporary SecurityManager turns into an exception.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;

/** Launch, unlock with the app password, exit: each from the launcher, as a person goes. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * The launcher Intent as the package manager resolves it from the manifest, used to start the
	 * splash like the launcher does.
	 */
	private Intent m_launch;

	@Before
	public void setUp() throws Exception {
		m_launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@After
	public void tearDown() {
		// the next test starts from a fresh device; the SDK's handles are process-wide
		StandIns.stopAll();
	}

	/**
	 * The same preferences file the app reads and writes, so tests can set the password and read
	 * IsLogin directly.
	 */
	private static SharedPreferences passwords() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("dss_password", Context.MODE_PRIVATE);
	}

	/**
	 * Returns once any AlertDialog has been shown, and gives the newest.
	 */
	private static AlertDialog waitForDialog() throws Exception {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void laterLaunchKeepsTheDatabaseAndTheDemoDevice() throws Exception {
		AppStart.launch();
		// The first launch saves a pushId for the demo device; the later launch must keep the same
		// value, so the demo device was not made again.
		String pushId = RuntimeEnvironment.getApplication().getSharedPreferences("demoDevice", 0).getString("pushId", null);
		assertNotNull(pushId);

		// RunApp.startFollowing starts from the launcher Intent and follows the started activities
		// until a MainActivity comes up.
		MainActivity main = (MainActivity) RunApp.startFollowing(m_launch, MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
		List<Device> devices = DeviceManager.instance().getAllDevice();
		assertEquals(1, devices.size());
		assertEquals("Demo", devices.get(0).getDeviceName());
		assertEquals(pushId, RuntimeEnvironment.getApplication().getSharedPreferences("demoDevice", 0).getString("pushId", null));
	}

	@Test
	public void aPhoneWithoutWifiStartsOverItsMobileNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No Wi-Fi entry at all, so only the mobile network is left.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		MainActivity main = AppStart.launch();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
	}

	@Test
	public void withoutNetworkTheSplashOffersTheWirelessSettingsThenGoesOn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both networks reported disconnected, which makes the splash show its no-network dialog.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		StandIns.startAll();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, m_launch).setup().get();

		AlertDialog dialog = waitForDialog();
		assertEquals(splash.getString(R.string.common_msg_no_network), shadowOf(dialog).getMessage().toString());
		// The positive button leads to the system wireless settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run, so the started Intent is recorded before Screens.next
		// reads it.
		ShadowLooper.idleMainLooper();
		Intent wireless = Screens.next(splash);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, wireless.getAction());

		// Coming back from the settings, even cancelled and still offline, the splash goes on to
		// the main screen.
		shadowOf(splash).receiveResult(wireless, Activity.RESULT_CANCELED, null);
		MainActivity main = (MainActivity) RunApp.startFollowing(Screens.next(splash), MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
	}

	/** A launch with the password switched on: the splash asks for it before the main screen. */
	private SplashActivity launchAskingForThePassword() throws Exception {
		// isOpen 1 switches the password on; commit writes synchronously, so the splash reads it
		// on create.
		passwords().edit().putString("password", "4711").putInt("isOpen", 1).commit();
		StandIns.startAll();
		return Robolectric.buildActivity(SplashActivity.class, m_launch).setup().get();
	}

	@Test
	public void theRightPasswordOpensTheAppAndAWrongOneIsRefused() throws Exception {
		SplashActivity splash = launchAskingForThePassword();
		// With the password on, the splash first starts the password dialog.
		Intent ask = Screens.next(splash);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		EditText field = (EditText) dialog.findViewById(R.id.enter_password_edit);

		// A wrong password sets an error on the field and the dialog stays open.
		field.setText("1234");
		dialog.findViewById(R.id.group_confirm).performClick();
		assertEquals(dialog.getString(R.string.login_psw_error), String.valueOf(field.getError()));
		assertFalse(dialog.isFinishing());

		field.setText("4711");
		// The right password closes the dialog with RESULT_OK.
		dialog.findViewById(R.id.group_confirm).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

		// Only after the result reaches the splash does it start the app.
		shadowOf(splash).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		MainActivity main = (MainActivity) RunApp.startFollowing(Screens.next(splash), MainActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
		// Unlocking marks the session as logged in.
		assertTrue(passwords().getBoolean("IsLogin", false));
	}

	@Test
	public void cancellingThePasswordClosesTheApp() throws Exception {
		SplashActivity splash = launchAskingForThePassword();
		Intent ask = Screens.next(splash);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		dialog.findViewById(R.id.group_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		// A cancelled prompt makes the splash finish without starting anything, and the session
		// stays locked.
		shadowOf(splash).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(passwords().getBoolean("IsLogin", false));
	}

	@Test
	public void aShortcutAsksForThePasswordOnlyWhileTheAppIsLocked() throws Exception {
		// The first launch seeds the demo device; the preferences are then set as if the app had
		// been left and locked.
		AppStart.launch();
		// the app was left since (IsLogin cleared); the password is on
		passwords().edit().putString("password", "4711").putInt("isOpen", 1).putBoolean("IsLogin", false).commit();
		Device demo = DeviceManager.instance().getAllDevice().get(0);
		Channel first = ChannelManager.instance().getChannelsByDid(demo.getId()).get(0);
		// The shortcut Intent carries the VIP flag and names the channel and device to open.
		Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("VIP", true)
				.putExtra("channelId", first.getId()).putExtra("channelNum", first.getNum())
				.putExtra("channelName", first.getName()).putExtra("deviceName", demo.getDeviceName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
		// While locked, MainActivity first starts the password dialog and hands it the stored
		// password.
		Intent ask = Screens.next(main);
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("4711", ask.getStringExtra("password"));
		// An OK result lets the preview open.
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent());
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);

		// unlocked in this session: the shortcut opens the preview at once
		passwords().edit().putBoolean("IsLogin", true).commit();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
		ShadowLooper.idleMainLooper();
		// While unlocked, no password dialog is started.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);
	}

	/** Stands in for the process end at System.exit, which would end the test run. */
	private static final class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("System.exit(" + status + ")");
		}
	}

	@Test
	public void exitLogsTheDevicesOutAndCleansUp() throws Exception {
		MainActivity main = AppStart.launch();
		// a channel of the demo device is open, as after picking it from the device list
		main.findViewById(R.id.title_right_image).performClick();
		Intent pick = Screens.next(main);
		Device demo = DeviceManager.instance().getAllDevice().get(0);
		Intent channel = new Intent().putExtra("channelId", ChannelManager.instance().getChannelsByDid(demo.getId()).get(0).getId());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, channel);
		// One session on the device means the chosen channel has logged in.
		Screens.waitFor(() -> StandIns.device.getSessionCount() == 1);
		// AV_SDKInit returns true here; after exit the same call returns false, which is how the
		// test sees the SDK was shut down.
		assertTrue(AVNetSDK.AV_SDKInit());
		assertTrue(passwords().getBoolean("IsLogin", false));

		// Back is consumed and answered with the exit confirmation.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog confirm = waitForDialog();
		assertEquals(main.getString(R.string.common_msg_exit_app), shadowOf(confirm).getMessage().toString());
		SecurityException exit = null;
		// Installed only around the click and the posted work, and removed in finally even when
		// exit does not come.
		System.setSecurityManager(new NoExit());
		try {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		} catch (SecurityException e) {
			exit = e;
		} finally {
			System.setSecurityManager(null);
		}
		assertNotNull("the app did not end", exit);
		// Sessions close in the background; polls up to 100 times 50 ms, five seconds in all.
		for (int i = 0; i < 100 && StandIns.device.getSessionCount() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, StandIns.device.getSessionCount());
		assertFalse(AVNetSDK.AV_SDKInit());
		// The default is true here, so the check passes only if IsLogin was actually stored as
		// false.
		assertFalse(passwords().getBoolean("IsLogin", true));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backThenCancelKeepsTheAppRunning() throws Exception {
		MainActivity main = AppStart.launch();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The negative button dismisses the confirmation, and the SDK and the session stay up.
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
		assertTrue(AVNetSDK.AV_SDKInit());
		assertTrue(passwords().getBoolean("IsLogin", false));
	}
}
