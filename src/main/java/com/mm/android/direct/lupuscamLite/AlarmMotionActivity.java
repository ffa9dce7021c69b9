/*
 * Edits the alarm-linkage settings of one connected device. onCreate loads the local device
 * record, then a worker thread reads the device info, channel names and the "Alarm" config through
 * AVNetSDK. It posts CONTROLVIEW and REFRESHVIEW messages to mHandler, which fill the rows on the
 * main thread. Row taps open chooser activities, and onActivityResult writes their results
 * straight into mAlarm.tables[mAlarmInIndex]; save copies the switch tags into that same entry and
 * sends the whole mAlarm back. A "disconnect" broadcast shows a dialog that exits the activity,
 * held until onResume while paused, with mStateFlg as the lock for that handoff.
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
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * @classname:AlarmMotionActivity
 * @function:报警联动
 */
public class AlarmMotionActivity extends Activity {

	/**
	 * Message codes for mHandler; REFRESHVIEW is also sent as the "type" extra to the channel
	 * chooser.
	 */
	private static final int REFRESHVIEW = 100;
	private static final int CONTROLVIEW = 101;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to pick which
	 * field of the current EventHandler takes the result.
	 */
	private static final int OPENDETECT = 102;
	private static final int OPENDEJITTER = 103;
	private static final int OPENLIGHTDELAY = 104;
	private static final int OPENRECORDDELAY = 105;
	private static final int OPENOUTDELAY = 106;
	private static final int OPENSENSE = 107;

	/**
	 * Chooser request codes; openChannelActivity also switches on them to pick which selection and
	 * which name list to send.
	 */
	private static final int OPENCHANNEL = 108;
	private static final int OPENRECORDCHANNGE = 109;
	private static final int OPENINCHANNGE = 110;
	private static final int OPENOUTCHANNGE = 111;
	
	/**
	 * Set by initData from the device's channelcount; false makes controlView hide the channel
	 * rows.
	 */
	private boolean mMutiChannel = true;
	private int mCurrentId = 0;// 报警输入通道号(从0开始)
	private int mAlarmInIndex = 0;// 报警输入事件号(从0开始)
	/**
	 * Caps the names offered by the OPENCHANNEL chooser when it lies between 1 and the
	 * channel-name count minus one.
	 */
	private int mAlarmCount = 0;// 报警输入个数
	/**
	 * Only ever set to false, in getAlarm, so once the flash rows are hidden they stay hidden for
	 * this activity.
	 */
	private boolean mHasFlash = true;

	/**
	 * Tag values kept on each switch ImageView; save decides every flag from these tags, not from
	 * the selected state.
	 */
	private static final String ON = "on";
	private static final String OFF = "off";
	private boolean mDisconnect = false;// 设备是否断开
	/**
	 * Used only as the monitor that orders mState and mDisconnect between the receiver, onPause
	 * and onResume.
	 */
	private byte[] mStateFlg = new byte[1];
	private ActivityState mState;

	/**
	 * Null until getAlarmOutChannels gets a non-empty channel array; indexed by position in that
	 * array.
	 */
	private String[] mAlarmOutNames;

	private DBHelper mDBHelper;
	private Device mLocalDevice;
	private AV_HANDLE mDevice;
	/**
	 * The whole config fetched by getAlarm; edits change tables[mAlarmInIndex] in place and save
	 * sends every table back.
	 */
	private Alarm mAlarm;
	private ProgressDialog mProgressDialog;
	private Broadcast mBroadcast;

	private String[] mChannelNames;

	private String[] mAlarmInNames;

	private Animation mShowAnimation;
	private Animation mHideAnimation;

	// 在有限时间内决定activity状态
	private enum ActivityState {
		Pause, Resume
	}

	/**
	 * Receives the "disconnect" action registered in onCreate; it runs on the main thread.
	 */
	private class Broadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("disconnect")) {
				synchronized (mStateFlg) {
					// activity处于前台,执行对话框显示.由于pause方法为非阻塞方式,则在调用完pause后立即执行面前块代码逻辑
					if (mState == ActivityState.Pause) {
						mDisconnect = true;
					} else {
						showMyDialog(R.string.dev_state_disconnected, true);
					}
				}

				// 取消广播注册（设备断开则不需要再接受断开的通知了）
				unRegister();
			}
		}

	}

	/**
	 * Created during construction on the main thread, so worker threads post here to touch views;
	 * the isFinishing check drops messages that arrive after exit.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case REFRESHVIEW:
					int channelId = msg.arg1;
					int alarmIndex = msg.arg2;
					insertView(channelId, alarmIndex);
					break;
				case CONTROLVIEW:
					controlView();
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView; the hide-animation listener it installs reads mDetailParent
		// only when an animation ends, after initUI has set it.
		startUP();
		setContentView(R.layout.alarm_motion_config);

		initUI();
		// Must follow initUI because the worker started here posts messages whose handlers use the
		// views found there.
		initData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("disconnect");
		mBroadcast = new Broadcast();
		// Unregistered by unRegister, which runs on disconnect, exit or onDestroy.
		registerReceiver(mBroadcast, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// clear also runs from exit, and dismissDialog and unRegister null their fields, so a
		// second pass skips them.
		clear();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		synchronized (mStateFlg) {
			// Read by the receiver under the same lock, so a disconnect that arrives after this
			// point is deferred.
			mState = ActivityState.Pause;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		synchronized (mStateFlg) {
			mState = ActivityState.Resume;
			// Shows the dialog deferred by the receiver while paused.
			if (mDisconnect) {
				showMyDialog(R.string.dev_state_disconnected, true);
			}
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// eventHandler is taken before the switch, so delay and channel results land in the entry
		// for the alarm input chosen when the chooser was launched.
		if (resultCode == RESULT_OK) {
			String second = getString(R.string.remote_second);
			int delay = 0;
			if (data != null) {
				// With no data every delay result becomes 0.
				delay = data.getIntExtra("delay", 0);
			}
			AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
			EventHandler eventHandler = alarmOption.eventHandler;
			switch (requestCode) {
			// Redraws from mAlarm without a refetch; switch states live only in view tags until
			// save, and insertView overwrites them from the newly chosen entry.
			case OPENINCHANNGE:
				int index = data.getIntExtra("channelNum", 0);
				mAlarmInText.setText(mAlarmInNames[index]);
				mAlarmInIndex = index;
				insertView(mCurrentId, mAlarmInIndex);
				break;
			case OPENDETECT:
				// parseDetect reads exactly 42 strings from this list, in the order
				// openDetectActivity sent them.
				ArrayList<String> timeList = data.getStringArrayListExtra("time");
				parseDetect(timeList);
				break;
			case OPENDEJITTER:
				mDejitterText.setText(delay + second);
				eventHandler.dejitter = delay;
				break;
			case OPENLIGHTDELAY:
				mLightDelayText.setText(delay + second);
				eventHandler.flashLatch = delay;
				break;
			case OPENRECORDDELAY:
				mRecordDelayText.setText(delay + second);
				eventHandler.recordLatch = delay;
				break;
			case OPENOUTDELAY:
				mAlarmOutDelayText.setText(delay + second);
				eventHandler.alarmOutLatch = delay;
				break;
			// Changing the video channel refetches the config on a worker thread; getAlarm posts
			// REFRESHVIEW when it succeeds.
			case OPENCHANNEL:
				int channelNum = data.getIntExtra("channelNum", 0);
				mCurrentId = channelNum;
				mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait),
						getString(R.string.common_msg_get_cfg));
				mProgressDialog.setCancelable(false);
				new Thread() {
					@Override
					public void run() {
						getAlarm(mCurrentId, mAlarmInIndex);
						dismissDialog();
					}
				}.start();
				break;
			case OPENRECORDCHANNGE:
				// The returned array replaces the old one and then the label is rebuilt from it.
				int[] chooseChannes = data.getIntArrayExtra("usefulChannel");
				eventHandler.recordChannels = chooseChannes;
				insertRecordChannels(eventHandler.recordChannels);
				break;
			case OPENOUTCHANNGE:
				chooseChannes = data.getIntArrayExtra("usefulChannel");
				eventHandler.alarmOutChannels = chooseChannes;
				insertAlarmOutChannels(eventHandler.alarmOutChannels);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 初始化变量
	 */
	private void startUP() {

		UIUtility.checkInit(this);

		mDBHelper = new DBHelper();

		Intent intent = getIntent();
		// -1 when the extra is missing.
		int deviceId = intent.getIntExtra("deviceId", -1);
		getLocalDevice(deviceId);

		mShowAnimation = AnimationUtils.loadAnimation(this, R.anim.push_top_in2);
		mHideAnimation = AnimationUtils.loadAnimation(this, R.anim.push_top_out2);
		// The panel is set GONE only when the slide-out ends, so the hide animation stays visible.
		mHideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mDetailParent.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exit so the receiver, dialog and database are released and the back
		// transition plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private View mAlarmInLayout;// 报警输入numb
	private TextView mAlarmInText;
	private View mDetailParent;// 详细信息
	private ImageView mDetailImage;
	private View mDetailLayout;
	private View mChannelLayout;
	private TextView mChannelText;
	private View mDejitterLayout;
	private TextView mDejitterText;// 消除抖动
	private View mDetectLayout;
	private TextView mDetectText;
	private ImageView mStartupImage;// 启用报警
	private View mStartupLayout;
	private ImageView mSensorImage;// 报警输入类型
	private View mSensorLayout;
	private View mLightLayout;
	private ImageView mLightImage;// 闪光
	private TextView mLightDelayText;// 闪光延时
	private View mLightDelayLayout;
	private View mRecordLayout;
	private ImageView mRecordImage;// 录像通道
	private TextView mRecordChannelText;
	private View mRecordChannelLayout;
	private TextView mRecordDelayText;// 录像延时
	private View mRecordDelayLayout;
	private View mAlarmOutLayout;
	private ImageView mAlarmOutImage;// 输出
	private TextView mAlarmOutChannelText;
	private View mAlarmOutChannelLayout;
	private TextView mAlarmOutDelayText;// 输出延时
	private View mAlarmOutDelayLayout;
	private View mSnapLayout;
	private ImageView mSnapImage;// 抓拍

	/**
	 * Wires each row to a chooser or a switch toggle. Delay rows pass their bounds to
	 * DelaySettingActivity: dejitter 5 to 600, flash and record 10 to 300, alarm output 1 to 300.
	 */
	private void initUI() {
		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.remote_type_alarm_linkage);

		ImageView back = (ImageView) findViewById(R.id.title_left_image);
		back.setBackgroundResource(R.drawable.title_btn_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		ImageView save = (ImageView) findViewById(R.id.title_right_image);
		save.setBackgroundResource(R.drawable.title_save_btn);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		mChannelText = (TextView) findViewById(R.id.alarm_channel);
		mChannelLayout = findViewById(R.id.alarm_channel_layout);
		mChannelLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openChannelActivity(OPENCHANNEL);
			}
		});

		mStartupImage = (ImageView) findViewById(R.id.alarm_startup);
		mStartupLayout = findViewById(R.id.alarm_startup_layout);
		mStartupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mStartupImage);
			}
		});

		mDetailImage = (ImageView) findViewById(R.id.alarm_detail);
		mDetailLayout = findViewById(R.id.alarm_detail_layout);
		mDetailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeDetail();
			}
		});
		mDetailParent = findViewById(R.id.alarm_detail_parent);

		mAlarmInText = (TextView) findViewById(R.id.alarm_in);
		mAlarmInLayout = findViewById(R.id.alarm_in_layout);
		mAlarmInLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openChannelActivity(OPENINCHANNGE);
			}
		});

		mDetectText = (TextView) findViewById(R.id.alarm_detect);
		mDetectLayout = findViewById(R.id.alarm_detect_layout);
		mDetectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetectActivity();
			}
		});

		mDejitterText = (TextView) findViewById(R.id.alarm_dejitter);
		mDejitterLayout = findViewById(R.id.alarm_dejitter_layout);
		mDejitterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads mAlarm at click time, so this needs getAlarm to have finished.
				AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
				EventHandler eventHandler = alarmOption.eventHandler;
				int delay = eventHandler.dejitter;
				openDelayActivity(OPENDEJITTER, delay, 5, 600, getString(R.string.remote_dejitter));
			}
		});

		mSensorImage = (ImageView) findViewById(R.id.alarm_sensor);
		mSensorLayout = findViewById(R.id.alarm_sensor_layout);
		mSensorLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mSensorImage);
			}
		});

		mLightImage = (ImageView) findViewById(R.id.alarm_flash_light);
		mLightLayout = findViewById(R.id.alarm_flashlight_layout);
		mLightLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mLightImage);
			}
		});

		mLightDelayText = (TextView) findViewById(R.id.alarm_flashlight_delay);
		mLightDelayLayout = findViewById(R.id.alarm_flashlight_delay_layout);
		mLightDelayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
				EventHandler eventHandler = alarmOption.eventHandler;
				int delay = eventHandler.flashLatch;
				openDelayActivity(OPENLIGHTDELAY, delay, 10, 300, getString(R.string.remote_delay));
			}
		});

		mRecordImage = (ImageView) findViewById(R.id.alarm_record);
		mRecordLayout = findViewById(R.id.alarm_record_layout);
		mRecordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mRecordImage);
			}
		});
		mRecordDelayText = (TextView) findViewById(R.id.alarm_record_delay);
		mRecordDelayLayout = findViewById(R.id.alarm_record_delay_layout);
		mRecordDelayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
				EventHandler eventHandler = alarmOption.eventHandler;
				int delay = eventHandler.recordLatch;
				openDelayActivity(OPENRECORDDELAY, delay, 10, 300, getString(R.string.remote_delay));
			}
		});

		mRecordChannelText = (TextView) findViewById(R.id.alarm_record_channel);
		mRecordChannelLayout = findViewById(R.id.alarm_record_channel_layout);
		mRecordChannelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openChannelActivity(OPENRECORDCHANNGE);
			}
		});

		mAlarmOutImage = (ImageView) findViewById(R.id.alarm_alarmout);
		mAlarmOutLayout = findViewById(R.id.alarm_alarmout_layout);
		mAlarmOutLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mAlarmOutImage);
			}
		});
		mAlarmOutDelayText = (TextView) findViewById(R.id.alarm_alarmout_delay);
		mAlarmOutDelayLayout = findViewById(R.id.alarm_alarmout_delay_layout);
		mAlarmOutDelayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
				EventHandler eventHandler = alarmOption.eventHandler;
				int delay = eventHandler.alarmOutLatch;
				openDelayActivity(OPENOUTDELAY, delay, 1, 300, getString(R.string.remote_delay));
			}
		});

		mAlarmOutChannelText = (TextView) findViewById(R.id.alarm_alarmout_channel);
		mAlarmOutChannelLayout = findViewById(R.id.alarm_alarmout_channel_layout);
		mAlarmOutChannelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openChannelActivity(OPENOUTCHANNGE);
			}
		});

		mSnapLayout = findViewById(R.id.alarm_alarmout_snap_layout);
		mSnapImage = (ImageView) findViewById(R.id.alarm_alarmout_snap);
		mSnapLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSwitch(mSnapImage);
			}
		});
	}

	/**
	 * Fills every control from tables[alarmIndex]; channelId only picks the channel label. A
	 * sensorType of "NO" turns the sensor switch on; any other value turns it off.
	 */
	private void insertView(int channelId, int alarmIndex) {

		AlarmOption alarmOption = mAlarm.tables[alarmIndex];
		EventHandler eventHandler = alarmOption.eventHandler;
		mChannelText.setText(mChannelNames[channelId]);

		setSwitch(mStartupImage, alarmOption.enable);
		// Numbers are 1-based with two digits: alarmIndex 0 shows " 01" and alarmIndex 11 shows "
		// 12".
		mAlarmInText.setText(getString(R.string.remote_alarm_in) + String.format(Locale.US, " %02d", alarmIndex + 1));
		String second = getString(R.string.remote_second);
		mDetectText.setText("");

		mDejitterText.setText(String.valueOf(eventHandler.dejitter) + second);
		boolean sense = false;
		if (alarmOption.sensorType.equals("NO"))
			sense = true;
		setSwitch(mSensorImage, sense);

		// Without flash both flash rows are hidden and their values are not drawn.
		if (mHasFlash) {
			setSwitch(mLightImage, eventHandler.flashEnable);
			mLightDelayText.setText(eventHandler.flashLatch + second);
		} else {
			mLightLayout.setVisibility(View.GONE);
			mLightDelayLayout.setVisibility(View.GONE);
		}

		setSwitch(mRecordImage, eventHandler.recordEnable);
		mRecordDelayText.setText(eventHandler.recordLatch + second);
		insertRecordChannels(eventHandler.recordChannels);

		setSwitch(mAlarmOutImage, eventHandler.alarmOutEnable);
		mAlarmOutDelayText.setText(eventHandler.alarmOutLatch + second);
		insertAlarmOutChannels(eventHandler.alarmOutChannels);

		setSwitch(mSnapImage, eventHandler.snapshotEnable);
	}

	/**
	 * Joins the names of the chosen channels with a trailing space; indexes past the name list are
	 * skipped. With names A, B, C and channels [0, 2] the text is "A C ".
	 */
	private void insertRecordChannels(int[] recordChannels) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < recordChannels.length; i++) {
			int index = recordChannels[i];
			if (index < mChannelNames.length) {
				stringBuffer.append(mChannelNames[index] + " ");
			}
		}
		mRecordChannelText.setText(stringBuffer.toString());
	}

	/**
	 * Builds alarm-output names from this array the first time if none exist; if the array is
	 * empty the names stay null and the label is left as it was.
	 */
	private void insertAlarmOutChannels(int[] alarmOutChannels) {
		if (mAlarmOutNames == null) {
			getAlarmOutChannels(alarmOutChannels);
		}
		if (mAlarmOutNames != null) {
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < alarmOutChannels.length; i++) {
				int index = alarmOutChannels[i];
				if (index < mAlarmOutNames.length) {
					stringBuffer.append(mAlarmOutNames[index] + " ");
				}
			}
			mAlarmOutChannelText.setText(stringBuffer.toString());
		}
	}

	/**
	 * For a single-channel device it hides the channel, record-channel and alarm-output-channel
	 * rows and swaps two row backgrounds to the single and last item drawables.
	 */
	private void controlView() {
		if (!mMutiChannel) {
			mChannelLayout.setVisibility(View.GONE);
			mRecordChannelLayout.setVisibility(View.GONE);
			mStartupLayout.setBackgroundResource(R.drawable.preference_single_item);
			mRecordDelayLayout.setBackgroundResource(R.drawable.preference_last_item);
			mAlarmOutChannelLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the tag and the selected state in step; channgeSwitch and save read the tag.
	 */
	private void setSwitch(ImageView view, boolean state) {
		if (state) {
			view.setTag(ON);
			view.setSelected(true);
		} else {
			view.setTag(OFF);
			view.setSelected(false);
		}
	}

	/**
	 * Any tag other than OFF becomes OFF. It needs a tag already set by setSwitch through
	 * insertView, or getTag() returns null.
	 */
	private void channgeSwitch(ImageView view) {
		if (view.getTag().equals(OFF)) {
			view.setTag(ON);
			view.setSelected(true);
		} else {
			view.setTag(OFF);
			view.setSelected(false);
		}
	}

	/**
	 * Showing sets VISIBLE before the slide-in; hiding only starts the slide-out, and the listener
	 * from startUP sets GONE at its end.
	 */
	private void channgeDetail() {
		if (mDetailImage.getTag().equals(OFF)) {
			mDetailImage.setTag(ON);
			mDetailImage.setSelected(true);
			mDetailParent.setVisibility(View.VISIBLE);
			mDetailParent.startAnimation(mShowAnimation);
		} else {
			mDetailImage.setTag(OFF);
			mDetailImage.setSelected(false);
			mDetailParent.startAnimation(mHideAnimation);
		}
	}

	/**
	 * If the database fails to open, mLocalDevice stays null and initData reports a connection
	 * timeout.
	 */
	private void getLocalDevice(int deviceId) {
		boolean open = mDBHelper.open(this);// 连接Sqlite数据库
		if (open) {
			mLocalDevice = mDBHelper.getDeviceById(deviceId);
		}
	}

	/**
	 * Each name is the alarm-out label plus the two-digit channel number: [1, 2] gives "<label>
	 * 01" and "<label> 02". An empty array leaves mAlarmOutNames unchanged.
	 */
	private void getAlarmOutChannels(int[] alarmOutChannels) {
		int len = alarmOutChannels.length;
		if (len > 0) {
			String tmp = getString(R.string.fun_alarm_out);
			mAlarmOutNames = new String[len];
			for (int i = 0; i < len; i++) {
				String name = tmp + String.format(Locale.US, " %02d", alarmOutChannels[i]);
				mAlarmOutNames[i] = name;
			}
		}
	}

	/**
	 * Flattens the 7 by 6 time-section grid row by row into 42 strings; parseDetect reads them
	 * back with index i * 6 + j.
	 */
	private void openDetectActivity() {
		ArrayList<String> timeList = new ArrayList<String>();
		TimeSection[][] stuTimeSect = mAlarm.tables[mAlarmInIndex].eventHandler.stuTimeSect;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				timeList.add(stuTimeSect[i][j].toString());
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, DetectShowActivity.class);
		intent.putStringArrayListExtra("time", timeList);
		startActivityForResult(intent, OPENDETECT);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	/**
	 * Passes the current value and its bounds; the result comes back as the "delay" extra in
	 * onActivityResult under requestCode.
	 */
	private void openDelayActivity(int requestCode, int delay, int min, int max, String configTitle) {
		Intent intent = new Intent();
		intent.setClass(this, DelaySettingActivity.class);
		intent.putExtra("delay", delay);
		intent.putExtra("min", min);
		intent.putExtra("max", max);
		intent.putExtra("configTitle", configTitle);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	/**
	 * 打开选择通道界面
	 * 
	 */
	private void openChannelActivity(int type) {
		// Builds the current selection and the names to choose from, then starts the chooser with
		// type as the request code.
		Intent intent = new Intent();
		int[] usefulChannel = null;
		String[] channelNames = null;
		switch (type) {
		case OPENCHANNEL:
			intent.putExtra("type", REFRESHVIEW);
			usefulChannel = new int[] { mCurrentId };
			// With mAlarmCount 4 and 16 channel names only the first 4 names are offered; with 0
			// or a count of 16 or more the full list is offered.
			if (mAlarmCount > 0 && mAlarmCount < mChannelNames.length) {
				String[] tmp = new String[mAlarmCount];
				for (int i = 0; i < mAlarmCount; i++) {
					tmp[i] = mChannelNames[i];
				}
				channelNames = tmp;
			} else {
				channelNames = mChannelNames;
			}
			break;
		case OPENINCHANNGE:
			intent.putExtra("type", REFRESHVIEW);
			usefulChannel = new int[] { mAlarmInIndex };
			channelNames = mAlarmInNames;
			break;
		case OPENRECORDCHANNGE:
			AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
			EventHandler eventHandler = alarmOption.eventHandler;
			usefulChannel = eventHandler.recordChannels;
			channelNames = mChannelNames;
			break;
		case OPENOUTCHANNGE:
			alarmOption = mAlarm.tables[mAlarmInIndex];
			eventHandler = alarmOption.eventHandler;
			usefulChannel = eventHandler.alarmOutChannels;
			channelNames = mAlarmOutNames;
			break;
		default:
			break;
		}

		// For an unknown type both extras are null.
		intent.putExtra("usefulChannel", usefulChannel);
		intent.putExtra("channelNames", channelNames);
		intent.setClass(this, ChannelChooseActivity.class);
		startActivityForResult(intent, type);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	/**
	 * Writes the 42 returned strings back into the existing TimeSection objects; for i = 2 and j =
	 * 3 it reads element 15.
	 */
	private void parseDetect(ArrayList<String> timeList) {
		TimeSection[][] stuTimeSect = mAlarm.tables[mAlarmInIndex].eventHandler.stuTimeSect;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				String str = timeList.get(i * 6 + j);
				TimeSection section = stuTimeSect[i][j];
				getTimeByStr(str, section);
			}
		}
	}

	/**
	 * Parses "<enable> <h>:<m>:<s>-<h>:<m>:<s>": "1 08:00:00-18:00:00" gives nEnable 1, begin
	 * 8:0:0 and end 18:0:0. Any other shape throws.
	 */
	private void getTimeByStr(String str, TimeSection section) {
		String[] arr = str.split(" ");
		int enable = Integer.parseInt(arr[0]);
		section.nEnable = enable;
		arr = arr[1].split("-");
		String[] time1 = arr[0].split(":");
		String[] time2 = arr[1].split(":");
		section.nBeginHour = Integer.parseInt(time1[0]);
		section.nBeginMinute = Integer.parseInt(time1[1]);
		section.nBeginSecond = Integer.parseInt(time1[2]);
		section.nEndHour = Integer.parseInt(time2[0]);
		section.nEndMinute = Integer.parseInt(time2[1]);
		section.nEndSecond = Integer.parseInt(time2[2]);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Shows a progress dialog that cannot be cancelled, then does every network call on a
		// worker thread.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_connecting));
		mProgressDialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {

				// Each abort path shows a dialog whose confirm button exits the activity, and
				// skips dismissDialog.
				if (mLocalDevice == null) {
					showMyDialog(R.string.common_msg_connect_timeout, true);
					return;
				} else {
					// The connection is not opened here; it reuses the handle held in
					// TeleConfigListActivity.DEVICE.
					mDevice = TeleConfigListActivity.DEVICE;
					if (mDevice != null) {
					} else {
						showMyDialog(R.string.common_msg_connect_timeout, true);
						return;
					}
				}

				if (((CDevice) mDevice).getDevInfo().channelcount > 1) {
					mMutiChannel = true;
				} else {
					mMutiChannel = false;
				}
				mAlarmCount = ((CDevice) mDevice).getDevInfo().alarminputcount;
				// Posts the layout change now, before the slower config reads.
				mHandler.sendEmptyMessage(CONTROLVIEW);

				// Alarm outputs are numbered from 1: a count of 3 gives [1, 2, 3]; a count of 0
				// builds no names.
				int len = ((CDevice) mDevice).getDevInfo().alarmoutputcount;
				int[] alarmChannels = new int[len];
				for (int i = 0; i < len; i++) {
					alarmChannels[i] = i + 1;
				}
				getAlarmOutChannels(alarmChannels);

				AV_IN_Config in_cn = new AV_IN_Config();
				AV_OUT_Config out_cn = new AV_OUT_Config();
				in_cn.type = E_ConfigType.CHANNEL_NAME;
				// Channel names must be loaded before getAlarm, because insertView indexes
				// mChannelNames.
				boolean bGet = AVNetSDK.AV_GetDeviceConfig(mDevice, in_cn, out_cn);
				if (bGet == false) {
					showMyDialog(R.string.common_msg_get_cfg_failed, true);

					return;
				}
				mChannelNames = (String[]) out_cn.value;

				// Starts with the first channel and the first alarm input.
				getAlarm(0, 0);
				dismissDialog();
			}
		}.start();
	}

	/**
	 * Checks the user's ALARMCONF permission first, then reads the "Alarm" config for channelId.
	 * It reports any failure with a dialog that exits the activity.
	 */
	private void getAlarm(int channelId, int alarmIndex) {
		AV_IN_QueryUserInfo inquserinfo = new AV_IN_QueryUserInfo();
		inquserinfo.authTpe = AuthType.ALARMCONF;
		AV_OUT_QueryUserInfo outquserinfo = new AV_OUT_QueryUserInfo();
		boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, inquserinfo, outquserinfo);
		if (operate == false) {
			// A failed query is always reported as a wait timeout; the code stored is read back at
			// once to pick the message.
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			int errorNum = CManager.instance().getLastError();
			showMyDialog(MsgHelper.instance().getMsg(errorNum), true);
			return;
		} else {
			if (outquserinfo.bHasPermission == false) {
				showMyDialog(R.string.common_msg_no_permission, true);
				return;
			}
		}

		AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
		inParam.nChannelID = channelId;
		inParam.strCfgName = "Alarm";
		AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();

		boolean result = AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, inParam, outParam);

		if (result == false) {
			int error = AVNetSDK.AV_GetLastError();
			showMyDialog(MsgHelper.instance().getMsg(error), true);
		} else {
			mAlarm = (Alarm) outParam.retBuffer;
			// One name per table, 1-based: 3 tables give names ending " 01", " 02" and " 03".
			mAlarmInNames = new String[mAlarm.tables.length];
			for (int i = 0; i < mAlarmInNames.length; i++) {
				mAlarmInNames[i] = getString(R.string.remote_alarm_in) + String.format(Locale.US, " %02d", i + 1);
			}
			// Flash stays enabled only when the first table has a flashEnable value and mAlarmCaps
			// exists with Flash true.
			if (mAlarm.tables[0].eventHandler.flashEnable == null) {
				mHasFlash = false;
			}
			if (TeleConfigListActivity.mAlarmCaps != null) {
				if (TeleConfigListActivity.mAlarmCaps.Flash == false) {
					mHasFlash = false;
				}
			} else {
				mHasFlash = false;
			}
			Message msg = new Message();
			// Maps channel -1 to 0 so the name lookup in insertView stays in range.
			int i = channelId == -1 ? 0 : channelId;
			msg.what = REFRESHVIEW;
			msg.arg1 = i;
			msg.arg2 = alarmIndex;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Switch states are read from the view tags into tables[mAlarmInIndex]. Delays, channel lists and time
	 * sections were already written into the table in onActivityResult.
	 */
	private void save() {
		// Sends the whole mAlarm, so edits to other tables made through onActivityResult go out
		// too.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_save_cfg));
		mProgressDialog.setCancelable(false);

		new Thread() {
			@Override
			public void run() {
				// The tags are read on the worker thread; they are only written by click handlers
				// and insertView on the main thread.
				AlarmOption alarmOption = mAlarm.tables[mAlarmInIndex];
				EventHandler eventHandler = alarmOption.eventHandler;
				alarmOption.enable = mStartupImage.getTag().equals(ON);
				// On is stored as "NO" and off as "NC", the same mapping insertView reads.
				alarmOption.sensorType = mSensorImage.getTag().equals(ON) ? "NO" : "NC";
				if (mHasFlash) {
					eventHandler.flashEnable = mLightImage.getTag().equals(ON);
				}
				eventHandler.recordEnable = mRecordImage.getTag().equals(ON);
				eventHandler.alarmOutEnable = mAlarmOutImage.getTag().equals(ON);
				eventHandler.snapshotEnable = mSnapImage.getTag().equals(ON);

				AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
				// Saves to the channel last loaded, matching the one getAlarm read.
				inParam.nChannelID = mCurrentId;
				inParam.strCfgName = "Alarm";
				inParam.setBuffer = mAlarm;
				AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();

				boolean result = AVNetSDK.AV_SetNewDeviceConfigEx(mDevice, inParam, outParam);
				// Hides the progress dialog before the result dialog is shown.
				dismissDialog();

				if (result == false) {
					int error = AVNetSDK.AV_GetLastError();
					// Both result dialogs pass false, so the activity stays open after saving.
					showMyDialog(MsgHelper.instance().getMsg(error), false);
				} else {
					showMyDialog(R.string.common_msg_save_cfg_success, false);
				}
			}
		}.start();
	}

	/**
	 * Nulling the field makes later calls from clear or another worker do nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Posts to the UI thread, so worker threads can call it. If the activity is finishing no
	 * dialog is shown, and an exception while building or showing it is only printed.
	 */
	private void showMyDialog(final int resId, final boolean exit) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						new AlertDialog.Builder(AlarmMotionActivity.this).setTitle(R.string.common_msg_title).setMessage(resId)
								.setCancelable(false).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (exit) {
											exit();
										}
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
	 * Only drops this activity's reference; no SDK logout call is made here.
	 */
	private void logOut() {
		if (mDevice != null) {
			mDevice = null;
		}
	}

	/**
	 * Releases the database, progress dialog, device reference and receiver; it is shared by exit
	 * and onDestroy.
	 */
	private void clear() {
		mDBHelper.close();
		dismissDialog();
		logOut();
		unRegister();
	}

	/**
	 * Cleans up before finish so the receiver is gone and no dialog is left showing, then plays
	 * the reverse transition.
	 */
	private void exit() {
		clear();
		finish();
		overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}

	/**
	 * 取消广播注册
	 */
	private void unRegister() {
		// The null check skips a second unregisterReceiver, which throws IllegalArgumentException
		// for a receiver that is no longer registered.
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}
}
