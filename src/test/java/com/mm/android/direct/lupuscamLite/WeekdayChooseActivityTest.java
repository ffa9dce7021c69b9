/*
 * Builds the weekday picker straight from an intent with type, optional usefulDays and index
 * extras. In copy mode (type 3) it checks that the returned usefulDays list drops the day given as
 * index, even when that day is checked.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The day picker copying a day (RecordPlanSettingActivity, type 3); types 1 and 2 are driven by RemoteConfigJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class WeekdayChooseActivityTest {
	private WeekdayChooseActivity start(int type, ArrayList<Integer> days, int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekdayChooseActivity.class);
		intent.putExtra("type", type);
		// When days is null, usefulDays is left out of the intent, as in copy mode here.
		if (days != null) {
			intent.putIntegerArrayListExtra("usefulDays", days);
		}
		intent.putExtra("index", index);
		return Robolectric.buildActivity(WeekdayChooseActivity.class, intent).setup().get();
	}

	@Test
	public void copyTargetsNeverIncludeTheSourceDay() {
		WeekdayChooseActivity a = start(3, null, 1);
		ListView list = a.getListView();
		list.setItemChecked(1, true);
		list.setItemChecked(4, true);
		// The right title button returns the checked positions; with 1 as the source day, only 4
		// remains.
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Arrays.asList(4), shadowOf(a).getResultIntent().getIntegerArrayListExtra("usefulDays"));
	}
}
