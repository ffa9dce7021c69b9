package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Channel then date choice for PlaybackPicture ("picture" set), returned as one set of extras. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackDeviceListActivityTest {
	@Test
	public void returnsChannelAndTimeTogether() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackDeviceListActivity.class);
		intent.putIntegerArrayListExtra("openChannels", new ArrayList<Integer>(Arrays.asList(7)));
		intent.putExtra("picture", true);
		Activity a = Robolectric.buildActivity(PlayBackDeviceListActivity.class, intent).create().get();
		ShadowActivity sa = shadowOf(a);

		Intent list = sa.getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("singleopen", list.getStringExtra("type"));
		assertEquals(Arrays.asList(7), list.getIntegerArrayListExtra("openChannels"));
		sa.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("channelId", 12).putExtra("channelNum", 1)
				.putExtra("channelName", "Yard").putExtra("deviceName", "Demo"));

		Intent date = sa.getNextStartedActivityForResult().intent;
		assertEquals(DateActivity.class.getName(), date.getComponent().getClassName());
		assertTrue(date.getBooleanExtra("picture", false));
		sa.receiveResult(date, Activity.RESULT_OK, new Intent().putExtra("year", 2026).putExtra("month", 11)
				.putExtra("day", 15).putExtra("startHour", 8).putExtra("startMinute", 0).putExtra("endHour", 8)
				.putExtra("endMinute", 10));

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		Intent r = sa.getResultIntent();
		assertEquals(12, r.getIntExtra("channelId", -1));
		assertEquals("Yard", r.getStringExtra("channelName"));
		assertEquals(15, r.getIntExtra("day", 0));
		assertEquals(10, r.getIntExtra("endMinute", 0));
	}

	@Test
	public void cancellingTheChannelStepCancels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackDeviceListActivity.class);
		intent.putIntegerArrayListExtra("openChannels", new ArrayList<Integer>());
		Activity a = Robolectric.buildActivity(PlayBackDeviceListActivity.class, intent).create().get();
		ShadowActivity sa = shadowOf(a);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, sa.getResultCode());
	}
}
