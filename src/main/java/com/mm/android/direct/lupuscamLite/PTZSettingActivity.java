/*
 * Lets the user pick a PTZ step value from a seek bar, kept under the "ptz" int in the
 * "dss_config" preferences with 5 as the default. The value is read once in onCreate, tracked in
 * mConfig while dragging, clamped to at least 1, and written back only when the user lets go of
 * the bar.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PTZSettingActivity extends Activity {

	private TextView mPTZText;
	private SeekBar mPTZSeekBar;
	/**
	 * Current step value; it follows the bar while dragging and is the value saved on release.
	 */
	private int mConfig = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout_ptz);
		SharedPreferences preferenceSet = getSharedPreferences("dss_config", 0);
		mConfig = preferenceSet.getInt("ptz", 5);
		ImageView backButton = (ImageView) findViewById(R.id.title_left_image);
		backButton.setBackgroundResource(R.drawable.title_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, null);
				PTZSettingActivity.this.finish();

			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.local_cfg_ptz_step);
		mPTZText = (TextView) findViewById(R.id.progress);
		mPTZText.setText(String.valueOf(mConfig));

		mPTZSeekBar = (SeekBar) findViewById(R.id.seek);
		mPTZSeekBar.setProgress(mConfig);
		mPTZSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SharedPreferences settings = PTZSettingActivity.this.getSharedPreferences("dss_config", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Saves mConfig rather than the bar's raw progress, so the clamped value is what
				// gets stored.
				editor.putInt("ptz", mConfig);
				editor.commit();

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mConfig = progress;
				// Keeps the step at 1 or more: dragging to 0 sets mConfig to 1 and moves the bar
				// to 1. That re-enters this callback with progress 1, which passes the check.
				if (mConfig < 1) {
					mConfig = 1;
					mPTZSeekBar.setProgress(mConfig);
				}
				mPTZText.setText(String.valueOf(mConfig));

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Marks the result as OK, the same as the title back button, before the default back
			// handling closes the activity.
			setResult(RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

}
