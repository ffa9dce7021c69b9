/*
 * Shows a drop-down list of a device's alarm output channels, each with an on/off switch, and
 * sends switch changes to the device through AVNetSDK. The constructor loads the cached rows for
 * the device id from the alarmchannel table. showPopWindow then inflates the layout, and InitUI
 * asks the device for its live states, rewrites the table to match and reloads the list before
 * building one row per channel. Each toggle updates mAlarmList and the shared mAlarmMap, then
 * SendIOState sends the whole map with the alarm type the query settled on. Failures show a
 * non-cancelable dialog whose button closes the popup.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.direct.db.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AlarmPopWindow {
	private LinearLayout mParent;
	private PopupWindow mPopWindow;
	private MsgHelper mHelper;
	private Context mContext;
	private List<AlarmBean> mAlarmList = new ArrayList<AlarmBean>();
	private AV_HANDLE mDevice;
	/**
	 * Maps channel number to state as returned by the last query; toggles write into it and
	 * SendIOState sends it whole.
	 */
	private HashMap<Integer, Integer> mAlarmMap;
	private int mAlarmCount;
	/**
	 * Set by QueryIOState to 7, or to 2 after its fallback, and reused both for sending and for
	 * choosing the "off" value.
	 */
	private int mAlarmType;
	private int mDeviceId;
	private PopDismissListener mListener;

	public AlarmPopWindow(Context context, AV_HANDLE device, int deviceId) {
		this.mContext = context;
		this.mHelper = MsgHelper.instance();
		this.mDevice = device;
		this.mDeviceId = deviceId;
		getAlarmLocal();
	}

	public void setDismissListener(PopDismissListener l) {
		this.mListener = l;
	}

	/**
	 * Returns false only when no context is set; an empty list still returns true, with the
	 * content hidden.
	 */
	public boolean showPopWindow(View parent, int width, int height,
			int offsetX, int offsetY) {
		if (null == mContext) {
			return false;
		}
		// 一个自定义的布局，作为显示的内容
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentview = inflater.inflate(R.layout.alarm_list, null);
		// mParent must be assigned before InitUI, which adds one row to it per channel.
		mParent = (LinearLayout) contentview.findViewById(R.id.alarm_layout);
		InitUI(contentview);

		mPopWindow = new PopupWindow(contentview, width, height);
		// A PopupWindow needs a background drawable to close on an outside touch or the back key;
		// being focusable lets it receive those events.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setFocusable(true);

		mPopWindow.update();

		mPopWindow.showAsDropDown(parent, offsetX, offsetY);

		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (null != mListener) {
					mListener.onDismiss();
				}
			}
		});

		// InitUI empties the list when the device query fails, so in that case the popup is shown
		// hidden next to the error dialog.
		if (null == mAlarmList || mAlarmList.isEmpty()) {
			contentview.setVisibility(View.GONE);
			return true;
		}

		return true;
	}

	public void dismiss() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}

	/**
	 * Rebuilds mAlarmList from the table in row order, reading columns by index: 0 id, 1 name, 2
	 * num, 3 state. A query error is logged and leaves the list empty or partly filled.
	 */
	private void getAlarmLocal() {
		mAlarmList.clear();
		Cursor c = null;
		try {
			String sql = "SELECT id,name,num,state FROM alarmchannel WHERE did = "
					+ mDeviceId;
			c = DBHelper.instance().getDatabase().rawQuery(sql, null);
			while (c.moveToNext()) {
				AlarmBean alarm = new AlarmBean(c.getInt(0), c.getInt(2),
						mDeviceId, c.getInt(3), c.getString(1));
				mAlarmList.add(alarm);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (c != null) {
				c.close();
			}

		}
	}

	private void InitUI(View contentview) {
		// The device query runs first because it may rewrite the table and then reload or clear
		// mAlarmList.
		QueryIOState();
		if (null == mAlarmList || mAlarmList.isEmpty()) {
			return;
		}
		int len = mAlarmList.size();

		for (int i = 0; i < len; i++) {

			final RelativeLayout item = (RelativeLayout) View.inflate(mContext,
					R.layout.alarm_item, null);
			final int position = i;
			TextView deviceName = (TextView) item
					.findViewById(R.id.device_push_desc);
			deviceName.setText(mAlarmList.get(position).name);
			// The hint holds the channel number.
			deviceName.setHint(String.valueOf(mAlarmList.get(position).num));

			ImageView deviceIcon = (ImageView) item
					.findViewById(R.id.device_push_icon);
			if (mAlarmList.get(position).state == 1) {
				deviceIcon.setTag("on");
				deviceIcon.setImageResource(R.drawable.switch_on);

			} else {
				deviceIcon.setTag("off");
				deviceIcon.setImageResource(R.drawable.switch_off);
			}

			deviceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView icon = (ImageView) v;
					IconClick(icon, position);
				}
			});

			// Tapping anywhere on the row toggles the same switch as tapping its icon.
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageView icon = (ImageView) item
							.findViewById(R.id.device_push_icon);
					IconClick(icon, position);
				}
			});

			mParent.addView(item);
		}
	}

	/**
	 * Sends the full channel map, not only the changed entry, and does nothing without a device
	 * handle. A false return shows a dialog; an exception is only logged.
	 */
	private void SendIOState() {
		if (mDevice == null)
			return;
		AV_IN_IOControl inParam = new AV_IN_IOControl();
		inParam.emType = mAlarmType;
		inParam.states = mAlarmMap;
		try {
			boolean flag = AVNetSDK.AV_IOControl(mDevice, inParam);
			if (!flag) {
				showMyDialog(R.string.alarm_cfg_failed, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag, not the image, holds the current state. Turning off stores 0 for type 2 and 2 for
	 * any other type, so type 7 stores 2; turning on stores 1. The map is keyed by list position.
	 */
	private void IconClick(ImageView v, int position) {
		if (v.getTag().equals("on")) {
			v.setTag("off");
			v.setImageResource(R.drawable.switch_off);
			// the "off" state value depends on the alarm type in use
			int state = (mAlarmType == 2) ? 0 : 2;
			mAlarmList.get(position).state = state;
			if (mAlarmMap != null) {
				mAlarmMap.put(position, state);
			}
		} else {
			v.setTag("on");
			v.setImageResource(R.drawable.switch_on);
			mAlarmList.get(position).state = 1;
			if (mAlarmMap != null) {
				mAlarmMap.put(position, 1);
			}
		}

		SendIOState();
	}

	/**
	 * Queries the device with type 7 first. Only AV_ALARM_NOT_SUPPORT triggers a second query with
	 * type 2; any other error shows its message and empties the list. On success, the reported
	 * channel count and map drive updateLocal.
	 */
	private void QueryIOState() {
		AV_IN_QueryIOControlState ioInParam = new AV_IN_QueryIOControlState();
		ioInParam.emType = 7;
		mAlarmType = 7;
		AV_OUT_QueryIOControlState ioOutParam = new AV_OUT_QueryIOControlState();
		boolean flag = AVNetSDK.AV_QueryIOControlState(mDevice, ioInParam,
				ioOutParam);
		if (!flag) {
			int retCode = CManager.instance().getLastError();
			if (retCode != AVNetSDK.AV_ALARM_NOT_SUPPORT) {
				showMyDialog(mHelper.getMsg(retCode), true);
				mAlarmList.clear();
				return;
			} else {
				// fall back to querying the other alarm type
				ioInParam.emType = 2;
				mAlarmType = 2;
				ioOutParam = new AV_OUT_QueryIOControlState();
				flag = AVNetSDK.AV_QueryIOControlState(mDevice, ioInParam,
						ioOutParam);
				if (!flag) {
					showMyDialog(mHelper.getMsg(CManager.instance()
							.getLastError()), true);
					mAlarmList.clear();
					return;
				}
			}

		}

		mAlarmCount = ioOutParam.maxAlarmChannelCout;
		mAlarmMap = ioOutParam.modes;
		updateLocal(mAlarmCount, mAlarmMap);
	}

	/**
	 * Makes the table match the device. It deletes rows whose num is at or above deviceCount and
	 * counts what is left. Then, for each channel i, it updates the state by num if i is below
	 * that count, or else inserts a named row. Example: deviceCount 4 with 2 rows left updates
	 * nums 0 and 1 and inserts nums 2 and 3, named with the remote_chn_num string plus " 03" and "
	 * 04". It ends by reloading mAlarmList.
	 */
	private void updateLocal(int deviceCount,
			HashMap<Integer, Integer> deviceMap) {

		DBHelper.instance()
				.getDatabase()
				.delete("alarmchannel", "did=? and num >=?",
						new String[] { String.valueOf(mDeviceId),
								String.valueOf(deviceCount) });

		String sql1 = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
		String sql2 = "UPDATE alarmchannel SET state =?  WHERE did = ? and num = ?";

		String sqlCheck = "SELECT count(*) FROM alarmchannel WHERE did = "
				+ mDeviceId;
		Cursor c = DBHelper.instance().getDatabase()
				.rawQuery(sqlCheck, null);
		int count = 0;
		while (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		for (int i = 0; i < deviceCount; i++) {
			if (i < count) {
				DBHelper.instance()
						.getDatabase()
						.execSQL(
								sql2,
								new Object[] { deviceMap.get(i), mDeviceId, i });
			} else {
				String s = mContext.getString(R.string.remote_chn_num);
				// Channel numbers are one-based and zero-padded to two digits; Locale.US keeps the
				// digits ASCII.
				s += (" " + String.format(Locale.US, "%02d", i + 1));
				DBHelper.instance()
						.getDatabase()
						.execSQL(
								sql1,
								new Object[] { mDeviceId, i, s, deviceMap.get(i) });
			}

		}
		getAlarmLocal();

	}

	/**
	 * strid is a string resource id and finish is not read. The button's dismiss closes the popup
	 * only if it is showing.
	 */
	private void showMyDialog(int strid, boolean finish) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.common_msg_title)
				.setMessage(strid)
				.setCancelable(false)
				.setPositiveButton(R.string.common_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dismiss();
							}
						}).show();
	}

	/**
	 * One table row: id, channel num, device id, state (1 means on) and name.
	 */
	class AlarmBean {
		int id;
		private int num;
		private int state;
		int dId;
		private String name;

		public AlarmBean(int id, int num, int dId, int state, String name) {
			super();
			this.id = id;
			this.num = num;
			this.dId = dId;
			this.state = state;
			this.name = name;
		}

	}

	/**
	 * Called from the popup's dismiss listener, however the popup closes.
	 */
	public interface PopDismissListener {
		public void onDismiss();
	}
}
