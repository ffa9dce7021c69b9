package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel picker as RecordPlanConfigActivity (single) and AlarmMotionActivity (multi) open it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChooseActivityTest {
	private static final String[] NAMES = { "Door", "Yard", "Garage", "Hall" };

	private ChannelChooseActivity start(Integer type, int[] useful) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelChooseActivity.class);
		if (type != null) {
			intent.putExtra("type", type);
		}
		intent.putExtra("channelNames", NAMES);
		intent.putExtra("usefulChannel", useful);
		return Robolectric.buildActivity(ChannelChooseActivity.class, intent).setup().get();
	}

	@Test
	public void singleChoiceReturnsTheTappedChannel() {
		ChannelChooseActivity a = start(100, new int[] { 0 });
		ListView list = a.getListView();
		assertEquals(4, list.getCount());
		shadowOf(list).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("channelNum", -1));
	}

	@Test
	public void multiChoiceReturnsTheCheckedChannels() {
		ChannelChooseActivity a = start(null, new int[] { 1 });
		ListView list = a.getListView();
		assertEquals(true, list.isItemChecked(1));
		list.setItemChecked(3, true);
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertArrayEquals(new int[] { 1, 3 }, shadowOf(a).getResultIntent().getIntArrayExtra("usefulChannel"));
	}
}
