package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.idle;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.tapShown;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.doubleTap;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.launchPlaying;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.surface;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.PopupWindow;

import com.mm.android.manager.RealplayerManager;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.ui.widget.wheel.WheelView;

/** Live-view jobs that change or read the stand-in device: PTZ, digital zoom, stream, encoding, colour. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewDeviceJobsTest {

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		LiveViewJobsTest.closeAll();
	}

	/** The PTZ commands the stand-in device got, as "channel:type/param2/stop", waiting for n of them. */
	static List<String> ptz(int n) throws Exception {
		List<int[]> got = ModuleState.of(StandIns.device).ptzCommands;
		for (int i = 0; i < 100 && got.size() < n; i++) {
			idle(50);
		}
		List<String> out = new ArrayList<String>();
		for (int[] c : got) {
			out.add(c[0] + ":" + c[1] + "/" + c[3] + "/" + c[5]);
		}
		return out;
	}

	/** Takes a snapshot of the current window and gives its size (the size of the video it shows). */
	static String snapshotSize(MainActivity main) throws Exception {
		Set<String> before = new HashSet<String>();
		for (File f : LiveViewJobsTest.files("", "jpg")) {
			before.add(f.getName());
		}
		idle(1100); // one picture a second at most (file names by second)
		main.findViewById(R.id.menu_capture).performClick();
		for (File f : LiveViewJobsTest.files("", "jpg")) {
			if (!before.contains(f.getName())) {
				BufferedImage img = ImageIO.read(f);
				return img.getWidth() + "x" + img.getHeight();
			}
		}
		throw new AssertionError("no snapshot");
	}

	@Test
	public void subAndMainStreamSwitch() throws Exception {
		MainActivity main = launchPlaying();
		// the demo device previews its sub stream (352x288); HD switches the window to the main stream (704x576)
		assertEquals("352x288", snapshotSize(main));
		main.findViewById(R.id.menu_stream).performClick();
		main.findViewById(R.id.stream_hd).performClick();
		idle(1500);
		assertEquals("704x576", snapshotSize(main));
		main.findViewById(R.id.stream_sd).performClick();
		idle(1500);
		assertEquals("352x288", snapshotSize(main));
	}

	/** The stream-setting popup (fream_setting) of the sub stream, opened from the stream panel, once its values came. */
	static PopupWindow openSubStreamSettings(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_stream).performClick();
		main.findViewById(R.id.stream_sd_edit).performClick();
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// the popup is reused: its values are this query's once the query's progress is gone
		View progress = popup.getContentView().findViewById(R.id.progress_bar);
		Screens.waitFor(() -> progress.getVisibility() == View.GONE);
		return popup;
	}

	static String shown(PopupWindow popup, int wheel) {
		WheelView w = (WheelView) popup.getContentView().findViewById(wheel);
		return w.getAdapter().getItem(w.getCurrentItem());
	}

	/** Drags a wheel up by one row, as a finger does: the next value. */
	static void nextValue(WheelView wheel) {
		wheel.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		wheel.layout(0, 0, 100, wheel.getMeasuredHeight());
		float row = wheel.getMeasuredHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 3 }, { MotionEvent.ACTION_UP, 2 } }) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 50, step[1] * row, 0);
			wheel.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void streamEncodingReadChangedAndReadBack() throws Exception {
		MainActivity main = launchPlaying();
		PopupWindow popup = openSubStreamSettings(main);
		// the device's sub stream: 352x288, 25 fps, 256 kbit/s
		assertEquals("352*288", shown(popup, R.id.wheel_resolution));
		assertEquals("25", shown(popup, R.id.wheel_fream_rate));
		assertEquals("256", shown(popup, R.id.wheel_bit_rate));
		nextValue((WheelView) popup.getContentView().findViewById(R.id.wheel_bit_rate));
		String chosen = shown(popup, R.id.wheel_bit_rate);
		assertTrue(!"256".equals(chosen));
		popup.getContentView().findViewById(R.id.conform).performClick();
		for (int i = 0; i < 100 && popup.isShowing(); i++) {
			idle(50);
		}
		assertTrue(!popup.isShowing());
		assertEquals(Integer.parseInt(chosen), ModuleState.of(StandIns.device).config("Encode").getJSONObject(0)
				.getJSONArray("ExtraFormat").getJSONObject(0).getJSONObject("Video").getInt("BitRate"));
		main.findViewById(R.id.menu_stream).performClick(); // closes the panel; the next tap opens it again
		popup = openSubStreamSettings(main);
		assertEquals(chosen, shown(popup, R.id.wheel_bit_rate));
	}

	/** The stand-in device's colour of channel 1: brightness, contrast, saturation, hue. */
	static List<Integer> deviceColour() {
		byte[] blob = ReflectionHelpers.callInstanceMethod(ModuleState.of(StandIns.device), "colour");
		return Arrays.asList((int) blob[0], (int) blob[1], (int) blob[2], (int) blob[3]);
	}

	@Test
	public void imageColourChangedAndResetOnTheDevice() throws Exception {
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_color).performClick();
		main.findViewById(R.id.color_bri).performClick();
		tapShown(main.findViewById(R.id.cloud_plus));
		main.findViewById(R.id.color_con).performClick();
		tapShown(main.findViewById(R.id.cloud_minus));
		main.findViewById(R.id.color_sat).performClick();
		tapShown(main.findViewById(R.id.cloud_plus));
		tapShown(main.findViewById(R.id.cloud_plus));
		main.findViewById(R.id.color_hue).performClick();
		tapShown(main.findViewById(R.id.cloud_minus));
		// steps of 10 from the device's 50: brightness +, contrast -, saturation + +, hue -
		assertEquals(Arrays.asList(60, 40, 70, 40), deviceColour());
		main.findViewById(R.id.color_resert).performClick();
		assertEquals(Arrays.asList(50, 50, 50, 50), deviceColour());
	}

	/** A touch event with one finger at (x0,y) or two fingers at (x0,y) and (x1,y). */
	static void fingers(View v, int action, long down, float y, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void digitalZoomAndPanOfAWindow() throws Exception {
		MainActivity main = launchPlaying();
		// one window, the next page: window 2's player shows in the first view
		doubleTap(surface(main, 0));
		swipe(surface(main, 0), 300, 100, 100, 100);
		idle(1500);
		View eptz = main.findViewById(R.id.menu_eptz);
		eptz.performClick();
		idle(200);
		View video = surface(main, 0);
		RealplayerManager players = RealplayerManager.instance();
		long t = SystemClock.uptimeMillis();
		// pinch out: fingers 100 px apart, then 200 px: twice as big
		fingers(video, MotionEvent.ACTION_DOWN, t, 100, 100);
		fingers(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 100, 100, 200);
		fingers(video, MotionEvent.ACTION_MOVE, t, 100, 50, 250);
		fingers(video, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 100, 50, 250);
		fingers(video, MotionEvent.ACTION_UP, t, 100, 50);
		assertEquals(2.0f, players.getScale(1), 0.01f);
		assertEquals(0f, players.getTranslateX(1), 0.001f);
		// drag to the right by 50 px
		t = SystemClock.uptimeMillis();
		fingers(video, MotionEvent.ACTION_DOWN, t, 100, 100);
		fingers(video, MotionEvent.ACTION_MOVE, t, 100, 150);
		fingers(video, MotionEvent.ACTION_UP, t, 100, 150);
		assertEquals(2.0f, players.getScale(1), 0.01f);
		assertTrue("moved right: " + players.getTranslateX(1), players.getTranslateX(1) > 0);
		// leaving digital zoom shows the whole picture again
		eptz.performClick();
		assertEquals(1.0f, players.getScale(1), 0.01f);
		assertEquals(0f, players.getTranslateX(1), 0.001f);
	}

	@Test
	public void ptzCommandsReachTheDevice() throws Exception {
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_cloud).performClick();
		idle(300);
		main.findViewById(R.id.guide_cloud_layout).performClick(); // the first-run guide, tapped away
		swipe(surface(main, 0), 300, 100, 100, 100);
		// a swipe to the left turns the camera left (type 3) at the step set in the settings (5), stopped 200 ms later
		assertEquals(Arrays.asList("0:3/5/0", "0:3/5/1"), ptz(2));
		main.findViewById(R.id.cloud_ptz_zoom).performClick();
		tapShown(main.findViewById(R.id.cloud_plus));
		tapShown(main.findViewById(R.id.cloud_minus));
		main.findViewById(R.id.cloud_ptz_focus).performClick();
		tapShown(main.findViewById(R.id.cloud_plus));
		main.findViewById(R.id.cloud_ptz_aperture).performClick();
		tapShown(main.findViewById(R.id.cloud_minus));
		// zoom in/out 4/5, focus 7, iris 10, each stopped after 200 ms
		List<String> sent = ptz(10);
		assertTrue(sent.toString(), sent.containsAll(Arrays.asList("0:4/5/0", "0:4/5/1", "0:5/5/0", "0:5/5/1", "0:7/5/0", "0:7/5/1", "0:10/5/0", "0:10/5/1")));
		main.findViewById(R.id.cloud_ptz_ptz).performClick();
		PopupWindow presets = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) presets.getContentView().findViewById(R.id.wheel10)).setCurrentItem(1);
		((WheelView) presets.getContentView().findViewById(R.id.wheel1)).setCurrentItem(2);
		presets.getContentView().findViewById(R.id.conform).performClick();
		// preset 12 from the wheel: go to preset (type 16), the popup closes
		assertEquals("0:16/12/0", ptz(11).get(10));
		assertTrue(!presets.isShowing());
		// two fingers spread by 200 px: zoom in (type 4), stopped 200 ms later
		View video = surface(main, 0);
		long t = SystemClock.uptimeMillis();
		fingers(video, MotionEvent.ACTION_DOWN, t, 100, 100);
		fingers(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 100, 100, 200);
		fingers(video, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 100, 0, 300);
		fingers(video, MotionEvent.ACTION_UP, t, 100, 0);
		assertEquals(Arrays.asList("0:4/5/0", "0:4/5/1"), ptz(13).subList(11, 13));
	}
}
