package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time-section editor as RecordPlanSettingActivity opens it (with "index"). */
@RunWith(RobolectricTestRunner.class)
public class DateSettingActivityTest {
	@SuppressWarnings("deprecation")
	@Test
	public void returnsTheEditedSpanAndEchoesTheIndex() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateSettingActivity.class);
		intent.putExtra("index", 3);
		intent.putExtra("time", "08:00:00-18:30:59");
		DateSettingActivity a = Robolectric.buildActivity(DateSettingActivity.class, intent).setup().get();
		TimePicker start = (TimePicker) a.findViewById(R.id.timePicker);
		assertEquals(8, (int) start.getCurrentHour());
		start.setCurrentHour(9);
		start.setCurrentMinute(15);
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("09:15:00-18:30:59", result.getStringExtra("time"));
		assertEquals(3, result.getIntExtra("index", -1));
	}
}
