/*
 * Feeds DetectShowActivity 42 schedule entries, each a 0 or 1 flag followed by a time span, then
 * edits day 0, copies it to day 3 and checks the 42 entries returned. The indices follow six
 * sections per day, so day d, section s is entry d*6+s; day 3's first two sections are therefore
 * entries 18 and 19.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** The schedule editor as PIRConfigActivity / AlarmMotionActivity open it: 42 sections in and out. */
@RunWith(RobolectricTestRunner.class)
public class DetectShowActivityTest {
	@Test
	public void editsADaySectionCopiesItAndReturnsAll42() {
		ArrayList<String> time = new ArrayList<String>();
		// Every section starts off and spans the whole day.
		for (int i = 0; i < 42; i++) {
			time.add("0 00:00:00-23:59:59");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectShowActivity.class);
		intent.putStringArrayListExtra("time", time);
		DetectShowActivity a = Robolectric.buildActivity(DetectShowActivity.class, intent).setup().get();
		ShadowActivity sa = shadowOf(a);
		// The first section's row shows its span without the flag.
		assertEquals("00:00:00-23:59:59", ((TextView) a.findViewById(R.id.detect_time1)).getText().toString());

		// switch section 1 of day 0 on and give section 2 a new span through DateSettingActivity
		a.findViewById(R.id.detect_time1_check).performClick();
		a.findViewById(R.id.detect_time2_layout).performClick();
		// Section 2 opens DateSettingActivity with the zero-based index 1, and its returned span
		// lands in entry 1; the check tap above set entry 0's flag to 1.
		Intent opened = sa.getNextStartedActivityForResult().intent;
		assertEquals(DateSettingActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("index", -1));
		sa.receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("index", 1).putExtra("time", "08:00:00-12:00:00"));

		// copy day 0 onto day 3
		a.findViewById(R.id.detect_copy_layout).performClick();
		opened = sa.getNextStartedActivityForResult().intent;
		assertEquals(WeekdayChooseActivity.class.getName(), opened.getComponent().getClassName());
		// Type 3 opens the weekday chooser for copying; returning day 3 copies entries 0 and 1
		// into 18 and 19.
		assertEquals(3, opened.getIntExtra("type", 0));
		sa.receiveResult(opened, Activity.RESULT_OK,
				new Intent().putIntegerArrayListExtra("usefulDays", new ArrayList<Integer>(Arrays.asList(3))));

		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		ArrayList<String> out = sa.getResultIntent().getStringArrayListExtra("time");
		assertEquals(42, out.size());
		assertEquals("1 00:00:00-23:59:59", out.get(0));
		assertEquals("0 08:00:00-12:00:00", out.get(1));
		assertEquals("1 00:00:00-23:59:59", out.get(18));
		assertEquals("0 08:00:00-12:00:00", out.get(19));
		// Entry 6, day 1's first section, was not a copy target and keeps its starting value.
		assertEquals("0 00:00:00-23:59:59", out.get(6));
	}
}
