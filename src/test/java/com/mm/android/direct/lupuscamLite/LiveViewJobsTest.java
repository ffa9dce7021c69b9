/*
 * Launches the app, opens the demo device's four channels through the device list, and then drives
 * live view with clicks and hand-built touch events. Each test checks the files written under the
 * snapshot folder, toasts, how many window views are visible, and RealplayerManager's players. The
 * helpers are static so LiveViewDeviceJobsTest can reuse them. Each test starts with the card
 * mounted and earlier pictures and records deleted, and ends with closeAll, because the managers
 * and the folder outlive a single test in one JVM. Playback runs on the app's own threads, so the
 * tests wait by idling the main looper or by polling a label.
 */
package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.manager.LoginHandleManager;
import com.mm.android.manager.RealplayerManager;

/** Live-view jobs driven from the app's start against the stand-in device: channels, memory, snapshot, record, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobsTest {

	@Before
	public void setUp() {
		// The card-less test sets UNMOUNTED itself, so every test starts from a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the snapshot folder is fixed when the class loads, so it is shared by the tests of one JVM
		for (String sub : new String[] { "", "video" }) {
			// Four combinations are cleared: pictures and records in the root folder and in
			// "video", so that counts such as "exactly one .dav" hold.
			for (String ext : new String[] { "jpg", "dav" }) {
				for (File f : files(sub, ext)) {
					f.delete();
				}
			}
		}
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** As the app's exit does: windows closed, devices logged out; the managers outlive one test, so their handles go too. */
	static void closeAll() {
		// The finally block still runs StandIns.stopAll when closing players or logging out
		// throws.
		try {
			RealplayerManager.instance().removeAllPlayers();
			// Logging out alone leaves the entries in loginHandles, so the next line empties that
			// map by reflection.
			LoginHandleManager.instance().logoutAllDevice();
			((Map<?, ?>) ReflectionHelpers.getField(LoginHandleManager.instance(), "loginHandles")).clear();
		} finally {
			StandIns.stopAll();
		}
	}

	/** Waits up to 10 s for the label of window view i to start with text. */
	static String waitLabel(Activity main, int window, String prefix) throws Exception {
		// window is 0-based: index 0 is the view R.id.window1.
		TextView label = (TextView) main.findViewById(windowId(window)).findViewById(R.id.preview_text);
		// The sleep lets background threads deliver names, and idling runs the label updates they
		// post; 200 rounds of 50 ms is about 10 s. If nothing matches, the last text is returned
		// and the caller's assertion fails.
		for (int i = 0; i < 200 && !label.getText().toString().startsWith(prefix); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return label.getText().toString();
	}

	/** "device-channel": the demo device's channel n, named by the device (or "Channel 0n" before its names came). */
	static void assertLabel(Activity main, int window, int channel) throws Exception {
		String label = waitLabel(main, window, "Demo-");
		// The regex "0?" accepts both "Channel 3" and "Channel 03".
		assertTrue(label, label.matches("Demo-Channel 0?" + channel));
	}

	/** Taps the first row of the device list whose text matches. */
	static void clickRow(ListView rows, String regex) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// A fresh row is built with a null convertView only to read its text; position and id
			// are both passed as i.
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.device_item_desc)).getText().toString().matches(regex)) {
				rows.performItemClick(row, i, i);
				return;
			}
		}
		// Reached only when no row matched, including an empty adapter.
		throw new AssertionError("no row " + regex);
	}

	static int windowId(int i) {
		// Valid for 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
		return new int[] { R.id.window1, R.id.window2, R.id.window3, R.id.window4, R.id.window5, R.id.window6,
				R.id.window7, R.id.window8, R.id.window9, R.id.window10, R.id.window11, R.id.window12, R.id.window13,
				R.id.window14, R.id.window15, R.id.window16 }[i];
	}

	static View surface(Activity main, int window) {
		return main.findViewById(windowId(window)).findViewById(R.id.preview_surface);
	}

	static void touch(View v, int action, float x, float y, long down, long at) {
		// The event is taken from MotionEvent's pool, so it is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A one-finger swipe from (x1,y1) to (x2,y2) in 40 ms: a fling for the gesture detector. */
	static void swipe(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x1, y1, t, t);
		// A midpoint move at 20 ms. For example, swipe(v, 300, 100, 100, 100) covers 200 px to the
		// left in 40 ms, fast enough to count as a fling.
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, t, t + 20);
		touch(v, MotionEvent.ACTION_UP, x2, y2, t, t + 40);
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		// Two taps of 30 ms each, starting 100 ms apart, so the second comes soon enough to form a
		// double tap.
		touch(v, MotionEvent.ACTION_DOWN, 10, 10, t, t);
		touch(v, MotionEvent.ACTION_UP, 10, 10, t, t + 30);
		touch(v, MotionEvent.ACTION_DOWN, 10, 10, t + 100, t + 100);
		touch(v, MotionEvent.ACTION_UP, 10, 10, t + 100, t + 130);
	}

	/** Taps v where it is shown: a finger's touch at its centre, dispatched from the window as the screen does. */
	static void tapShown(View v) throws Exception {
		// Idling first lets pending layout place v, so that its window location and size are
		// current.
		idle(100);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Sent to the root view so the hierarchy routes the touch by coordinates and reaches v
		// only if v is laid out and on top. For example, v at (40,500) and 60x60 in size is
		// touched at (70,530).
		touch(v.getRootView(), MotionEvent.ACTION_DOWN, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, t, t);
		touch(v.getRootView(), MotionEvent.ACTION_UP, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, t, t);
		// Runs what the click posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	static int visibleChildren(ViewGroup group) {
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			// Only VISIBLE counts; INVISIBLE and GONE children add 0.
			n += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	static int visibleWindows(Activity main) {
		int n = 0;
		// There are always sixteen window views; the layout mode hides the rest.
		for (int i = 0; i < 16; i++) {
			n += main.findViewById(windowId(i)).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	/** Title-right → device list (multiopen) → tap the demo device → start preview → back with gIds. */
	static void openAllChannelsOfDemo(MainActivity main) throws Exception {
		main.findViewById(R.id.title_right_image).performClick();
		// Robolectric records the start instead of running it; getNextStartedActivity takes that
		// intent off the queue.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("multiopen", open.getStringExtra("type"));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.list_tree);
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			View row = devices.getAdapter().getView(i, null, devices);
			if ("Demo".equals(((TextView) row.findViewById(R.id.device_item_desc)).getText().toString())) {
				// Taps the arrow of each row whose text is exactly "Demo".
				row.findViewById(R.id.device_arrow).performClick();
			}
		}
		// Starting preview must finish the list with a result, which is checked next.
		list.findViewById(R.id.start_parent).performClick();
		assertTrue(list.isFinishing());
		// Delivers the list's result to main as the framework would, and that starts the channels'
		// playback.
		shadowOf(main).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** The app started, the demo device's four channels open and their video coming. */
	static MainActivity launchPlaying() throws Exception {
		MainActivity main = AppStart.launch();
		openAllChannelsOfDemo(main);
		for (int w = 0; w < 4; w++) {
			// Window w must show channel w + 1.
			assertLabel(main, w, w + 1);
		}
		// Gives the video a second to arrive before the tests use it.
		idle(1000);
		// a person taps the first-run guides away ("Tap to continue")
		for (int guide : new int[] { R.id.guide_livepreview_layout, R.id.guide_playview_layout_1 }) {
			// Guides appear only on a first run, so each one is tapped only when it is shown.
			if (main.findViewById(guide).isShown()) {
				main.findViewById(guide).performClick();
			}
		}
		return main;
	}

	/** Files named by time stamp in the snapshot folder (LivePreviewFragment.PICTUREPATH) or in its sub-folder. */
	static File[] files(String sub, final String ext) {
		// The folder is a private static field of LivePreviewFragment, so it is read by
		// reflection.
		String root = ReflectionHelpers.getStaticField(LivePreviewFragment.class, "PICTUREPATH");
		File[] found = new File(root, sub).listFiles(new FileFilter() {
			public boolean accept(File f) {
				// Fourteen digits then the extension, so other files in the folder are ignored.
				return f.isFile() && f.getName().matches("\\d{14}\\." + ext);
			}
		});
		// listFiles gives null when the folder does not exist yet; an empty array keeps the
		// callers' length checks simple.
		return found == null ? new File[0] : found;
	}

	static boolean isJpeg(File f) throws Exception {
		byte[] head = new byte[2];
		FileInputStream in = new FileInputStream(f);
		in.read(head);
		in.close();
		// Bytes are signed in Java, so each is masked before it is compared with the JPEG start
		// marker FF D8.
		return (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8;
	}

	@Test
	public void snapshotWritesAJpegUnderTheSnapshotFolderOnlyWithACard() throws Exception {
		MainActivity main = launchPlaying();
		// Unmounted only after launch, so preview is already playing when capture is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		main.findViewById(R.id.menu_capture).performClick();
		idle(100);
		assertEquals(main.getString(R.string.common_msg_no_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(0, files("", "jpg").length);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.menu_capture).performClick();
		// Read right after the click with no idle, so the picture must be written during the click
		// itself.
		File[] shots = files("", "jpg");
		assertEquals(1, shots.length);
		assertTrue(isJpeg(shots[0]));
	}

	@Test
	public void burstModeTakesThreePicturesOneASecond() throws Exception {
		// Written before launch so the app reads burst mode (captureMode 1) when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("dss_config", 0).edit().putInt("captureMode", 1).commit();
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_capture).performClick();
		// 3.5 s covers three pictures a second apart; names are per second, so faster pictures
		// would share a name.
		idle(3500);
		File[] shots = files("", "jpg");
		assertEquals(3, shots.length);
		for (File f : shots) {
			assertTrue(isJpeg(f));
		}
	}

	@Test
	public void recordWritesADavAndItsThumbnail() throws Exception {
		// The shadow reports 50000 available blocks on the card, enough for recording to start.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_record).performClick();
		idle(1500);
		main.findViewById(R.id.menu_record).performClick();
		File[] thumbs = files("video", "jpg");
		File[] videos = files("video", "dav");
		assertEquals(1, videos.length);
		assertEquals(1, thumbs.length);
		assertTrue(isJpeg(thumbs[0]));
		// Thumbnail and record share one time-stamp name and differ only in extension.
		assertEquals(videos[0].getName().replace(".dav", ""), thumbs[0].getName().replace(".jpg", ""));
		long size = videos[0].length();
		assertTrue("size " + size, size > 0);
		// Another 500 ms without any growth shows that the second click stopped writing.
		idle(500);
		assertEquals("stopped: the file grows no more", size, videos[0].length());
	}

	@Test
	public void recordIsRefusedWithoutThirtyMegabytesFree() throws Exception {
		// Only 5000 available blocks, which the record check treats as below its free-space
		// minimum.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 5000, 5000);
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_record).performClick();
		idle(200);
		assertEquals(main.getString(R.string.common_msg_sdcard_full), ShadowToast.getTextOfLatestToast());
		assertEquals(0, files("video", "dav").length);
	}

	@Test
	public void memorySwitchSavesAndClosesThenRestoresTheLastChannels() throws Exception {
		MainActivity main = launchPlaying();
		// Nine windows first, so the memory switch saves that layout.
		main.findViewById(R.id.home_nine_windows).performClick();
		idle(200);
		main.findViewById(R.id.home_memory_switch).performClick();
		idle(300);
		// Memory switch closes the players: slot 0 is empty and its label is cleared.
		assertNull(RealplayerManager.instance().getPlayerItem(0));
		assertEquals("", ((TextView) main.findViewById(R.id.window1).findViewById(R.id.preview_text)).getText().toString());
		// Going back to four windows shows that the restore brings back the saved layout rather
		// than the current one.
		main.findViewById(R.id.home_four_windows).performClick();
		idle(200);
		// restored in the saved layout (nine windows), each channel in its window
		main.findViewById(R.id.home_memory_switch).performClick();
		for (int w = 0; w < 4; w++) {
			assertLabel(main, w, w + 1);
		}
		assertEquals(9, visibleWindows(main));
	}

	/** Turned to landscape, the window-mode button cycles four, nine and sixteen windows. */
	@Test
	public void landscapeWindowModeButtonCycles() throws Exception {
		MainActivity main = AppStart.launch();
		// Adds the landscape qualifier; the activity is not recreated, so onConfigurationChanged
		// is called by hand.
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		idle(200);
		View mode = main.findViewById(R.id.menu_hor_window_mode);
		// Starting from four windows, each tap steps to 9, then 16, then back to 4.
		int[] expected = { 9, 16, 4 };
		for (int n : expected) {
			mode.performClick();
			idle(200);
			assertEquals(n, visibleWindows(main));
		}
	}

	/** Long-press a channel in the device list: a home-screen shortcut; launching it plays that channel. */
	@Test
	public void shortcutToAChannelPlaysIt() throws Exception {
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.title_right_image).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, open).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_tree);
		// Tapping the device row expands its channel rows.
		clickRow(rows, "Demo");
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.device_item_desc)).getText().toString().matches("Channel 0?3")) {
				// The listener is called directly with the row, and must report the long click as
				// handled.
				assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, row, i, i));
			}
		}
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The shortcut request is the last broadcast sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertTrue(install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME).matches("Channel 0?3"));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		// A new MainActivity started from the shortcut's intent must play channel 3 in its first
		// window.
		MainActivity fromHome = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
		assertLabel(fromHome, 0, 3);
	}

	@Test
	public void openChannelsFromTheDeviceListPlaysEachWindow() throws Exception {
		MainActivity main = AppStart.launch();
		openAllChannelsOfDemo(main);
		for (int w = 0; w < 4; w++) {
			assertLabel(main, w, w + 1);
		}
		main.findViewById(R.id.home_nine_windows).performClick();
		idle(200);
		assertEquals(9, visibleWindows(main));
		main.findViewById(R.id.home_sixteen_windows).performClick();
		idle(200);
		assertEquals(16, visibleWindows(main));
		main.findViewById(R.id.home_four_windows).performClick();
		idle(200);
		assertEquals(4, visibleWindows(main));
		assertLabel(main, 3, 4);

		// one window (double tap), next page by a swipe to the left, back to four windows
		doubleTap(surface(main, 0));
		// One window shown, and one page dot per open channel.
		idle(200);
		assertEquals(1, visibleWindows(main));
		assertEquals("a page dot per window", 4, visibleChildren((ViewGroup) main.findViewById(R.id.realplay_switch)));
		// A swipe to the left pages to the next channel: channel 2 now fills the single window.
		swipe(surface(main, 0), 300, 100, 100, 100);
		idle(1500);
		assertLabel(main, 0, 2);
		doubleTap(surface(main, 0));
		idle(200);
		assertEquals(4, visibleWindows(main));

		// close window 1 by dragging it onto the delete bar at the top
		assertLabel(main, 1, 2);
		View w1 = surface(main, 1);
		// Selects the window, presses at y 300 and long-presses to start the drag, then moves far
		// above the screen to drop it on the delete bar.
		w1.performClick();
		long t = SystemClock.uptimeMillis();
		touch(w1, MotionEvent.ACTION_DOWN, 50, 300, t, t);
		w1.performLongClick();
		touch(w1, MotionEvent.ACTION_MOVE, 50, -2000, t, t + 100);
		touch(w1, MotionEvent.ACTION_UP, 50, -2000, t, t + 200);
		idle(300);
		assertNull(RealplayerManager.instance().getPlayerItem(1));
		assertEquals("", ((TextView) main.findViewById(R.id.window2).findViewById(R.id.preview_text)).getText().toString());

		// the empty window's "+" opens the list for one channel: channel 2 goes back into it
		main.findViewById(R.id.window2).findViewById(R.id.preview_icon).performClick();
		// The empty window opens the list in "singleopen" mode, so one channel goes back into that
		// window.
		Intent single = shadowOf(main).getNextStartedActivity();
		assertEquals("singleopen", single.getStringExtra("type"));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, single).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_tree);
		clickRow(rows, "Demo");
		// The channel rows exist only after the previous line has expanded Demo.
		clickRow(rows, "Channel 0?2");
		shadowOf(main).receiveResult(single, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertLabel(main, 1, 2);
		assertNotNull(RealplayerManager.instance().getPlayerItem(1));
	}
}
