/*
 * Robolectric tests that press MainActivity's live-view menu buttons and check what reaches
 * StandIns.device and its ModuleState: voice bytes, flashlight config, alarm output state and
 * refused rights. launchPlaying, tapShown and closeAll come from LiveViewJobsTest, and
 * Screens.idle lets queued work run between checks. Voice bytes arrive over time, so
 * talkBytesAbove polls for them. A stop is proven by taking the byte count twice, half a second
 * apart, and requiring no change.
 */
package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.Screens.idle;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.tapShown;
import static com.mm.android.direct.lupuscamLite.LiveViewJobsTest.launchPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mm.android.stubs.device.ModuleState;

/** Live-view jobs on sound and the picture: talk, audio, instant playback, flashlight, alarm outputs. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewMediaJobsTest {

	/**
	 * Runs after every test, so whatever LiveViewJobsTest.closeAll closes does not carry into the
	 * next test.
	 */
	@After
	public void tearDown() {
		LiveViewJobsTest.closeAll();
	}

	/** Waits up to 5 s for the stand-in device to receive more talk bytes than <code>than</code>. */
	static long talkBytesAbove(long than) throws Exception {
		// At most 100 rounds of idle(50), about 5 s, ending early once the count passes than. With
		// than 0 and 1200 bytes after the third round, it returns 1200 after about 150 ms. On a
		// timeout it still returns the count, so the caller's assertion is what fails.
		for (int i = 0; i < 100 && StandIns.device.getTalkBytesReceived() <= than; i++) {
			idle(50);
		}
		return StandIns.device.getTalkBytesReceived();
	}

	@Test
	public void talkWithTheDeviceOfTheCurrentWindow() throws Exception {
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_talk).performClick();
		assertTrue(talkBytesAbove(0) > 0);
		idle(300); // the "connecting" dialog closes
		// Once talk is running, window1 shows its talk indicator.
		assertEquals(View.VISIBLE, main.findViewById(R.id.window1).findViewById(R.id.preview_talk).getVisibility());
		// A second tap on the same button turns talk off.
		main.findViewById(R.id.menu_talk).performClick();
		// The first wait lets voice already in flight arrive before the sample is taken, so the
		// later comparison does not fail on late bytes.
		idle(500);
		long stopped = StandIns.device.getTalkBytesReceived();
		idle(500);
		assertEquals("talk stopped: no more voice reaches the device", stopped, StandIns.device.getTalkBytesReceived());
	}

	/** Long-press on talk → DeviceTalkActivity → the device picked there; the one already talking is refused. */
	@Test
	public void talkWithADevicePickedFromTheTalkList() throws Exception {
		MainActivity main = AppStart.launch();
		View talk = main.findViewById(R.id.menu_talk);
		// The true return shows the long-press listener consumed the event.
		assertTrue(talk.performLongClick()); // consumed: no click follows on release
		Intent pick = shadowOf(main).getNextStartedActivity();
		// The default 0 would come back if the extra were missing, so -1 proves MainActivity put
		// it explicitly.
		assertEquals(-1, pick.getIntExtra("talkId", 0));
		DeviceTalkActivity list = Robolectric.buildActivity(DeviceTalkActivity.class, pick).setup().get();
		clickDevice(list, "Demo");
		// Robolectric does not pass results between activities built separately, so the picker's
		// result code and intent are handed to MainActivity by hand.
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(talkBytesAbove(0) > 0);

		talk.performLongClick();
		pick = shadowOf(main).getNextStartedActivity();
		list = Robolectric.buildActivity(DeviceTalkActivity.class, pick).setup().get();
		clickDevice(list, "Demo");
		// Picking the device that is already talking leaves the picker open and shows a toast
		// instead of returning a result.
		assertTrue(!list.isFinishing());
		assertEquals(list.getString(R.string.preview_talk_already_opend), ShadowToast.getTextOfLatestToast());

		// a tap ends this talk too
		talk.performClick();
		long stopped = StandIns.device.getTalkBytesReceived();
		idle(500);
		assertEquals(stopped, StandIns.device.getTalkBytesReceived());
	}

	/**
	 * Gives the resource id the ImageView's drawable was created from, so button icons can be
	 * compared with R.drawable ids. v must be an ImageView, or the cast throws.
	 */
	static int imageOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Sound on the selected window; opening it ends a talk (the two exclude each other). */
	@Test
	public void liveAudioTurnsTalkOff() throws Exception {
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_talk).performClick();
		assertTrue(talkBytesAbove(0) > 0);
		idle(300);
		View sound = main.findViewById(R.id.menu_sound);
		sound.performClick();
		// Both icons are checked: sound shows on and talk has switched to off.
		assertEquals(R.drawable.menu_first_soundon, imageOf(sound));
		assertEquals(R.drawable.menu_first_talkoff, imageOf(main.findViewById(R.id.menu_talk)));
		// The bytes are already above 0 from the talk, so this call returns at once and only takes
		// a sample.
		long stopped = talkBytesAbove(0);
		idle(500);
		assertEquals(stopped, StandIns.device.getTalkBytesReceived());
		// A second tap turns sound off again.
		sound.performClick();
		assertEquals(R.drawable.menu_first_soundoff, imageOf(sound));
	}

	@Test
	public void flashlightSwitchedAndBrightenedOnTheDevice() throws Exception {
		MainActivity main = launchPlaying();
		main.findViewById(R.id.menu_flash).performClick();
		View enable = main.findViewById(R.id.enable_btn);
		assertTrue(!enable.isSelected());
		// One tap on enable and one tap on plus are expected to leave FlashLight entry 0 with
		// Enable true and Brightness 60.
		enable.performClick();
		tapShown(main.findViewById(R.id.cloud_plus));
		JSONObject flash = ModuleState.of(StandIns.device).config("FlashLight").getJSONObject(0);
		assertTrue(flash.getBoolean("Enable"));
		assertEquals(60, flash.getInt("Brightness"));
	}

	@Test
	public void flashlightRefusedWithoutTheRight() throws Exception {
		MainActivity main = launchPlaying();
		// With the AlarmConf right removed, the flash button opens the no-permission alert rather
		// than its panel.
		ModuleState.of(StandIns.device).rights.put("AlarmConf", false);
		main.findViewById(R.id.menu_flash).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.common_msg_no_permission), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void alarmOutputSwitchedFromLiveView() throws Exception {
		MainActivity main = launchPlaying();
		assertTrue(!ModuleState.of(StandIns.device).isAlarmOutOn(0));
		main.findViewById(R.id.menu_alarm).performClick();
		// The popup the alarm button just showed is taken from the application's shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View row = ((ViewGroup) popup.getContentView().findViewById(R.id.alarm_layout)).getChildAt(0);
		// The push icon in the first row turns alarm output 0 on, and a tap on the row itself
		// turns it off again.
		row.findViewById(R.id.device_push_icon).performClick();
		assertTrue(ModuleState.of(StandIns.device).isAlarmOutOn(0));
		row.performClick();
		assertTrue(!ModuleState.of(StandIns.device).isAlarmOutOn(0));
	}

	/**
	 * Instant playback first asks the device for the right to replay; refused, it says so and the window
	 * goes back to live. (The playback itself: see the report; the stand-in device lists finished record files only.)
	 */
	@Test
	public void instantPlaybackRefusedWithoutTheRightGoesBackToLive() throws Exception {
		MainActivity main = launchPlaying();
		ModuleState.of(StandIns.device).rights.put("Replay", false);
		View playback = main.findViewById(R.id.menu_playback);
		playback.performClick();
		// After one second the refusal has arrived: a toast, the window label back on live, and
		// the playback button no longer selected.
		idle(1000);
		assertEquals(main.getString(R.string.common_msg_no_permission), ShadowToast.getTextOfLatestToast());
		LiveViewJobsTest.assertLabel(main, 0, 1);
		assertTrue(!playback.isSelected());
	}

	@Test
	public void instantPlaybackPlaysTheLastSecondsThenGoesBackToLive() throws Exception {
		MainActivity main = launchPlaying();
		View playback = main.findViewById(R.id.menu_playback);
		playback.performClick();
		idle(1000);
		assertTrue(playback.isSelected());
		// Playback ends by itself, so this polls for up to 60 one-second idles while the button
		// stays selected.
		for (int i = 0; i < 60 && playback.isSelected(); i++) {
			idle(1000);
		}
		assertTrue(!playback.isSelected());
		LiveViewJobsTest.assertLabel(main, 0, 1);
	}

	/**
	 * Waits briefly for the rows to be laid out, then scans only the rows on screen. When a name
	 * matches, it checks that the text view is at least as wide as the measured name and clicks
	 * that row, passing the child index as both position and id. An AssertionError is thrown when
	 * no row matches.
	 */
	static void clickDevice(DeviceTalkActivity list, String name) throws Exception {
		ListView rows = (ListView) list.findViewById(R.id.device_listview);
		idle(100); // the rows as shown
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.device_talk_desc);
			if (text != null && name.equals(text.getText().toString())) {
				assertTrue("the whole name shows", text.getWidth() >= text.getPaint().measureText(name));
				rows.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no device " + name);
	}
}
