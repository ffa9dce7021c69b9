/*
 * Robolectric tests of remote playback against StandIns.device, reached through the playback tab
 * that Screens.menu opens. pick walks PlayBackDeviceListActivity, DeviceListActivity and
 * DateActivity, passing each result back by hand with receiveResult. The tests then watch
 * DVRSeekBar progress, the title text and the files written into the folder from PhoneStorage.
 * Position reports reach the bar from work outside the main looper, so the tests mix real
 * Thread.sleep with idleMainLooper. tearDown calls StandIns.stopAll after every test.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

/** Remote playback from the menu (by time, pictures) against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
	private File m_sdcard;

	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	/** Walks the picker the window icon opens: the Demo device's first channel, then the day and times. */
	static void pick(Activity host, Calendar day, int startHour, int endHour) {
		// The minutes of both times are set to 0.
		pick(host, day, startHour, 0, endHour, 0);
	}

	static void pick(Activity host, Calendar day, int startHour, int startMinute, int endHour, int endMinute) {
		// Must be called straight after the click that opened the picker, since it takes the
		// host's next activity started for a result.
		Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(PlayBackDeviceListActivity.class.getName(), open.getComponent().getClassName());
		PlayBackDeviceListActivity picker = Robolectric.buildActivity(PlayBackDeviceListActivity.class, open).setup().get();

		Intent listIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_tree);
		int demo = row(rows, "Demo");
		// The Demo row is clicked first, then the row just after it, which the summary above names
		// as Demo's first channel.
		rows.performItemClick(null, demo, 0);
		rows.performItemClick(null, demo + 1, 0);
		assertTrue(list.isFinishing());
		shadowOf(picker).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		Intent dateIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
		DateActivity date = Robolectric.buildActivity(DateActivity.class, dateIntent).setup().get();
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		// date_ok is pressed twice: once after the date, then again after the times. DateActivity
		// is expected to finish only after the second press.
		date.findViewById(R.id.date_ok).performClick();
		TimePicker start = (TimePicker) date.findViewById(R.id.timePicker);
		TimePicker end = (TimePicker) date.findViewById(R.id.timePicker2);
		start.setCurrentHour(startHour);
		start.setCurrentMinute(startMinute);
		end.setCurrentHour(endHour);
		end.setCurrentMinute(endMinute);
		date.findViewById(R.id.date_ok).performClick();
		assertTrue(date.isFinishing());
		shadowOf(picker).receiveResult(dateIntent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
		assertTrue(picker.isFinishing());
		// The results travel back in order: list to picker, date to picker, then picker to host.
		shadowOf(host).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * Builds each row from the adapter with no view to reuse, so rows not on screen are searched
	 * too. It returns the adapter position of the first row whose text matches, and throws when
	 * none does.
	 */
	static int row(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			TextView desc = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.device_item_desc);
			if (desc != null && text.equals(desc.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Calendar.add moves across month and year ends, so on the first of a month this gives the
	 * last day of the previous month.
	 */
	static Calendar yesterday() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c;
	}

	/**
	 * A failing check prints the fragment that was found instead.
	 */
	private static PlayBackTabFragment openPlayback(MainActivity main) {
		Fragment f = Screens.menu(main, R.string.fun_playback);
		assertTrue(String.valueOf(f), f instanceof PlayBackTabFragment);
		return (PlayBackTabFragment) f;
	}

	@Test
	public void playsARecordingByTimeWithItsControls() throws Exception {
		// The storage is prepared with 1024 MB free.
		m_sdcard = PhoneStorage.prepare(1024);
		MainActivity main = AppStart.launch();
		PlayBackTabFragment tab = openPlayback(main);
		final View page = tab.getChildFragmentManager().findFragmentById(R.id.fragment_content).getView();
		page.findViewById(R.id.preview_icon).performClick();
		pick(main, yesterday(), 10, 11);
		final TextView title = (TextView) page.findViewById(R.id.preview_text);
		final DVRSeekBar seek = (DVRSeekBar) page.findViewById(R.id.playBackSeekBar);
		// Progress counts seconds from the start of the picked hour, so 0 to 60 means the first
		// minute is playing.
		JobScreens.idleUntil(() -> seek.getProgress() > 0);
		assertEquals("Demo - Channel 01", title.getText().toString());
		assertTrue(seek.getProgress() > 0 && seek.getProgress() < 60);

		page.findViewById(R.id.playBackPlay).performClick(); // pause
		// settle, 1.5 s of real time and an idle: if the bar has moved less than 0.1, the pause
		// held.
		float paused = settle(seek);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(paused, seek.getProgress(), 0.1);
		page.findViewById(R.id.playBackPlay).performClick(); // go on
		JobScreens.idleUntil(() -> seek.getProgress() > paused);
		assertTrue(seek.getProgress() > paused);

		page.findViewById(R.id.playBackframe).performClick(); // one frame at a time
		float frame = settle(seek);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		// In frame mode the bar advances less than 1.5 in that time.
		assertTrue(seek.getProgress() - frame < 1.5f);
		page.findViewById(R.id.playBackfast).performClick();
		assertEquals("Demo - Channel 01 - 2x", title.getText().toString());
		// From 2x, two slow taps step down to 1/2x, and the fast tap after them moves one step up
		// again before the drag.
		page.findViewById(R.id.playBackslow).performClick();
		page.findViewById(R.id.playBackslow).performClick();
		assertEquals("Demo - Channel 01 - 1/2x", title.getText().toString());
		page.findViewById(R.id.playBackfast).performClick();

		// drag the seek bar to its middle: half of the hour shown, 10:30
		float x = seek.getWidth() / 2f;
		// Down and up at the same x, so the bar sees a tap at its middle rather than a drag.
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		JobScreens.idleUntil(() -> seek.getProgress() > 1800 && seek.getProgress() < 1900); // the touch itself sets 1800
		assertTrue(String.valueOf(seek.getProgress()), seek.getProgress() > 1800 && seek.getProgress() < 1900);

		File snapshot = new File(m_sdcard, "snapshot");
		page.findViewById(R.id.playback_menucamera).performClick();
		// One capture writes exactly one .jpg into snapshot.
		assertEquals(1, snapshot.listFiles((d, n) -> n.endsWith(".jpg")).length);
		page.findViewById(R.id.playback_menurecord).performClick();
		// Records for 1.5 s of real time, then stops. The test expects one non-empty .dav clip and
		// a .jpg of the same base name next to it.
		Thread.sleep(1500);
		page.findViewById(R.id.playback_menurecord).performClick();
		File[] clip = new File(snapshot, "video").listFiles((d, n) -> n.endsWith(".dav"));
		assertEquals(1, clip.length);
		assertTrue(clip[0].length() > 0);
		assertTrue(new File(clip[0].getPath().replace(".dav", ".jpg")).exists());
	}

	@Test
	public void playbackRefusesLowSpaceAndSaysWhenARangeHasNoRecord() throws Exception {
		// With 20 MB free, the menu entry is refused with the storage-full toast and the live
		// preview stays in place.
		m_sdcard = PhoneStorage.prepare(20);
		MainActivity main = AppStart.launch();
		Screens.menu(main, R.string.fun_playback);
		assertEquals(main.getString(R.string.common_msg_sdcard_full), ShadowToast.getTextOfLatestToast());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment) instanceof LivePreviewFragment);

		// With the space raised to 1024 MB, the tab opens.
		PhoneStorage.setFree(1024);
		View page = openPlayback(main).getChildFragmentManager().findFragmentById(R.id.fragment_content).getView();
		final TextView title = (TextView) page.findViewById(R.id.preview_text);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		page.findViewById(R.id.preview_icon).performClick();
		// Tomorrow has no recording, so the title starts with the no-record text followed by the
		// device and channel.
		pick(main, tomorrow, 10, 11);
		JobScreens.idleUntil(() -> title.getText().length() > 0);
		assertEquals(main.getString(R.string.pb_no_record) + " - Demo - Channel 01", title.getText().toString());

		PhoneStorage.setFree(20); // the space went while the picker was open
		// Clearing the toasts means the wait below only ends on a new toast.
		ShadowToast.reset();
		page.findViewById(R.id.preview_icon).performClick();
		pick(main, yesterday(), 10, 11);
		JobScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.common_msg_sdcard_full), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void picturePlaybackShowsTheDaysPicturesOneByOne() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		MainActivity main = AppStart.launch();
		PlayBackTabFragment tab = openPlayback(main);
		// The photo tag switches the tab to picture playback, and the idle lets that page replace
		// the previous one.
		tab.getView().findViewById(R.id.tag_photo).performClick();
		ShadowLooper.idleMainLooper();
		final View page = tab.getChildFragmentManager().findFragmentById(R.id.fragment_content).getView();
		final android.widget.ImageView source = (android.widget.ImageView) page.findViewById(R.id.source);
		source.performClick();
		// The range runs from 10:00 to 10:10 yesterday.
		pick(main, yesterday(), 10, 0, 10, 10);
		final File pictures = new File(m_sdcard, "playback");
		final DVRSeekBar seek = (DVRSeekBar) page.findViewById(R.id.playBackSeekBar);
		// Pictures are written into the playback folder. The wait ends once at least three have
		// arrived and the bar has reached 20.
		JobScreens.idleUntil(() -> count(pictures) >= 3 && seek.getProgress() >= 20);
		assertTrue(count(pictures) >= 3);
		assertNotNull(source.getDrawable());
		assertEquals("10:00:00", ((TextView) page.findViewById(R.id.playBackStartTime)).getText().toString());
		assertEquals("10:10:00", ((TextView) page.findViewById(R.id.playBackEndTime)).getText().toString());

		page.findViewById(R.id.playBackPlay).performClick(); // pause
		float paused = settle(seek);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(paused, seek.getProgress(), 0.1);
		// Seeking to the next picture while paused.
		page.findViewById(R.id.playBackSeekNext).performClick();
		ShadowLooper.idleMainLooper();

		File snapshot = new File(m_sdcard, "snapshot");
		int before = count(snapshot);
		// The capture adds exactly one .jpg to the snapshot folder.
		page.findViewById(R.id.menucapture).performClick();
		assertEquals(before + 1, count(snapshot));

		// the large picture alone at first; switch shows the three small views of it too, which zoom
		assertEquals(View.GONE, page.findViewById(R.id.gesture1_parent).getVisibility());
		page.findViewById(R.id.menuswitch).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.gesture1_parent).getVisibility());
		page.findViewById(R.id.gesture1_parent).performClick();
		ShadowLooper.idleMainLooper(); // laid out
		View small = page.findViewById(R.id.gesture1);
		page.findViewById(R.id.zoomout).performClick(); // enlarges the chosen small view
		// mCurrentScale is read by reflection. The test expects 2 after zoomout and 1 again after
		// zoomin.
		assertEquals(2f, (float) ReflectionHelpers.getField(small, "mCurrentScale"), 0);
		page.findViewById(R.id.zoomin).performClick();
		assertEquals(1f, (float) ReflectionHelpers.getField(small, "mCurrentScale"), 0);
		page.findViewById(R.id.menuswitch).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.gesture1_parent).getVisibility());
	}

	/**
	 * File.list returns null when the folder does not exist, which counts as 0.
	 */
	private static int count(File dir) {
		String[] jpgs = dir.list((d, n) -> n.endsWith(".jpg"));
		return jpgs == null ? 0 : jpgs.length;
	}

	/** Lets position reports in flight arrive, then gives the bar's position. */
	private static float settle(DVRSeekBar seek) throws Exception {
		// 300 ms of real time is the allowance for reports in flight, and the idle then delivers
		// them to the bar.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		return seek.getProgress();
	}
}
