package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Edits one time section "HH:MM:SS-HH:MM:SS" (extra "time") with a start and an end picker. Save
 * returns the edited "time" and echoes "index" (the slot the caller opened it for). The pickers
 * set hours and minutes; the seconds of each end are kept as they came in.
 */
public class DateSettingActivity extends Activity {
	private TimePicker mStartPicker;
	private TimePicker mEndPicker;
	private int mStartSecond;
	private int mEndSecond;
	private int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_setting);
		mIndex = getIntent().getIntExtra("index", 0);

		ResultScreen.initTitle(this, getText(R.string.common_title_time), null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		mStartPicker = (TimePicker) findViewById(R.id.timePicker);
		mEndPicker = (TimePicker) findViewById(R.id.timePicker2);
		mStartPicker.setIs24HourView(true);
		mEndPicker.setIs24HourView(true);
		int[] start = { 0, 0, 0 };
		int[] end = { 23, 59, 59 };
		String time = getIntent().getStringExtra("time");
		if (time != null && time.contains("-")) {
			String[] parts = time.split("-");
			start = parse(parts[0], start);
			end = parse(parts[1], end);
		}
		setPicker(mStartPicker, start);
		setPicker(mEndPicker, end);
		mStartSecond = start[2];
		mEndSecond = end[2];
	}

	/** "H:M:S" to {h, m, s}; a part that does not parse leaves the default. */
	private static int[] parse(String hms, int[] def) {
		String[] f = hms.trim().split(":");
		int[] r = def.clone();
		for (int i = 0; i < 3 && i < f.length; i++) {
			try {
				r[i] = Integer.parseInt(f[i].trim());
			} catch (NumberFormatException e) {
				r[i] = def[i];
			}
		}
		return r;
	}

	@SuppressWarnings("deprecation")
	private static void setPicker(TimePicker picker, int[] hms) {
		picker.setCurrentHour(hms[0]);
		picker.setCurrentMinute(hms[1]);
	}

	@SuppressWarnings("deprecation")
	private void save() {
		String time = String.format(Locale.US, "%02d:%02d:%02d-%02d:%02d:%02d",
				mStartPicker.getCurrentHour(), mStartPicker.getCurrentMinute(), mStartSecond,
				mEndPicker.getCurrentHour(), mEndPicker.getCurrentMinute(), mEndSecond);
		Intent data = new Intent();
		data.putExtra("time", time);
		data.putExtra("index", mIndex);
		ResultScreen.close(this, RESULT_OK, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return ResultScreen.back(this, keyCode) || super.onKeyDown(keyCode, event);
	}
}
