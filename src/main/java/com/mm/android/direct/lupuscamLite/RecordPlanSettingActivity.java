/*
 * Edits a weekly recording plan for one device channel: seven days, each with six time sections,
 * and each section carries normal, motion and alarm recording flags. The plan comes in as the
 * "time" string-list extra and parseTimeString turns it into mTimeSections. insertView shows one
 * day at a time, indexed by mCurrentIndex. Checkbox toggles, the weekday chooser and the time
 * editor write into that day's row, and copyDate mirrors the row onto the days in mCopyList. Back
 * serialises the grid as the result. save sends it to the device as a "Record" config on a worker
 * thread.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.entity.config.Record;
import com.mm.android.avnetsdk.protocolstack.entity.config.RecordOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;

import java.util.ArrayList;

public class RecordPlanSettingActivity extends Activity {
	/**
	 * Checkbox state is kept in each view's tag as ON or OFF, and setRecordType and channgeCheck
	 * read it back from there.
	 */
	private static final String ON = "on";
	private static final String OFF = "off";
	/**
	 * Request codes that onActivityResult uses to tell which child activity returned.
	 */
	private static final int OPENDAY = 100;
	private static final int OPENCOPY = 101;
	private static final int OPENTIME = 102;
	
	/**
	 * Sections per day; every per-section array below is index-aligned with it, so slot i uses
	 * element i of each.
	 */
	private static final int TIMECOUNT = 6;
	private static final int[] layoutId = { R.id.detect_time1_layout,
		R.id.detect_time2_layout, R.id.detect_time3_layout,
		R.id.detect_time4_layout, R.id.detect_time5_layout,
		R.id.detect_time6_layout };
	private static final int[] textId = { R.id.detect_time1, R.id.detect_time2,
		R.id.detect_time3, R.id.detect_time4, R.id.detect_time5,
		R.id.detect_time6 };
	private static final int[] labelId = { R.id.detect_time1_text,
		R.id.detect_time2_text, R.id.detect_time3_text,
		R.id.detect_time4_text, R.id.detect_time5_text,
		R.id.detect_time6_text };
	private static final int[] normalId = { R.id.time1_normal,
		R.id.time2_normal, R.id.time3_normal, R.id.time4_normal,
		R.id.time5_normal, R.id.time6_normal };
	private static final int[] motionId = { R.id.time1_motion,
		R.id.time2_motion, R.id.time3_motion, R.id.time4_motion,
		R.id.time5_motion, R.id.time6_motion };
	private static final int[] alarmId = { R.id.time1_alarm,
		R.id.time2_alarm, R.id.time3_alarm, R.id.time4_alarm,
		R.id.time5_alarm, R.id.time6_alarm };
	
	/**
	 * Taken from RecordPlanConfigActivity.mDevice at save time; null there means the device is
	 * treated as disconnected.
	 */
	private AV_HANDLE mDevice;
	private MsgHelper mHelper;
	
	private View mCopyLayout;
	// 每天6个时间段
	private View[] mTimeLayout = new View[TIMECOUNT];
	// 6个时间段的时间
	private TextView[] mTimeText = new TextView[TIMECOUNT];
	// 6个时间段的标签
	private TextView[] mTimeLabel = new TextView[TIMECOUNT];
	private TextView[] mNormalViews = new TextView[TIMECOUNT];
	private TextView[] mMotionViews = new TextView[TIMECOUNT];
	private TextView[] mAlarmViews = new TextView[TIMECOUNT];
	
	private TextView mDateText;
	private RelativeLayout mDateLayout;
	private TextView mCopyText;
	/**
	 * Indexed [day][section], with day 0..6 matching positions in mWeek; parseTimeString fills it
	 * from the incoming list.
	 */
	private TimeSection[][] mTimeSections = new TimeSection[7][TIMECOUNT];
	
	/**
	 * Day indices picked as copy targets; null until the first copy result arrives, and emptied
	 * when the shown day changes.
	 */
	private ArrayList<Integer> mCopyList;
	private int mCurrentChannelId;
	/**
	 * These four values come in as extras and go unchanged into the RecordOption built by save.
	 */
	private int mPreRecord;
	private boolean mRedundancy;
	private boolean mSnapShot;
	private int mStream;
	
	private String[] mWeek;
	/**
	 * Day currently on screen; setTime, setRecordType and copyDate all read or write row
	 * mCurrentIndex.
	 */
	private int mCurrentIndex;

	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtility.checkInit(this);
		setContentView(R.layout.record_plan_setting);
		// initUI must run first, because initData ends with insertView, which writes into the
		// views initUI looked up.
		initUI();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		// Closes a still-showing save progress dialog so it does not outlive the activity window.
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			// Flattens the grid day-major, so day i section j lands at position i*6+j; this is the
			// order parseTimeString reads.
			ArrayList<String> timeList = new ArrayList<String>();
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 6; j++) {
					// Each entry is the section's toString() followed by the normal, motion and
					// alarm flags, comma-separated.
					timeList.add(mTimeSections[i][j].toString() + "," + mTimeSections[i][j].normalEnable + "," + 
							mTimeSections[i][j].motionEnable + "," + mTimeSections[i][j].alarmEnable);
				}
			}
			Intent intent = new Intent();
			intent.putStringArrayListExtra("time", timeList);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child or a missing Intent leaves the plan as it is.
		if(resultCode != RESULT_OK || data == null) {
			return;
		}
		
		String time;
		
		switch(requestCode) {
		case OPENDAY:
			// The weekday chooser returns the chosen day under "channelNum".
			mCurrentIndex = data.getIntExtra("channelNum", 0);
			mDateText.setText(mWeek[mCurrentIndex]);
			mCopyText.setText("");//清掉已选
			insertView(mCurrentIndex);
			
			// Dropping the copy targets on a day change keeps edits to the new day from spilling
			// onto days picked for the old one.
			if (null != mCopyList) {
				mCopyList.clear();
			}
			break;
		case OPENCOPY:
			// The new target list replaces the old one. copyDate then immediately overwrites those
			// days: with Monday (1) shown and a list [1,3], Wednesday gets Monday's six sections
			// and Monday is skipped.
			mCopyList = data.getIntegerArrayListExtra("usefulDays");
			StringBuffer sb = new StringBuffer();
			for (Integer i : mCopyList) {
				sb.append(mWeek[i] + " ");
			}
			mCopyText.setText(sb.toString());
			copyDate();
			break;
		case OPENTIME:
			// The slot 0..5 echoed back from openDateActivity, with the edited range in the
			// "HH:MM:SS-HH:MM:SS" form setTime splits.
			int index = data.getIntExtra("index", 0);
			time = data.getStringExtra("time");
			mTimeText[index].setText(time);
			setTime(index, time);
			
			// Copy targets pick up the new range right away.
			copyDate();
			break;
		default:
			break;
		}
	}
	
	private void initUI() {
		((TextView)findViewById(R.id.title_center)).setText(R.string.remote_record);
		ImageView btnBack = (ImageView)findViewById(R.id.title_left_image);
		btnBack.setBackgroundResource(R.drawable.title_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same serialisation and result as the back key in onKeyDown.
				ArrayList<String> timeList = new ArrayList<String>();
				for (int i = 0; i < 7; i++) {
					for (int j = 0; j < 6; j++) {
						timeList.add(mTimeSections[i][j].toString() + "," + mTimeSections[i][j].normalEnable + "," + 
								mTimeSections[i][j].motionEnable + "," + mTimeSections[i][j].alarmEnable);
					}
				}
				Intent intent = new Intent();
				intent.putStringArrayListExtra("time", timeList);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
			}
		});
		
		ImageView rightBtn = (ImageView)findViewById(R.id.title_right_image);
		rightBtn.setBackgroundResource(R.drawable.title_save_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		mDateText = (TextView) findViewById(R.id.detect_date);
		mDateLayout = (RelativeLayout) findViewById(R.id.detect_date_layout);
		mDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDayActivity(mCurrentIndex);
			}
		});

		mCopyText = (TextView) findViewById(R.id.detect_copy);
		mCopyLayout = findViewById(R.id.detect_copy_layout);
		mCopyLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDayActivityByCopy(mCurrentIndex);
			}
		});

		for (int i = 0; i < TIMECOUNT; i++) {
			// Captured as final so each listener below acts on its own slot.
			final int index = i;
			mTimeLayout[i] = findViewById(layoutId[i]);
			mTimeText[i] = (TextView) findViewById(textId[i]);
			mTimeLabel[i] = (TextView) findViewById(labelId[i]);
			mNormalViews[i] = (TextView) findViewById(normalId[i]);
			mMotionViews[i] = (TextView) findViewById(motionId[i]);
			mAlarmViews[i] = (TextView) findViewById(alarmId[i]);
			
			mNormalViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the clicked box, then rebuilds all three flags of the slot from the
					// tags and mirrors the row to the copy targets.
					channgeCheck((TextView) v);
					setRecordType(index);
					copyDate();
				}
			});
			mMotionViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					channgeCheck((TextView) v);
					setRecordType(index);
					copyDate();
				}
			});
			mAlarmViews[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					channgeCheck((TextView) v);
					setRecordType(index);
					copyDate();
				}
			});
			// Appends the 1-based slot number to the layout label, so slot 0 reads label + " 1".
			mTimeLabel[i].setText(mTimeLabel[i].getText() + " " + (i + 1));
			mTimeLayout[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the shown range to the editor. The new range only reaches the model
					// in the OPENTIME branch, which calls copyDate again.
					String time = mTimeText[index].getText().toString();
					openDateActivity(index, time);
					copyDate();
				}
			});
		}
	}
	
	private void initData() {
		mHelper = MsgHelper.instance();
		// The caller supplies the channel, the pass-through record options and the plan strings.
		mCurrentChannelId = getIntent().getIntExtra("channelNum", 0);
		mPreRecord = getIntent().getIntExtra("preRecord", 0);
		mRedundancy = getIntent().getBooleanExtra("redundancy", false);
		mSnapShot = getIntent().getBooleanExtra("snapShot", false);
		mStream = getIntent().getIntExtra("stream", 0);
		ArrayList<String> timeList = getIntent().getStringArrayListExtra("time");
		// Must run before insertView, which reads mTimeSections.
		parseTimeString(timeList);
		// Short day names, looked up by day index in insertView and onActivityResult.
		mWeek = this.getResources().getStringArray(R.array.week_short);
		mCurrentIndex = 0;
		insertView(mCurrentIndex);
	}
	
	private void save() {
		// Read on every save, so a handle set or cleared later in RecordPlanConfigActivity is
		// seen.
		mDevice = RecordPlanConfigActivity.mDevice;
    	if (mDevice == null) {
    		// 设备未连接
			showMyDialog(R.string.dev_state_disconnected, true);
    	} else {
    		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait), getString(R.string.common_msg_save_cfg));
    		// Cannot be cancelled, so the user waits for the result dialog, whose confirm button
    		// dismisses it.
    		mProgressDialog.setCancelable(false);
    		// The device call runs off the UI thread; showMyDialog posts its dialog back through
    		// runOnUiThread.
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				Record record = new Record();
    				record.tables = new RecordOption[1];
    				RecordOption recordOption = new RecordOption();
    				recordOption.preRecord = mPreRecord;
    				recordOption.redundancy = mRedundancy;
    				recordOption.snapShot = mSnapShot;
    				recordOption.stream = mStream;
    				// Hands over the whole 7x6 array, so all seven days go to the device in one
    				// config.
    				recordOption.stuTimeSect = mTimeSections;
    				record.tables[0] = recordOption;
    				
    				AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
    				AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
    				// Writes the "Record" config for the channel passed in by the caller.
    				inParam.strCfgName = "Record";
    				inParam.nChannelID = mCurrentChannelId;
    				inParam.setBuffer = record;
    				boolean ret = AVNetSDK.AV_SetNewDeviceConfigEx(mDevice, inParam, outParam);
    				if (ret) {
    					showMyDialog(R.string.common_msg_save_cfg_success, false);
    				} else {
    					// On failure, the SDK's last error code is turned into a message by
    					// MsgHelper.
    					showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), false);
    				}
    			}
    		}).start();
    	}
	}
	
	private void insertView(int index) {
		mDateText.setText(mWeek[index]);

		// Rows are read from the model, not from the views, so switching days fully redraws the
		// six slots.
		TimeSection[] timeSections = mTimeSections[index];
		for (int i = 0; i < TIMECOUNT; i++) {
			setCheck(i, timeSections[i]);
			// Shows the second space-separated token of toString(), the same position
			// parseTimeString reads the time range from.
			String[] timeStr = timeSections[i].toString().split(" ");
			mTimeText[i].setText(timeStr[1]);
		}
	}

	/**
	 * 
	 * This method set check box.
	 * 
	 * @param index
	 * @param timeSections
	 */
	private void setCheck(int index, TimeSection timeSections) {
		// Sets the tag and the drawable together so the tag always matches the icon that
		// channgeCheck later flips.
		if (timeSections.normalEnable) {
			mNormalViews[index].setTag(ON);
			mNormalViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_on, 0, 0, 0);
		} else {
			mNormalViews[index].setTag(OFF);
			mNormalViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_off, 0, 0, 0);
		}
		if (timeSections.motionEnable) {
			mMotionViews[index].setTag(ON);
			mMotionViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_on, 0, 0, 0);
		} else {
			mMotionViews[index].setTag(OFF);
			mMotionViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_off, 0, 0, 0);
		}
		if (timeSections.alarmEnable) {
			mAlarmViews[index].setTag(ON);
			mAlarmViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_on, 0, 0, 0);
		} else {
			mAlarmViews[index].setTag(OFF);
			mAlarmViews[index].setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_off, 0, 0, 0);
		}
	}
	
	/**
	 * 解析时间
	 */
	private void parseTimeString(ArrayList<String> timeList) {
		// With no list the grid is left unfilled.
		if(timeList == null) {
			return;
		}
		// 每天6个时间段
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				mTimeSections[i][j] = new TimeSection();
				// Entry i*6+j belongs to day i, section j, so the list needs at least 42 entries.
				// For "1 08:00:00-12:00:00,true,false,true" the code sets nEnable 1, begin 8:0:0,
				// end 12:0:0, normal true, motion false and alarm true. A non-numeric field makes
				// Integer.valueOf throw NumberFormatException.
				String[] temps = timeList.get(i * 6 + j).split(",");
				String[] tmp = temps[0].split(" ");
				mTimeSections[i][j].nEnable = Integer.valueOf(tmp[0]);
				String[] timeStr =tmp[1].split("-");
				String[] startTimeStr = timeStr[0].split(":");
				String[] endTimeStr = timeStr[1].split(":");
				mTimeSections[i][j].nBeginHour = Integer.valueOf(startTimeStr[0]);
				mTimeSections[i][j].nBeginMinute = Integer.valueOf(startTimeStr[1]);
				mTimeSections[i][j].nBeginSecond = Integer.valueOf(startTimeStr[2]);
				mTimeSections[i][j].nEndHour = Integer.valueOf(endTimeStr[0]);
				mTimeSections[i][j].nEndMinute = Integer.valueOf(endTimeStr[1]);
				mTimeSections[i][j].nEndSecond = Integer.valueOf(endTimeStr[2]);
				mTimeSections[i][j].normalEnable = Boolean.parseBoolean(temps[1]);
				mTimeSections[i][j].motionEnable = Boolean.parseBoolean(temps[2]);
				mTimeSections[i][j].alarmEnable = Boolean.parseBoolean(temps[3]);
			}
		}
	}
	
	private void channgeCheck(TextView imageView) {
		// Any tag other than OFF is treated as on and turned OFF.
		if (imageView.getTag().equals(OFF)) {
			imageView.setTag(ON);
			imageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_on, 0, 0, 0);
		} else {
			imageView.setTag(OFF);
			imageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.devicemanager_check_off, 0, 0, 0);
		}
	}

	/**
	 * 
	 * This method set time.
	 * 
	 * @param index
	 * @param time
	 */
	private void setTime(int index, String time) {
		// For "08:00:00-12:00:00" the begin time becomes 8,0,0 and the end time 12,0,0. Only the
		// time fields of the current day's slot change; nEnable and the flags stay.
		String[] timeStr =time.split("-");
		String[] startTimeStr = timeStr[0].split(":");
		String[] endTimeStr = timeStr[1].split(":");
		mTimeSections[mCurrentIndex][index].nBeginHour = Integer.valueOf(startTimeStr[0]);
		mTimeSections[mCurrentIndex][index].nBeginMinute = Integer.valueOf(startTimeStr[1]);
		mTimeSections[mCurrentIndex][index].nBeginSecond = Integer.valueOf(startTimeStr[2]);
		mTimeSections[mCurrentIndex][index].nEndHour = Integer.valueOf(endTimeStr[0]);
		mTimeSections[mCurrentIndex][index].nEndMinute = Integer.valueOf(endTimeStr[1]);
		mTimeSections[mCurrentIndex][index].nEndSecond = Integer.valueOf(endTimeStr[2]);
	}
	
	/**
	 * 
	 * This method set time record type.
	 * 
	 * @param index
	 */
	private void setRecordType(int index) {
		boolean normal, motion, alarm;
		// All three tags of the slot are read, not just the clicked one, so the model matches
		// every box in that row.
		if (mNormalViews[index].getTag().equals(ON)) {
			normal = true;
		} else {
			normal = false;
		}
		if (mMotionViews[index].getTag().equals(ON)) {
			motion = true;
		} else {
			motion = false;
		}
		if (mAlarmViews[index].getTag().equals(ON)) {
			alarm = true;
		} else {
			alarm = false;
		}
		mTimeSections[mCurrentIndex][index].normalEnable = normal;
		mTimeSections[mCurrentIndex][index].motionEnable = motion;
		mTimeSections[mCurrentIndex][index].alarmEnable = alarm;
	}

	/**
	 * 复制数据
	 */
	private void copyDate() {
		// Copies field by field rather than sharing objects, so each day keeps its own TimeSection
		// instances and later edits copy again.
		if (mCopyList != null) {
			for (int i = 0; i < mCopyList.size(); i++) {
				// The Integer unboxes to int here, so days are compared by value and the shown day
				// is not copied onto itself.
				if (mCopyList.get(i) == mCurrentIndex) {
					continue;
				}
				for (int j = 0; j < 6; j++) {
					mTimeSections[mCopyList.get(i)][j].nEnable = mTimeSections[mCurrentIndex][j].nEnable;
					mTimeSections[mCopyList.get(i)][j].alarmEnable = mTimeSections[mCurrentIndex][j].alarmEnable;
					mTimeSections[mCopyList.get(i)][j].motionEnable = mTimeSections[mCurrentIndex][j].motionEnable;
					mTimeSections[mCopyList.get(i)][j].normalEnable = mTimeSections[mCurrentIndex][j].normalEnable;
					mTimeSections[mCopyList.get(i)][j].nBeginHour = mTimeSections[mCurrentIndex][j].nBeginHour;
					mTimeSections[mCopyList.get(i)][j].nBeginMinute = mTimeSections[mCurrentIndex][j].nBeginMinute;
					mTimeSections[mCopyList.get(i)][j].nBeginSecond = mTimeSections[mCurrentIndex][j].nBeginSecond;
					mTimeSections[mCopyList.get(i)][j].nEndHour = mTimeSections[mCurrentIndex][j].nEndHour;
					mTimeSections[mCopyList.get(i)][j].nEndMinute = mTimeSections[mCurrentIndex][j].nEndMinute;
					mTimeSections[mCopyList.get(i)][j].nEndSecond = mTimeSections[mCurrentIndex][j].nEndSecond;
				}
			}
		}
	}
	
	/**
	 * 
	 * This method open day activity.
	 * 
	 * @param index
	 */
	private void openDayActivity(int index) {
		Intent intent = new Intent();
		intent.setClass(this, WeekdayChooseActivity.class);
		ArrayList<Integer> list = new ArrayList<Integer>();
		// The current day goes in as a one-item list, type 1; the chooser answers with
		// "channelNum" under OPENDAY.
		list.add(index);
		intent.putIntegerArrayListExtra("usefulDays", list);
		intent.putExtra("type", 1);
		startActivityForResult(intent, OPENDAY);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}
	
	/**
	 * 
	 * This method open copy activity.
	 * 
	 * @param index
	 */
	private void openDayActivityByCopy(int index) {
		Intent intent = new Intent();
		intent.setClass(this, WeekdayChooseActivity.class);
		// Type 3 is the copy mode; its answer is the "usefulDays" list handled under OPENCOPY.
		intent.putExtra("index", index);
		intent.putExtra("type", 3);
		startActivityForResult(intent, OPENCOPY);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}
	
	/**
	 * 
	 * This method open date activity.
	 * 
	 * @param index
	 * @param time
	 */
	private void openDateActivity(int index, String time) {
		Intent intent = new Intent();
		intent.setClass(this, DateSettingActivity.class);
		// The slot index travels with the request so the result can be written back to the same
		// slot.
		intent.putExtra("index", index);
		intent.putExtra("time", time);
		startActivityForResult(intent, OPENTIME);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}
	
	private void showMyDialog(final int resId, final boolean finishActivity) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the dialog if the activity is already finishing; any exception from show
				// is only printed.
				if (!isFinishing()) {
					try {
						new AlertDialog.Builder(RecordPlanSettingActivity.this)
		        			.setTitle(R.string.common_msg_title)
		        			.setMessage(resId)
		        			.setCancelable(false)
		        			.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
		        				@Override
		        				public void onClick(DialogInterface dialog, int which) {
		        					// Confirm also closes the save progress dialog. finishActivity
		        					// is true only in the disconnected call in save, which then
		        					// leaves the screen.
		        					dismissDialog();
		        					if (finishActivity) {
		        						exit();
		        					}
		        				}
		        			})
		        			.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void exit() {
		dismissDialog();
		finish();
        overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}
    
	private void dismissDialog() {
		// Cleared after dismissing, so repeated calls from the dialog, exit and onDestroy do
		// nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
