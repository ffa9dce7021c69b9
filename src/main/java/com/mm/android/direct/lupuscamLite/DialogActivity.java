/*
 * One activity serves several single-field input dialogs, chosen by the "type" extra. Values 5 and
 * 6 edit a group name, 1 checks a password, 2 names an alarm channel, 3 names an emap, and 4 asks
 * for a preset point. Each confirm handler validates the field, then calls setResult with an extra
 * and finishes. Each cancel handler returns RESULT_CANCELED. The name modes open devicechannel.db
 * for uniqueness checks, and onDestroy closes it. Most modes hide the soft keyboard first and
 * finish 200 ms later through mHandler.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogActivity extends Activity {
	private SQLiteDatabase mDB;
	private EditText mTextName;
	private InputMethodManager mInputManager;

	/**
	 * Created on the main thread along with the activity, so the delayed runnables run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * ADD_GROUP and RENAME_GROUP both lead to the same group-name branch in onCreate.
	 */
	public static int ADD_GROUP = 5;
	public static int RENAME_GROUP = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_name);
		// With the default 0, or any value not handled below, no branch runs and the buttons get
		// no listeners.
		int type = getIntent().getIntExtra("type", 0);
		mTextName = (EditText) this.findViewById(R.id.groupname_edit);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final Button confirmBtn = (Button) findViewById(R.id.group_confirm);
		final Button cancelBtn = (Button) findViewById(R.id.group_cancel);
		// The field is prefilled from the "groupName" extra, and the confirmed name is returned
		// under the same key.
		if( type == ADD_GROUP || type == RENAME_GROUP) {
			setTitle(getString(R.string.common_name_input));
			mDB = openOrCreateDatabase("devicechannel.db",
					MODE_PRIVATE, null);
			TextView text = (TextView) findViewById(R.id.dialog_text);
			text.setText(R.string.preview_group_name);
			final String groupName = getIntent().getStringExtra("groupName");
			mTextName.setText(groupName);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is trimmed, so input of only spaces counts as empty and shows
					// common_name_null.
					final String groupName = mTextName.getText().toString().trim();
					if (groupName != null && groupName.length() != 0) {
						// The checks run in order: characters first, then uniqueness in groups,
						// and only then the result. A renamed group that keeps its current name is
						// still rejected if that name exists in the table.
						if (!UIUtility.stringFilter(groupName))
							mTextName.setError(getString(R.string.common_name_invalid));
						else if (!volidateGroupName(groupName))
							mTextName.setError(getString(R.string.common_name_exist));
						else {
							mInputManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							// The result is set and the activity finished 200 ms after the request
							// to hide the keyboard.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent returnIntent = new Intent();
									returnIntent.putExtra("groupName",
											groupName);
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							}, 200);
						}
					} else
						mTextName.setError(getString(R.string.common_name_null));

				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					}, 200);
				}
			});
		}
		else if (type == 1) {
			// Password mode swaps the name field for the password field. The typed text must equal
			// the "password" extra exactly. If that extra is absent, equals(null) is false and
			// every attempt fails. On success, pushMsg and pushType are passed back unchanged.
			mTextName.setVisibility(View.GONE);
			final EditText passText = (EditText) findViewById(R.id.enter_password_edit);
			passText.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.RC_account_enter_password));
			((TextView) findViewById(R.id.dialog_text))
					.setText(R.string.RC_account_password);

			final String password = getIntent().getStringExtra("password");
			final String pushMsg = getIntent().getStringExtra("pushMsg");
			final int pushType = getIntent().getIntExtra("pushType", 0);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String nPassword = passText.getText().toString();
					if (nPassword == null || !nPassword.equals(password)) {
						passText.setError(getString(R.string.login_psw_error));
						return;
					}
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					Intent returnIntent = new Intent();
					returnIntent.putExtra("pushMsg", pushMsg);
					returnIntent.putExtra("pushType", pushType);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		} else if (type == 2) {
			this.setTitle(getString(R.string.common_name_input));
			mDB = openOrCreateDatabase("devicechannel.db",
					MODE_PRIVATE, null);
			((TextView) this.findViewById(R.id.dialog_text))
					.setText(R.string.alarm_name);
			// Both deviceId and num default to -1 when the extra is missing.
			final int deviceId = getIntent().getIntExtra("deviceId", -1);
			final int num = getIntent().getIntExtra("num", -1);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String groupName = mTextName.getText().toString()
							.trim();
					if (groupName != null && groupName.length() != 0) {
						// Validation has a side effect: when the name is free, volidateAlarmName
						// already writes it to the alarmchannel row. A cancel afterwards does not
						// undo that write.
						if (!UIUtility.stringFilter(groupName))
							mTextName.setError(getString(R.string.common_name_invalid));
						else if (!volidateAlarmName(groupName, deviceId, num))
							mTextName.setError(getString(R.string.common_name_exist));
						else {
							mInputManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent returnIntent = new Intent();
									returnIntent.putExtra("AlarmName",
											groupName);
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							}, 200);
						}
					} else
						mTextName.setError(getString(R.string.common_name_null));

				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					mInputManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					}, 200);
				}
			});
		} else if (type == 3) {
			this.setTitle(getString(R.string.common_name_input));
			((TextView) this.findViewById(R.id.dialog_text))
					.setText(R.string.emap_name);
			// The incoming name is exempt from the uniqueness check, so confirming an unchanged
			// emap name succeeds.
			final String preName = getIntent().getStringExtra("name");
			if(preName!=null)
				mTextName.setText(preName);
			mDB = openOrCreateDatabase("devicechannel.db",
					MODE_PRIVATE, null);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String groupName = mTextName.getText().toString()
							.trim();
					if (groupName != null && groupName.length() != 0) {
						if (!UIUtility.stringFilter(groupName))
							mTextName.setError(getString(R.string.common_name_invalid));
						else if (!groupName.equals(preName) && !volidateEMapName(groupName))
							mTextName.setError(getString(R.string.common_name_exist));
						else {
							mInputManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Intent returnIntent = new Intent();
									returnIntent.putExtra("emapName",
											groupName);
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							}, 200);
						}
					} else
						mTextName.setError(getString(R.string.common_name_null));

				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mInputManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					}, 200);
				}
			});
		} else if (type == 4) {
			this.setTitle(getString(R.string.preview_preset_point_input));
			((TextView) findViewById(R.id.dialog_text)).
				setText(R.string.preview_preset_point);
			// Restricts the keyboard to digits. The value is still parsed and range-checked on
			// confirm.
			mTextName.setInputType(InputType.TYPE_CLASS_NUMBER);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i;
					// Empty, non-numeric or int-overflowing text fails to parse and shows the same
					// range error as an out-of-range number.
					try {
						i= Integer.parseInt(mTextName.getText().toString().trim());
					}catch(Exception ex) {
						mTextName.setError(getString(R.string.preview_preset_point_range));
						return;
					}
					// Accepts only 1 to 127. For example, "0" and "128" are rejected, while "127"
					// is returned as "point".
					if (i < 1 || i > 127)
						mTextName.setError(getString(R.string.preview_preset_point_range));
					else {
						mInputManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("point",i);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mInputManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// mDB is set only in modes 2, 3, 5 and 6. In modes 1 and 4 it stays null and this block is
		// skipped.
		if (mDB !=null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns false when any groups row already has exactly this name, compared with SQL equality
	 * on the name column.
	 */
	private boolean volidateGroupName(String groupName) {
		boolean vaild = true;
		String sql = "SELECT id FROM groups WHERE name = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { groupName });
		if (cursor.getCount() > 0) {

			vaild = false;
		}
		cursor.close();
		return vaild;
	}
	/**
	 * Works the same way as volidateGroupName, but against the emap table.
	 */
	private boolean volidateEMapName(String emapName) {
		boolean vaild = true;
		String sql = "SELECT id FROM emap WHERE name = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { emapName });
		if (cursor.getCount() > 0) {

			vaild = false;
		}
		cursor.close();
		return vaild;
	}

	// Also stores the new name for the alarm channel when it is not taken yet
	private boolean volidateAlarmName(String groupName, int deviceId, int num) {
		boolean vaild = true;
		// Uniqueness applies only within one device's channels, so the same name under another did
		// is allowed. The update targets the row matching both did and num. If no row matches,
		// such as when num is -1, nothing changes, yet the method still returns true.
		String sql = "SELECT id FROM alarmchannel WHERE did = ? and name = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] {
				String.valueOf(deviceId), groupName });
		if (cursor.getCount() > 0) {

			vaild = false;
		} else {
			String updateSql = "UPDATE alarmchannel SET name = ? WHERE did = ? and num = ?";
			mDB.execSQL(updateSql, new Object[] { groupName, deviceId, num });
		}
		cursor.close();
		return vaild;
	}
}
