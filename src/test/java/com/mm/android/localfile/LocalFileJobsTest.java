/*
 * Fills a prepared storage folder with recordings and snapshots, launches the app and works the
 * local files tab: playback with its controls, sharing, MP4 export, deletion and the photo viewer.
 * Each recording is a .dav file of StandInDevice.mediaFrame frames with a .jpg of the same name
 * beside it. The tab shows its lists in a child fragment inside fragment_content, so the grids are
 * looked up there. Playback and export progress arrive over time, so the tests poll with
 * JobScreens.idleUntil or sleep and idle the main looper before reading views. Native graphics
 * mode lets bitmaps be compressed to real JPEG bytes.
 */
package com.mm.android.localfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.AppStart;
import com.mm.android.direct.lupuscamLite.DVRSeekBar;
import com.mm.android.direct.lupuscamLite.FilePlayBackActivity;
import com.mm.android.direct.lupuscamLite.MainActivity;
import com.mm.android.direct.lupuscamLite.PhoneStorage;
import com.mm.android.direct.lupuscamLite.PhotoActivity;
import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.JobScreens;
import com.mm.android.direct.lupuscamLite.StandIns;
import com.mm.android.stubs.device.StandInDevice;

/** Local files from the menu: recordings and snapshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalFileJobsTest {
	/**
	 * This is the root of the prepared storage, set by each test from PhoneStorage.prepare before
	 * any file is written.
	 */
	private File m_sdcard;

	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	/** A recording as live view or playback leaves it: the device's frames in a .dav, its first picture in a .jpg. */
	private File recording(String name, int seconds) throws Exception {
		// FileOutputStream does not create folders, so snapshot/video must already exist under the
		// prepared storage.
		File video = new File(m_sdcard, "snapshot/video");
		FileOutputStream dav = new FileOutputStream(new File(video, name + ".dav"));
		// 36000 seconds times 1000 is 36,000,000 ms, which the player shows as 10:00:00.
		long start = 1000L * 36000; // 10:00:00 on the protocol's scale
		// The frames are 100 ms apart, ten per second: 30 seconds gives 300 frames, the last at
		// 36,029,900 ms.
		for (int i = 0; i < seconds * 10; i++) {
			dav.write(StandInDevice.mediaFrame(0, 1, start + i * 100L, i));
		}
		dav.close();
		// Returns the .jpg, so callers get the .dav path by swapping the extension.
		return picture(video, name);
	}

	private static File picture(File dir, String name) throws Exception {
		File jpg = new File(dir, name + ".jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return jpg;
	}

	private LocalFileFragment openLocalFiles(MainActivity main) {
		Fragment f = JobScreens.menu(main, R.string.fun_local_files);
		// The fragment's string form is the failure message, so a failure shows what the menu
		// opened instead.
		assertTrue(String.valueOf(f), f instanceof LocalFileFragment);
		ShadowLooper.idleMainLooper();
		return (LocalFileFragment) f;
	}

	private static View child(LocalFileFragment tab) {
		// The tab's grid lives in the child fragment held in fragment_content, so it is fetched
		// through the child fragment manager.
		return tab.getChildFragmentManager().findFragmentById(R.id.fragment_content).getView();
	}

	@Test
	public void playsALocalRecordingWithItsControls() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		recording("20261214093000", 30);
		recording("20261214100000", 30);
		MainActivity main = AppStart.launch();
		GridView grid = (GridView) child(openLocalFiles(main)).findViewById(R.id.video_grid);
		// Two recordings give two cells; position 0 holds the one with the larger name.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0); // newest first
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(FilePlayBackActivity.class.getName(), play.getComponent().getClassName());
		// The player is told which file to play by its name without the extension.
		assertEquals("20261214100000", play.getStringExtra("name"));

		FilePlayBackActivity a = Robolectric.buildActivity(FilePlayBackActivity.class, play).setup().get();
		final DVRSeekBar seek = (DVRSeekBar) a.findViewById(R.id.file_playBack_seekbar);
		final TextView title = (TextView) a.findViewById(R.id.file_playBack_SurfaceText);
		// Waits for the first second of play so that start-up time is not counted in the rate
		// below.
		JobScreens.idleUntil(() -> seek.getProgress() >= 1);
		long started = System.currentTimeMillis();
		float from = seek.getProgress();
		JobScreens.idleUntil(() -> seek.getProgress() >= from + 2);
		// played to recorded time: about 1 at 1x
		assertEquals(1, (System.currentTimeMillis() - started) / 1000f / (seek.getProgress() - from), 0.4);
		// The start and end labels come from the first and last frame times, 36,000,000 and
		// 36,029,900 ms, shown to the second.
		assertEquals("10:00:00", ((TextView) a.findViewById(R.id.file_playBack_startTime)).getText().toString());
		assertEquals("10:00:29", ((TextView) a.findViewById(R.id.file_playBack_endTime)).getText().toString());

		a.findViewById(R.id.file_playback_play).performClick(); // pause
		// settle sleeps 300 ms and idles the looper, so a frame still in flight is counted before
		// the paused value is taken.
		float paused = settle(seek);
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		// After 1.2 s, the position has moved by less than 0.1.
		assertEquals(paused, seek.getProgress(), 0.1);
		for (int i = 0; i < 10; i++) { // ten frames of 100 ms
			a.findViewById(R.id.file_playback_frame).performClick();
		}
		// Ten steps of 100 ms each move the bar, counted in seconds, up by one.
		assertEquals(paused + 1, settle(seek), 0.1);
		assertTrue(a.findViewById(R.id.file_playback_play).isSelected());
		a.findViewById(R.id.file_playback_fast).performClick();
		// The fast button puts the speed after the file name in the title.
		assertEquals("20261214100000 - 2x", title.getText().toString());
		a.findViewById(R.id.file_playback_slow).performClick();

		// A touch down and up at half the bar's width seeks; in a 30 s file the target lands past
		// 10.
		float x = seek.getWidth() * 0.5f;
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		float target = seek.getProgress();
		// The wait lasts until the bar moves beyond the seek point, and the assert allows less
		// than 2 of drift, so playing must resume from there.
		JobScreens.idleUntil(() -> seek.getProgress() > target);
		assertTrue(target > 10 && seek.getProgress() < target + 2); // plays on from the middle

		File snapshot = new File(m_sdcard, "snapshot");
		a.findViewById(R.id.file_hor_menucamera).performClick();
		// The camera button saves one .jpg directly in snapshot; the name filter leaves out the
		// video folder.
		assertEquals(1, snapshot.list((d, n) -> n.endsWith(".jpg")).length);
	}

	@Test
	public void managesRecordingsShareExportAndDelete() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		// Recordings of 3 and 5 seconds keep the export short.
		File older = recording("20261214093000", 3);
		File newer = recording("20261214100000", 5);
		MainActivity main = AppStart.launch();
		LocalFileFragment tab = openLocalFiles(main);
		final GridView grid = (GridView) child(tab).findViewById(R.id.video_grid);
		tab.getView().findViewById(R.id.manage).performClick();
		// The manage bar is a popup window, reached through the application shadow's latest popup.
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertFalse(bar.findViewById(R.id.localfile_manage_message).isEnabled()); // nothing chosen yet

		bar.findViewById(R.id.localfile_manage_empty).performClick(); // select all
		bar.findViewById(R.id.localfile_manage_message).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		// Several files are shared with ACTION_SEND_MULTIPLE and their Uris in EXTRA_STREAM; the
		// first is the .dav with the larger name.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, shared.size());
		assertTrue(shared.get(0).getPath().endsWith("20261214100000.dav"));

		bar.findViewById(R.id.localfile_manage_export).performClick();
		final File mp4 = new File(m_sdcard, "snapshot/mp4");
		// Export opens a progress dialog whose progress text ends in a percentage.
		final TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress);
		JobScreens.idleUntil(() -> progress.getText().toString().endsWith("100%"));
		assertEquals(main.getString(R.string.mp4_converting) + "100%", progress.getText().toString());
		// Two seconds of main-looper time let delayed main-thread work run, such as the closing
		// toast.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The toast counts the chosen and exported files, and both .mp4 files land in snapshot/mp4
		// with content.
		assertEquals("2 files chosen, 2 exported", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(mp4, "20261214093000.mp4").length() > 0);
		assertTrue(new File(mp4, "20261214100000.mp4").length() > 0);

		// Position 1 is the recording with the smaller name, the only one deleted below.
		grid.performItemClick(null, 1, 0); // the older one
		bar.findViewById(R.id.localfile_manage_delete).performClick();
		// Delete asks for confirmation first; after the positive button, the grid is polled until
		// one cell is left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobScreens.idleUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(older.exists());
		// Both the .jpg and its .dav are gone, while the other recording stays.
		assertFalse(new File(older.getPath().replace(".jpg", ".dav")).exists());
		assertTrue(newer.exists());
	}

	/** The app's screen made anew during an export (a setting changed) stops the file in conversion at once. */
	@Test
	public void theScreenMadeAnewDuringAnExportStopsAtOnce() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		// 300 seconds, or 3000 frames, keep the conversion running long enough to be cut off.
		recording("20261214093000", 300);
		MainActivity main = AppStart.launch();
		LocalFileFragment tab = openLocalFiles(main);
		tab.getView().findViewById(R.id.manage).performClick();
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		bar.findViewById(R.id.localfile_manage_empty).performClick(); // select all
		bar.findViewById(R.id.localfile_manage_export).performClick();
		final TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress);
		// The first percentage shows that the conversion has begun before the activity is
		// recreated.
		JobScreens.idleUntil(() -> progress.getText().toString().endsWith("%"));
		long left = System.currentTimeMillis();
		main.recreate();
		ShadowLooper.idleMainLooper();
		// Recreating must return within 5 seconds, and no .mp4 is left behind for the cut-off
		// file.
		assertTrue(System.currentTimeMillis() - left < 5000);
		assertFalse(new File(m_sdcard, "snapshot/mp4/20261214093000.mp4").exists());
	}

	@Test
	public void viewsSharesAndDeletesSnapshots() throws Exception {
		m_sdcard = PhoneStorage.prepare(1024);
		File snapshot = new File(m_sdcard, "snapshot");
		// Three snapshots go straight into snapshot; the grid lists the largest name first.
		File first = picture(snapshot, "20261214100000");
		File second = picture(snapshot, "20261214100500");
		File third = picture(snapshot, "20261214101000");
		MainActivity main = AppStart.launch();
		LocalFileFragment tab = openLocalFiles(main);
		// tag_photo switches the tab to snapshots, and the photo grid is then found in the child
		// view.
		tab.getView().findViewById(R.id.tag_photo).performClick();
		ShadowLooper.idleMainLooper();
		final GridView grid = (GridView) child(tab).findViewById(R.id.photo_grid);
		assertEquals(3, grid.getAdapter().getCount());

		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, view).setup().get();
		// The right title button opens a list dialog: item 0 shares and item 1 deletes.
		photo.findViewById(R.id.title_right_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // send
		Intent share = shadowOf(photo).getNextStartedActivity();
		assertEquals("image/*", share.getType());
		ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Cell 0 opened the picture with the largest name, third.
		assertEquals(third.getPath(), shared.get(0).getPath()); // newest first
		photo.findViewById(R.id.title_right_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		assertFalse(third.exists());
		photo.findViewById(R.id.title_left_image).performClick();
		// Leaving returns result code 1 with the two remaining paths; the test hands that result
		// to main itself, as Robolectric does not deliver it.
		assertEquals(1, shadowOf(photo).getResultCode());
		assertEquals(2, shadowOf(photo).getResultIntent().getStringArrayListExtra("paths").size());
		shadowOf(main).receiveResult(view, 1, shadowOf(photo).getResultIntent());
		JobScreens.returnTo(main);
		// After the result is delivered, the grid holds two cells.
		assertEquals(2, grid.getAdapter().getCount());

		tab.getView().findViewById(R.id.manage).performClick();
		tab.getView().findViewById(R.id.manage).performClick(); // in and out of managing
		// Going into managing mode and out again leaves login_cloud_disk_ll visible.
		assertEquals(View.VISIBLE, child(tab).findViewById(R.id.login_cloud_disk_ll).getVisibility());
		tab.getView().findViewById(R.id.manage).performClick();
		View bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// For snapshots, the manage bar hides export.
		assertEquals(View.GONE, bar.findViewById(R.id.localfile_manage_export).getVisibility());
		bar.findViewById(R.id.localfile_manage_empty).performClick(); // select all
		bar.findViewById(R.id.localfile_manage_message).performClick();
		share = shadowOf(main).getNextStartedActivity();
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		bar.findViewById(R.id.localfile_manage_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobScreens.idleUntil(() -> grid.getAdapter().getCount() == 0);
		// With the grid empty, photo_grid_background is shown.
		assertEquals(View.VISIBLE, child(tab).findViewById(R.id.photo_grid_background).getVisibility());
		assertFalse(first.exists() || second.exists());
	}

	private static float settle(DVRSeekBar seek) throws Exception {
		// Sleeps 300 ms, then runs main-looper work, so progress updates that arrived meanwhile
		// reach the bar before it is read.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		return seek.getProgress();
	}
}
