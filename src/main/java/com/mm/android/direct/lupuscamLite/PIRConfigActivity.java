/*
 * Loads the device's "Alarm" configuration, picks out the passive-infrared entry, lets the user
 * edit its enable switches, delays and weekly detection schedule, and writes the whole
 * configuration back. onCreate registers a "disconnect" receiver and starts a worker thread
 * running initData, which calls getPIRInfo to check the ALARMCONF permission and fetch the config,
 * then posts refrashUI to fill the widgets. Edits land in mAlarmOption, which is a reference to
 * one element of mAlarm.tables, so saving mAlarm carries them to the device. Delay and schedule
 * sub-screens return their values through onActivityResult, keyed by the request-code constants. A
 * disconnect that arrives while the screen is paused is recorded and shown on the next onResume,
 * with mStateFlg as the shared lock.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;

import java.util.ArrayList;

public class PIRConfigActivity extends Activity {
	private AV_HANDLE mDevice;
	private DBHelper mDBHelper;
	private Device mLocalDevice;
	private ProgressDialog mProgressDialog;
	private MsgHelper mHelper;
	private Broadcast mBroadcast;
	/**
	 * Created during construction on the UI thread, so initData can use it from the worker thread
	 * to post refrashUI back to the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only when a disconnect broadcast arrives while paused; onResume then shows the
	 * disconnect dialog.
	 */
	private boolean mDisconnect = false;
	private int mCurrentChannelId;
	private ImageView mPIREnableBtn;
	private LinearLayout mMorelLayout;
	private ImageView mMoreBtn;
	private RelativeLayout mMoreBtnLayout;
	private RelativeLayout mTimeSectionLayout;
	private RelativeLayout mDejitterLayout;
	private TextView mDejitterTextView;
	private ImageView mFlashlightEnableBtn;
	private RelativeLayout mFlashlightTimeLayout;
	private TextView mFlashlightTimeTextView;
	private ImageView mRecordEnableBtn;
	private RelativeLayout mRecordTimeLayout;
	private TextView mRecordTimTextView;
	private ImageView mSnaptBtn;
	/**
	 * mAlarm is the full config object sent back on save; mAlarmOption points into its tables
	 * array and mPIRTableIndex is that element's index, which openDetectActivity uses.
	 */
	private Alarm mAlarm;
	private AlarmOption mAlarmOption;
	private int mPIRTableIndex;
	private ActivityState mState;
	/**
	 * A one-byte array used only as a monitor guarding mState and mDisconnect between lifecycle
	 * callbacks and the receiver.
	 */
	private byte[] mStateFlg = new byte[1];

	/**
	 * Request codes for startActivityForResult: TIMESECTION for the schedule screen, the others
	 * for the three delay screens.
	 */
	private final static int TIMESECTION = 103;
	private final static int OPENDEJITTER = 105;
	private final static int OPENLIGHTDELAY = 107;
	private final static int OPENRECORDDELAY = 108;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		UIUtility.checkInit(this);
		setContentView(R.layout.pir_config);
		mHelper = MsgHelper.instance();
		mDBHelper = new DBHelper();

		// Defaults to -1 when the extra is missing; if no device is found, mLocalDevice stays null
		// and initData shows the timeout dialog.
		int deviceId = getIntent().getIntExtra("deviceId", -1);
		getLocalDevice(deviceId);

		IntentFilter filter = new IntentFilter();
		filter.addAction("disconnect");
		mBroadcast = new Broadcast();
		this.registerReceiver(mBroadcast, filter);

		initUIView();

		// Not cancelable, so the screen stays blocked until initData dismisses it or an error
		// dialog's confirm button does.
		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.common_msg_wait),
				getString(R.string.common_msg_get_cfg));
		mProgressDialog.setCancelable(false);

		// The permission query and config fetch are network calls, so they run off the UI thread.
		new Thread() {
			public void run() {
				initData();
			}
		}.start();
	}

	private void getLocalDevice(int deviceId) {
		// If the database fails to open, mLocalDevice stays null.
		boolean open = mDBHelper.open(this);
		if (open) {
			mLocalDevice = mDBHelper.getDeviceById(deviceId);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == TIMESECTION && resultCode == RESULT_OK) {
				// The list holds 7 days of 6 sections each, stored row by row: day i, section j
				// sits at index i*6+j, e.g. day 2, section 3 is index 15; fewer than 42 entries
				// makes get throw.
				ArrayList<String> mTimeList = data
						.getStringArrayListExtra("time");
				if (null != mTimeList) {
					for (int i = 0; i < 7; i++) {
						for (int j = 0; j < 6; j++) {
							String s = mTimeList.get(i * 6 + j);
							// Writes into the shared mAlarm table, so the new schedule goes out on
							// the next save.
							mAlarmOption.eventHandler.stuTimeSect[i][j] = getTimeByStr(s);
						}
					}
				}
			} else if (resultCode == RESULT_OK) {
				String second = getString(R.string.remote_second);
				int delay = 0;
				// Missing extra gives a delay of 0; the null check repeats the outer one.
				if (data != null)
					delay = data.getIntExtra("delay", 0);

				// Each delay result updates both the label and the matching field; unknown request
				// codes are ignored.
				switch (requestCode) {

				case OPENDEJITTER:
					mDejitterTextView.setText(String.valueOf(delay) + second);
					mAlarmOption.eventHandler.dejitter = delay;
					break;
				case OPENLIGHTDELAY:
					mFlashlightTimeTextView.setText(String.valueOf(delay)
							+ second);
					mAlarmOption.eventHandler.flashLatch = delay;
					break;

				case OPENRECORDDELAY:
					mRecordTimTextView.setText(String.valueOf(delay) + second);
					mAlarmOption.eventHandler.recordLatch = delay;
					break;

				default:
					break;
				}
			}

		}

	}

	@Override
	protected void onResume() {
		// Taken under the same lock as the receiver, so a disconnect either sees Resume and shows
		// the dialog itself or sets mDisconnect before this check.
		synchronized (mStateFlg) {
			mState = ActivityState.Resume;
			if (mDisconnect) {
				showMyDialog(R.string.dev_state_disconnected, true);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		synchronized (mStateFlg) {
			mState = ActivityState.Pause;
		}
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back goes through exit so cleanup and the return animation run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.exit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// clear can run twice (exit, then onDestroy); dismissDialog, logOut and unRegister each
		// null-check their target.
		clear();
		super.onDestroy();
	}

	private void initUIView() {
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.remote_type_alarm_PIR);

		ImageView backBtn = (ImageView) findViewById(R.id.title_left_image);
		backBtn.setBackgroundResource(R.drawable.title_btn_back);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		ImageView saveBtn = (ImageView) findViewById(R.id.title_right_image);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setBackgroundResource(R.drawable.title_save_btn);
		// Save copies the four switch states into mAlarmOption on a worker thread and sends the
		// whole mAlarm as "Alarm" for mCurrentChannelId, which initData sets to -1.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog = ProgressDialog.show(PIRConfigActivity.this,
						getString(R.string.common_msg_wait),
						getString(R.string.common_msg_get_cfg));
				mProgressDialog.setCancelable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mAlarmOption.enable = mPIREnableBtn.isSelected();
						mAlarmOption.eventHandler.flashEnable = mFlashlightEnableBtn
								.isSelected();
						mAlarmOption.eventHandler.recordEnable = mRecordEnableBtn
								.isSelected();
						mAlarmOption.eventHandler.snapshotEnable = mSnaptBtn
								.isSelected();

						AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
						AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
						inParam.strCfgName = "Alarm";
						inParam.nChannelID = mCurrentChannelId;
						inParam.setBuffer = mAlarm;
						// On success the progress dialog is closed at once; on failure it stays up
						// until the user confirms the error, because that dialog's button calls
						// dismissDialog.
						boolean nRet = AVNetSDK.AV_SetNewDeviceConfigEx(mDevice, inParam, outParam);
						if (nRet) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showMyDialog(
											R.string.common_msg_save_cfg_success,
											false);
									dismissDialog();
								}
							});

						} else {
							// showMyDialog posts to the UI thread itself, so it can be called from
							// this worker thread.
							showMyDialog(
									mHelper.getMsg(CManager.instance()
											.getLastError()), false);

						}

					}

				}).start();

			}
		});

		mMorelLayout = (LinearLayout) findViewById(R.id.more_config_layout);
		mPIREnableBtn = (ImageView) findViewById(R.id.enable_btn);
		// Each toggle updates its field at once; save reads the selection states again anyway.
		findViewById(R.id.enable_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPIREnableBtn.isSelected()) {
							mPIREnableBtn.setSelected(false);
							mAlarmOption.enable = false;
						} else {
							mPIREnableBtn.setSelected(true);
							mAlarmOption.enable = true;
						}
					}
				});
		mMoreBtn = (ImageView) findViewById(R.id.more_config_btn);
		mMoreBtnLayout = (RelativeLayout) findViewById(R.id.more_config_btn_layout);
		// Shows or hides the extra settings block and keeps the arrow's selected state in step.
		mMoreBtnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMoreBtn.isSelected()) {
					mMoreBtn.setSelected(false);
					mMorelLayout.setVisibility(View.GONE);
				} else {
					mMoreBtn.setSelected(true);
					mMorelLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		mTimeSectionLayout = (RelativeLayout) findViewById(R.id.detect_time_layout);
		mTimeSectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetectActivity();
			}
		});

		mDejitterLayout = (RelativeLayout) findViewById(R.id.dejitter_layout);
		mDejitterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int delay = mAlarmOption.eventHandler.dejitter;
				// Dejitter is limited to 5..600 seconds, while flashlight and record delays use
				// 10..300; the bounds go to DelaySettingActivity as "min" and "max".
				openDelayActivity(OPENDEJITTER, delay, 5, 600,
						getString(R.string.remote_dejitter));
			}
		});
		mDejitterTextView = (TextView) findViewById(R.id.dejitter_time);

		mFlashlightEnableBtn = (ImageView) findViewById(R.id.flashlight_enable_btn);
		findViewById(R.id.flashlight_enable_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mFlashlightEnableBtn.isSelected()) {
							mFlashlightEnableBtn.setSelected(false);
							mAlarmOption.eventHandler.flashEnable = false;
						} else {
							mFlashlightEnableBtn.setSelected(true);
							mAlarmOption.eventHandler.flashEnable = true;
						}
					}
				});

		mFlashlightTimeLayout = (RelativeLayout) findViewById(R.id.flashlight_time_layout);
		mFlashlightTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int delay = mAlarmOption.eventHandler.flashLatch;
				openDelayActivity(OPENLIGHTDELAY, delay, 10, 300,
						getString(R.string.remote_delay));
			}
		});
		mFlashlightTimeTextView = (TextView) findViewById(R.id.flashlight_delay_time);

		mRecordEnableBtn = (ImageView) findViewById(R.id.record_enable_btn);
		findViewById(R.id.record_enable_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mRecordEnableBtn.isSelected()) {
							mRecordEnableBtn.setSelected(false);
							mAlarmOption.eventHandler.recordEnable = false;
						} else {
							mRecordEnableBtn.setSelected(true);
							mAlarmOption.eventHandler.recordEnable = true;
						}
					}
				});

		mRecordTimeLayout = (RelativeLayout) findViewById(R.id.record_time_layout);
		mRecordTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int delay = mAlarmOption.eventHandler.recordLatch;
				openDelayActivity(OPENRECORDDELAY, delay, 10, 300,
						getString(R.string.remote_delay));
			}
		});
		mRecordTimTextView = (TextView) findViewById(R.id.record_time_text);

		mSnaptBtn = (ImageView) findViewById(R.id.snapt_enable);
		findViewById(R.id.snapt_enable_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mSnaptBtn.isSelected()) {
							mSnaptBtn.setSelected(false);
							mAlarmOption.eventHandler.snapshotEnable = false;
						} else {
							mSnaptBtn.setSelected(true);
							mAlarmOption.eventHandler.snapshotEnable = true;
						}
					}
				});
	}

	/**
	 * Runs on the worker thread. A missing local device, a null shared handle from
	 * TeleConfigListActivity.DEVICE, or any getPIRInfo failure each end in a dialog that exits on
	 * confirm.
	 */
	private void initData() {
		if (mLocalDevice == null) {
			showMyDialog(R.string.common_msg_connect_timeout, true);
		} else {
			mDevice = TeleConfigListActivity.DEVICE;
			if (mDevice != null) {
				// Channel -1 is used for both the fetch here and the later save.
				mCurrentChannelId = -1;
				boolean isSuccess = getPIRInfo(mCurrentChannelId);

				if (isSuccess) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							refrashUI();
						}
					});
					// Reached only on success; failures leave the progress dialog for the error
					// dialog's confirm button to close.
					dismissDialog();
				}

			} else {
				showMyDialog(R.string.common_msg_connect_timeout, true);
			}
		}
	}

	/**
	 * Two steps: a permission query for ALARMCONF, where a failed call is reported as a wait
	 * timeout, then the "Alarm" config fetch. The loop keeps the last table whose senseMethod
	 * matches, so with matches at indexes 1 and 3, index 3 is chosen.
	 */
	private boolean getPIRInfo(int channelId) {
		AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
		in.authTpe = AuthType.ALARMCONF;
		AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
		boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, in, out);
		if (!operate) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);// 等待设备返回超时
			showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),
					true);
			return false;
		} else {
			if (!out.bHasPermission) {
				showMyDialog(R.string.common_msg_no_permission, true);
				return false;
			}
		}
		AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
		inParam.strCfgName = "Alarm";
		inParam.nChannelID = channelId;
		AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();

		boolean nRet = AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, inParam, outParam);
		if (nRet) {
			mAlarm = (Alarm) outParam.retBuffer;
			if (mAlarm != null && mAlarm.tables != null
					&& mAlarm.tables.length != 0) {
				int len = mAlarm.tables.length;
				for (int i = 0; i < len; i++) {
					if ("PassiveInfrared".equals(mAlarm.tables[i].senseMethod)
							|| ("").equals(mAlarm.tables[i].senseMethod)) {
						mAlarmOption = mAlarm.tables[i];
						mPIRTableIndex = i;
					}
				}
				// No matching table means there is nothing to edit, so it fails with the SDK's
				// last error.
				if (mAlarmOption == null) {
					showMyDialog(
							mHelper.getMsg(CManager.instance().getLastError()),
							true);
					return false;
				}
			} else {
				mAlarm = null;
				showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),
						true);
				return false;
			}

		} else {
			showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),
					true);
			return false;
		}
		return true;
	}

	/**
	 * Dereferences mAlarmOption, so it must run on the UI thread only after getPIRInfo has
	 * returned true.
	 */
	private void refrashUI() {
		if (mAlarmOption.enable) {
			mPIREnableBtn.setSelected(true);

		} else {
			mPIREnableBtn.setSelected(false);

		}
		EventHandler eventHandler = mAlarmOption.eventHandler;
		String second = getString(R.string.remote_second);
		mDejitterTextView.setText(String.valueOf(eventHandler.dejitter)
				+ second);
		mFlashlightEnableBtn.setSelected(eventHandler.flashEnable);
		mFlashlightTimeTextView.setText(String.valueOf(eventHandler.flashLatch)
				+ second);

		mRecordEnableBtn.setSelected(eventHandler.recordEnable);
		mRecordTimTextView.setText(String.valueOf(eventHandler.recordLatch)
				+ second);

		mSnaptBtn.setSelected(eventHandler.snapshotEnable);

	}

	/**
	 * Flattens the 7×6 TimeSection grid with toString into 42 strings, in the same order
	 * onActivityResult reads them back; the round trip depends on toString producing the format
	 * getTimeByStr parses.
	 */
	private void openDetectActivity() {
		ArrayList<String> timeList = new ArrayList<String>();
		TimeSection[][] stuTimeSect = mAlarm.tables[mPIRTableIndex].eventHandler.stuTimeSect;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				timeList.add(stuTimeSect[i][j].toString());
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, DetectShowActivity.class);
		intent.putStringArrayListExtra("time", timeList);
		startActivityForResult(intent, TIMESECTION);
		this.overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	/**
	 * index is used as the request code, which routes the returned delay in onActivityResult.
	 */
	private void openDelayActivity(int index, int delay, int min, int max,
			String configTitle) {
		Intent intent = new Intent();
		intent.setClass(this, DelaySettingActivity.class);
		intent.putExtra("delay", delay);
		intent.putExtra("min", min);
		intent.putExtra("max", max);
		intent.putExtra("configTitle", configTitle);
		startActivityForResult(intent, index);
		this.overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	/**
	 * When bool is true, confirming also exits the screen. Nothing is shown once the activity is
	 * finishing, and exceptions from showing the dialog are only printed.
	 */
	private void showMyDialog(final int resId, final boolean bool) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						new AlertDialog.Builder(PIRConfigActivity.this)
								.setTitle(R.string.common_msg_title)
								.setMessage(resId)
								.setCancelable(false)
								.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
														dismissDialog();
														if (bool) {
															exit();
														}
											}

										}

								).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Parses "E HH:MM:SS-HH:MM:SS": the part before the space is the enable flag, and the rest is
	 * the begin and end times. For example "1 08:00:00-18:30:00" gives nEnable 1, begin 8:0:0 and
	 * end 18:30:0; malformed text throws here uncaught.
	 */
	private TimeSection getTimeByStr(String timeStr) {
		
		TimeSection timeSection = new TimeSection();
		
		String[] tmp = timeStr.split(" ");

		timeSection.nEnable = Integer.valueOf(tmp[0]);
		tmp = tmp[1].split("-");
		String[] s = tmp[0].split(":"); // 第一次的时间
		String[] e = tmp[1].split(":");
		timeSection.nBeginHour = Integer.parseInt(s[0]);
		timeSection.nBeginMinute = Integer.parseInt(s[1]);
		timeSection.nBeginSecond = Integer.parseInt(s[2]);
		timeSection.nEndHour = Integer.parseInt(e[0]);
		timeSection.nEndMinute = Integer.parseInt(e[1]);
		timeSection.nEndSecond = Integer.parseInt(e[2]);
		
		return timeSection;
	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	private void dismissDialog() {
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Only drops the local reference to the shared handle; nothing is sent to the device.
	 */
	private void logOut() {
		if (mDevice != null) {
			mDevice = null;
		}
	}

	/**
	 * Shared by exit and onDestroy: closes the database, closes the progress dialog, drops the
	 * handle and unregisters the receiver.
	 */
	private void clear() {
		mDBHelper.close();
		dismissDialog();
		logOut();
		unRegister();
	}

	/**
	 * The back arrow and the exit-type dialogs both end here, so cleanup always runs before
	 * finish.
	 */
	private void exit() {
		clear();
		this.finish();
		this.overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}

	/**
	 * Handles only the first "disconnect": it either defers the dialog to onResume or shows it
	 * now, then unregisters itself.
	 */
	private class Broadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("disconnect")) {
				synchronized (mStateFlg) {
					if (mState == ActivityState.Pause) {
						mDisconnect = true;

					} else {
						showMyDialog(R.string.dev_state_disconnected, true);

					}

				}
				unRegister();

			}

		}

	}

	/**
	 * The null check avoids a second unregisterReceiver call, which Android rejects with
	 * IllegalArgumentException.
	 */
	private void unRegister() {
		if (mBroadcast != null) {
			this.unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	/**
	 * Tracks whether the screen is in the foreground, so the receiver can decide between showing
	 * the dialog and deferring it.
	 */
	private enum ActivityState {
		Pause, Resume;
	}
}
