/*
 * Draws a weekly record plan as a grid: setTimes stores the map and asks for a new layout and
 * redraw, onMeasure sizes the height from the number of rows, and onDraw draws the hour and row
 * lines first, then each row's label and coloured bands. Row order follows the LinkedHashMap's
 * iteration order, and with no map seven empty rows are measured and drawn.
 */
package com.mm.android.direct.lupuscamLite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a week of record sections: one row per day (in the map's order, labelled by its key), a
 * 24-hour axis across, and in each row three bands for normal, motion and alarm recording. A null
 * SetTime leaves its band empty.
 */
public class RecordScheduleView extends View {
	private static final int HOURS = 24;
	/**
	 * Index 0, 1 and 2 match the normal, motion and alarm bands built in onDraw; the array length
	 * also sets how many bands share a row.
	 */
	private static final int[] BAND_COLORS = { Color.rgb(0x3c, 0xb3, 0x71),
			Color.rgb(0xf0, 0xa0, 0x30), Color.rgb(0xe0, 0x40, 0x40) };

	private LinkedHashMap<String, List<RecordTime>> mTimes;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLinePaint = new Paint();
	private Paint mBandPaint = new Paint();
	private float mDensity;

	public RecordScheduleView(Context context) {
		this(context, null);
	}

	public RecordScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(12 * mDensity);
		mLinePaint.setColor(Color.LTGRAY);
	}

	public void setTimes(LinkedHashMap<String, List<RecordTime>> times) {
		mTimes = times;
		// The row count decides the measured height, so a new map needs a new layout, not just a
		// redraw.
		requestLayout();
		invalidate();
	}

	private float rowHeight() {
		return 30 * mDensity;
	}

	private float headerHeight() {
		return 20 * mDensity;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rows = mTimes == null ? 7 : mTimes.size();
		// Example at density 2 with seven rows: 40 + 7 * 60 = 460 px, plus top and bottom padding.
		int height = (int) (headerHeight() + rows * rowHeight()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float labelWidth = 0;
		if (mTimes != null) {
			for (String day : mTimes.keySet()) {
				labelWidth = Math.max(labelWidth, mTextPaint.measureText(day));
			}
		}
		// The grid starts after the widest day label plus a 6 dp gap, so labels never overlap the
		// bands.
		float left = getPaddingLeft() + labelWidth + 6 * mDensity;
		float right = getWidth() - getPaddingRight() - 6 * mDensity;
		float top = getPaddingTop() + headerHeight();
		float hourWidth = (right - left) / HOURS;
		int rows = mTimes == null ? 7 : mTimes.size();
		float bottom = top + rows * rowHeight();

		for (int h = 0; h <= HOURS; h++) {
			float x = left + h * hourWidth;
			canvas.drawLine(x, top, x, bottom, mLinePaint);
			// Hour numbers appear only at 0, 6, 12, 18 and 24, centred on their line and drawn 4
			// dp above the grid.
			if (h % 6 == 0) {
				String label = String.valueOf(h);
				canvas.drawText(label, x - mTextPaint.measureText(label) / 2, top - 4 * mDensity,
						mTextPaint);
			}
		}
		for (int r = 0; r <= rows; r++) {
			canvas.drawLine(left, top + r * rowHeight(), right, top + r * rowHeight(), mLinePaint);
		}
		if (mTimes == null) {
			return;
		}
		int row = 0;
		// Each row keeps 2 dp above and below, and the rest is split evenly; at density 2 each
		// band is (60 - 8) / 3, about 17.3 px high.
		float band = (rowHeight() - 4 * mDensity) / BAND_COLORS.length;
		for (Map.Entry<String, List<RecordTime>> entry : mTimes.entrySet()) {
			float rowTop = top + row * rowHeight();
			// Subtracting half of descent plus ascent centres the label's text vertically in the
			// row.
			canvas.drawText(entry.getKey(), getPaddingLeft(),
					rowTop + rowHeight() / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2,
					mTextPaint);
			if (entry.getValue() != null) {
				for (RecordTime time : entry.getValue()) {
					SetTime[] sets = { time.normalTime, time.motionTime, time.alarmTime };
					for (int b = 0; b < sets.length; b++) {
						if (sets[b] == null) {
							continue;
						}
						float bandTop = rowTop + 2 * mDensity + b * band;
						mBandPaint.setColor(BAND_COLORS[b]);
						canvas.drawRect(left + hours(sets[b].startTime) * hourWidth, bandTop,
								left + hours(sets[b].endTime) * hourWidth, bandTop + band, mBandPaint);
					}
				}
			}
			row++;
		}
	}

	private static float hours(Time t) {
		// Example: 13:30:00 gives 13.5, so the band edge sits halfway across the fourteenth hour
		// column.
		return t.hour + t.minute / 60f + t.second / 3600f;
	}
}
