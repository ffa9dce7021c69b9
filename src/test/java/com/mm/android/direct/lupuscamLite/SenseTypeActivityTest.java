/*
 * Builds the six-choice screen under Robolectric and checks that its sixth label matches the
 * sense_type resource array. It then taps the third row and expects the activity to finish with
 * RESULT_OK and that row's zero-based position.
 */
package com.mm.android.direct.lupuscamLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The six-choice screen returns the position of the row tapped. */
@RunWith(RobolectricTestRunner.class)
public class SenseTypeActivityTest {
	@Test
	public void aTappedChoiceIsReturned() {
		SenseTypeActivity a = Robolectric.buildActivity(SenseTypeActivity.class).setup().get();
		// The label in sense_text6 must equal array entry 5, so view numbering starts at 1 and
		// array indexes start at 0.
		assertEquals(a.getResources().getStringArray(R.array.sense_type)[5],
				((TextView) a.findViewById(R.id.sense_text6)).getText().toString());
		a.findViewById(R.id.sense_layout3).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// sense_layout3 is the third row, so the extra is 2; the default of -1 would show that the
		// extra was missing.
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("index", -1));
	}
}
