/*
 * Inflates ptz_view, wraps it in PTZWheel and sets the three digit wheels, two directly and one by
 * a drag. getCurrentNum reads the digits as one number: hundreds 1, tens 8 and units 3 give 183.
 * The units wheel must be measured and laid out before it can receive touches.
 */
package com.mm.android.ui.widget.wheel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.mm.android.direct.lupuscamLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PTZ preset popup (ptz_view) read as LivePreviewFragment sends it: three digits as one number. */
@RunWith(RobolectricTestRunner.class)
public class PTZWheelTest {
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, y, 0);
		// dispatchTouchEvent lets the wheel's own touch handling process the event.
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void digitsReadAsPresetNumberAndWrap() {
		Application app = RuntimeEnvironment.getApplication();
		View ptzView = View.inflate(app, R.layout.ptz_view, null);
		PTZWheel wheel = new PTZWheel(app, ptzView);
		assertEquals(0, wheel.getCurrentNum());

		WheelView hundreds = (WheelView) ptzView.findViewById(R.id.wheel100);
		WheelView tens = (WheelView) ptzView.findViewById(R.id.wheel10);
		WheelView units = (WheelView) ptzView.findViewById(R.id.wheel1);
		hundreds.setCurrentItem(1);
		tens.setCurrentItem(-2); // the digit wheels are cyclic: 0 - 2 gives 8
		// Exactly 100 pixels wide, with an unspecified height so the wheel takes its natural
		// height.
		units.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		units.layout(0, 0, 100, units.getMeasuredHeight());
		// dragging up by three rows moves the units wheel on by three
		float row = units.getMeasuredHeight() / 5f;
		touch(units, MotionEvent.ACTION_DOWN, 4 * row);
		touch(units, MotionEvent.ACTION_MOVE, 2 * row);
		// From row 4 to row 1 is three rows up, so the units digit goes from 0 to 3.
		touch(units, MotionEvent.ACTION_UP, row);
		assertEquals(183, wheel.getCurrentNum());
	}
}
