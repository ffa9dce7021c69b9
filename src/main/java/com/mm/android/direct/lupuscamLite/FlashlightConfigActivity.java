/*
 * Reads the device's "FlashLight" configuration through the AV net SDK, lets the user toggle it,
 * pick weekdays and a single start–end time, and writes it back. onCreate loads the local device
 * record, builds the views, registers a "disconnect" receiver and starts a background thread for
 * initData, which checks permission, fetches the config and posts the view updates to the UI
 * thread. The weekday and time pickers return through onActivityResult, which updates the per-day
 * enable flags and the two Timer holders. Saving copies the Timer window into every day and sends
 * the config on a worker thread. mStateFlg guards mState and mDisconnect between lifecycle
 * callbacks and the receiver.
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.FlashLight;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;

import java.util.ArrayList;

public class FlashlightConfigActivity extends Activity{
	
	private MsgHelper mHelper;
	private DBHelper mDBHelper;
	private Device mLocalDevice;
	private AV_HANDLE mDevice;
	private ProgressDialog mProgressDialog;
	private Broadcast mBroadcast;//若设备状态发生改变，接收广播，切断与设备的连接
	/**
	 * Start and end of the one time window that getTimeSection writes into all seven days on save.
	 */
	private Timer mStarTimer = new Timer();//报警时间
	private Timer mEndtTimer = new Timer();//报警时间
	private String[] mDayStrings;
	private FlashLight mFlashLight;
	
	private RelativeLayout mTimeLayout, mDateLayout;
	private ImageView mEnableBtn;
	private TextView mDaTextView, mTimeTextView;
	
	/**
	 * Request codes that tell the weekday picker's result from the time picker's result in
	 * onActivityResult.
	 */
	private final static int DATE = 100, TIME = 101;
	
	private ArrayList<Integer> mUsefulDays = new ArrayList<Integer>();
	
	/**
	 * Set to false after the first successful fetch, so later error dialogs only dismiss the
	 * progress dialog instead of closing the screen.
	 */
	private boolean mIsFirst = true;//是否第一次进入
	private Handler mHandler = new Handler();
	private boolean mDisconnect = false;//设备状态是否已经断开
	private ActivityState mState;//当前界面的状态
	/**
	 * One-element array used only as a monitor for mState and mDisconnect.
	 */
	private byte[] mStateFlg = new byte[1];
	
	private enum ActivityState{
		Pause, Resume
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtility.checkInit(this);
		setContentView(R.layout.flashlight_config);
		mHelper = MsgHelper.instance();
		mDBHelper = new DBHelper();
		// initData reports a null mLocalDevice as a connection timeout.
		int deviceId = this.getIntent().getIntExtra("deviceId", -1);
		getLocalDevice(deviceId);
		initUIView();
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("disconnect");
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);
		
		// Not cancelable; it is closed by initData on success, or by the OK button of an error
		// dialog.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait), 
				getString(R.string.common_msg_get_cfg));
		mProgressDialog.setCancelable(false);
		// The SDK calls run off the UI thread; initData posts view changes back through mHandler.
		new Thread() {

			public void run() {

				initData();
			};
		}.start();
	};
	
	private void getLocalDevice(int deviceId) {
		boolean open = mDBHelper.open(this);
		if(open){
			mLocalDevice = mDBHelper.getDeviceById(deviceId);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns the indices of the chosen days; the first section of each of the
		// seven days gets nEnable 1 if listed, else 0. For example, [0, 2] enables days 0 and 2
		// and clears the other five.
		if (requestCode == DATE && resultCode == Activity.RESULT_OK && data != null) {
			mUsefulDays = data.getIntegerArrayListExtra("usefulDays");
			for (int i = 0; i < 7; i++) {
				if (mUsefulDays.contains(i)) {
					mFlashLight.stuTimeSect[i][0].nEnable = 1;
				}else {
					mFlashLight.stuTimeSect[i][0].nEnable = 0;
				}
			}
			mDaTextView.setText(getDateString());
		}else if (requestCode == TIME && resultCode == Activity.RESULT_OK && data != null) {
			// The text has the form "HH:MM:SS-HH:MM:SS". For example, "08:00:00-18:30:00" gives
			// start 8,0,0 and end 18,30,0. It reaches mFlashLight only when saved.
			String time = data.getStringExtra("time");
			mTimeTextView.setText(time);
			String[] times = time.split("-");
			String startTimeStr = times[0];
			String endTimeStr = times[1];
			String[] startTime = startTimeStr.split(":");
			String[] endTime = endTimeStr.split(":");
			
			mStarTimer.hour = Integer.valueOf(startTime[0]);
			mStarTimer.minute = Integer.valueOf(startTime[1]);
			mStarTimer.second = Integer.valueOf(startTime[2]);
			
			mEndtTimer.hour = Integer.valueOf(endTime[0]);
			mEndtTimer.minute = Integer.valueOf(endTime[1]);
			mEndtTimer.second = Integer.valueOf(endTime[2]);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back goes through exit() so the receiver and dialog are cleaned up before finishing, and
		// the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
       } 
	
	protected void onDestroy() {
		clear();
		super.onDestroy();
	};
	
	protected void onPause() {
		// Shares the lock with the receiver, so a disconnect is either flagged for later or shown
		// at once, never lost between the two.
		synchronized (mStateFlg) {
			mState = ActivityState.Pause;
		}
		super.onPause();
	};

	protected void onResume() {
		synchronized (mStateFlg) {
			mState = ActivityState.Resume;
			if (mDisconnect) {
				showMyDialog(R.string.dev_state_disconnected, true);
			}
		}
		super.onResume();
	};
	
	private void initData(){
		// Loaded before the null checks so getDateString has day labels.
		mDayStrings = getResources().getStringArray(R.array.week_short);
		if (mLocalDevice == null) {
			showMyDialog(R.string.common_msg_connect_timeout, true);
			return;
		}
		// Reuses the connection handle held statically by TeleConfigListActivity.
		mDevice = TeleConfigListActivity.DEVICE;
		if (mDevice == null) {
			showMyDialog(R.string.common_msg_connect_timeout, true);
			return;
		}
		// On failure, getFlashlightInfo has already posted an error dialog.
		if (mDevice != null && getFlashlightInfo()) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mDaTextView.setText(getDateString());
					mEnableBtn.setSelected(mFlashLight.enable);
					// The displayed window is the second space-separated token of day 0's section
					// text. Day 0 also seeds both Timers, because save writes one window to all
					// days.
					String[] time = mFlashLight.stuTimeSect[0][0].toString().split(" ");
					mTimeTextView.setText(time[1]);
					
					mStarTimer.hour = mFlashLight.stuTimeSect[0][0].nBeginHour;
					mStarTimer.minute = mFlashLight.stuTimeSect[0][0].nBeginMinute;
					mStarTimer.second = mFlashLight.stuTimeSect[0][0].nBeginSecond;
					
					mEndtTimer.hour = mFlashLight.stuTimeSect[0][0].nEndHour;
					mEndtTimer.minute = mFlashLight.stuTimeSect[0][0].nEndMinute;
					mEndtTimer.second = mFlashLight.stuTimeSect[0][0].nEndSecond;
				}
			});
			dismissDialog();
		}
	}
	
	/**
	 * Runs two SDK steps: a permission query for ALARMCONF, then a fetch of the "FlashLight"
	 * config. It returns true only when both succeed and a non-null config comes back, and it
	 * posts a dialog on each failure path.
	 */
	private boolean getFlashlightInfo() {
		AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
		in.authTpe = AuthType.ALARMCONF;
		AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
		boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, in, out);
		if (!operate) {
			// A failed query is always reported as a wait timeout, because the last error is
			// overwritten before its message is looked up.
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
			return false;
		}
		if (!out.bHasPermission) {
			showMyDialog(R.string.common_msg_no_permission, true);
			return false;
		}
	    
		mFlashLight = new FlashLight();
	    AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
	    inParam.strCfgName = "FlashLight";
	    // -1 is also passed as the channel on save.
	    inParam.nChannelID = -1;// 通道号
	    AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
	    boolean nRet = AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, inParam,
	    		outParam);
	    if (nRet) {
	    	mFlashLight = (FlashLight) outParam.retBuffer;
	    	if (mFlashLight == null) {
	    		// On the first load mIsFirst is true, so confirming this dialog closes the screen.
	    		showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
	    		return false;
			}
	    	mIsFirst = false;
	    	return true;
	    }else {
	    	showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
	    	return false;
		}
	}
	
	private void initUIView() {
		((TextView) findViewById(R.id.title_center)).setText(R.string.remote_type_alarm_light);
		ImageView titleLeft = (ImageView) findViewById(R.id.title_left_image);
		titleLeft.setBackgroundResource(R.drawable.title_btn_back);
		titleLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		ImageView titleRight = (ImageView) findViewById(R.id.title_right_image);
		titleRight.setVisibility(View.VISIBLE);
		titleRight.setBackgroundResource(R.drawable.title_save_btn);
		titleRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mProgressDialog = ProgressDialog.show(FlashlightConfigActivity.this, getString(R.string.common_msg_wait), 
						getString(R.string.common_msg_save_cfg));
				mProgressDialog.setCancelable(false);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Copies the toggle and the Timer window into the config before sending
						// it.
						mFlashLight.enable = mEnableBtn.isSelected();
						mFlashLight.stuTimeSect = getTimeSection();
						AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
						AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
						inParam.strCfgName = "FlashLight";
						inParam.nChannelID = -1;// 通道号
						inParam.setBuffer = mFlashLight;

						boolean nRet = AVNetSDK.AV_SetNewDeviceConfigEx(mDevice,
								inParam, outParam);
						if (nRet) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(FlashlightConfigActivity.this, 
											getString(R.string.common_msg_save_cfg_success), 2000).show();
									dismissDialog();
								}
							});
						} else {
							Log.d("aa", "error :" + CManager.instance().getLastError());
							// After a successful load mIsFirst is false, so OK only dismisses the
							// progress dialog.
							showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
						}
					}
				}).start();
			}
		});
		
		mEnableBtn = (ImageView) findViewById(R.id.enable_btn);
		findViewById(R.id.enable_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the view's selected state and mFlashLight.enable in step.
				if (mEnableBtn.isSelected()) {
					mEnableBtn.setSelected(false);
					mFlashLight.enable = false;
				}else {
					mEnableBtn.setSelected(true);
					mFlashLight.enable = true;
				}
			}
		});
		
		mDateLayout = (RelativeLayout) findViewById(R.id.date_choose);
		mDaTextView = (TextView) findViewById(R.id.date_text);
		mDateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Sends the indices of the enabled days derived from the current config; the
				// picker's reply is handled under DATE.
				i.putIntegerArrayListExtra("usefulDays", getUsefulDays(mFlashLight.stuTimeSect));
				i.putExtra("type", 2);
				i.setClass(FlashlightConfigActivity.this, WeekdayChooseActivity.class);
				startActivityForResult(i, DATE);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		
		mTimeLayout = (RelativeLayout) findViewById(R.id.time_choose);
		mTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Passes the current window text; onActivityResult parses the returned text in the
				// same "start-end" form.
				i.putExtra("time", mTimeTextView.getText().toString());
				i.setClass(FlashlightConfigActivity.this, DateSettingActivity.class);
				startActivityForResult(i, TIME);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			}
		});
		// Assigned after the listener is set; the listener reads it only when clicked.
		mTimeTextView = (TextView) findViewById(R.id.time_text);
	}
	
	 /**
	  * Nulls the field so repeated calls from several paths do nothing.
	  */
	 private void dismissDialog() {
	    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
	    	}
	    }
	 
	    /**
	     * Posts through mHandler so worker threads can call it. Dialogs are skipped once the
	     * activity is finishing, and errors from show() are printed. When isFirst is true, OK runs
	     * exit() before dismissing the progress dialog.
	     */
	    private void showMyDialog(final int resId, final boolean isFirst) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							new AlertDialog.Builder(
									FlashlightConfigActivity.this).setTitle(
									R.string.common_msg_title).setMessage(resId)
									.setCancelable(false)
									.setPositiveButton(R.string.common_confirm,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													if (isFirst) {
														exit();
													}
													dismissDialog();
												}
											}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	    
	    /**
	     * Only drops the handle reference; no SDK call is made here.
	     */
	    private void logOut(){
	    	if (mDevice != null) {
	    		mDevice = null;
	    	}
	    }
	    
	    /**
	     * Called from both exit() and onDestroy; dismissDialog and unRegister null their fields,
	     * so the second call skips them.
	     */
	    private void clear() {
			mDBHelper.close();
			dismissDialog();
			logOut();
			unRegister();
		}
	    
	    private void exit() {
	    	clear();
	    	finish();
	    	overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	    }
	
	    /**
	     * Writes the same start and end into the first section ([i][0]) of each of the seven days.
	     * It changes mFlashLight's array in place and returns that same array.
	     */
	    private TimeSection[][] getTimeSection() {
	    	TimeSection[][] timeSection = mFlashLight.stuTimeSect;
	    	for(int i = 0; i < 7; i ++) {
	    		timeSection[i][0].nBeginHour = mStarTimer.hour;
	    		timeSection[i][0].nBeginMinute = mStarTimer.minute;
	    		timeSection[i][0].nBeginSecond = mStarTimer.second;
	    		
	    		timeSection[i][0].nEndHour = mEndtTimer.hour;
	    		timeSection[i][0].nEndMinute = mEndtTimer.minute;
	    		timeSection[i][0].nEndSecond = mEndtTimer.second;
	    	}
	    	return timeSection;
	    }
	    
	    /**
	     * Collects each day index whose first section is enabled; for example, nEnable 1 on days 1
	     * and 5 gives [1, 5].
	     */
	    private ArrayList<Integer> getUsefulDays(TimeSection[][] timeSection) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < 7; i++) {
				if (timeSection[i][0].nEnable == 1) {
					list.add(i);
				}
			}
			return list;
		}
	    
	    /**
	     * Joins the short names of enabled days, adding the comma string after every one except
	     * day 6. For example, days 1 and 6 give mDayStrings[1] + comma + mDayStrings[6].
	     */
	    private String getDateString() {
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < 7; i++) {
				if (mFlashLight.stuTimeSect[i][0].nEnable == 1) {
					if (i == 6) {
						stringBuffer.append(mDayStrings[i]);
					}else {
						stringBuffer.append(mDayStrings[i] + getString(R.string.common_title_comma));
					}
				}
			}
			return stringBuffer.toString();
		}
	    
		/**
		 * The null check means the receiver is unregistered only once, whether by itself or by
		 * clear().
		 */
		private void unRegister() {
			if (mBroadcast != null) {
				unregisterReceiver(mBroadcast);
				mBroadcast = null;
			}
		}
	
	
	/**
	 * On "disconnect", it sets a flag for onResume if the screen is paused, or else shows a dialog
	 * that exits on OK. Then it unregisters itself.
	 */
	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("disconnect")) {
				synchronized (mStateFlg) {
					if (mState == ActivityState.Pause) {
						mDisconnect = true;
					}else {
						showMyDialog(R.string.dev_state_disconnected, true);
					}
				}
				unRegister();
			}
		}
	}
	
	/**
	 * Mutable hour/minute/second holder; the second defaults to 0.
	 */
	class Timer{
		public int hour;
		public int minute;
		public int second = 0;
	}
	
}
