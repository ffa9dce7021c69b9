package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The playback page as the menu opens it in MainActivity: video and picture tabs, results passed on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PlayBackTabFragmentTest {
	/** Stands in for a tab's child to see what reaches it. */
	public static class RecordingChild extends Fragment {
		int requestCode;
		Intent data;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
		}
	}

	private static Fragment child(PlayBackTabFragment tab) {
		return tab.getChildFragmentManager().findFragmentById(R.id.fragment_content);
	}

	@Test
	public void switchesTabsAndHandsResultsToTheChildShown() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		PlayBackTabFragment tab = new PlayBackTabFragment();
		a.switchContent(tab);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(child(tab) instanceof PlayBackActivity);
		assertTrue(tab.getView().findViewById(R.id.tag_video).isSelected());

		tab.getView().findViewById(R.id.tag_photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(child(tab) instanceof PlaybackPicture);
		assertTrue(tab.getView().findViewById(R.id.tag_photo).isSelected());

		// a child starts its picker through this fragment, as PlaybackPicture.openDeviceList does
		RecordingChild recorder = new RecordingChild();
		tab.getChildFragmentManager().beginTransaction().replace(R.id.fragment_content, recorder).commit();
		shadowOf(Looper.getMainLooper()).idle();
		tab.startActivityForResult(new Intent(a, PlayBackDeviceListActivity.class), 42);
		ShadowActivity sa = shadowOf(a);
		Intent started = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("channelId", 5));
		assertEquals(42, recorder.requestCode);
		assertEquals(5, recorder.data.getIntExtra("channelId", -1));
	}
}
