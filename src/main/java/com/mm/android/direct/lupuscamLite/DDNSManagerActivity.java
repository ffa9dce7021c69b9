/*
 * Lets a user choose a DDNS service type, sign in with a username and password kept in the
 * "dss_config" preferences, and copy that account's devices into the local device store. It can
 * also show an account panel for changing the password or opening the upload screen. Each
 * DDNSHelper call runs on a worker thread that posts a Message carrying the result code in arg1 to
 * mHandler, which turns the code into toasts, preference writes and finishing on the main thread.
 * Workers read the shared fields mDDNSName, mDDNSPassword and mDDNSDeviceType, and each flow shows
 * mProgressDialog before starting its worker. clear() releases the database, the dialog and the
 * "back" receiver.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.direct.db.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DDNSManagerActivity extends Activity{
	/**
	 * The first three values are Message.what codes that workers post to mHandler. ADDDEVICELOCAL
	 * is matched only in onActivityResult.
	 */
	private static final int GETDEVICES = 100, MODIFYPASSWORD = 101, FINDPASSWORD = 102;
	private static final int ADDDEVICELOCAL = 103;
	private Toast mToast;
	/**
	 * Set to true in onResume and false in onPause; showToast uses it so results that arrive while
	 * the screen is in the background show no toast.
	 */
	private boolean mBResume = false;
	private Spinner mDeviceSpinner;
	private EditText mUserName,mPassword,mNewPd,mOldPd,mConfirmPd;
	private Button mRegisterBtn, mLoginBtn,mFindBtn,mLogoutBtn,mModifyBtn,mConfirmBtn;
	/**
	 * types holds the service labels shown in the spinner and the chooser dialog. A label's index
	 * is the service type it selects.
	 */
	private String mDDNSName, mDDNSPassword,types[];
	/**
	 * Holds 0 to 2 when picked in the chooser. loginDDNS sets it to 4, and the UI treats 4 like
	 * index 0.
	 */
	private int mDDNSDeviceType;
	private View mLoginLayout,mManagerLayout,mPasswordLayout,mMiddleView;
	private CheckBox mAutoBox;
	private TableRow ddnsServerRow;
	private TextView mUserTextView,ddnsServerText;
	private List<DDNSDevice> mDeviceList=new ArrayList<DDNSDevice>();
	/**
	 * Filled by the login refresh worker, which clears it first, and read by that same worker to
	 * import devices.
	 */
	private List<DDNSDevice> mTempList= new ArrayList<DDNSDevice>();
	/**
	 * Login refresh worker. getDDNSDeviceList joins any previous one before it starts a new one,
	 * and exit interrupts it.
	 */
	private Thread mRefreshThread;
	private ProgressDialog mProgressDialog;
	private SQLiteDatabase mDB;
	private Animation mAnimationLeft,mAnimationRight;
	private ImageView mLeftImage;
	private Broadcast mBroadcast;

	/**
	 * Created while the activity is constructed on the main thread, so worker results are handled
	 * on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after finish() are dropped, so a closing screen writes no
			// preferences and shows no toasts.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case GETDEVICES:
				
				// Login result code from getDDNSDeviceList. 0 means success, and the auto-login
				// choice is saved only then or for code 1.
				int ret=msg.arg1;
				      
				      SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
				      SharedPreferences.Editor editor;
				      editor = settings.edit();
				      boolean isAuto = mAutoBox.isChecked();
						// On success the checkbox state is stored and the screen closes with
						// RESULT_OK for the caller.
						if (ret == 0) {
							
							editor.putBoolean("ddnsAutoLogin", isAuto);
							    editor.commit();
							
							setResult(RESULT_OK);
							finish();
						} else {
				                int resId = R.string.common_msg_request_timeout;
				                // Maps each error code to a message. -1 (timeout) and 2 (login
				                // error) clear auto-login, 1 (no devices) keeps the user's choice,
				                // and any other code shows the timeout text and writes nothing, so
				                // its commit changes nothing.
				                switch (ret) {
								case -1:
									resId = R.string.common_msg_request_timeout;
									editor.putBoolean("ddnsAutoLogin", false);
									break;
									
								case 1:
									resId = R.string.ddns_empty_dev;
									editor.putBoolean("ddnsAutoLogin", isAuto);
									
									break;
								case 2:
									resId = R.string.common_msg_pwd_modify_login_error;
									editor.putBoolean("ddnsAutoLogin", false);
									break;
								default:
									break;
								}
				                editor.commit();
				                showToast(resId);
				                // Among the failure codes, only "no devices" still counts as a
				                // completed login. For example, ret=1 shows ddns_empty_dev and
				                // then finishes with RESULT_OK.
				                if (resId == R.string.ddns_empty_dev) {
				                    setResult(RESULT_OK);
				                    finish();
				                }
						}
				
				break;
			case MODIFYPASSWORD:
				ret = msg.arg1;
				modifyBack(ret);
				break;
			case FINDPASSWORD:
				ret = msg.arg1;
				findPasswordBack(ret);
				break;
	
			default:
				break;
			}
		}

	};
	/**
	 * Keeps one Toast and replaces its text, so quick successive results overwrite each other
	 * instead of queueing up.
	 */
	private void showToast(int msgStringID) {
        if (!isFinishing() && mBResume) {
            if (mToast == null) {
                mToast = Toast.makeText(this, msgStringID, Toast.LENGTH_SHORT);
            }
            mToast.setText(msgStringID);
            mToast.show();
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit( this );
		
		super.onCreate(savedInstanceState);
		
		// This handle is used only by validIP and is closed in clear().
		mDB = this.openOrCreateDatabase("devicechannel.db", this.MODE_PRIVATE, null);
		
		setContentView(R.layout.ddns_manager);
		// Order matters: initUI fills the username field and the spinner from the values
		// initDDNSAccount loads, and Register runs only after the views exist.
		initDDNSAccount();
		initUI();
		Register();
		
		boolean accountManger = false;
		if (getIntent().getExtras() != null) {
			accountManger = getIntent().getExtras().getBoolean("accountManger", false);
		}
		// The "accountManger" extra opens straight onto the account panel instead of the login
		// panel that initUI shows.
		if (accountManger) {
			showAccountManager();
		}
	}
	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		mBResume = true;
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Clears focus and error popups so they don't stay attached when the screen returns.
		mBResume = false;
		//取消名称和密码的焦点
		mUserName.setError(null);
		mUserName.clearFocus();
		mPassword.clearFocus();
		mNewPd.clearFocus();
		mOldPd.clearFocus();
		mOldPd.setError(null);
		mConfirmPd.clearFocus();
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bEaten = false;
		// Only BACK is consumed: it reports RESULT_OK and goes through exit(). Every other key
		// gets the default handling.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			bEaten = true;
			setResult(RESULT_OK, null);
			exit();
			break;
		}
		return bEaten ? bEaten : super.onKeyDown(keyCode, event);
	}
	/**
	 * Interrupts a running refresh worker and drops the reference before the resources are
	 * released and the screen closes.
	 */
	private void exit() {
		if (mRefreshThread != null && mRefreshThread.isAlive()) {
			mRefreshThread.interrupt();
			mRefreshThread = null;
		}
		clear();
		finish();
		
	}
	/**
	 * Any "back" broadcast makes Broadcast call exit(), so other components can close this screen.
	 */
	private void Register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("back");
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);
	}
	/**
	 * The null check makes a second call a no-op. clear() can run from exit() and again from
	 * onDestroy().
	 */
	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}
	//用户名和密码从共享参数读取
	private void initDDNSAccount() {
		
		// With no saved account, the name and password are empty and the type defaults to 1.
		SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
		
		mDDNSName = settings.getString("ddnsName", "");
		mDDNSPassword = settings.getString("ddnsPassword", "");
		mDDNSDeviceType = settings.getInt("ddnsType", 1);
        
		
	}
	private void initUI() {
		ddnsServerText=(TextView)this.findViewById(R.id.ddns_service_text);
		ddnsServerRow = (TableRow) this.findViewById(R.id.ddns_server_row);
		ddnsServerRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ddnsServerType();
			}
		});
		// The left slide plays when the account panel appears, and the right slide plays when the
		// login panel returns.
		mAnimationLeft = AnimationUtils.loadAnimation(DDNSManagerActivity.this, R.anim.slide_left);
		mAnimationRight = AnimationUtils.loadAnimation(DDNSManagerActivity.this, R.anim.slide_right);
        
		mLeftImage = (ImageView) this.findViewById(R.id.title_left_image);
		mLeftImage.setBackgroundResource(R.drawable.title_manage_back_btn);
		mLeftImage.setVisibility(View.VISIBLE);
		mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, null);
				exit();
				finish();
			}
		});
		TextView titleCenter=(TextView) this.findViewById(R.id.title_center);
		titleCenter.setText(R.string.ddns_dev_ddns);
		
		mLoginLayout = this.findViewById(R.id.login_layout);
		mUserName = (EditText) findViewById(R.id.ddns_username);
		mUserName.setText(mDDNSName);
		mPassword = (EditText) findViewById(R.id.ddns_password);
		mAutoBox = (CheckBox) findViewById(R.id.auto_login);
		mFindBtn = (Button) this.findViewById(R.id.find_password);
		mFindBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findPassword();
			}
		});
		mMiddleView=this.findViewById(R.id.middle);
		mLoginBtn = (Button) findViewById(R.id.ddns_login);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginDDNS();
			}
		});
		
		mRegisterBtn = (Button) this.findViewById(R.id.ddns_register);
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goRegisiter();
			}
		});
		mDeviceSpinner = (Spinner) mLoginLayout.findViewById(R.id.spinner_device);
		// When the OEM flag equals "true" the chooser has only two options; otherwise it has
		// three.
		if (OEMConfig.instance().getIsOSVersion().equals("true"))
    	{
			types = new String[] {
					getString(R.string.ddns_p2p), 
					getString(R.string.ddns_quick) 
			};  
    	}else
    	{
    	types = new String[] {
				getString(R.string.ddns_p2p), 
				getString(R.string.ddns_quick), 
				getString(R.string.ddns_dahua) 
                };  
    	}
		
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>( this, android.R.layout.simple_spinner_item, types );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );  
		mDeviceSpinner.setAdapter( adapter );
		
		// Type 4 has no entry of its own and is shown as the first one. For example, a stored type
		// 4 selects index 0 and shows types[0].
		int i = mDDNSDeviceType == 4 ? 0:mDDNSDeviceType;
		mDeviceSpinner.setSelection(i);
		ddnsServerText.setText(types[i]);
		
		mManagerLayout = this.findViewById(R.id.modify_layout);
		mPasswordLayout =  this.findViewById(R.id.modify_password_layout);

		mLogoutBtn = (Button) this.findViewById(R.id.login_out);
		// Logging out clears the auto-login and login-success flags and blanks the password field.
		// The stored name, password and type stay in preferences.
		mLogoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putBoolean("ddnsAutoLogin", false);
				editor.putBoolean("ddnsLoginSuccess", false);
				editor.commit();
				mPassword.setText("");
				showLogin(true);
			}
		});
		mModifyBtn = (Button) this.findViewById(R.id.edit_password);
		mModifyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button toggles the password form, and hiding the form also removes any
				// old-password error.
				if (mPasswordLayout.getVisibility() == View.VISIBLE) {
					mPasswordLayout.setVisibility(View.GONE);
					mOldPd.setError(null);
				} else {
					mPasswordLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		this.findViewById(R.id.ddns_upload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goUpload();
			}
		});
		
		mConfirmBtn = (Button) this.findViewById(R.id.edit);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyPassword();
			}
		});
		mNewPd = (EditText) findViewById(R.id.new_password);
		mOldPd = (EditText) findViewById(R.id.old_password);
		mConfirmPd = (EditText) findViewById(R.id.confirm_password);
		// When the confirm field loses focus, its mismatch error is removed.
		mConfirmPd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mConfirmPd.setError(null);
				}
			}
		});
		
		mUserTextView = (TextView) this.findViewById(R.id.ddns_username_text);
		setUserNameStyle();
		
		showLogin(false);
	}
	/**
	 * Types 0 and 4 take a plain username, so the email hint, password recovery and registration
	 * are hidden. All other types show the email hint and both buttons.
	 */
	private void setUserNameStyle() {
		switch (mDDNSDeviceType) {
		case 0:
		case 4:
			mUserTextView.setText(getString(R.string.ddns_register_username_user));
			mUserName.setHint("");
			mFindBtn.setVisibility(View.INVISIBLE);
			mRegisterBtn.setVisibility(View.GONE);
			mMiddleView.setVisibility(View.GONE);
			break;
		default:
			mUserTextView.setText(getString(R.string.ddns_register_username));
			mUserName.setHint("xxx@xxx.com");
			mFindBtn.setVisibility(View.VISIBLE);
			mRegisterBtn.setVisibility(View.VISIBLE);
			mMiddleView.setVisibility(View.VISIBLE);
			break;
		}
	}
	private void ddnsServerType() {
		// The chooser preselects the current type, mapping 4 to 0. A pick sets mDDNSDeviceType to
		// the chosen index, and it is saved only when loginDDNS runs.
		int i = mDDNSDeviceType == 4 ? 0:mDDNSDeviceType;
    	new AlertDialog.Builder(this)
		.setTitle(R.string.ddns_device)
		.setSingleChoiceItems(types, i, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mDDNSDeviceType = whichButton; 
				ddnsServerText.setText(types[whichButton]);
				setUserNameStyle();
				dialog.dismiss();
			}
		}).show();
	}
	private void goRegisiter() {
		Intent intent = new Intent();
		// The current service type goes to the register screen. Request code 0 does not match the
		// ADDDEVICELOCAL check in onActivityResult.
		intent.putExtra("ddnsType", mDDNSDeviceType);
		intent.setClass(this, DDNSRegisterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
		
	}
	private void goUpload() {
		// Fetches the device list with the stored credentials on a worker thread, collects every
		// device url and opens the upload screen. Its "type" extra is 0 for service type 1 and 1
		// for any other type.
		new Thread() {

			@Override
			public void run() {
				List<DDNSDevice> list = new ArrayList<DDNSDevice>();
				DDNSHelper.getInstance().getDDNSDeviceList(mDDNSName, mDDNSPassword, list, mDDNSDeviceType);
				ArrayList<String> upList = new ArrayList<String>();
				for (DDNSDevice ddnsDevice : list) {
					upList.add(ddnsDevice.url);
				}
				Intent intent = new Intent(DDNSManagerActivity.this, DDNSUpLoadActivity.class);
				intent.putExtra("type", mDDNSDeviceType == 1 ? 0 : 1);
				intent.putExtra("user", mDDNSName);
				intent.putStringArrayListExtra("uplist", upList);
				startActivity(intent);
			}
			
		}.start();
	}
	private void findPassword() {
		// A blank or all-space username stops here with a field error and sends no request.
		mDDNSName = mUserName.getText().toString().trim();
		if (mDDNSName.length() == 0) {
			mUserName.setError(getString(R.string.dev_msg_username_null));
			mUserName.requestFocus();
			return;
		}  else {
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.common_msg_title), getString(R.string.common_msg_wait));
			mProgressDialog.setCancelable(false);
			
			// The language is read on the main thread. For example, "zh" becomes zh_CN, "es"
			// becomes es_ES, and anything else becomes en_US.
			final String phoneLanguage = java.util.Locale.getDefault().getLanguage();
			new Thread() {

				@Override
				public void run() {
					String language = "en_US";
					if (phoneLanguage.equals("zh")) {
	        			language = "zh_CN";
	        		} else if (phoneLanguage.equals("es")) {
						language = "es_ES";
					}
					int ret = DDNSHelper.getInstance().forgetPassword(mDDNSName, language, mDDNSDeviceType);
					Message msg = new Message();
					msg.what = FINDPASSWORD;
					msg.arg1 = ret;
					mHandler.sendMessage(msg);
					// The dialog is dismissed after the result is posted.
					dismissDialog();
				}
				
			}.start();
			
		} 
	}
	private void findPasswordBack(int ret) {
		// 0 means a recovery message was sent, 2 means the user is unknown and 4 means recovery
		// failed. Any other code shows the timeout text.
		switch (ret) {
        case 0:
            showToast( R.string.ddns_find_pwd_success );
            break;

        case 2:
            showToast( R.string.common_msg_user_not_exist );
            break;
            
        case 4:
            showToast( R.string.ddns_find_pwd_failed );
            break;
            
        default:
            showToast( R.string.common_msg_request_timeout );
            break;
        }
	}
	private void loginDDNS() {
			
			// The username must be non-empty after trimming; an empty password is still sent.
			mDDNSName = mUserName.getText().toString().trim();
			if (mDDNSName.length() == 0) {
				mUserName.setError(getString(R.string.dev_msg_username_null));
				mUserName.requestFocus();
				return;
			} 
			mDDNSPassword = mPassword.getText().toString().trim();
			// Any type other than 1 or 2 becomes 4 when the name contains "@". For example, type 0
			// with "a@b" becomes 4, while type 1 with "a@b" stays 1.
			if((mDDNSDeviceType != 2) && (mDDNSDeviceType != 1) && mDDNSName.contains("@"))
		           mDDNSDeviceType = 4;
			
			// Credentials and type are saved before the request, so goUpload and the next launch
			// reuse them whether or not the login succeeds.
			SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
		       SharedPreferences.Editor editor;
		    editor = settings.edit();
		    editor.putString("ddnsName", mDDNSName);
		    editor.putString("ddnsPassword", mDDNSPassword);
		    editor.putInt("ddnsType",mDDNSDeviceType);
		    editor.commit();
			getDDNSDeviceList();
		
	}
	private void getDDNSDeviceList() {
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.common_msg_title), getString(R.string.common_msg_wait));
		mProgressDialog.setCancelable(false);
		// The thread captures this exact dialog, so it dismisses the right one even if
		// mProgressDialog is replaced later.
		final ProgressDialog progressDialog = mProgressDialog;
		
		// Blocks the main thread until any earlier refresh ends, so only one worker at a time
		// fills mTempList.
		waitThreadJoin();
		mRefreshThread =  new Thread() {

			@Override
			public void run() {
				mTempList.clear();
				int nRet = DDNSHelper.getInstance().getDDNSDeviceList( mDDNSName, mDDNSPassword, mTempList, mDDNSDeviceType );
				for (DDNSDevice ddnsDevice : mTempList) {
				    // A device is inserted only when neither its name nor its url-plus-port pair
				    // is already stored, so the same account can be refreshed without duplicates.
				    if (!DeviceManager.instance().isNameExist(ddnsDevice.devname)
				            && !DeviceManager.instance().isDevExist(ddnsDevice.url, String.valueOf(ddnsDevice.port))) {
				        DeviceManager.instance().insertCloudDevice(ddnsDevice, mDDNSDeviceType, getString(R.string.remote_chn_num),getString(R.string.fun_alarm_out));
				    }
				}
				Message msg = new Message();
				msg.what = GETDEVICES;
				msg.arg1 = nRet;
				mHandler.sendMessage(msg);
				// The result is posted before the dialog is dismissed.
				progressDialog.dismiss();
			}
			
		};
		mRefreshThread.start();


	}
	private void showAccountManager() {
		
		mLoginLayout.setVisibility(View.GONE);
		mManagerLayout.setVisibility(View.VISIBLE);
		mPasswordLayout.setVisibility(View.GONE);
		// The upload button appears only for service types 1 and 2.
		this.findViewById(R.id.ddns_upload).setVisibility(mDDNSDeviceType == 1 || mDDNSDeviceType == 2 ? View.VISIBLE : View.GONE);
		// All three password fields and their errors are reset every time the panel opens.
		mNewPd.setText("");
		mNewPd.setError(null);
		mOldPd.setText("");
		mOldPd.setError(null);
		mConfirmPd.setText("");
		mConfirmPd.setError(null);
		mManagerLayout.startAnimation(mAnimationLeft);
	}
	private void showLogin(boolean animation) {
		// The animation is skipped for the first layout in initUI and used when returning from the
		// account panel.
		mLoginLayout.setVisibility(View.VISIBLE);
		if (animation) {
			mLoginLayout.startAnimation(mAnimationRight);
		}
		mManagerLayout.setVisibility(View.GONE);
	}
	

	// 等待线程退出
	private void waitThreadJoin() {
		if (mRefreshThread != null) {

			try {
				
				// join() waits for the previous worker to finish. If the wait is interrupted, the
				// reference is kept.
				mRefreshThread.join();
				mRefreshThread = null;
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}
	}
	private void clear() {
		
		// Pending password results are dropped. A pending GETDEVICES message is left, and
		// handleMessage ignores it once the activity is finishing.
		mHandler.removeMessages(MODIFYPASSWORD);
		mHandler.removeMessages(FINDPASSWORD);
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
		dismissDialog();
		unRegister();
	}
	/**
	 * Counts rows in devices whose ip equals the upper-cased address (US locale) and whose port
	 * equals the given number as text. It returns true when the count is above zero.
	 */
	private boolean validIP(String IP, int port) {
		boolean isAdd = false;
		String selectSql = "SELECT count(*) FROM devices WHERE ip = ? and port = ?";
		Cursor cursor = mDB.rawQuery(selectSql, new String[] {IP.toUpperCase(Locale.US), String.valueOf(port) });
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) > 0) {
				isAdd = true;
			}
		}
		cursor.close();
		return isAdd;
	}
	private void modifyPassword() {
		final String oldPd = mOldPd.getText().toString().trim();
		// The old password must equal the stored mDDNSPassword after trimming; no network call is
		// made to check it first.
		if (!oldPd.equals(mDDNSPassword)) {
		    mOldPd.setError( getString( R.string.common_msg_pwd_modify_pwd_error ) );
		    mOldPd.requestFocus();
		    return;
		} else {
			final String newPd = mNewPd.getText().toString().trim();
			if (newPd.length() == 0) {
			    mNewPd.setError( getString( R.string.ddns_register_psw_null ) );
			    mNewPd.requestFocus();
			    return;
			} else if (newPd.length() < 6) {
				mNewPd.setError( getString( R.string.ddns_register_psw_invalid ) );
				mNewPd.requestFocus();
				return;
			} else {
				
				String confirmPd = mConfirmPd.getText().toString().trim();
				// The confirmation must match exactly before the worker starts.
				if (!newPd.equals(confirmPd)) {
					mConfirmPd.setError(getString(R.string.common_msg_pwd_modify_dif_pwd));
					mConfirmPd.requestFocus();
					return ;
				} else {
					mProgressDialog = ProgressDialog.show(DDNSManagerActivity.this, getString(R.string.common_msg_wait),
							getString(R.string.common_msg_connecting));
					mProgressDialog.setCancelable(false);
					new Thread() {

						@Override
						public void run() {
							// The result code is handled by modifyBack on the main thread.
							int ret = DDNSHelper.getInstance().updatePassword(oldPd, mDDNSName, newPd, mDDNSDeviceType);
							Message msg = new Message();
							msg.what = MODIFYPASSWORD;
							msg.arg1 = ret;
							mHandler.sendMessage(msg);
							dismissDialog();
						}
						
					}.start();
				}
			}
		}
	}
	private void modifyBack(int ret) {
		// 0 means success: the fields are cleared, auto-login and login-success are reset, and the
		// user returns to the login panel to sign in with the new password. 8 means the username
		// is too long, -1 is a timeout and any other code is a generic failure.
		switch (ret) {
        case 0:
            showToast( R.string.common_msg_pwd_modify_success );
            mNewPd.setText("");
			mOldPd.setText("");
			mConfirmPd.setText("");
            //修改密码成功后清除自动登录状态
        	SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
    		 SharedPreferences.Editor editor;
		     editor = settings.edit();
		     editor.putBoolean("ddnsAutoLogin", false);
		     editor.putBoolean("ddnsLoginSuccess", false);
		     editor.commit();
			mPassword.setText("");
			showLogin(true);
            break;

        case 8:
            showToast( R.string.common_username_too_long );
            break;
            
        case -1:
            showToast( R.string.common_msg_request_timeout );
            break;
            
        default:
            showToast( R.string.common_msg_pwd_modify_faild );
            break;
        }
	}
	/**
	 * Called from worker threads and from clear(). After dismissing, it nulls the field so a later
	 * call does nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "back" action is registered, and only it triggers exit().
			if (intent.getAction().equals("back")) {
				exit();
			}
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADDDEVICELOCAL && resultCode == RESULT_OK
				&& data != null) {
			// An index of -1 means none was sent. For a valid index, that entry's isAdd is
			// refreshed from the devices table through validIP.
			int index = data.getIntExtra("index", -1);
			if (index != -1 && mDeviceList != null) {
				mDeviceList.get(index).isAdd = validIP(mDeviceList.get(index).url, mDeviceList.get(index).port);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
