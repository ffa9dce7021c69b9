/*
 * Sets up three cyclic ten-item wheels that share one list of the digits 0-9 and a text size of 20
 * density-independent pixels. It combines their positions into a number from 0 to 999.
 */
package com.mm.android.ui.widget.wheel;

import android.content.Context;
import android.view.View;

import com.mm.android.direct.lupuscamLite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the three digit wheels of the ptz_view popup (hundreds, tens, units; each 0-9) and reads
 * them together as one preset number.
 */
public class PTZWheel {
	private WheelView mWheel100;
	private WheelView mWheel10;
	private WheelView mWheel1;

	public PTZWheel(Context context, View ptzView) {
		List<Integer> digits = new ArrayList<Integer>();
		for (int i = 0; i < 10; i++) {
			digits.add(i);
		}
		int textSize = (int) (20 * context.getResources().getDisplayMetrics().density);
		mWheel100 = initWheel((WheelView) ptzView.findViewById(R.id.wheel100), digits, textSize);
		mWheel10 = initWheel((WheelView) ptzView.findViewById(R.id.wheel10), digits, textSize);
		mWheel1 = initWheel((WheelView) ptzView.findViewById(R.id.wheel1), digits, textSize);
	}

	private WheelView initWheel(WheelView wheel, List<Integer> digits, int textSize) {
		wheel.setAdapter(new ArrayWheelAdapter<Integer>(digits));
		wheel.setCyclic(true);
		wheel.setTextSize(textSize);
		wheel.setCurrentItem(0);
		return wheel;
	}

	public int getCurrentNum() {
		// Each wheel's index equals its digit, so wheels at 3, 0 and 7 give 307.
		return mWheel100.getCurrentItem() * 100 + mWheel10.getCurrentItem() * 10
				+ mWheel1.getCurrentItem();
	}
}
