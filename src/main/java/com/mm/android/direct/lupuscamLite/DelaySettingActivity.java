/*
 * The seek bar works in offsets from min: its range is max - min, and each change adds min back,
 * so the delay stays within the clamped range. The three labels show min, max and the live value,
 * each followed by the localized seconds word.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets a delay in seconds between "min" and "max" (the value comes in as "delay" and is clamped
 * into that range) under the title "configTitle". Save returns the value as "delay".
 */
public class DelaySettingActivity extends Activity {
	private int mMin;
	private int mMax;
	private int mDelay;
	private TextView mValueText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delay_setting);
		Intent intent = getIntent();
		mMin = intent.getIntExtra("min", 0);
		// A max below min is raised to min, so the bar range is never negative; with min 5 and max
		// 3, both become 5 and the bar has a single position.
		mMax = Math.max(mMin, intent.getIntExtra("max", mMin));
		// A delay of 90 with range 5..60 clamps to 60; a missing delay defaults to min.
		mDelay = Math.max(mMin, Math.min(mMax, intent.getIntExtra("delay", mMin)));

		ResultScreen.initTitle(this, intent.getStringExtra("configTitle"), null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("delay", mDelay);
				ResultScreen.close(DelaySettingActivity.this, RESULT_OK, data);
			}
		});

		final String second = getString(R.string.remote_second);
		((TextView) findViewById(R.id.seekbar_startTime)).setText(mMin + second);
		((TextView) findViewById(R.id.seekbar_endTime)).setText(mMax + second);
		mValueText = (TextView) findViewById(R.id.seekbar_currentTime);
		mValueText.setText(mDelay + second);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_bar);
		seekBar.setMax(mMax - mMin);
		seekBar.setProgress(mDelay - mMin);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Fires for user and programmatic changes alike; min 5 with progress 12 gives 17
				// seconds.
				mDelay = mMin + progress;
				mValueText.setText(mDelay + second);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return ResultScreen.back(this, keyCode) || super.onKeyDown(keyCode, event);
	}
}
