/*
 * Shows and edits one device channel's weekly recording schedule. On creation it opens the local
 * device record, registers a disconnect receiver and, on a worker thread, reads the channel names
 * and then the first channel's Record config through the SDK handle taken from
 * TeleConfigListActivity.DEVICE. Results are posted to the UI thread, which rebuilds the schedule
 * view from mRecordOption. The channel chooser (request 100) reloads the config for another
 * channel, and the setting screen returns a 42-string week grid that is parsed back into
 * mRecordOption, while back, the title back button and onDestroy all share one cleanup path.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Record;
import com.mm.android.avnetsdk.protocolstack.entity.config.RecordOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RecordPlanConfigActivity extends Activity
{
	/**
	 * Shown while a config loads; dismissDialog sets it to null, so a later dismiss skips it.
	 */
	private ProgressDialog mProgressDialog;

	private MsgHelper mHelper;
	private DBHelper mDBHelper;
	/**
	 * Stays true until the first successful load and is passed as isFirst to showMyDialog, so a
	 * failure during the initial load closes the screen on confirm, while later failures only
	 * close the dialog.
	 */
	private boolean mIsFirst = true;
	private Handler mHandler = new Handler();
	private Device mLocalDevice;

	private String[] mChannelNames;
	private int mChannelSize;
	/**
	 * Index into mChannelNames and also the channel number sent to the SDK and to the setting
	 * screen.
	 */
	private int mCurrentChannelId;
	private LinkedHashMap<String, List<RecordTime>> mTimeMap;
	private Record mRecord;
	/**
	 * Always the same object as mRecord.tables[0]: the edit button reads the grid through mRecord
	 * while onActivityResult writes into mRecordOption, so both see one 7x6 stuTimeSect grid.
	 */
	private RecordOption mRecordOption;
	/**
	 * Static handle copied from TeleConfigListActivity.DEVICE in initData; logOut only sets it
	 * back to null.
	 */
	public static AV_HANDLE mDevice;

	private RecordScheduleView mRecordScheduleView;
	private TextView mChannelNumTextView;
	private RelativeLayout mChannelNumLayout;
	/**
	 * Set by the receiver when a disconnect arrives while paused, so onResume can show the dialog
	 * once the screen is visible again.
	 */
	private boolean mDisconnect = false;
	private Broadcast mBroadcast;
	/**
	 * Used only as the monitor that guards mState and mDisconnect between the receiver and
	 * onResume/onPause.
	 */
	private byte[] mStateFlg = new byte[1];
	private ActivityState mState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UIUtility.checkInit(this);
		setContentView(R.layout.record_plan_config);

		mHelper = MsgHelper.instance();
		mDBHelper = new DBHelper();

		Intent intent = getIntent();
		int deviceId = intent.getIntExtra("deviceId", -1);

		/* 得到本地设备 */
		getLocalDevice(deviceId);

		// 初始化页面
		initUIView();

		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("disconnect");
		mBroadcast = new Broadcast();
		registerReceiver(mBroadcast, filter);

		// 显示获取中...
		mProgressDialog = ProgressDialog.show(RecordPlanConfigActivity.this, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_get_cfg));
		// Not cancelable, so the edit button, which reads mRecord, cannot be reached before the
		// first load sets it.
		mProgressDialog.setCancelable(false);

		// SDK calls block, so loading runs off the UI thread; initData changes the UI only through
		// mHandler.post or showMyDialog's runOnUiThread.
		new Thread()
		{
			public void run()
			{
				initData();
			}
		}.start();
	}

	private void getLocalDevice(int deviceId)
	{
		// If the database does not open, mLocalDevice stays null and initData reports a connection
		// timeout.
		boolean ret = mDBHelper.open(RecordPlanConfigActivity.this);
		if (ret == true)
		{
			mLocalDevice = mDBHelper.getDeviceById(deviceId);
		}
	}

	@Override
	protected void onResume()
	{
		// The state change and the deferred-disconnect check happen under one lock, so a
		// disconnect arriving at the same moment is either flagged here or shown by the receiver,
		// not lost.
		synchronized (mStateFlg)
		{
			mState = ActivityState.Resume;

			if (mDisconnect)
			{
				showMyDialog(R.string.dev_state_disconnected, true);
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		synchronized (mStateFlg)
		{
			mState = ActivityState.Pause;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exit();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Request 100 comes from the channel chooser; any other OK result comes from
			// RecordPlanSettingActivity, which is started with request 0.
			if (requestCode == 100 && resultCode == RESULT_OK)// 选择不同的通道，获取所选通道的录像计划
			{
				mProgressDialog = ProgressDialog.show(RecordPlanConfigActivity.this, getString(R.string.common_msg_wait),
						getString(R.string.common_msg_get_cfg));
				mProgressDialog.setCancelable(false);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						int channelId = data.getIntExtra("channelNum", 0);
						// mCurrentChannelId changes only after the new config loads, so a failed
						// load keeps the previous channel and grid; its dialog uses mIsFirst,
						// false after a successful first load, so the screen stays open.
						if (getRecordPlanInfo(channelId))
						{
							mCurrentChannelId = channelId;
							mHandler.post(new Runnable()
							{

								@Override
								public void run()
								{
									refrashUI(mCurrentChannelId);
								}
							});

							/* 关闭对话框 */
							dismissDialog();
						}

					}
				}).start();

			}
			else if (resultCode == RESULT_OK) // 修改录像计划
			{
				// Holds 42 strings laid out as day*6+slot, e.g. day 2 slot 3 at index 15; each is
				// parsed by getTimeByStr(String) into a new TimeSection.
				ArrayList<String> timeList = data.getStringArrayListExtra("time");
				for (int day = 0; day < 7; day++)
				{
					for (int tmp = 0; tmp < 6; tmp++)
					{
						TimeSection ts = getTimeByStr(timeList.get(day * 6 + tmp));

						mRecordOption.stuTimeSect[day][tmp] = ts;
					}
				}

				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						refrashUI(mCurrentChannelId);
					}
				});
			}
		}
		catch (Exception e)
		{
			// Any exception here, such as a missing extra, is only logged.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化页面控件
	 */
	private void initUIView()
	{
		TextView title = (TextView) this.findViewById(R.id.title_center);
		title.setText(R.string.remote_type_storage_time);

		// left button
		ImageView left = (ImageView) this.findViewById(R.id.title_left_image);
		left.setBackgroundResource(R.drawable.title_btn_back);
		left.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				exit();
			}
		});

		// right button
		ImageView right = (ImageView) this.findViewById(R.id.title_right_image);
		right.setVisibility(View.VISIBLE);
		right.setBackgroundResource(R.drawable.title_btn_modify);
		right.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ArrayList<String> timeList = new ArrayList<String>();
				// Serializes the grid as the TimeSection's toString followed by its normal, motion
				// and alarm flags, the comma-separated form getTimeByStr(String) reads back.
				TimeSection[][] timeSection = mRecord.tables[0].stuTimeSect;
				for (int day = 0; day < 7; day++)
				{
					for (int tmp = 0; tmp < 6; tmp++)
					{
						timeList.add(timeSection[day][tmp].toString() + "," + timeSection[day][tmp].normalEnable + ","
								+ timeSection[day][tmp].motionEnable + "," + timeSection[day][tmp].alarmEnable);
					}
				}

				Intent setIntent = new Intent();
				setIntent.setClass(RecordPlanConfigActivity.this, RecordPlanSettingActivity.class);
				setIntent.putStringArrayListExtra("time", timeList);
				setIntent.putExtra("channelNum", mCurrentChannelId);
				setIntent.putExtra("preRecord", mRecordOption.preRecord);
				setIntent.putExtra("redundancy", mRecordOption.redundancy);
				setIntent.putExtra("snapShot", mRecordOption.snapShot);
				setIntent.putExtra("stream", mRecordOption.stream);
				startActivityForResult(setIntent, 0);
				overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
			}
		});

		mChannelNumLayout = (RelativeLayout) this.findViewById(R.id.channel_choose_layout);
		mChannelNumLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent chooseIntent = new Intent();
				// Type 100 with usefulChannel marks the current channel as selected; the choice
				// returns to onActivityResult under request 100.
				chooseIntent.putExtra("type", 100);
				chooseIntent.putExtra("channelNames", mChannelNames);
				chooseIntent.putExtra("usefulChannel", new int[]
				{ mCurrentChannelId });
				chooseIntent.setClass(RecordPlanConfigActivity.this, ChannelChooseActivity.class);
				startActivityForResult(chooseIntent, 100);
				overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
			}
		});
		mChannelNumTextView = (TextView) findViewById(R.id.channel_choose_text);
		mRecordScheduleView = (RecordScheduleView) findViewById(R.id.record_plan_view);

	}

	/**
	 * 获取通道名及第一个通道的录像计划
	 */
	private void initData()
	{
		if (mLocalDevice == null)
		{
			showMyDialog(R.string.common_msg_connect_timeout, true);
		}
		else
		{
			mDevice = TeleConfigListActivity.DEVICE;
			if (mDevice != null)
			{

				/* 获取通道名 */
				AV_IN_Config in = new AV_IN_Config();
				AV_OUT_Config out = new AV_OUT_Config();
				in.type = E_ConfigType.CHANNEL_NAME;
				// On success out.value holds a String[] of channel names whose length sets
				// mChannelSize.
				boolean operate = AVNetSDK.AV_GetDeviceConfig(mDevice, in, out);
				if (!operate)
				{
					// Passing mIsFirst (true at this point) makes the dialog close the screen on
					// confirm.
					showMyDialog(R.string.common_msg_get_cfg_failed, mIsFirst);

				}
				else
				{
					mChannelNames = (String[]) out.value;
					mChannelSize = mChannelNames.length;

					mCurrentChannelId = 0;

					if (getRecordPlanInfo(mCurrentChannelId))
					{
						mHandler.post(new Runnable()
						{
							public void run()
							{
								refrashUI(0);
							}
						});

						/* 关闭对话框 */
						dismissDialog();
						// Cleared only after the first full load, switching later failures to
						// non-exiting dialogs.
						mIsFirst = false;
					}
				}
			}
			else
			{
				showMyDialog(R.string.common_msg_connect_timeout, true);
			}
		}
	}

	/**
	 * 更新UI
	 * 
	 * @param channelNum
	 */
	private void refrashUI(int channelNum)
	{
		mChannelNumTextView.setText(getChosedChannelNames(new int[]
		{ mCurrentChannelId }));

		String[] weekDayArray = getResources().getStringArray(R.array.week_short);
		// Rebuilt on each refresh; LinkedHashMap keeps insertion order, so the view receives days
		// 0 to 6 keyed by the week_short names in array order, each with six entries.
		mTimeMap = new LinkedHashMap<String, List<RecordTime>>();

		for (int day = 0; day < 7; day++)
		{
			List<RecordTime> timeList = new ArrayList<RecordTime>();
			for (int tmp = 0; tmp < 6; tmp++)
			{
				// 得到指定时间段
				RecordTime timeTmp = getTimeByStr(mRecordOption.stuTimeSect[day][tmp]);
				if (timeTmp != null)
				{
					timeList.add(timeTmp);
				}
			}
			mTimeMap.put(weekDayArray[day], timeList);
		}
		mRecordScheduleView.setTimes(mTimeMap);

		// A single-channel device has nothing to choose, so the chooser row is hidden.
		if (mChannelSize == 1)
		{
			mChannelNumLayout.setVisibility(View.GONE);
		}
	}

	private boolean getRecordPlanInfo(int channelId)
	{
		AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
		// The RECORDCONF permission is checked before the Record config is requested.
		in.authTpe = AuthType.RECORDCONF;

		AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
		boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, in, out);
		if (!operate)
		{
			// A failed permission query is reported as a wait timeout by setting the SDK's last
			// error before its message is looked up.
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);

			showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
			return false;
		}
		else if (!out.bHasPermission)
		{
			showMyDialog(R.string.common_msg_no_permission, mIsFirst);
			return false;
		}

		AV_IN_NewConfigEx newConfigIn = new AV_IN_NewConfigEx();
		// Requests the "Record" config for channelId; retBuffer is cast to Record and only
		// tables[0] is used.
		newConfigIn.strCfgName = "Record";
		newConfigIn.nChannelID = channelId;

		AV_OUT_NewConfigEx newConfigOut = new AV_OUT_NewConfigEx();
		operate = AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, newConfigIn, newConfigOut);
		if (operate)
		{
			Record previous = mRecord;
			mRecord = (Record) newConfigOut.retBuffer;
			// A reply without any table counts as a failure, and the previous mRecord is restored so
			// no partial result is kept.
			if (mRecord == null || mRecord.tables == null || mRecord.tables.length == 0)
			{
				mRecord = previous;
				showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
				return false;
			}

			mRecordOption = mRecord.tables[0];
		}
		else
		{
			showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), mIsFirst);
			return false;
		}
		return true;
	}

	/**
	 * 返回选择通道的名称
	 * 
	 * @param channels
	 * @return
	 */
	private String getChosedChannelNames(int[] channels)
	{
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < channels.length; i++)
		{
			// The last name gets no separator; e.g. channels {0, 2} give name0, the localized
			// comma, then name2.
			if (i == channels.length - 1)
			{
				buffer.append(mChannelNames[channels[i]]);
			}
			else
			{
				buffer.append(mChannelNames[channels[i]] + getString(R.string.common_title_comma));
			}
		}

		return buffer.toString();
	}

	/**
	 * 将TimeSection对象转换成RecordTime对象
	 * 
	 * @param timeSection
	 * @return
	 */
	private RecordTime getTimeByStr(TimeSection timeSection)
	{
		// The same start and end Time objects back every enabled kind; disabled kinds stay null,
		// so a slot with no flags still yields a RecordTime holding three nulls.
		Time startTime = new Time(timeSection.nBeginHour, timeSection.nBeginMinute, timeSection.nBeginSecond);
		Time endTime = new Time(timeSection.nEndHour, timeSection.nEndMinute, timeSection.nEndSecond);

		SetTime timeNormal = null;
		SetTime timeMotion = null;
		SetTime timeAlarm = null;

		if (timeSection.normalEnable)
		{
			timeNormal = new SetTime(startTime, endTime);
		}

		if (timeSection.motionEnable)
		{
			timeMotion = new SetTime(startTime, endTime);
		}

		if (timeSection.alarmEnable)
		{
			timeAlarm = new SetTime(startTime, endTime);
		}

		RecordTime timeTmp = new RecordTime(timeNormal, timeMotion, timeAlarm);

		return timeTmp;
	}

	@SuppressWarnings("null")
	private TimeSection getTimeByStr(String timeStr)
	{
		// Expects "enable HH:MM:SS-HH:MM:SS,normal,motion,alarm"; e.g. "1
		// 08:00:00-12:00:00,true,false,true" gives nEnable 1, begin 8:0:0, end 12:0:0, normal and
		// alarm true, motion false. A missing part throws, which onActivityResult catches.
		TimeSection temp = new TimeSection();
		String[] str = timeStr.split(",");
		String[] strEn = str[0].split(" ");
		temp.nEnable = Integer.valueOf(strEn[0]);
		String[] strTime = strEn[1].split("-");
		String[] startTime = strTime[0].split(":");
		String[] endTime = strTime[1].split(":");

		temp.nBeginHour = Integer.parseInt(startTime[0]);
		temp.nBeginMinute = Integer.parseInt(startTime[1]);
		temp.nBeginSecond = Integer.parseInt(startTime[2]);
		temp.nEndHour = Integer.parseInt(endTime[0]);
		temp.nEndMinute = Integer.parseInt(endTime[1]);
		temp.nEndSecond = Integer.parseInt(endTime[2]);
		temp.normalEnable = Boolean.parseBoolean(str[1]);
		temp.motionEnable = Boolean.parseBoolean(str[2]);
		temp.alarmEnable = Boolean.parseBoolean(str[3]);
		return temp;
	}

	/**
	 * 弹出对话框
	 * 
	 * @param resId
	 * @param isFirst
	 */
	private void showMyDialog(final int resId, final boolean isFirst)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A worker thread may report after exit has started, so no dialog is built on a
				// finishing activity.
				if (isFinishing())
				{
					return;
				}

				try
				{
					new AlertDialog.Builder(RecordPlanConfigActivity.this).setTitle(R.string.common_msg_title)
							.setMessage(resId).setCancelable(false).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Confirm also closes the progress dialog; isFirst decides
									// whether the screen closes too.
									dismissDialog();
									if (isFirst)
									{
										exit();
									}
								}
							}).show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 注销
	 */
	private void logOut()
	{
		// Only clears the static reference; no SDK call is made here.
		if (mDevice != null)
		{
			mDevice = null;
		}
	}

	/**
	 * 资源回收
	 */
	private void clear()
	{
		// Runs from exit and again from onDestroy; the null checks in dismissDialog and unRegister
		// make the second call skip what was already released.
		mDBHelper.close();
		dismissDialog();
		logOut();
		unRegister();
	}

	/**
	 * 退出
	 */
	private void exit()
	{
		clear();
		finish();
		// Called right after finish so the back transition plays when leaving.
		overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}

	/**
	 * 关闭（等待）对话框
	 */
	private void dismissDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

	}

	private void unRegister()
	{
		if (mBroadcast != null)
		{
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	private class Broadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("disconnect"))
			{
				// Under the same lock as onPause, a disconnect while paused is deferred to
				// onResume; otherwise the dialog, which closes the screen on confirm, is shown
				// now.
				synchronized (mStateFlg)
				{
					if (mState == ActivityState.Pause)
					{
						mDisconnect = true;
					}
					else
					{
						showMyDialog(R.string.dev_state_disconnected, true);
					}
				}

				// The receiver removes itself after the first disconnect, so at most one
				// disconnect dialog is raised.
				unRegister();
			}
		}
	}

	/**
	 * Lifecycle state read by the disconnect receiver to choose between showing the dialog now and
	 * deferring it.
	 */
	private enum ActivityState
	{
		Pause, Resume,
	}
}
