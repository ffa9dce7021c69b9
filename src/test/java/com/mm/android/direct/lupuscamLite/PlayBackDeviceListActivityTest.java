/*
 * A single test opens the picker with an empty openChannels list and cancels the first activity it
 * starts for a result. The picker then finishes with RESULT_CANCELED.
 */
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

/** The picker's cancel path (its choice itself runs in PlaybackJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class PlayBackDeviceListActivityTest {
	@Test
	public void cancellingTheChannelStepCancels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackDeviceListActivity.class);
		intent.putIntegerArrayListExtra("openChannels", new ArrayList<Integer>());
		Activity a = Robolectric.buildActivity(PlayBackDeviceListActivity.class, intent).create().get();
		ShadowActivity sa = shadowOf(a);
		// The picker starts its first step already during create. Sending back RESULT_CANCELED
		// with no data ends the whole picker.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, sa.getResultCode());
	}
}
