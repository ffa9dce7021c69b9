/*
 * Lets the user view and change a device channel's detection config. On open, a worker thread
 * first checks that the user holds the ALARMCONF right, then reads the named config. The result is
 * kept in mConfig, whose first table feeds every control. Controls and the area grid change that
 * object in place, so saving simply sends the whole mConfig for the current channel. A
 * "disconnect" broadcast closes the screen, at once when resumed or on the next onResume
 * otherwise. Subclasses change the layout, title, view ids, config name and table access through
 * the protected hooks.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetectOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Edits the "MotionDetect" config of one channel of the device that TeleConfigListActivity holds
 * (TeleConfigListActivity.DEVICE): enable, sensitivity level 1-6, the detect schedule (through
 * DetectShowActivity) and the detection area, a grid whose rows are the region bit masks. Only the
 * first table (area) is edited; the whole config is written back on save. Reading needs the
 * ALARMCONF right. BlindDetectConfigActivity reuses this screen for "BlindDetect", which has no
 * area.
 */
public class MotionDetectConfigActivity extends Activity {
	/**
	 * Request codes for the channel chooser and the schedule editor; onActivityResult tells the
	 * two apart by them.
	 */
	private static final int OPENCHANNEL = 100;
	private static final int TIMESECTION = 101;
	/**
	 * Sensitivity runs from 1 to LEVELS. The choice dialog lists items 1..6 and maps item index i
	 * to level i + 1.
	 */
	private static final int LEVELS = 6;
	/** Columns of the detection grid: bits 0..21 of each region row [P]. */
	private static final int REGION_COLUMNS = 22;

	protected AV_HANDLE mDevice;
	private MsgHelper mHelper;
	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mBroadcast;
	/**
	 * mResumed and mDisconnect together defer a disconnect that arrives while paused. The receiver
	 * sets mDisconnect, and onResume then shows the dialog.
	 */
	private boolean mResumed;
	private boolean mDisconnect;
	/**
	 * Updated only after a successful load, so it always matches the channel that mConfig was read
	 * for.
	 */
	private int mChannel;
	/** The config as read; its first table is what the controls show. */
	protected Object mConfig;
	private ImageView mEnableBtn;
	private TextView mLevelText;
	private TextView mChannelText;
	private RegionView mRegionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtility.checkInit(this);
		setContentView(getLayoutId());
		mHelper = MsgHelper.instance();
		mBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mResumed) {
					showMyDialog(R.string.dev_state_disconnected, true);
				} else {
					mDisconnect = true;
				}
				// Unregisters after the first broadcast, so a disconnect is handled once and
				// exit/onDestroy find no receiver left.
				unRegister();
			}
		};
		registerReceiver(mBroadcast, new IntentFilter("disconnect"));
		// Views are set up before any load starts, because load's success path calls refreshUI,
		// which uses them.
		initUI();
		mDevice = TeleConfigListActivity.DEVICE;
		if (mDevice == null) {
			showMyDialog(R.string.dev_state_disconnected, true);
		} else {
			// The screen always opens on channel 0.
			load(0);
		}
	}

	protected int getLayoutId() {
		return R.layout.motiondetect_config;
	}

	protected int getTitleId() {
		return R.string.remote_type_video_detect_motion;
	}

	protected int getChannelLabelId() {
		return R.id.motion_channel_label;
	}

	protected int getEnableLayoutId() {
		return R.id.motion_enable_layout;
	}

	protected String getConfigName() {
		return "MotionDetect";
	}

	/** The tables of a config read (MotionDetectOption per channel); null when it has none. */
	protected MotionDetectOption[] getTables(Object config) {
		return config == null ? null : ((MotionDetect) config).tables;
	}

	/** True when the config read has a first table to edit. */
	protected boolean hasTable(Object config) {
		MotionDetectOption[] tables = getTables(config);
		return tables != null && tables.length > 0;
	}

	protected boolean isEnable() {
		// These table accessors index [0] without checks. They are only called once mConfig is
		// set, and load sets it only after hasTable confirmed a first table exists.
		return getTables(mConfig)[0].enable;
	}

	protected void setEnable(boolean enable) {
		getTables(mConfig)[0].enable = enable;
	}

	protected int getLevel() {
		return getTables(mConfig)[0].level;
	}

	protected void setLevel(int level) {
		getTables(mConfig)[0].level = level;
	}

	protected EventHandler getEventHandler() {
		return getTables(mConfig)[0].eventHandler;
	}

	/** The region rows of the first table, edited in place; null where the config has no area. */
	protected long[] getRegion() {
		return getTables(mConfig)[0].region;
	}

	private void initUI() {
		ResultScreen.initTitle(this, getText(getTitleId()), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a config has loaded there is nothing to save, so the button does nothing.
				if (mConfig != null) {
					save();
				}
			}
		});

		mChannelText = (TextView) findViewById(getChannelLabelId());
		findViewById(R.id.channel_choose_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] names = TeleConfigListActivity.mChannelNames;
				if (names == null) {
					return;
				}
				Intent intent = new Intent(MotionDetectConfigActivity.this, ChannelChooseActivity.class);
				intent.putExtra("type", 100);
				intent.putExtra("channelNames", names);
				// The current channel is passed along so the chooser can mark it.
				intent.putExtra("usefulChannel", new int[] { mChannel });
				startActivityForResult(intent, OPENCHANNEL);
				overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
			}
		});

		mEnableBtn = (ImageView) findViewById(R.id.enable_btn);
		findViewById(getEnableLayoutId()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConfig != null) {
					// The button's selected state holds the switch value: it is flipped first and
					// then copied into the config.
					mEnableBtn.setSelected(!mEnableBtn.isSelected());
					setEnable(mEnableBtn.isSelected());
				}
			}
		});

		mLevelText = (TextView) findViewById(R.id.level_text);
		findViewById(R.id.level_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConfig == null) {
					return;
				}
				String[] levels = new String[LEVELS];
				for (int i = 0; i < LEVELS; i++) {
					levels[i] = String.valueOf(i + 1);
				}
				new AlertDialog.Builder(MotionDetectConfigActivity.this).setTitle(R.string.remote_sensitivity)
						.setSingleChoiceItems(levels, getLevel() - 1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setLevel(which + 1);
								mLevelText.setText(String.valueOf(which + 1));
								dialog.dismiss();
							}
						}).show();
			}
		});

		findViewById(R.id.detect_time_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mConfig != null) {
					openDetectActivity();
				}
			}
		});

		ViewGroup areaParent = (ViewGroup) findViewById(R.id.motion_area_parent);
		// Only layouts that have an area container get a RegionView. Elsewhere mRegionView stays
		// null and refreshUI skips it.
		if (areaParent != null) {
			mRegionView = new RegionView(this);
			areaParent.addView(mRegionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			findViewById(R.id.motion_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every row of the config's own region array, since the view holds that
					// same array.
					mRegionView.clear();
				}
			});
		}
	}

	/** Reads the config of a channel off the main thread and shows it; a failure shows why and leaves. */
	private void load(final int channel) {
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_get_cfg));
		// Not cancelable, so the user cannot act while the worker thread runs; showMyDialog or the
		// success path closes it.
		mProgressDialog.setCancelable(false);
		new Thread() {
			public void run() {
				AV_IN_QueryUserInfo in = new AV_IN_QueryUserInfo();
				in.authTpe = AuthType.ALARMCONF;
				AV_OUT_QueryUserInfo out = new AV_OUT_QueryUserInfo();
				if (!AVNetSDK.AV_QuerryUserInfo(mDevice, in, out)) {
					// A failed rights query is always reported as a wait timeout, whatever the
					// cause.
					CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
					showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
					return;
				}
				if (!out.bHasPermission) {
					showMyDialog(R.string.common_msg_no_permission, true);
					return;
				}
				AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
				inParam.strCfgName = getConfigName();
				inParam.nChannelID = channel;
				AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
				if (!AVNetSDK.AV_GetNewDeviceConfigEx(mDevice, inParam, outParam)
						|| !hasTable(outParam.retBuffer)) {
					// A failed read, or a config with no tables, closes the screen, even when this
					// load was a switch from another channel.
					showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
					return;
				}
				final Object config = outParam.retBuffer;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mConfig and mChannel are assigned together on the UI thread, so the
						// controls and save() never see a config paired with the wrong channel.
						mConfig = config;
						mChannel = channel;
						refreshUI();
						dismissDialog();
					}
				});
			}
		}.start();
	}

	private void refreshUI() {
		String[] names = TeleConfigListActivity.mChannelNames;
		mChannelText.setText(names != null && mChannel < names.length ? names[mChannel]
				: String.format(Locale.US, "%02d", mChannel + 1));
		mEnableBtn.setSelected(isEnable());
		mLevelText.setText(String.valueOf(getLevel()));
		if (mRegionView != null) {
			mRegionView.setRegion(getRegion());
		}
	}

	private void save() {
		mProgressDialog = ProgressDialog.show(this, getString(R.string.common_msg_wait),
				getString(R.string.common_msg_save_cfg));
		mProgressDialog.setCancelable(false);
		// The config and channel are captured on the UI thread before the worker starts, so the
		// thread sends one consistent pair.
		final Object config = mConfig;
		final int channel = mChannel;
		new Thread() {
			public void run() {
				AV_IN_NewConfigEx inParam = new AV_IN_NewConfigEx();
				AV_OUT_NewConfigEx outParam = new AV_OUT_NewConfigEx();
				inParam.strCfgName = getConfigName();
				inParam.nChannelID = channel;
				inParam.setBuffer = config;
				if (AVNetSDK.AV_SetNewDeviceConfigEx(mDevice, inParam, outParam)) {
					// finish is false in both cases, so the screen stays open after a save,
					// whether it worked or not.
					showMyDialog(R.string.common_msg_save_cfg_success, false);
				} else {
					showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), false);
				}
			}
		}.start();
	}

	private void openDetectActivity() {
		ArrayList<String> timeList = new ArrayList<String>();
		TimeSection[][] sections = getEventHandler().stuTimeSect;
		// The schedule is 7 rows of 6 sections each, flattened row by row into 42 strings, so
		// section [i][j] sits at index i * 6 + j. onActivityResult reads them back in the same
		// order.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				timeList.add(sections[i][j].toString());
			}
		}
		Intent intent = new Intent(this, DetectShowActivity.class);
		intent.putStringArrayListExtra("time", timeList);
		startActivityForResult(intent, TIMESECTION);
		overridePendingTransition(R.anim.activity_right, R.anim.activity_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == OPENCHANNEL) {
			// A channel change reloads from the device; edits not yet saved on the old channel are
			// dropped when the new config replaces mConfig.
			load(data.getIntExtra("channelNum", 0));
		} else if (requestCode == TIMESECTION && mConfig != null) {
			ArrayList<String> timeList = data.getStringArrayListExtra("time");
			TimeSection[][] sections = getEventHandler().stuTimeSect;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 6; j++) {
					// "<enable> HH:MM:SS-HH:MM:SS", as DetectShowActivity returns it.
					String[] tmp = timeList.get(i * 6 + j).split(" ");
					// For example, "1 08:00:00-17:30:00" gives nEnable 1, a begin time of 8, 0, 0
					// and an end time of 17, 30, 0. The values are written into the config's own
					// sections, so the next save sends them.
					String[] span = tmp[1].split("-");
					String[] s = span[0].split(":");
					String[] e = span[1].split(":");
					TimeSection section = sections[i][j];
					section.nEnable = Integer.parseInt(tmp[0]);
					section.nBeginHour = Integer.parseInt(s[0]);
					section.nBeginMinute = Integer.parseInt(s[1]);
					section.nBeginSecond = Integer.parseInt(s[2]);
					section.nEndHour = Integer.parseInt(e[0]);
					section.nEndMinute = Integer.parseInt(e[1]);
					section.nEndSecond = Integer.parseInt(e[2]);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// Shows the disconnect that arrived while the screen was paused.
		if (mDisconnect) {
			mDisconnect = false;
			showMyDialog(R.string.dev_state_disconnected, true);
		}
	}

	@Override
	protected void onPause() {
		mResumed = false;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through exit() so the dialog is closed, the receiver removed and the back
			// animation played.
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		// unRegister and dismissDialog both check their state first, so calling them again here
		// after exit() does no harm.
		unRegister();
		super.onDestroy();
	}

	private void unRegister() {
		if (mBroadcast != null) {
			unregisterReceiver(mBroadcast);
			mBroadcast = null;
		}
	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so a later call does nothing.
		mProgressDialog = null;
	}

	private void exit() {
		dismissDialog();
		unRegister();
		finish();
		overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}

	/** Callable from any thread; after confirming, closes the screen when finish is true. */
	private void showMyDialog(final int resId, final boolean finish) {
		// Posted to the UI thread because the load and save worker threads call this. It closes
		// any progress dialog first, and shows nothing once the activity is finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(MotionDetectConfigActivity.this).setTitle(R.string.common_msg_title)
						.setMessage(resId).setCancelable(false)
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (finish) {
									exit();
								}
							}
						}).show();
			}
		});
	}

	/**
	 * The detection area: one row per region entry, REGION_COLUMNS cells per row, a set bit c of a
	 * row marking cell c as watched. Touching or dragging over cells sets them, or clears them when
	 * the first touched cell was set.
	 */
	private static class RegionView extends View {
		private long[] mRegion;
		/**
		 * Set on ACTION_DOWN from the first cell touched. True means the drag turns cells on,
		 * false means it turns them off.
		 */
		private boolean mSetting;
		private Paint mPaint = new Paint();

		RegionView(Context context) {
			super(context);
		}

		void setRegion(long[] region) {
			mRegion = region;
			invalidate();
		}

		void clear() {
			if (mRegion != null) {
				for (int i = 0; i < mRegion.length; i++) {
					mRegion[i] = 0;
				}
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mRegion == null || mRegion.length == 0) {
				return;
			}
			// Cells split the view evenly: on a 440 px wide view each of the 22 columns is 20 px
			// wide, and the height is divided by the row count.
			float cw = getWidth() / (float) REGION_COLUMNS;
			float ch = getHeight() / (float) mRegion.length;
			for (int r = 0; r < mRegion.length; r++) {
				for (int c = 0; c < REGION_COLUMNS; c++) {
					// Bit c of row r marks cell (r, c). Set cells are filled in half-transparent
					// red; the others get a grey outline.
					boolean on = (mRegion[r] & (1L << c)) != 0;
					mPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
					mPaint.setColor(on ? Color.argb(0x80, 0xff, 0x40, 0x40) : Color.LTGRAY);
					canvas.drawRect(c * cw, r * ch, (c + 1) * cw, (r + 1) * ch, mPaint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false when there is no grid declines the gesture, so no further move
			// events arrive.
			if (mRegion == null || mRegion.length == 0 || getWidth() == 0 || getHeight() == 0) {
				return false;
			}
			// The touch point is scaled to a cell: x = 105 on a 440 px view gives 105 * 22 / 440 =
			// 5.25, which truncates to column 5.
			int c = (int) (event.getX() * REGION_COLUMNS / getWidth());
			int r = (int) (event.getY() * mRegion.length / getHeight());
			if (c < 0 || c >= REGION_COLUMNS || r < 0 || r >= mRegion.length) {
				// Moves outside the grid are still consumed, so the gesture continues when the
				// finger comes back in.
				return true;
			}
			long bit = 1L << c;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mSetting = (mRegion[r] & bit) == 0;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				// DOWN and MOVE apply the mode chosen on DOWN; UP changes nothing. Dragging over
				// cells that already have the target state leaves them as they are.
				mRegion[r] = mSetting ? mRegion[r] | bit : mRegion[r] & ~bit;
				invalidate();
			}
			return true;
		}
	}
}
