package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Title bar and closing of the screens that hand a choice back to the screen that opened them. */
final class ResultScreen {

	private ResultScreen() {
	}

	/**
	 * Shows the title (when not null) and the back button, which runs back or, when back is null,
	 * closes the screen as cancelled; a save button is shown only when save is given.
	 */
	static void initTitle(final Activity a, CharSequence title, View.OnClickListener back, View.OnClickListener save) {
		if (title != null) {
			((TextView) a.findViewById(R.id.title_center)).setText(title);
		}
		ImageView backView = (ImageView) a.findViewById(R.id.title_left_image);
		backView.setBackgroundResource(R.drawable.title_btn_back);
		backView.setOnClickListener(back != null ? back : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(a, Activity.RESULT_CANCELED, null);
			}
		});
		if (save != null) {
			ImageView saveView = (ImageView) a.findViewById(R.id.title_right_image);
			saveView.setBackgroundResource(R.drawable.title_save_btn);
			saveView.setVisibility(View.VISIBLE);
			saveView.setOnClickListener(save);
		}
	}

	/** The back key closes the screen as cancelled; true when keyCode was the back key. */
	static boolean back(Activity a, int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		close(a, Activity.RESULT_CANCELED, null);
		return true;
	}

	/** Ends the screen with the result and slides back. */
	static void close(Activity a, int resultCode, Intent data) {
		a.setResult(resultCode, data);
		a.finish();
		a.overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}
}
