/*
 * Turns push messages into stored history entries and status-bar notifications. onMessage splits
 * the "msg" extra on "::", resolves the device by UID through checkPIR, and looks up the channel
 * and its push item. Only when a push item exists does it call handlePushmsg, which trims the
 * history with checkMsgNum, saves the new entry with packageAndSavePushMsg (which also sets
 * isVTOCallEvent) and then builds the notification. History lives in the "pushMessage" preferences
 * as one string per index, bounded by the "first" and "last" counters. A static listener receives
 * the registration id, and an empty string after each notification.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.direct.c2dm.C2DMBaseReceiver;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.DBHelper;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.direct.db.PushItem;
import com.mm.android.direct.db.PushManager;

import java.io.IOException;
import java.util.Map;

public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String SENDER_ID = OEMConfig.instance().getSender_ID();
	private static final String MESSAGE_KEY_ONE = "msg";
	private static final String TAG = "C2DM";
	/**
	 * Set by packageAndSavePushMsg for the two call alarm types and read by showNotification, so
	 * saving must happen before notifying.
	 */
	private boolean isVTOCallEvent = false;
	/**
	 * Fields of the current raw message, kept so packageAndSavePushMsg can read the extra call
	 * fields at index 5 and 6.
	 */
	private String pushMsg[] = null;
	/**
	 * Static, so every receiver instance shares it; a later set replaces the earlier listener.
	 */
	private static C2DMReciveListenter mListener = null;

	public static void setReciveListener(C2DMReciveListenter l) {
		mListener = l;
	}

	public C2DMReceiver() {
		super(SENDER_ID);
	}

	public C2DMReceiver(String senderId) {
		super(senderId);

	}

	class PushMsgHolder {

		String mStrDevName;

		String mStrUID;

		String mStrChnNum;

		String mStrAlarmType;

		String mStrDateTime;

		int mDeviceId;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {

			try {

				String msg = (String) extras.get(MESSAGE_KEY_ONE);
				Log.v(TAG, "C2DMReceiver message : " + msg);

				PushMsgHolder msgHolder = new PushMsgHolder();
				pushMsg = parsePushMsg(msg, msgHolder);

				// checkPIR also fills the device id used in the channel lookup; if no device
				// matches, the id stays 0.
				boolean PIR = checkPIR(msgHolder);
				Channel channel = ChannelManager.instance()
						.getChannelByDIDAndNum(msgHolder.mDeviceId,
								Integer.valueOf(msgHolder.mStrChnNum));
				// The push item is looked up with the alarm type as received, before a PIR alarm
				// renames the type to "pir".
				PushItem pushItem = PushManager
						.instance()
						.getPushItemByChannelIDAndType(channel.getId(),
								msgHolder.mStrAlarmType);

				if (PIR) {
					msgHolder.mStrAlarmType = "pir";
				}

				if (pushItem != null) {
					handlePushmsg(context, pushItem, msgHolder);
				}

			} catch (Exception e) {
				Log.d(TAG, "deal push message error");
				e.printStackTrace();
			} finally {
				// The database is closed after every message, whether handling succeeded or threw.
				DBHelper.instance().close();
			}
		}

	}

	/**
	 * Limit on the number of keys in the preferences, a count that includes the "first" and "last"
	 * counters once they are written.
	 */
	private static final int MESSAGECOUNT = 50;
	private static final String PREFERENCE = "pushMessage";

	/**
	 * Replaces the pushed name and id with the local device's. A channel number past the last
	 * channel is clamped to the last one and marks the alarm as PIR; for example, with 4 channels,
	 * channel "5" becomes "3" and the method returns true.
	 */
	private boolean checkPIR(PushMsgHolder msgHolder) {
		boolean PIR = false;
		Device device = DeviceManager.instance().getDeviceByUID(
				msgHolder.mStrUID);
		if (device != null) {
			msgHolder.mDeviceId = device.getId();
			msgHolder.mStrDevName = device.getDeviceName();

			// a channel number past the last channel marks a PIR alarm
			int channelNum = device.getChannelCount();
			if (channelNum - 1 < Integer.valueOf(msgHolder.mStrChnNum)) {
				msgHolder.mStrChnNum = String.valueOf(channelNum - 1);
				PIR = true;
			}
		}
		return PIR;
	}

	private String[] parsePushMsg(String msg, PushMsgHolder msgHolder) {
		// Expects at least five "::" fields: name, UID, channel, alarm type and date-time, with
		// call alarms carrying more after them. Fewer fields throw, and onMessage catches that.
		String[] pushMsg = msg.split("::");
		msgHolder.mStrDevName = pushMsg[0];
		msgHolder.mStrUID = pushMsg[1];
		msgHolder.mStrChnNum = pushMsg[2];
		msgHolder.mStrAlarmType = pushMsg[3];
		msgHolder.mStrDateTime = pushMsg[4];
		return pushMsg;
	}

	private void handlePushmsg(Context context, PushItem pushItem,
			PushMsgHolder msgHolder) {
		// Reset here so an earlier call event does not carry over. The oldest entry is dropped
		// before the new one is saved.
		isVTOCallEvent = false;
		int pushType = pushItem.getPushType();
		checkMsgNum(context);

		String msg = packageAndSavePushMsg(context, msgHolder, pushItem);
		showNotification(msgHolder, pushType, msg);

	}

	private void showNotification(PushMsgHolder msgHolder, int pushType,
			String msg) {

		String strTitle = UIUtility.getAlarmStringByType(this,
				msgHolder.mStrAlarmType) + "    " + msgHolder.mStrDevName;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				strTitle, System.currentTimeMillis());

		// An Android vibration pattern in milliseconds: wait 100, vibrate 250, wait 100, vibrate
		// 500.
		long pattern[] = { 100, 250, 100, 500 };
		notification.vibrate = pattern;
		notification.defaults = Notification.DEFAULT_SOUND;
		Intent innerIntent = new Intent();
		innerIntent.putExtra("type", true);
		innerIntent.putExtra("msg", msg);
		innerIntent.putExtra("pushType", pushType);
		if (isVTOCallEvent) {
			innerIntent.putExtra("NoAnswerCall", true);
		}
		innerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		innerIntent.setClass(this, MainActivity.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, innerIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The same text, plus ">" and the push type, is also left in a static field of
		// MainActivity.
		MainActivity.mMsg = msg + ">" + pushType;
		notification.setLatestEventInfo(this, msgHolder.mStrDateTime, strTitle,
				intent);

		// Every notification uses the same id, so each new one replaces the previous one.
		notificationManager.notify(R.string.app_name, notification);

		if (mListener != null) {
			mListener.getRegisiterId("");
		}
	}

	/**
	 * Builds the stored line as
	 * name::deviceId::channel::type::dateTime::pushItemId::pushType::index, adds source id and VTH
	 * for the call types only, and ends with ::0. NoAnswerCall takes both extras from raw fields 5
	 * and 6; CallNoAnswered uses "0" as the source id and field 5 as VTH.
	 */
	private String packageAndSavePushMsg(Context context,
			PushMsgHolder msgHolder, PushItem pushItem) {

		String msg = null;
		// write message to preferences
		SharedPreferences pushMessage = context.getSharedPreferences(
				PREFERENCE, Context.MODE_PRIVATE);
		int lastIndex = pushMessage.getInt("last", 0);
		SharedPreferences.Editor ed = pushMessage.edit();
		if (msgHolder.mStrAlarmType.equals("NoAnswerCall")) {

			isVTOCallEvent = true;
			String strSouID = pushMsg[5];
			String strVTH = pushMsg[6];
			msg = msgHolder.mStrDevName + "::" + msgHolder.mDeviceId + "::"
					+ msgHolder.mStrChnNum + "::"
					+ msgHolder.mStrAlarmType + "::" + msgHolder.mStrDateTime
					+ "::" + pushItem.getId() + "::" + pushItem.getPushType()
					+ "::" + lastIndex + "::" + strSouID + "::" + strVTH + "::"
					+ 0;
		} else if (msgHolder.mStrAlarmType.equals("CallNoAnswered")) {

			isVTOCallEvent = true;
			String strSouID = "0";
			String strVTH = pushMsg[5];
			msg = msgHolder.mStrDevName + "::" + msgHolder.mDeviceId + "::"
					+ msgHolder.mStrChnNum + "::"
					+ msgHolder.mStrAlarmType + "::" + msgHolder.mStrDateTime
					+ "::" + pushItem.getId() + "::" + pushItem.getPushType()
					+ "::" + lastIndex + "::" + strSouID + "::" + strVTH + "::"
					+ 0;
		} else {

			msg = msgHolder.mStrDevName + "::" + msgHolder.mDeviceId + "::"
					+ msgHolder.mStrChnNum + "::"
					+ msgHolder.mStrAlarmType + "::" + msgHolder.mStrDateTime
					+ "::" + pushItem.getId() + "::" + pushItem.getPushType()
					+ "::" + lastIndex + "::" + 0;
		}
		Log.v(TAG, "deal message : " + msg);
		// The entry is stored under the current last index; "last" then points to the next free
		// slot.
		ed.putString(String.valueOf(lastIndex), msg);
		lastIndex++;
		ed.putInt("last", lastIndex);
		ed.commit();
		return msg;
	}

	/**
	 * Removes at most one entry per call. It scans up from "first" to the first key that exists,
	 * deletes that entry's image folder and key, and advances "first". If no key exists up to
	 * "last", it only logs.
	 */
	private void checkMsgNum(Context context) {

		SharedPreferences pushMessage = context.getSharedPreferences(
				PREFERENCE, Context.MODE_PRIVATE);
		int firstIndex = pushMessage.getInt("first", 0);
		int lastIndex = pushMessage.getInt("last", 0);
		SharedPreferences.Editor ed = pushMessage.edit();

		Map<String, ?> pushMap = pushMessage.getAll();

		if (pushMap.size() >= MESSAGECOUNT) {
			Log.d(TAG, "over count");
			// find the oldest stored message
			for (;;) {
				if (!pushMap.containsKey(String.valueOf(firstIndex))) {
					firstIndex++;
					if (firstIndex > lastIndex) {
						break;
					}
				} else {
					break;
				}
			}
			String deleteMsg = (String) pushMap.get(String.valueOf(firstIndex));

			if (deleteMsg != null) {
				String[] delelePushMsg = deleteMsg.split("::");
				String deleteDateTime = delelePushMsg[4];
				// Field 5 of a stored line is the push item id, matching the format written by
				// packageAndSavePushMsg.
				String pushId = delelePushMsg[5];

				String path = context.getPackageName();
				// Keeps the package name from its last dot onward, dot included.
				path = path.substring(path.lastIndexOf("."));

				SharedPreferences Init = context.getSharedPreferences(
						"demoDevice", Context.MODE_PRIVATE);
				String isInit = Init.getString("pushId", null);

				AV_Time alarmTime = UIUtility.getTimeByString(deleteDateTime,
						"yyyy-MM-dd HH:mm:ss");
				if (alarmTime != null) {
					// The folder path joins the package suffix, the pushId from the "demoDevice"
					// preferences, the push item id and the alarm time. The folder is deleted only
					// when the time parses.
					String filePath = "sdcard/" + path + "/pushImage/" + isInit
							+ "/" + pushId + "/" + alarmTime.toString() + "/";

					UIUtility.DeleteFolder(filePath);
				}
				ed.remove(String.valueOf(firstIndex));
				firstIndex++;
				ed.putInt("first", firstIndex);
				ed.commit();
			} else {
				Log.d(TAG, "delete push msg error");
			}
		}
	}

	@Override
	public void onError(Context context, String error) {

		Log.v(TAG, "C2DMReceiver error");
	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		// The superclass handles the id first, then it is passed to the listener if one is set.
		super.onRegistered(context, registrationId);
		Log.v(TAG, "C2DMReceiver Register");
		if (mListener != null) {
			mListener.getRegisiterId(registrationId);
		}
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		Log.v(TAG, "C2DMReceiver UnRegister");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
