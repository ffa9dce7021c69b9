/*
 * Login screen for a cloud disk. It loads the saved cloud type, account and, if remembered,
 * password from PreferencesHelper, and lets the user pick a type from the cloud_disk_type array.
 * On login it checks the fields, saves them, and calls CloudClient.CloudClientLogin on a worker
 * thread. The worker reports LOGIN_FAILED or LOGIN_SUCCESS to mHandler, which closes the progress
 * dialog and either shows a toast or opens CloudDiskDeviceActivity with the chosen type.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

public class CloudDiskLoginActivity extends Activity {

	private View mBackLeft;
	private TextView mCloudDiskTextView;
	/**
	 * Filled in initData from R.array.cloud_disk_type, the same array the choice dialog shows, so
	 * a dialog position is also an index here.
	 */
	public static String[] mPopupWindowItems;

	private EditText mCloudAccountNumber;
	private EditText mCloudAccountPassword;
	private View mCloudDiskLogin;
	private TextView mRememberPsdCheckBox;

	/**
	 * Mirrors the selected state of mRememberPsdCheckBox; setRemember is the only method that
	 * changes it.
	 */
	private boolean mIsRememberPsd;

	private DialogHelper mDialogHelper;
	private PreferencesHelper mPreferences;
	private Thread mThread;

	/**
	 * Position of the chosen type in mPopupWindowItems; stays 0 unless a saved type matches or the
	 * user picks one.
	 */
	private int mCurrentTypeIndex = 0;
	/**
	 * Message codes the login thread sends to mHandler.
	 */
	private static final int LOGIN_FAILED = 0;
	private static final int LOGIN_SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_disk_login);
		// initData must run first because initUI reads mPopupWindowItems and mCurrentTypeIndex.
		initData();
		initUI();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		mDialogHelper = DialogHelper.instance();
		mPreferences = new PreferencesHelper(this);
		mPopupWindowItems = getResources().getStringArray(R.array.cloud_disk_type);
		getCurrentCloudTypeIndex();
	}

	/**
	 * 获取当前公有云类型Index
	 */
	private void getCurrentCloudTypeIndex () {
		// With no saved type the index is 0. A saved type that matches no item leaves the index
		// unchanged. The loop does not break, so with duplicate items the last match wins; a saved
		// type equal to item 2 gives index 2.
		String cloudType = mPreferences.getCloudType();
		if (cloudType == null) {
			mCurrentTypeIndex = 0;
		} else {
			for (int i = 0; i < mPopupWindowItems.length; i++) {
				if (cloudType.equals(mPopupWindowItems[i])) {
					mCurrentTypeIndex = i;
				}
			}
		}
	}

	private void initUI() {
		// 顶部返回
		mBackLeft = findViewById(R.id.title_back);
		mBackLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudDiskLoginActivity.this.finish();
			}
		});

		// 网盘类型选择
		mCloudDiskTextView = (TextView) findViewById(R.id.cloud_disk_type_text);
		mCloudDiskTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getCloudDiskType();
			}
		});

		// 账号信息
		mCloudAccountNumber = (EditText) findViewById(R.id.cloud_disk_account_number);
		mCloudAccountPassword = (EditText) findViewById(R.id.cloud_disk_password);

		// 填充网盘类型
		mCloudDiskTextView.setText(mPopupWindowItems[mCurrentTypeIndex]);

		// 设置登录用户名
		String account = mPreferences.getAccount();
		mCloudAccountNumber.setText(account);

		// 登录
		mCloudDiskLogin = findViewById(R.id.cloud_disk_login);
		mCloudDiskLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		// 记住密码
		mRememberPsdCheckBox = (TextView) findViewById(R.id.cloud_disk_is_autologin);
		mRememberPsdCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the opposite of the current selected state, so each tap flips both the
				// check image and mIsRememberPsd.
				setRemember(!v.isSelected(), mRememberPsdCheckBox);
			}
		});

		// The remembered flag is restored before the password, so the password is filled only when
		// it was saved with remembering on.
		mIsRememberPsd = mPreferences.isRemembern();
		setRemember(mIsRememberPsd, mRememberPsdCheckBox);

		if (mIsRememberPsd) {
			mCloudAccountPassword.setText(mPreferences.getPassWord());
		}
	}

	/**
	 * 登录操作
	 */
	private void login() {
		// validate shows its own toast and returns false on empty input, so nothing is saved or
		// sent.
		if (validate()) {
			// 缓存用户登录信息
			rememberPsd(mIsRememberPsd);
			// This dialog is closed by mHandler for both outcomes.
			mDialogHelper.showProgressDialog(this, false);
			mThread = new Thread() {
				public void run() {

					// The type, account and password are read when the thread runs, not when the
					// button is tapped.
					final String TypeString = mCloudDiskTextView.getText().toString();
					final String accountNumber = mCloudAccountNumber.getText().toString();
					final String accountPassword = mCloudAccountPassword.getText().toString();
					String info = CloudClient.CloudClientLogin(TypeString, accountNumber,
							accountPassword);
					Log.d("disk", "info=" + info);
					// TextUtils.isEmpty covers both null and "". The exact text "null\n" also
					// counts as failure, and any other reply counts as success.
					if (TextUtils.isEmpty(info) || "null\n".equals(info)) {
						mHandler.sendEmptyMessage(LOGIN_FAILED);
					} else {
						mHandler.sendEmptyMessage(LOGIN_SUCCESS);
					}
				}
			};
			mThread.start();

		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views. It closes the progress dialog before looking at the result.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mDialogHelper.dismissProgressDialog();
			switch (msg.what) {
			case LOGIN_FAILED: {

				// 提示登录失败
				mDialogHelper.showToast(CloudDiskLoginActivity.this, R.string.cloud_disk_login_fail);
				break;
			}
			case LOGIN_SUCCESS: {

				Intent temp = new Intent();
				// Passes the trimmed type text under the "type" key, the same value rememberPsd
				// stores.
				temp.putExtra("type", mCloudDiskTextView.getText().toString().trim());
				temp.setClass(getApplicationContext(), CloudDiskDeviceActivity.class);
				startActivity(temp);
			}
			default:
				break;
			}
		};
	};

	// 记住密码选择框
	private void setRemember(boolean select, TextView tv) {
		// Swaps the check image, sets the view's selected state and copies it into mIsRememberPsd,
		// so rememberPsd can read either one.
		if (select) {
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_mini_h, 0, 0, 0);
			tv.setSelected(true);
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_mini, 0, 0, 0);
			tv.setSelected(false);
		}
		mIsRememberPsd = select;
	}

	// 记录用户名以及密码
	private void rememberPsd(boolean remember) {

		// 记录网盘类型
		mPreferences.setCloudType(mCloudDiskTextView.getText().toString().trim());

		// 记录用户名
		mPreferences.setAccount(mCloudAccountNumber.getText().toString().trim());

		mPreferences.setRemember(mRememberPsdCheckBox.isSelected());

		// When remembering is off, the stored password is overwritten with an empty string, so no
		// earlier password remains.
		if (remember) {
			mPreferences.setPassowrd(mCloudAccountPassword.getText().toString().trim());
		} else {
			mPreferences.setPassowrd("");
		}
	}

	// 验证用户名密码
	private boolean validate() {

		boolean validate = false;

		// Text made only of spaces counts as empty because of trim. The account is checked first,
		// so at most one toast shows.
		if (mCloudAccountNumber.getText().toString().trim().length() == 0) {
			mDialogHelper.showToast(this, R.string.cloud_disk_account_null);
		} else {
			String pwd = mCloudAccountPassword.getText().toString().trim();
			if (pwd == null || pwd.length() == 0) {
				mDialogHelper.showToast(this, R.string.cloud_disk_password_null);
			} else {
				validate = true;
			}
		}
		return validate;
	}

	// 云类型单选对话框
	private void getCloudDiskType() {

		// Preselects mCurrentTypeIndex. A tap stores the new index, shows the matching item and
		// closes the dialog at once, with no confirm step.
		new AlertDialog.Builder(this).setSingleChoiceItems(R.array.cloud_disk_type,
				mCurrentTypeIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						mCurrentTypeIndex = whichButton;
						mCloudDiskTextView.setText(mPopupWindowItems[whichButton]);
						dialog.dismiss();
					}
				}).show();
	}
}
