/*
 * Singleton that obtains a push registration id and subscribes devices to alarm pushes.
 * getRegisterID returns the cached id from shared preferences, or starts registration and blocks
 * up to 10000 ms until the receiver callback getRegisiterId wakes it through the shared mEvent
 * monitor. Other helpers keep a notice flag and a colon-joined list of device ids that need
 * re-pushing in the same preference file. getPushMap builds per-event-type channel lists from the
 * channel and push databases. startPushAlarm and startPushAlarmCfg send those lists with the
 * server addresses to AVNetSDK.AV_StartPushAlarm, using protocol version 1 or 2.
 */
package com.mm.android.eventwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.direct.c2dm.C2DMessaging;
import com.mm.android.direct.db.Channel;
import com.mm.android.direct.db.ChannelManager;
import com.mm.android.direct.db.PushItem;
import com.mm.android.direct.db.PushManager;
import com.mm.android.direct.lupuscamLite.C2DMReceiver;
import com.mm.android.direct.lupuscamLite.C2DMReciveListenter;
import com.mm.android.direct.lupuscamLite.OEMConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushHelper implements C2DMReciveListenter {
	/**
	 * Created lazily in the synchronized instance method, so concurrent first calls still get one
	 * object.
	 */
	private static PushHelper pushHelper;
	private static final String SENDER_ID = OEMConfig.instance().getSender_ID();
	private static final String APPID = "com.mm.android.direct.lupuscamLite";
	/**
	 * Every preference read and write in this class uses this file.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	private static final String PRETIME = "time";  
	private static final String PRENOTICEREPUSH = "notice_repush";
	/**
	 * Holds device ids joined by ':'; an absent key reads back as a null list and an empty string
	 * as an empty list.
	 */
	private static final String PREREPUSHDID = "repush_devid";
	private static final String APIKEY = OEMConfig.instance().getApiKey();
	private static final String PUSH_TYPE_VIDEO_MOTION = "VideoMotion";
	private static final String PUSH_TYPE_VIDEO_BLIND = "VideoBlind";
	private static final String PUSH_TYPE_ALARM_LOCAL = "AlarmLocal";
	private static final String PUSH_TYPE_NOANSWER_CALL = "NoAnswerCall";
	private static final String PUSH_TYPE_STORAGE_NOT_EXIST = "StorageNotExist";
	private static final String PUSH_TYPE_STORAGE_LOW_SPACE = "StorageLowSpace";
	private static final String PUSH_TYPE_STORAGE_FAILURE = "StorageFailure";
	private static final String PUSH_TYPE_CALL_NOANSWERED = "CallNoAnswered";

	// Push servers: a relay server and the main Google GCM server
	private static final String PUSH_SERVER_ADDRESS = "https://push-relay.example/gcm/send";
	private static final String PUSH_SERVER_ADDRESS_MAIN = "https://android.googleapis.com/gcm/send";
	/**
	 * The order matters: getPushMap treats indexes 0 to 3 as per-channel types and 4 to 6 as
	 * storage types. CallNoAnswered appears only in getVTOPushMap.
	 */
	private static final String[] PUSHTYPE = { PUSH_TYPE_VIDEO_MOTION,
			PUSH_TYPE_VIDEO_BLIND, PUSH_TYPE_ALARM_LOCAL,
			PUSH_TYPE_NOANSWER_CALL, PUSH_TYPE_STORAGE_NOT_EXIST,
			PUSH_TYPE_STORAGE_LOW_SPACE, PUSH_TYPE_STORAGE_FAILURE  
	};
	/**
	 * Monitor shared by the thread waiting in getRegisterID and the receiver callback
	 * getRegisiterId.
	 */
	private Event mEvent = new Event(false);

	public static synchronized PushHelper instance() {
		if (pushHelper == null) {
			pushHelper = new PushHelper();
		}
		return pushHelper;
	}

	public String getRegisterID(Context context) {
		String registerID = null;
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		registerID = reg.getString(PREKEY, null);
		// A missing timestamp defaults to now, giving an age of 0, so a stored id is kept.
		long time = reg.getLong(PRETIME, System.currentTimeMillis());
		long oldTime = (System.currentTimeMillis() - time);
		// registration older than 30 days is renewed
		if (oldTime - 2592000000L > 0) {
			registerID = null;
		}
		if (registerID == null || registerID.equals("")) {
			// The listener is set before registering so the receiver's callback reaches this
			// instance.
			C2DMReceiver.setReciveListener(this);
			C2DMessaging.register(context, SENDER_ID);
			Log.d("C2DM", "go to regsister");

			try {
				synchronized (mEvent) {
					// wait releases the monitor and returns after a notify from getRegisiterId or
					// after 10000 ms, and either way the id is then read from C2DMessaging.
					mEvent.wait(10000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			registerID = C2DMessaging.getRegistrationId(context);
			// An empty id becomes null, so callers only need to check for null.
			if (registerID == null || registerID.equals("")) {
				registerID = null;
			}
		}
		return registerID;
	}

	public boolean isNoticeRePush(Context context) {
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		// Returns true until setHasNoticedRePush stores false.
		return reg.getBoolean(PRENOTICEREPUSH, true);
	}

	public void setHasNoticedRePush(Context context) {
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		SharedPreferences.Editor editor = reg.edit();
		editor.putBoolean(PRENOTICEREPUSH, false);
		editor.commit();
	}

	public ArrayList<Integer> getRePushDeviceID(Context context) {
		ArrayList<Integer> reDids = null;
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		String registerID = reg.getString(PREREPUSHDID, null);
		if (registerID == null) {
			reDids = null;
		} else {
			if (registerID.equals("")) {
				reDids = new ArrayList<Integer>();
			} else {
				reDids = new ArrayList<Integer>();
				// For example, "3:7:12" becomes [3, 7, 12].
				String[] strIDs = registerID.split(":");
				for (int i = 0; i < strIDs.length; i++) {
					reDids.add(Integer.parseInt(strIDs[i]));
				}
			}
		}
		return reDids;
	}

	public void updateRePushDeviceID(Context context,
			ArrayList<Integer> oDeviceID) {
		// A null or empty argument leaves the stored list unchanged.
		if (null == oDeviceID || oDeviceID.isEmpty()) {
			return;
		}
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		SharedPreferences.Editor edit = reg.edit();
		try {
			String pushID = reg.getString(PREREPUSHDID, null);
			// When the key is absent, nothing is removed and the empty string (an empty list) is
			// stored.
			if (pushID != null) {
				StringBuffer buff = new StringBuffer();
				ArrayList<Integer> pDids = getRePushDeviceID(context);
				// For example, stored "3:7:12" with [7] removed is written back as "3:12". If
				// every id is removed, the buffer is empty, substring throws, and the catch stores
				// the empty string.
				pDids.removeAll(oDeviceID);
				for (Integer id : pDids) {
					buff.append(id).append(":");
				}
				// The length minus one drops the trailing ':' added after the last id.
				edit.putString(PREREPUSHDID, buff.substring(0, buff.length() - 1));
				edit.commit();
			} else {
				edit.putString(PREREPUSHDID, "");
				edit.commit();
			}
		} catch (Exception e) {
			edit.putString(PREREPUSHDID, "");
			edit.commit();
		}
	}

	public void setRePushDeviceID(Context context,
			ArrayList<Integer> oDeviceID) {
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		SharedPreferences.Editor edit = reg.edit();
		// Uses the same format; a null or empty argument stores "" so later reads give an empty
		// list rather than null.
		if (null != oDeviceID && !oDeviceID.isEmpty()) {
			StringBuffer buff = new StringBuffer();
			for (Integer id : oDeviceID) {
				buff.append(id).append(":");
			}
			edit.putString(PREREPUSHDID, buff.substring(0, buff.length() - 1));
			edit.commit();
		} else {
			edit.putString(PREREPUSHDID, "");
			edit.commit();
		}
	}

	public HashMap<String, ArrayList<Integer>> getPushMap(int devID) {
		List<Channel> channels = ChannelManager.instance().getChannelsByDid(
				devID);
		List<PushItem> pushItems = PushManager.instance().getPushItemsByDid(
				devID);
		HashMap<String, ArrayList<Integer>> pushList = new HashMap<String, ArrayList<Integer>>();
		outloop: for (int i = 0; i < PUSHTYPE.length; i++) {
			// storage types carry no channel list
			if (i > 3) {
				// Any matching push item puts the type with a null value, so the presence of the
				// key alone marks the type as enabled.
				for (PushItem item : pushItems) {
					if (item.getType().equals(PUSHTYPE[i])) {
						pushList.put(PUSHTYPE[i], null);
						continue outloop;
					}
				}
			} else {
				// Collects channel numbers from getNum, not database ids, for the items of this
				// type. A type with no matching channel is left out of the map, and duplicate
				// items add duplicate numbers.
				ArrayList<Integer> chPush = new ArrayList<Integer>();
				for (PushItem item : pushItems) {
					if (item.getType().equals(PUSHTYPE[i])) {
						for (Channel ch : channels) {
							if (ch.getId() == item.getChannelId()) {
								chPush.add(ch.getNum());
							}
						}
					}
				}
				if (chPush.size() > 0) {
					pushList.put(PUSHTYPE[i], chPush);
				}
			}
		}
		// The loop only logs, and the empty list that replaces a null value is used just for the
		// log line, so the map is returned unchanged.
		Set<Map.Entry<String, ArrayList<Integer>>> entrys = pushList.entrySet();
		Iterator<Map.Entry<String, ArrayList<Integer>>> iter = entrys.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<Integer>> entry = iter.next();
			String key = (String) entry.getKey();
			ArrayList<Integer> chList = (ArrayList<Integer>) entry.getValue();
			if (null == chList) {
				chList = new ArrayList<Integer>();
			}
			Log.d("PushHelper", "pushType:" + key + ":" + chList.toString());
		}
		return pushList;
	}
	public HashMap<String, ArrayList<Integer>> getVTOPushMap() {
		HashMap<String, ArrayList<Integer>> pushList = new HashMap<String, ArrayList<Integer>>();
		ArrayList<Integer> chPush = new ArrayList<Integer>();
		// Subscribes only the no-answer call type, on channel 0.
		chPush.add(0);
		pushList.put(PUSH_TYPE_CALL_NOANSWERED, chPush);
		return pushList;
	}
	public boolean startPushAlarm(AV_HANDLE device, String regisId, long period,
			HashMap<String, ArrayList<Integer>> pushList, String uid, String devName) {
		AV_IN_PushAlarm inParam = new AV_IN_PushAlarm();
		AV_OUT_PushAlarm outParam = new AV_OUT_PushAlarm();
		// Protocol version 1 sets no config name or app id, unlike startPushAlarmCfg.
		inParam.nProtocolVersion = 1;
		inParam.strRegisterId = regisId;
		inParam.strDeveloperEmail = APIKEY;
		inParam.strDeveloperPassword = null;
		// Both a relay address and the main server address are passed, and the SDK chooses how to
		// use them.
		inParam.strPushServerAddress = PUSH_SERVER_ADDRESS;
		inParam.strPushServerAddressMain = PUSH_SERVER_ADDRESS_MAIN;
		inParam.nPeriodOfValidity = period;
		inParam.mapPushList = pushList;
		inParam.strDevID = uid;
		inParam.strDevName = devName;
		boolean result = AVNetSDK.AV_StartPushAlarm(device, inParam, outParam);
		return result;
	}
	public boolean startPushAlarmCfg(AV_HANDLE device, String regisId, long period,
			HashMap<String, ArrayList<Integer>> pushList, String uid, String devName){
		AV_IN_PushAlarm inParam = new AV_IN_PushAlarm();
		AV_OUT_PushAlarm outParam = new AV_OUT_PushAlarm();
		// The config name is the registration id with the application id appended.
		inParam.strConfigName = regisId + APPID;
		inParam.nProtocolVersion = 2;
		inParam.strRegisterId = regisId;
		inParam.strDeveloperEmail = APIKEY;
		inParam.strDeveloperPassword = null;
		inParam.strPushServerAddress = PUSH_SERVER_ADDRESS;
		inParam.strPushServerAddressMain = PUSH_SERVER_ADDRESS_MAIN;
		inParam.nPeriodOfValidity = period;
		inParam.mapPushList = pushList;
		inParam.strDevID = uid;
		inParam.strDevName = devName;
		inParam.strAppID = APPID;
		inParam.strNoAnsweredNumbers = "102";
		return AVNetSDK.AV_StartPushAlarm(device, inParam, outParam);
	}
	
	public int getPeriodDay(Context context, int pDID) {
		int peroid = 0;
		SharedPreferences reg = context.getSharedPreferences(PREFERENCE, 0);
		// The period is stored as a string keyed by the device id in decimal; a missing or empty
		// value returns 0.
		String pid = reg.getString(String.valueOf(pDID), null);
		if (pid == null || pid.equals("")) {
			peroid = 0;
		} else {
			peroid = Integer.parseInt(pid);
		}
		return peroid;
	}

	@Override
	public void getRegisiterId(String regisid) {
		// setEvent and notify run under the same monitor the waiter holds in wait, so one thread
		// blocked in getRegisterID wakes and then reads the id from C2DMessaging itself.
		synchronized (mEvent) {
			mEvent.setEvent();
			mEvent.notify();
		}
	}
}
