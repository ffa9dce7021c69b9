/*
 * Opens DelaySettingActivity with the delay, min, max and configTitle extras, and checks how the
 * bar maps to the result. The bar's progress is the delay minus min: delay 30 with min 5 shows 25,
 * and progress 115 comes back as 115 + 5 = 120. A delay below min is clamped up to it, so 0 with
 * min 10 shows progress 0, and the back button cancels.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delay picker as PIRConfigActivity and AlarmMotionActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class DelaySettingActivityTest {
	/**
	 * Builds the screen through a full lifecycle with the given bounds and a fixed title.
	 */
	private DelaySettingActivity start(int delay, int min, int max) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelaySettingActivity.class);
		intent.putExtra("delay", delay);
		intent.putExtra("min", min);
		intent.putExtra("max", max);
		intent.putExtra("configTitle", "Dejitter");
		return Robolectric.buildActivity(DelaySettingActivity.class, intent).setup().get();
	}

	@Test
	public void savesTheDelayMovedOnTheBar() {
		DelaySettingActivity a = start(30, 5, 600);
		assertEquals("Dejitter", ((TextView) a.findViewById(R.id.title_center)).getText().toString());
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar_bar);
		assertEquals(25, bar.getProgress());
		bar.setProgress(115);
		a.findViewById(R.id.title_right_image).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(120, shadowOf(a).getResultIntent().getIntExtra("delay", 0));
	}

	@Test
	public void clampsTheIncomingDelayAndBackCancels() {
		DelaySettingActivity a = start(0, 10, 300);
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar_bar)).getProgress());
		a.findViewById(R.id.title_left_image).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
