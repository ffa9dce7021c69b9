/*
 * Manages an optional password lock stored in the "dss_password" preferences as a "password"
 * string and an "isOpen" flag, 0 for off and 1 for on. A toggle image turns the lock on or off.
 * Turning it on with no stored password reveals the new and confirm fields and the save button,
 * and the flag is written only once a password is saved. With a password already stored, an edit
 * button also reveals the old-password row, and the save handler checks the old password before it
 * accepts matching new and confirm entries.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PassWordSettingActivity extends Activity {

	/**
	 * Stored password loaded in onCreate; null means none has been saved yet, which sends both the
	 * toggle and save handlers down the first-time path.
	 */
	private String mPassword;
	private int mIsOpen = 0;
	private Button mSaveBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and resizes the window when it opens, so the fields
		// below stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.setting_layout_password);
		ImageView backButton = (ImageView) findViewById(R.id.title_left_image);
		backButton.setBackgroundResource(R.drawable.title_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, null);
				PassWordSettingActivity.this.finish();

			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.local_cfg_pwd_protect);
		SharedPreferences passwordSet = getSharedPreferences("dss_password", 0);
		mPassword = passwordSet.getString("password", null);
		mIsOpen = passwordSet.getInt("isOpen", 0);

		final TableLayout tableLayout = (TableLayout) findViewById(R.id.password_confirm_table);

		final TableRow tableRow = (TableRow) findViewById(R.id.old_password_row);
		final TableRow newPsdRow = (TableRow) findViewById(R.id.new_password_row);
		final EditText oldText = (EditText) findViewById(R.id.old_password_edit);
		final EditText newText = (EditText) findViewById(R.id.new_password_edit);
		final EditText confirmText = (EditText) findViewById(R.id.password_confirm_edit);
		confirmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean focusEnable) {
				if (!focusEnable) {
					// Clears the mismatch error once the confirm field loses focus.
					confirmText.setError(null);
				}

			}
		});
		final Button passwordEditBtn = (Button) findViewById(R.id.edit_password);
		passwordEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The save button's visibility stands for whether the edit section is open.
				// mSaveBtn is assigned later in onCreate, before any click can arrive.
				if (mSaveBtn.getVisibility() == View.GONE) {
					tableRow.setVisibility(View.VISIBLE);
					tableLayout.setVisibility(View.VISIBLE);
					mSaveBtn.setVisibility(View.VISIBLE);
				} else {
					tableRow.setVisibility(View.GONE);
					tableLayout.setVisibility(View.GONE);
					mSaveBtn.setVisibility(View.GONE);
				}

			}
		});
		final ImageView toggleBtn = (ImageView) findViewById(R.id.toggleButton1);
		// An enabled lock shows the edit button straight away; otherwise the button's visibility
		// is left unchanged.
		if (mIsOpen == 0) {
			toggleBtn.setSelected(false);
		} else {
			toggleBtn.setSelected(true);
			passwordEditBtn.setVisibility(View.VISIBLE);
		}
		toggleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!toggleBtn.isSelected()) {

					// With no password yet, only the new and confirm rows are shown, and the new
					// row takes the first-item background because the old row stays hidden. isOpen
					// is not written here, so leaving without saving keeps the lock off.
					if (mPassword == null) {
						tableLayout.setVisibility(View.VISIBLE);
						mSaveBtn.setVisibility(View.VISIBLE);
						newPsdRow.setBackgroundResource(R.drawable.preference_first_item);

					} else {
						// A password exists, so turning the lock on just sets isOpen to 1 and
						// offers the edit button.
						newPsdRow.setBackgroundResource(R.drawable.preference_item);
						passwordEditBtn.setVisibility(View.VISIBLE);
						SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("isOpen", 1);
						editor.commit();
					}
					toggleBtn.setSelected(true);
				} else {
					// Turning off hides every editing control and sets isOpen to 0, but the stored
					// password stays in place.
					passwordEditBtn.setVisibility(View.GONE);
					tableLayout.setVisibility(View.GONE);
					mSaveBtn.setVisibility(View.GONE);
					SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("isOpen", 0);
					editor.commit();
					toggleBtn.setSelected(false);
				}
			}
		});

		mSaveBtn = (Button) findViewById(R.id.password_save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A first-time save only needs new and confirm to match; two empty fields also
				// match.
				if (mPassword == null) {
					if (!newText.getText().toString().equals(confirmText.getText().toString())) {
						confirmText.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
						confirmText.requestFocus();
						return;
					}
				} else {

					// Changing a password first requires the old entry to equal the stored one,
					// then the same match check.
					if (!oldText.getText().toString().equals(mPassword)) {
						oldText.requestFocus();
						oldText.setError(getString(R.string.common_msg_pwd_modify_pwd_error));
						return;
					}
					if (!newText.getText().toString().equals(confirmText.getText().toString())) {
						confirmText.requestFocus();
						confirmText.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
						return;
					}
				}

				SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Stores the confirm text, which equals the new text at this point, and sets
				// isOpen to 1 in the same commit.
				editor.putString("password", confirmText.getText().toString());
				editor.putInt("isOpen", 1);
				editor.commit();
				// The dialog cannot be cancelled and its only button sets RESULT_OK and finishes,
				// so the activity closes after every successful save.
				new AlertDialog.Builder(PassWordSettingActivity.this).setTitle(R.string.common_msg_title).setMessage(R.string.common_msg_pwd_modify_success)
						.setCancelable(false).setNegativeButton(R.string.common_confirm, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK, null);
						finish();

					}
				}).show();

			}
		});

	}
}
