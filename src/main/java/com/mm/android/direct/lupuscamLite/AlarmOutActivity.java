/*
 * Lists a device's alarm output channels from the local devicechannel.db and lets the user rename
 * a channel or switch it on and off on the device. On create it shows the cached rows, then a
 * worker thread logs in with credentials from the devices table, queries IO control state (type 7,
 * falling back to type 2), rewrites the cache through updateLocal and reloads the list on the UI
 * thread. A switch change edits both mAlarmList and the shared mAlarmMap, then another thread
 * sends the whole map with AV_IOControl. Errors and disconnects show a dialog whose confirm button
 * closes the screen, and clear() closes the database and logs out.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.direct.db.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AlarmOutActivity extends ListActivity implements
		ConnectStatusListener {
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * Request code for the rename dialog, checked in onActivityResult.
	 */
	private static final int OPENNAMEDIALOG = 101;
	private static final int BASECOUNT = 100;
	private AV_HANDLE mDevice;
	private SQLiteDatabase mDataBase;
	private int mDeviceId;
	private myAdapter mAdapter;
	/**
	 * The adapter is built over this same list instance, so getAlarmLocal clears and refills it in
	 * place rather than replacing it.
	 */
	private List<AlarmBean> mAlarmList = new ArrayList();
	private Activity mActivity;
	/**
	 * Stops a second rename dialog from starting before the first returns a result.
	 */
	private boolean mIsOpenDialog = false;
	private boolean mBPreview = false;
	private int mAlarmType;// 7, or 2 when the device does not support type 7
	private int mAlarmCount;
	/**
	 * Channel index to state, filled by the query; IconClick edits it and SendIOState sends it in
	 * full.
	 */
	private HashMap<Integer, Integer> mAlarmMap;// 状态字典
	private ProgressDialog mProgressDialog = null;
	private MsgHelper mHelper;
	/**
	 * Created on the main thread with the activity, so runnables posted from worker threads run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		// The database must be open and the list filled before InitUI binds the adapter and
		// QueryIOState starts the worker thread.
		InitData();
		InitUI();
		QueryIOState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getAlarmLocal();
		mAdapter.notifyDataSetChanged();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		RelativeLayout r = (RelativeLayout) v;
		// Rows normally open the rename dialog; with mBPreview set, a row tap toggles its switch
		// exactly as tapping the icon does.
		if (!mBPreview) {
			openNameDialog(position);
		} else {
			ImageView icon = (ImageView) r.findViewById(R.id.device_push_icon);
			IconClick(icon, position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset on every result, cancelled ones included, so later taps can open the dialog again.
		mIsOpenDialog = false;
		if (requestCode == OPENNAMEDIALOG && resultCode == RESULT_OK) {
			// Names are reloaded from the table only on an OK result.
			getAlarmLocal();
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before clear() closes the database and logs out.
		dismissDialog();
		clear();
		super.onDestroy();
	}

	private void openNameDialog(int position) {
		if (!mIsOpenDialog) {
			Intent i = new Intent();
			i.putExtra("type", 2);
			i.putExtra("deviceId", mDeviceId);
			// The list position is passed as the channel number.
			i.putExtra("num", position);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, OPENNAMEDIALOG);
			mIsOpenDialog = true;
		}
	}

	private void InitData() {
		mDeviceId = getIntent().getIntExtra("id", -1);
		mActivity = this;
		mHelper = MsgHelper.instance();
		mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
		getAlarmLocal();
	}

	private void getAlarmLocal() {
		// Returns early while finishing, since clear() may already have closed and nulled the
		// database; a failing query is printed and leaves the list cleared or partly filled.
		if (isFinishing()) {
			return;
		}
		try {
			mAlarmList.clear();
			String alarmSql = "SELECT id,name,num,state FROM alarmchannel WHERE did = "
					+ mDeviceId;
			Cursor c = mDataBase.rawQuery(alarmSql, null);
			while (c.moveToNext()) {
				// Column order in the query differs from the constructor's: id is 0, name is 1,
				// num is 2 and state is 3.
				AlarmBean bean = new AlarmBean(c.getInt(0), c.getInt(2),
						mDeviceId, c.getInt(3), c.getString(1));
				mAlarmList.add(bean);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void InitUI() {
		ImageView leftView = (ImageView) findViewById(R.id.title_left_image);
		leftView.setBackgroundResource(R.drawable.title_btn_back);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();

			}
		});
		TextView centerTitle = (TextView) findViewById(R.id.title_center);
		centerTitle.setText(R.string.fun_alarm_out);
		mAdapter = new myAdapter(AlarmOutActivity.this,
				R.layout.device_push_item, mAlarmList);
		setListAdapter(mAdapter);
	}

	private void QueryIOState() {
		mProgressDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.common_msg_wait),
				mActivity.getString(R.string.common_msg_connecting));
		// Not cancelable; it is dismissed only after a successful query or by the confirm button
		// of an error dialog.
		mProgressDialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				// Login happens only when no handle is held yet.
				if (mDevice == null) {
					String sql = "SELECT ip,port,username,password,devicetype FROM devices WHERE id = "
							+ mDeviceId;
					Cursor cursor = mDataBase.rawQuery(sql, null);
					AV_IN_Login inLoginParm = null;
					AV_OUT_Login outLoginParam = null;
					// Login fields come from the device's row; if more than one row matches, the
					// last one wins.
					while (cursor.moveToNext()) {
						inLoginParm = new AV_IN_Login();
						outLoginParam = new AV_OUT_Login();
						inLoginParm.strDevIP = cursor.getString(0);
						inLoginParm.nDevPort = cursor.getInt(1);
						inLoginParm.strUsername = cursor.getString(2);
						inLoginParm.strPassword = cursor.getString(3);
						inLoginParm.deviceType = cursor.getInt(4);
						inLoginParm.nSpecCap = 0;
					}
					cursor.close();
					mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
					if (mDevice == null) {
						// The error code set by the failed login is turned into a message by
						// MsgHelper, and the dialog closes the screen.
						showMyDialog(
								mHelper.getMsg(outLoginParam.emErrorCode), true);
						return;
					} else {
						// Stores the device type reported by the login against the type the row
						// held.
						DeviceManager.instance().upDateDeviceType(
								inLoginParm.deviceType,
								outLoginParam.nDeviceType, mDeviceId);
					}
				}
				AV_IN_QueryIOControlState ioInParam = new AV_IN_QueryIOControlState();
				ioInParam.emType = 7;
				// The type is kept so IconClick and SendIOState use the same one that answered the
				// query.
				mAlarmType = 7;
				AV_OUT_QueryIOControlState ioOutParam = new AV_OUT_QueryIOControlState();

				boolean query = AVNetSDK.AV_QueryIOControlState(mDevice,
						ioInParam, ioOutParam);
				if (!query) {
					int lastError = CManager.instance().getLastError();
					// Only AV_ALARM_NOT_SUPPORT triggers a retry with type 2 and a fresh output
					// object; any other error, or a failed retry, shows its message and stops,
					// leaving the progress dialog up until the user confirms.
					if (lastError == AVNetSDK.AV_ALARM_NOT_SUPPORT) {
						ioInParam.emType = 2;
						mAlarmType = 2;
						ioOutParam = new AV_OUT_QueryIOControlState();
						boolean outQuery = AVNetSDK.AV_QueryIOControlState(mDevice,
								ioInParam, ioOutParam);
						if (!outQuery) {
							showMyDialog(
									mHelper.getMsg(CManager.instance().getLastError()),
									true);
							return;
						}
					}
					else {
						showMyDialog(mHelper.getMsg(lastError), true);
						return;
					}
				}
				mAlarmCount = ioOutParam.maxAlarmChannelCout;
				mAlarmMap = ioOutParam.modes;
				updateLocal(mAlarmCount, mAlarmMap);
				dismissDialog();
			}
		}.start();
	}

	private void SendIOState() {
		// Nothing is sent without a handle, for example after a failed login or a disconnect.
		if (mDevice != null) {
			new Thread() {
				public void run() {
					AV_IN_IOControl inParam = new AV_IN_IOControl();
					inParam.emType = mAlarmType;
					// The whole map is sent, not just the channel that changed; a failed send
					// shows alarm_cfg_failed and closes the screen.
					inParam.states = mAlarmMap;
					boolean send = AVNetSDK.AV_IOControl(mDevice, inParam);
					if (!send) {
						showMyDialog(R.string.alarm_cfg_failed, true);
					}
				}
			}.start();
		}
	}

	private void showMyDialog(final int resId, final boolean close) {
		// Callers include worker threads, so the dialog is built on the UI thread; it is skipped
		// while finishing, and an exception from show is printed.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					try {
						new AlertDialog.Builder(mActivity)
								.setTitle(R.string.common_msg_title)
								.setMessage(resId)
								.setCancelable(false)
								.setPositiveButton(R.string.common_confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dismissDialog();
												if (close) {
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
	 * Syncs the cached rows with the device's count. Rows numbered num or higher are deleted, the
	 * remaining rows are counted as preCount, and indexes below preCount get their state updated
	 * while the rest are inserted. This assumes the remaining rows are numbered 0 to preCount-1.
	 * Example: 6 cached and the device reports 4, so rows 4 and 5 are deleted and rows 0 to 3
	 * updated. With 2 cached and 4 reported, rows 0 and 1 are updated and rows 2 and 3 inserted.
	 */
	private void updateLocal(int num, HashMap<Integer, Integer> map) {
		if (!isFinishing() && mDataBase != null) {
			try {
				mDataBase.delete("alarmchannel", "did=? and num >=?",
						new String[] { String.valueOf(mDeviceId),
								String.valueOf(num) });
				String insertChannelSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
				String sql = "UPDATE alarmchannel SET state =?  WHERE did = ? and num = ?";
				String maxSql = "SELECT count(*) FROM alarmchannel WHERE did = "
						+ mDeviceId;
				Cursor c = mDataBase.rawQuery(maxSql, null);
				int preCount = 0;
				while (c.moveToNext()) {
					preCount = c.getInt(0);
				}
				c.close();
				for (int i = 0; i < num; i++) {
					if (i < preCount) {
						mDataBase.execSQL(sql,
								new Object[] { map.get(i), mDeviceId, i });
					} else {
						String s = mActivity
								.getString(R.string.remote_chn_num);
						String channelName = s
								+ " "
								+ String.format(Locale.US, "%02d", (i + 1));
						mDataBase.execSQL(insertChannelSql, new Object[] {
								mDeviceId, i, channelName, map.get(i) });
					}
				}
				// This runs on the query thread, so the list is reloaded and the adapter notified
				// on the UI thread.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(mAdapter != null){
							getAlarmLocal();
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Nulled so later calls do nothing.
			mProgressDialog = null;
		}
	}

	private void exit() {
		clear();
		mActivity.finish();
	}

	/**
	 * Fields are nulled after release, so calling this from both exit and onDestroy closes and
	 * logs out only once.
	 */
	private void clear() {
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
	}

	private void IconClick(ImageView view, final int position) {
		// The tag "on" or "off" is set by getView from the row's state.
		if (view.getTag().equals("on")) {
			view.setTag("off");
			view.setImageResource(R.drawable.switch_off);
			// Off is 2 for type 7 and 0 for type 2; on is 1 for both.
			int state = 2;
			if (mAlarmType == 2) {
				state = 0;
			}
			mAlarmList.get(position).state = state;
			// The map stays null until a query succeeds; until then only the local row changes.
			if (mAlarmMap != null) {
				mAlarmMap.put(position, state);
			}
		} else {
			view.setTag("on");
			view.setImageResource(R.drawable.switch_on);
			mAlarmList.get(position).state = 1;
			if (mAlarmMap != null) {
				mAlarmMap.put(position, 1);
			}
		}
		SendIOState();
	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		// An offline callback drops the handle and closes the screen.
		if (bOnline) {
			return 0;
		}
		mDevice = null;
		showMyDialog(R.string.dev_state_disconnected, true);
		return 0;
	}

	/**
	 * One alarmchannel row; a state of 1 is shown as on and every other value as off.
	 */
	class AlarmBean {
		int id;
		private int num;
		int dId;
		private int state;
		private String name;

		public AlarmBean(int id, int num, int did, int state, String name) {
			this.id = id;
			this.num = num;
			this.dId = did;
			this.state = state;
			this.name = name;
		}
	}

	private class myAdapter extends ArrayAdapter<Object> {

		private int mResouce;
		private LayoutInflater mInflater;

		class ViewHolder {
			TextView deviceName;
			ImageView deviceIcon;
		}

		@Override
		public int getCount() {
			// Counts mAlarmList directly, the list the activity refills.
			return mAlarmList.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent; the list view attaches the returned row itself.
				convertView = mInflater.inflate(mResouce, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_push_desc);
				holder.deviceName.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_push_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.deviceName.setText(mAlarmList.get(position).name);
			// The channel number is kept as the hint, so it shows only when the name is empty.
			holder.deviceName.setHint(String.valueOf(mAlarmList.get(position).num));
			if (mAlarmList.get(position).state == 1) {
				holder.deviceIcon.setTag("on");
				holder.deviceIcon.setImageResource(R.drawable.switch_on);
			} else {
				holder.deviceIcon.setTag("off");
				holder.deviceIcon.setImageResource(R.drawable.switch_off);
			}
			final int index = position;
			// Reattached on every bind, so a recycled row toggles the position it now shows.
			holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IconClick((ImageView) v, index);
				}
			});
			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId, List objects) {
			// The resource id is also kept in mResouce because getView inflates rows itself
			// instead of using the base class's views.
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

	}
}
