/*
 * The schedule is held in two parallel 7x6 arrays, flags and spans. Every handler edits the day in
 * mCurrentDay and then mirrors it into the copy targets through copyDay. Three child screens
 * report back through onActivityResult: a weekday picker that switches the shown day, a weekday
 * picker for copy targets, and DateSettingActivity for one section's span. save rebuilds the flat
 * list in day-major order, so section j of day i sits at index i*6+j both in and out.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Edits a detection schedule: "time" holds 7 days x 6 sections, row by row, each
 * "<enable> HH:MM:SS-HH:MM:SS". One day is shown at a time (chosen with WeekdayChooseActivity);
 * each section can be switched on or off and its span edited with DateSettingActivity. Days chosen
 * under "copy" take over the shown day's sections, now and after each later edit. Save returns the
 * 42 strings as "time" in the same form.
 */
public class DetectShowActivity extends Activity {
	private static final int DAYS = 7;
	private static final int TIMECOUNT = 6;
	/**
	 * Request codes that tell the three child-screen results apart in onActivityResult.
	 */
	private static final int OPENDAY = 100;
	private static final int OPENCOPY = 101;
	private static final int OPENTIME = 102;
	/**
	 * The four id tables are indexed by section 0..5 and must each keep six entries in on-screen
	 * order.
	 */
	private static final int[] layoutId = { R.id.detect_time1_layout, R.id.detect_time2_layout,
			R.id.detect_time3_layout, R.id.detect_time4_layout, R.id.detect_time5_layout,
			R.id.detect_time6_layout };
	private static final int[] textId = { R.id.detect_time1, R.id.detect_time2, R.id.detect_time3,
			R.id.detect_time4, R.id.detect_time5, R.id.detect_time6 };
	private static final int[] labelId = { R.id.detect_time1_text, R.id.detect_time2_text,
			R.id.detect_time3_text, R.id.detect_time4_text, R.id.detect_time5_text,
			R.id.detect_time6_text };
	private static final int[] checkId = { R.id.detect_time1_check, R.id.detect_time2_check,
			R.id.detect_time3_check, R.id.detect_time4_check, R.id.detect_time5_check,
			R.id.detect_time6_check };

	/** [day][section] enable flag ("0"/"1" as received) and span "HH:MM:SS-HH:MM:SS". */
	private String[][] mEnable = new String[DAYS][TIMECOUNT];
	private String[][] mSpan = new String[DAYS][TIMECOUNT];
	private TextView[] mTimeText = new TextView[TIMECOUNT];
	private ImageView[] mCheck = new ImageView[TIMECOUNT];
	private TextView mDateText;
	private TextView mCopyText;
	private String[] mWeek;
	private int mCurrentDay;
	/**
	 * Days chosen as copy targets; null when no copy is active, which makes copyDay do nothing.
	 */
	private ArrayList<Integer> mCopyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect_show);
		mWeek = getResources().getStringArray(R.array.week_short);
		// parse must run before initUI and showDay, because showDay reads both arrays.
		parse(getIntent().getStringArrayListExtra("time"));
		initUI();
		showDay(0);
	}

	private void parse(ArrayList<String> timeList) {
		for (int i = 0; i < DAYS; i++) {
			for (int j = 0; j < TIMECOUNT; j++) {
				// A short or missing list fills the remaining sections with defaults; with 40
				// entries, day 6 sections 4 and 5 get flag "0" and span "00:00:00-00:00:00".
				String entry = timeList != null && timeList.size() > i * TIMECOUNT + j
						? timeList.get(i * TIMECOUNT + j) : null;
				// Splits on a single space: "1 08:00:00-12:00:00" gives flag "1" and that span,
				// while an entry with no space keeps its whole text as the flag and gets the zero
				// span.
				String[] parts = entry == null ? new String[0] : entry.trim().split(" ");
				mEnable[i][j] = parts.length > 0 ? parts[0] : "0";
				mSpan[i][j] = parts.length > 1 ? parts[1] : "00:00:00-00:00:00";
			}
		}
	}

	private void initUI() {
		ResultScreen.initTitle(this, getText(R.string.remote_detect_time), null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		mDateText = (TextView) findViewById(R.id.detect_date);
		findViewById(R.id.detect_date_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> list = new ArrayList<Integer>();
				list.add(mCurrentDay);
				Intent intent = new Intent(DetectShowActivity.this, WeekdayChooseActivity.class);
				intent.putIntegerArrayListExtra("usefulDays", list);
				// The current day goes in as the only preselected entry; the OPENDAY branch reads
				// the chosen day from channelNum.
				intent.putExtra("type", 1);
				startActivityForResult(intent, OPENDAY);
				overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
			}
		});
		mCopyText = (TextView) findViewById(R.id.detect_copy_text);
		findViewById(R.id.detect_copy_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetectShowActivity.this, WeekdayChooseActivity.class);
				intent.putExtra("index", mCurrentDay);
				intent.putExtra("type", 3);
				startActivityForResult(intent, OPENCOPY);
				overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
			}
		});

		for (int i = 0; i < TIMECOUNT; i++) {
			final int index = i;
			mTimeText[i] = (TextView) findViewById(textId[i]);
			mCheck[i] = (ImageView) findViewById(checkId[i]);
			TextView label = (TextView) findViewById(labelId[i]);
			// Appends the 1-based section number to the layout's label text: a label reading L
			// becomes "L 3" for i = 2.
			label.setText(label.getText() + " " + (i + 1));
			mCheck[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The check view's selected state is the on/off toggle, and the flag is stored
					// as "1" or "0" so that save writes it back in the received form.
					boolean on = !v.isSelected();
					v.setSelected(on);
					mEnable[mCurrentDay][index] = on ? "1" : "0";
					copyDay();
				}
			});
			findViewById(layoutId[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetectShowActivity.this, DateSettingActivity.class);
					intent.putExtra("index", index);
					intent.putExtra("time", mSpan[mCurrentDay][index]);
					startActivityForResult(intent, OPENTIME);
					overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
				}
			});
		}
	}

	private void showDay(int day) {
		mCurrentDay = day;
		mDateText.setText(mWeek[day]);
		for (int i = 0; i < TIMECOUNT; i++) {
			mTimeText[i].setText(mSpan[day][i]);
			// Any flag other than "0", a non-numeric one included, shows as selected.
			mCheck[i].setSelected(!"0".equals(mEnable[day][i]));
		}
	}

	/** Gives every copy target the shown day's sections. */
	private void copyDay() {
		if (mCopyList == null) {
			return;
		}
		for (Integer day : mCopyList) {
			// Skips the shown day itself and out-of-range entries, so a copy list holding 7 or -1
			// changes nothing.
			if (day == null || day == mCurrentDay || day < 0 || day >= DAYS) {
				continue;
			}
			for (int j = 0; j < TIMECOUNT; j++) {
				mEnable[day][j] = mEnable[mCurrentDay][j];
				mSpan[day][j] = mSpan[mCurrentDay][j];
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case OPENDAY:
			// Switching days drops the copy targets, so later edits do not overwrite them with the
			// newly shown day.
			mCopyList = null;
			mCopyText.setText("");
			showDay(data.getIntExtra("channelNum", 0));
			break;
		case OPENCOPY:
			mCopyList = data.getIntegerArrayListExtra("usefulDays");
			StringBuilder sb = new StringBuilder();
			if (mCopyList != null) {
				for (Integer day : mCopyList) {
					sb.append(mWeek[day]).append(' ');
				}
			}
			mCopyText.setText(sb.toString());
			// Copies as soon as targets are chosen, not only on the next edit.
			copyDay();
			break;
		case OPENTIME:
			int index = data.getIntExtra("index", 0);
			String time = data.getStringExtra("time");
			// An index outside 0..5 or a missing time leaves the schedule unchanged.
			if (time != null && index >= 0 && index < TIMECOUNT) {
				mSpan[mCurrentDay][index] = time;
				mTimeText[index].setText(time);
				copyDay();
			}
			break;
		default:
			break;
		}
	}

	private void save() {
		ArrayList<String> timeList = new ArrayList<String>();
		for (int i = 0; i < DAYS; i++) {
			for (int j = 0; j < TIMECOUNT; j++) {
				// Rejoins each flag and span with one space, the separator parse splits on.
				timeList.add(mEnable[i][j] + " " + mSpan[i][j]);
			}
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("time", timeList);
		ResultScreen.close(this, RESULT_OK, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return ResultScreen.back(this, keyCode) || super.onKeyDown(keyCode, event);
	}
}
