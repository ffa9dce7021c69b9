/*
 * Collects account details from a registration form and submits them through DDNSHelper on a
 * background thread, saving the credentials in the "dss_config" preferences when the server
 * returns 0. onCreate reads the device type from the intent and builds the form, plus a WebView
 * holding a bundled declaration page. It then shows that page in a modal dialog, which the user
 * must either accept or use to leave the screen. The register button runs checkInput first and
 * calls regisiterDDNS only when it passes; the returned code is turned into a toast message. A
 * device type of 0 selects the P2P variant, which steers the declaration page, the username rules
 * and the success message.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.DDNSUser;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDNSRegisterActivity extends Activity {
	private EditText mUserName;
	private EditText mPassword;
	private EditText mPdConfirm;
	private EditText mRealName;
	private EditText mComName;
	private EditText mComAddress;
	private EditText mPhone;

	private Button mDeclareBtn;
	private Button mResetBtn;

	private AlertDialog mDeclareDialog;
	private CheckBox mCheckBox;

	private Spinner mCountry;
	/**
	 * Zero-based position in the ddns_country string array; written by the country dialog and read
	 * by the worker thread, which sends it to the server plus one.
	 */
	private int CountryIndex = 0;
	private TextView countryText;
	private TableRow countryRow;

	private ProgressDialog mProgressDialog;
	private WebView mWebView;
	/**
	 * Single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast mToast;
	private TextView mUserTextView;

	/**
	 * Read from the "ddnsType" intent extra; 0 selects the P2P variant and any other value the
	 * email-based variant.
	 */
	private int mDDNSDeviceType = 0;
	private final static String URL = "file:///android_asset/declare/ddnsDeclare.html";
	private final static String URL_EN = "file:///android_asset/declare/ddnsDeclare_en.html";
	private final static String URL_P2P = "file:///android_asset/declare/p2pDeclare.html";
	private final static String URL_P2P_EN = "file:///android_asset/declare/p2pDeclare_en.html";

	

	/**
	 * Posts to the UI thread because regisiterDDNS calls this from its worker thread; skipped once
	 * the activity is finishing, so no toast appears for a closed screen.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (null == mToast) {
						mToast = Toast.makeText(DDNSRegisterActivity.this, resId, Toast.LENGTH_SHORT);
					}
					// setText is still needed when the Toast already exists, since makeText
					// applies resId only when the Toast is first created.
					mToast.setText(resId);
					mToast.show();
					
				}

			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		// The two flags sit in separate bit fields, so adding them gives the same value as a
		// bitwise OR: the keyboard is hidden on entry and the window resizes when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ddns_register);

		// Defaults to 0, the P2P variant, when the bundle holds no "ddnsType" key.
		mDDNSDeviceType = getIntent().getExtras().getInt("ddnsType", 0);

		// initUI must run first because showDeclareDialog uses the WebView created there as its
		// content.
		initUI();
		showDeclareDialog();

	}

	@Override
	protected void onDestroy() {
		// Dismisses the declaration dialog and destroys its WebView so neither outlives the
		// activity.
		clear();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Fires for both the down and the up event of the back key and only sets the result; the
		// default handling that follows still closes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
		}
		return super.dispatchKeyEvent(event);
	}

	private void clear() {
		if (null != mDeclareDialog) {
			mDeclareDialog.dismiss();
			// Drops the dialog's reference to the WebView before that view is destroyed below.
			mDeclareDialog.setView(null);
			mDeclareDialog = null;
		}

		if (null != mWebView) {
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
			mWebView = null;
		}
	}

	private void exit() {
		clear();
		finish();
	}

	private void initUI() {
		// country
		countryText = (TextView) findViewById(R.id.ddns_country_text);
		countryRow = (TableRow) findViewById(R.id.ddns_country_row);
		// Tapping the row opens a single-choice dialog that sets CountryIndex and the label.
		countryRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ddnsCountry();
			}
		});

		// title
		TextView midTitle = (TextView) findViewById(R.id.title_center);
		midTitle.setText(R.string.ddns_register);
		ImageView btnBack = (ImageView) findViewById(R.id.title_left_image);
		btnBack.setBackgroundResource(R.drawable.title_manage_back_btn);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				exit();
			}
		});

		// agree button
		mCheckBox = (CheckBox) findViewById(R.id.ddns_agree);
		mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The register button's enabled state follows the agreement box.
				mDeclareBtn.setEnabled(isChecked);
			}
		});

		// inputs
		mUserName = (EditText) findViewById(R.id.ddns_username);
		mUserName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mPassword = (EditText) findViewById(R.id.ddns_password);
		mPdConfirm = (EditText) findViewById(R.id.ddns_password_confirm);
		mRealName = (EditText) findViewById(R.id.ddns_realname);
		mComName = (EditText) findViewById(R.id.ddns_companyName);
		mComAddress = (EditText) findViewById(R.id.ddns_companyAddress);
		mPhone = (EditText) findViewById(R.id.ddns_phone);

		// register button
		mDeclareBtn = (Button) findViewById(R.id.ddns_register);
		mDeclareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					regisiterDDNS();
				}
			}
		});

		// reset button
		mResetBtn = (Button) findViewById(R.id.ddns_reset);
		mResetBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the text inputs only; the country choice and the agreement box keep their
				// state.
				mUserName.setText("");
				mPassword.setText("");
				mPdConfirm.setText("");
				mRealName.setText("");
				mComName.setText("");
				mComAddress.setText("");
				mPhone.setText("");
			}
		});

		// Declare WebView
		String string = Locale.getDefault().getCountry();
		mWebView = new WebView(this);
		if (string.equals("CN")) {
			if (mDDNSDeviceType == 0) {
				mWebView.loadUrl(URL_P2P);
			} else {
				mWebView.loadUrl(URL);
			}

		} else {
			if (mDDNSDeviceType == 0) {
				mWebView.loadUrl(URL_P2P_EN);
			} else {
				mWebView.loadUrl(URL_EN);
			}
		}
		mCountry = (Spinner) findViewById(R.id.ddns_spinner_country);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ddns_country));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountry.setAdapter(adapter);
		// Shows the first entry at start, since CountryIndex begins at 0.
		countryText.setText(getResources().getStringArray(R.array.ddns_country)[CountryIndex]);
		TextView declareTextView = (TextView) findViewById(R.id.ddns_declare);
		declareTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reopens the same dialog instance, so the loaded page is not rebuilt.
				showDeclareDialog();
			}
		});

		mUserTextView = (TextView) findViewById(R.id.ddns_username_text);
		setUserNameStyle();
	}

	/**
	 * P2P usernames (type 0) are plain names capped at 30 characters; other types take an email
	 * address of up to 40 characters, with a sample format as hint.
	 */
	private void setUserNameStyle() {
		switch (mDDNSDeviceType) {
		case 0:
			mUserTextView.setText(getString(R.string.ddns_register_username_user));
			mUserName.setHint("");
			mUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
			break;
		default:
			mUserTextView.setText(getString(R.string.ddns_register_username));
			mUserName.setHint("xxx@xxx.com");
			mUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

			break;
		}

	}

	private void ddnsCountry() {
		// Preselects the current CountryIndex; picking an entry stores its position, updates the
		// label and closes the dialog without needing a confirm button.
		new AlertDialog.Builder(DDNSRegisterActivity.this).setTitle(R.string.ddns_country).setSingleChoiceItems(getResources().getStringArray(R.array.ddns_country), CountryIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				CountryIndex = whichButton;
				countryText.setText(getResources().getStringArray(R.array.ddns_country)[whichButton]);
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Built once and then reshown, and not cancelable, so neither back nor an outside touch can
	 * skip it. Cancel ends the activity, while the empty agree handler lets the dialog close
	 * through the default button behaviour.
	 */
	private void showDeclareDialog() {
		if (null == mDeclareDialog) {
			mDeclareDialog = new AlertDialog.Builder(DDNSRegisterActivity.this).setView(mWebView).setTitle(R.string.ddns_declare).setCancelable(false).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					exit();
				}
			}).setPositiveButton(R.string.ddns_agree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).show();

		} else {
			mDeclareDialog.show();
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure, marking that field with an error
	 * and focusing it: username present, username format, passwords equal, then password length.
	 * Returns true only when every check passes.
	 */
	private boolean checkInput() {
		boolean flag = true;
		String name = mUserName.getText().toString().trim();
		if (mUserName.getText().toString().trim().length() == 0) {
			mUserName.setError(getString(R.string.dev_msg_username_null));
			mUserName.requestFocus();
			flag = false;
		} else if ((mDDNSDeviceType == 0) && (mUserName.getText().toString().trim().length() < 6)) {
			mUserName.setError(getString(R.string.ddns_register_p2p_username_invalid));
			mUserName.requestFocus();
			flag = false;
		} else {
			switch (mDDNSDeviceType) {
			case 0:
				if (flag) {
					// Matches any character outside ASCII letters and digits, so "cam_01" is
					// rejected because of the underscore while "cam01x" passes.
					String regEx = "[^A-Za-z0-9]";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(name);
					if (m.find()) {
						flag = false;
					} else {
						flag = true;
					}
				}

				break;

			default:
				// Only the presence of "@" is checked for the email variant, so "a@b" passes.
				if (!name.contains("@")) {
					flag = false;
				}
				break;
			}

			if (!flag) {
				mUserName.setError(getString(R.string.common_name_invalid));
				mUserName.requestFocus();
			} else {

				// Passwords are compared untrimmed, so leading or trailing spaces count toward
				// both the equality test and the six-character minimum.
				String password = mPassword.getText().toString();
				String pdConfirm = mPdConfirm.getText().toString();
				if (!password.equals(pdConfirm)) {
					mPdConfirm.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
					mPdConfirm.requestFocus();
					flag = false;
				} else if (password.length() < 6) {
					mPassword.setError(getString(R.string.ddns_register_psw_invalid));
					mPassword.requestFocus();
					flag = false;
				}
			}

		}

		return flag;
	}

	private void regisiterDDNS() {
		final String phoneLanguage = Locale.getDefault().getLanguage();
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait), getString(R.string.common_msg_connecting));
		// Not cancelable, so the form cannot be used again while the request is running; it is
		// dismissed at the end of the worker.
		mProgressDialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				int resId;
				DDNSUser user = new DDNSUser();
				user.companyAddress = mComAddress.getText().toString();
				user.companyName = mComName.getText().toString();
				// Sent as a one-based country number: the first list entry (index 0) is sent as 1.
				user.country = CountryIndex + 1;
				user.enableStat = 1;
				user.isSendEmail = 1;
				user.password = mPassword.getText().toString();
				user.phone = mPhone.getText().toString();
				user.realName = mRealName.getText().toString();
				user.userName = mUserName.getText().toString();
				// Maps the phone's language code to a server locale: "zh" becomes "zh_CN", "es"
				// becomes "es_ES", and any other, such as "fr", falls back to "en_US".
				String language = "en_US";
				if (phoneLanguage.equals("zh")) {
					language = "zh_CN";
				} else if (phoneLanguage.equals("es")) {
					language = "es_ES";
				}

				// Blocks this worker thread until the helper returns a result code; 0 is success
				// and 1 to 7 map to specific messages below.
				int ret = DDNSHelper.getInstance().userRegister(user, language, 1, mDDNSDeviceType);
				// The success message is chosen first and kept only when ret is 0; every other
				// code overwrites it.
				if (mDDNSDeviceType == 0) {
					resId = R.string.ddns_register_success;
				} else {
					resId = R.string.ddns_register_success_check_email;
				}
				switch (ret) {
				case 0:
					// On success, the username, password and device type are stored under
					// "dss_config". commit writes synchronously, which does not stall the
					// interface here because this runs off the UI thread.
					SharedPreferences mDssConfigSp = getSharedPreferences("dss_config", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = mDssConfigSp.edit();
					editor.putString("ddnsName", user.userName);
					editor.putString("ddnsPassword", user.password);
					editor.putInt("ddnsType", mDDNSDeviceType);
					editor.commit();
					break;
				case 1:
					resId = R.string.ddns_register_psw_null;
					break;
				case 2:
					resId = R.string.ddns_register_username_exist;
					break;
				case 3:
					resId = R.string.common_username_too_long;
					break;
				case 4:
					resId = R.string.common_msg_pwd_modify_pwd_not_null;
					break;
				case 5:
					resId = R.string.ddns_register_psw_invalid;
					break;
				case 6:
					resId = R.string.ddns_register_country_null;
					break;
				case 7:
					resId = R.string.ddns_register_not_agree;
					break;
				default:
					// Codes outside 0 to 7, including negative ones, show the generic failure
					// message.
					resId = R.string.ddns_register_failed;
					break;
				}

				showToast(resId);
				mProgressDialog.dismiss();
			}
		}.start();
	}
}
