/*
 * Drives the cloud disk screens end to end under Robolectric. Each test builds an account folder
 * tree in a temporary folder and points the "clouddisk.root" system property at it. It then
 * launches the app, opens the login screen from the Local files tab, and builds each next activity
 * from the Intent the previous one started. Background work is awaited with JobScreens.idleUntil
 * rather than fixed sleeps. CloudClient.loginState and ShadowCloudClient.network are static and
 * outlive a test, so tearDown and the cancel test's finally block reset them.
 */
package com.mm.android.clouddisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.AppStart;
import com.mm.android.direct.lupuscamLite.JobScreens;
import com.mm.android.direct.lupuscamLite.MainActivity;
import com.mm.android.direct.lupuscamLite.PhoneStorage;
import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.StandIns;
import com.mm.android.localfile.LocalFileFragment;
import com.mm.android.stubs.cloud.ShadowCloudClient;

/** The cloud disk from Local files (log in, browse the folders, list the files) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	/**
	 * TemporaryFolder gives each test a new root and deletes it afterwards, so one test's account,
	 * cloud files and downloads never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Phone storage root from PhoneStorage.prepare; downloads and thumbnails are looked for under
	 * its snapshot folder, so each test sets it before anything is downloaded.
	 */
	private File m_sdcard;
	/**
	 * Account home inside the cloud tree; the delete check looks here to see that a file really
	 * left the cloud side.
	 */
	private File m_home;
	/**
	 * Recording content of 300 * 1024 = 307,200 bytes; the cancel test needs a partial cache
	 * shorter than this, so the file has to be larger than the first piece the download writes.
	 */
	private byte[] m_video = new byte[300 * 1024];

	/**
	 * Runs after every test, including failed ones, so a stuck test cannot leave services or a
	 * logged-in state behind.
	 */
	@After
	public void tearDown() {
		// Stops what StandIns started during this test, so the next launch begins from nothing.
		StandIns.stopAll();
		CloudClient.loginState = false; // the next test's account lives in another folder
	}

	/** A Dropbox account "me@example" (password "secret") holding what the app uploads of one channel. */
	private void cloudAccount() throws Exception {
		// The cloud tree below is read from the root named in this system property; a new
		// temporary root per test keeps accounts apart.
		System.setProperty("clouddisk.root", new File(tmp.getRoot(), "cloud").getPath());
		// Layout is root/type/account, which matches the type shown on the login screen and the
		// account typed there.
		m_home = new File(tmp.getRoot(), "cloud/Dropbox/me@example");
		// Device, then channel, then one folder per day, each with PIC and REC subfolders; the
		// second day has no recordings, so the file list ends up with three files: two pictures
		// and one recording.
		File day1 = new File(m_home, "Demo/Channel 01/2026-12-14");
		File day2 = new File(m_home, "Demo/Channel 01/2026-12-15");
		new File(day1, "PIC").mkdirs();
		new File(day1, "REC").mkdirs();
		new File(day2, "PIC").mkdirs();
		// Login compares the typed password against this file, as the wrong-password step shows.
		write(new File(m_home, ".password"), "secret".getBytes("UTF-8"));
		jpeg(new File(day1, "PIC/10.00.00.jpg"));
		jpeg(new File(day2, "PIC/11.00.00.jpg"));
		// Fills the recording with (i * 7) truncated to a byte, e.g. i = 37 gives 259, stored as
		// 3; a non-constant pattern lets assertArrayEquals catch a resumed download that appends
		// at the wrong offset.
		for (int i = 0; i < m_video.length; i++) {
			m_video[i] = (byte) (i * 7);
		}
		write(new File(day1, "REC/10.05.00.dav"), m_video);
	}

	/**
	 * Writes a real 320x240 JPEG at quality 80, so the thumbnails the file list makes from it come
	 * from a decodable image.
	 */
	private static void jpeg(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
	}

	/**
	 * Writes the bytes, replacing any file already at that path; the cancel setup relies on this
	 * to lay down a partial cache.
	 */
	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** Local files ▸ "log in to the cloud disk": the login screen. */
	private CloudDiskLoginActivity openLogin(MainActivity main) throws Exception {
		// JobScreens.menu picks the Local files entry from the main menu and returns the fragment
		// it shows.
		LocalFileFragment tab = (LocalFileFragment) JobScreens.menu(main, R.string.fun_local_files);
		// Lets the fragment transaction commit, so the child fragment's view exists before the
		// lookup below.
		ShadowLooper.idleMainLooper();
		tab.getChildFragmentManager().findFragmentById(R.id.fragment_content).getView()
				.findViewById(R.id.login_cloud_disk).performClick();
		// Robolectric only records the started Intent; building the login activity from it with
		// setup() runs it through create, start and resume.
		Intent login = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CloudDiskLoginActivity.class, login).setup().get();
	}

	/**
	 * Types the account and password and taps login, returning once the screen has either raised a
	 * toast or started the next activity.
	 */
	private static void login(CloudDiskLoginActivity a, String account, String password) throws Exception {
		((EditText) a.findViewById(R.id.cloud_disk_account_number)).setText(account);
		((EditText) a.findViewById(R.id.cloud_disk_password)).setText(password);
		// Clears earlier toasts, so the wait below and the callers' checks see only a toast raised
		// by this tap.
		ShadowToast.reset();
		a.findViewById(R.id.cloud_disk_login).performClick();
		// peek rather than get leaves the started Intent in place, so the caller can still take it
		// with getNextStartedActivity.
		JobScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null);
	}

	/**
	 * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter, whose
	 * count includes those views; unwrapping counts only the data rows.
	 */
	private static int rows(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	@Test
	public void logsInRemembersAndBrowsesDeviceAndChannelFolders() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		cloudAccount();
		MainActivity main = AppStart.launch();
		CloudDiskLoginActivity a = openLogin(main);
		assertEquals("Dropbox", ((TextView) a.findViewById(R.id.cloud_disk_type_text)).getText().toString());

		// A single space counts as no password and gets the empty-password toast.
		login(a, "me@example", " ");
		assertEquals(a.getString(R.string.cloud_disk_password_null), ShadowToast.getTextOfLatestToast());
		// A non-blank wrong password reaches the account check and gets the login-failed toast.
		login(a, "me@example", "wrong");
		assertEquals(a.getString(R.string.cloud_disk_login_fail), ShadowToast.getTextOfLatestToast());

		// Ticked before the successful login, so that login saves the account and password that
		// the fresh screen below shows filled in.
		a.findViewById(R.id.cloud_disk_is_autologin).performClick(); // remember the password
		login(a, "me@example", "secret");
		Intent devices = shadowOf(a).getNextStartedActivity();
		assertEquals("Dropbox", devices.getStringExtra("type"));
		// A second login screen built without an Intent shows what the first one saved.
		CloudDiskLoginActivity again = Robolectric.buildActivity(CloudDiskLoginActivity.class).setup().get();
		assertEquals("me@example", ((TextView) again.findViewById(R.id.cloud_disk_account_number)).getText().toString());
		assertEquals("secret", ((TextView) again.findViewById(R.id.cloud_disk_password)).getText().toString());

		// The device list fills in the background; waiting for one row means the account's single
		// device folder was read.
		CloudDiskDeviceActivity d = Robolectric.buildActivity(CloudDiskDeviceActivity.class, devices).setup().get();
		final ListView deviceList = (ListView) d.findViewById(R.id.cloud_device_list);
		JobScreens.idleUntil(() -> rows(deviceList) == 1);
		assertEquals("Demo", ((TextView) deviceList.getAdapter().getView(0, null, deviceList).findViewById(R.id.cloud_device_name)).getText().toString());
		// Position 0 is the device row; the clicked view may be null because the screen uses only
		// the position.
		deviceList.performItemClick(null, 0, 0);
		Intent channels = shadowOf(d).getNextStartedActivity();
		// Paths are relative to the account home and start with "/".
		assertEquals("/Demo", channels.getStringExtra("devicePath"));

		CloudDiskChannelActivity c = Robolectric.buildActivity(CloudDiskChannelActivity.class, channels).setup().get();
		final ListView channelList = (ListView) c.findViewById(R.id.cloud_channel_list);
		JobScreens.idleUntil(() -> rows(channelList) == 2); // "All" first, then each channel
		// Row 1, since row 0 is the "All" entry.
		assertEquals("Channel 01", ((TextView) channelList.getAdapter().getView(1, null, channelList).findViewById(R.id.cloud_channel_name)).getText().toString());
		channelList.performItemClick(null, 1, 0);
		Intent files = shadowOf(c).getNextStartedActivity();
		assertEquals(CloudFileListActivity.class.getName(), files.getComponent().getClassName());
		// One chosen channel yields a single path in channelPaths.
		assertEquals("/Demo/Channel 01", files.getStringExtra("channelPaths"));
	}

	/** Logged in to the account, the files of the demo device's channel 1, as the channel screen opens them. */
	private CloudFileListActivity openFiles() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		cloudAccount();
		CloudDiskLoginActivity a = openLogin(AppStart.launch());
		login(a, "me@example", "secret");
		Intent files = new Intent(a, CloudFileListActivity.class).putExtra("type", "Dropbox")
				.putExtra("channelPaths", "/Demo/Channel 01");
		return Robolectric.buildActivity(CloudFileListActivity.class, files).setup().get();
	}

	@Test
	public void listsDownloadsResumesDeletesAndSharesCloudFiles() throws Exception {
		CloudFileListActivity f = openFiles();
		final ListView list = (ListView) f.findViewById(R.id.cloud_device_file_download_list);
		// Three rows: the picture of each day and the one recording.
		JobScreens.idleUntil(() -> rows(list) == 3);
		assertEquals(3, rows(list)); // both days, pictures and recordings
		// Rows are taken from the wrapped adapter, so positions 0 to 2 are data rows and not
		// headers.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Asking the adapter for each row's view is what starts that row's thumbnail fetch.
		for (int i = 0; i < 3; i++) {
			rows.getView(i, null, list);
		}
		// Thumbnails go to the hidden .thumbnail folder under snapshot, under the same name as the
		// cloud file.
		final File thumbnails = new File(m_sdcard, "snapshot/.thumbnail");
		// each row fetches its thumbnail on a thread of its own, so either may come first
		JobScreens.idleUntil(() -> new File(thumbnails, "11.00.00.jpg").exists() && new File(thumbnails, "10.00.00.jpg").exists());

		// a download cancelled earlier left the first part of the recording
		File cache = new File(m_sdcard, "snapshot/video/10.05.00.dav.davcache");
		// The first 1000 bytes of the recording as a leftover .davcache; the download has to
		// append the remaining 306,200 bytes for the final file to equal m_video, and then remove
		// the cache.
		write(cache, java.util.Arrays.copyOf(m_video, 1000));
		f.findViewById(R.id.device_file_download_title_right).performClick(); // select all
		f.findViewById(R.id.file_download).performClick();
		final File dav = new File(m_sdcard, "snapshot/video/10.05.00.dav");
		// Both the recording and the second day's picture have to exist before the checks run.
		JobScreens.idleUntil(() -> dav.exists() && new File(m_sdcard, "snapshot/11.00.00.jpg").exists());
		assertArrayEquals(m_video, Files.readAllBytes(dav.toPath()));
		assertFalse(cache.exists());
		// Pictures land directly in snapshot, recordings in snapshot/video.
		assertTrue(new File(m_sdcard, "snapshot/10.00.00.jpg").length() > 0);
		assertTrue(new File(m_sdcard, "snapshot/video/10.05.00.jpg").exists()); // the recording's picture

		// The same title button toggles, so a second tap clears the selection.
		f.findViewById(R.id.device_file_download_title_right).performClick(); // none
		// Only row 0 is ticked now, so share and delete below act on that one file.
		rows.getView(0, null, list).findViewById(R.id.cloud_file_checked).performClick();
		f.findViewById(R.id.file_share).performClick();
		// The share dialog lists its targets in a grid; position 0 is used to copy the link.
		GridView apps = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_grid);
		// Cleared so the wait below ends only on the toast the copy raises.
		ShadowToast.reset();
		apps.performItemClick(null, 0, 0); // copy the link
		JobScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The copied link follows the success text and is a file: URL, as the cloud files lie on
		// the local disk.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(f.getString(R.string.local_file_cloud_copy_success) + "file:"));

		f.findViewById(R.id.file_delete).performClick();
		// Deletion happens only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reloads from the cloud and drops the deleted file.
		JobScreens.idleUntil(() -> rows(list) == 2);
		assertEquals(2, rows(list));
		// Row 0 was the first day's picture; its removal from the account folder shows the delete
		// reached the cloud side.
		assertFalse(new File(m_home, "Demo/Channel 01/2026-12-14/PIC/10.00.00.jpg").exists());
	}

	@Test
	public void cancelStopsTheDownloadMidFileAndKeepsThePartForResuming() throws Exception {
		CloudFileListActivity f = openFiles();
		final ListView list = (ListView) f.findViewById(R.id.cloud_device_file_download_list);
		JobScreens.idleUntil(() -> rows(list) == 3);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < 3; i++) { // the recording only
			View row = rows.getView(i, null, list);
			// Rows are matched by name, so the test does not depend on where the recording sits in
			// the list.
			if (((TextView) row.findViewById(R.id.cloud_file_name)).getText().toString().contains("10.05.00")) {
				row.findViewById(R.id.cloud_file_checked).performClick();
			}
		}
		// While ShadowCloudClient.network holds this latch, the download is held back, which lets
		// the test cancel with only part of the file written.
		final CountDownLatch network = new CountDownLatch(1);
		ShadowCloudClient.network = network;
		try {
			f.findViewById(R.id.file_download).performClick();
			final File cache = new File(m_sdcard, "snapshot/video/10.05.00.dav.davcache");
			JobScreens.idleUntil(() -> cache.length() > 0); // the first chunk is in
			// Taken before the cancel, so the check below looks at the progress dialog and not a
			// later one.
			final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			// The cancel tap below blocks until the download ends, and the held download cannot
			// end until the latch opens; this thread opens it 300 ms later, so the test does not
			// hang.
			new Thread(() -> {
				try {
					Thread.sleep(300); // the tap below stops the download first
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared.
					Thread.currentThread().interrupt();
				}
				network.countDown();
			}).start();
			progress.findViewById(R.id.cancle_download).performClick(); // waits for the download to end
			// The cancelled download closes its progress dialog.
			assertFalse(progress.isShowing());
			// A cancelled download never produces the finished file.
			assertFalse(new File(m_sdcard, "snapshot/video/10.05.00.dav").exists());
			// The cache holds more than nothing but less than the whole recording, so a later
			// download can resume from it.
			assertTrue(cache.length() > 0 && cache.length() < m_video.length);
		} finally {
			// Clears the static hook so later tests download unheld; counting down again is
			// harmless if the latch is already open.
			ShadowCloudClient.network = null;
			network.countDown();
		}
	}
}
