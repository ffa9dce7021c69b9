package com.mm.android.direct.lupuscamLite;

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

import java.util.ArrayList;
import java.util.Arrays;

/** The day picker in its three modes (RecordPlanSettingActivity 1 and 3, FlashlightConfigActivity 2). */
@RunWith(RobolectricTestRunner.class)
public class WeekdayChooseActivityTest {
	private WeekdayChooseActivity start(int type, ArrayList<Integer> days, int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekdayChooseActivity.class);
		intent.putExtra("type", type);
		if (days != null) {
			intent.putIntegerArrayListExtra("usefulDays", days);
		}
		intent.putExtra("index", index);
		return Robolectric.buildActivity(WeekdayChooseActivity.class, intent).setup().get();
	}

	@Test
	public void pickOneDayReturnsItAsChannelNum() {
		WeekdayChooseActivity a = start(1, new ArrayList<Integer>(Arrays.asList(2)), 0);
		assertEquals(7, a.getListView().getCount());
		shadowOf(a.getListView()).performItemClick(5);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("channelNum", -1));
	}

	@Test
	public void multiSelectReturnsTheCheckedDays() {
		WeekdayChooseActivity a = start(2, new ArrayList<Integer>(Arrays.asList(0, 6)), 0);
		ListView list = a.getListView();
		list.setItemChecked(6, false);
		list.setItemChecked(3, true);
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Arrays.asList(0, 3), shadowOf(a).getResultIntent().getIntegerArrayListExtra("usefulDays"));
	}

	@Test
	public void copyTargetsNeverIncludeTheSourceDay() {
		WeekdayChooseActivity a = start(3, null, 1);
		ListView list = a.getListView();
		list.setItemChecked(1, true);
		list.setItemChecked(4, true);
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Arrays.asList(4), shadowOf(a).getResultIntent().getIntegerArrayListExtra("usefulDays"));
	}
}
