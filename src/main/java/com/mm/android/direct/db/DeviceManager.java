package com.mm.android.direct.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mm.android.ddns.DDNSDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Singleton access to the devices table. Unlike DBHelper's device reads, every read here loads all
 * columns, the type, preview and VTO columns included. Every method locks the DBHelper instance.
 */
public class DeviceManager {

	private static final String COLUMNS = Device.COL_ID + "," + Device.COL_IP + "," + Device.COL_PORT + ","
			+ Device.COL_USERNAME + "," + Device.COL_PASSWORD + "," + Device.COL_DEV_NAME + ","
			+ Device.COL_CHN_COUNT + "," + Device.COL_UDID + "," + Device.COL_PREVIEW_TYPE + ","
			+ Device.COL_PLAYBACK_TYPE + "," + Device.COL_DEV_TYPE + "," + Device.COL_IS_PREVIEW + ","
			+ Device.COL_HAS_VTO;

	private static DeviceManager deviceManager;

	public static synchronized DeviceManager instance() {
		if (deviceManager == null) {
			deviceManager = new DeviceManager();
		}
		return deviceManager;
	}

	public List<Device> getAllDevice() {
		synchronized (DBHelper.instance()) {
			return query("SELECT " + COLUMNS + " FROM " + Device.TAB_NAME + " ORDER BY " + Device.COL_ID);
		}
	}

	/** null when no device has this id. */
	public Device getDeviceByID(int id) {
		synchronized (DBHelper.instance()) {
			return first(query("SELECT " + COLUMNS + " FROM " + Device.TAB_NAME + " WHERE " + Device.COL_ID
					+ " = ?", String.valueOf(id)));
		}
	}

	/** The device the channel belongs to; null when the channel or its device is gone. */
	public Device getDeviceByChannelID(int channelId) {
		synchronized (DBHelper.instance()) {
			return first(query("SELECT " + COLUMNS + " FROM " + Device.TAB_NAME + " WHERE " + Device.COL_ID
					+ " = (SELECT did FROM channels WHERE id = ?)", String.valueOf(channelId)));
		}
	}

	/** null when no device has this uid. */
	public Device getDeviceByUID(String uid) {
		synchronized (DBHelper.instance()) {
			if (uid == null) {
				return null;
			}
			return first(query("SELECT " + COLUMNS + " FROM " + Device.TAB_NAME + " WHERE " + Device.COL_UDID
					+ " = ?", uid));
		}
	}

	/** Inserts the device with all its columns; the new id is the devices sequence. */
	public void addDevice(Device device) {
		synchronized (DBHelper.instance()) {
			ContentValues values = toValues(device);
			values.put(Device.COL_UDID, device.getUid());
			DBHelper.instance().getDatabase().insertOrThrow(Device.TAB_NAME, null, values);
		}
	}

	/** Writes every column but the uid. */
	public void updateDevice(Device device) {
		synchronized (DBHelper.instance()) {
			DBHelper.instance().getDatabase().update(Device.TAB_NAME, toValues(device), Device.COL_ID + " = ?",
					new String[] { String.valueOf(device.getId()) });
		}
	}

	public boolean isNameExist(String name) {
		synchronized (DBHelper.instance()) {
			return count(Device.COL_DEV_NAME + " = ?", name) > 0;
		}
	}

	/** Whether a device has this address (in any case) and port. */
	public boolean isDevExist(String ip, String port) {
		synchronized (DBHelper.instance()) {
			return count("UPPER(" + Device.COL_IP + ") = UPPER(?) AND " + Device.COL_PORT + " = ?", ip, port) > 0;
		}
	}

	/** Stores the type the login reported when it differs from the type the login was made with. */
	public void upDateDeviceType(int inType, int outType, int devId) {
		synchronized (DBHelper.instance()) {
			if (inType == outType) {
				return;
			}
			ContentValues values = new ContentValues();
			values.put(Device.COL_DEV_TYPE, outType);
			update(values, devId);
		}
	}

	public void updateChnCountById(int devId, int count) {
		synchronized (DBHelper.instance()) {
			ContentValues values = new ContentValues();
			values.put(Device.COL_CHN_COUNT, count);
			update(values, devId);
		}
	}

	/** hasVTO is 1 when the device has a door station channel, else 0. */
	public void updateDeviceAboutVTO(int hasVTO, int devId) {
		synchronized (DBHelper.instance()) {
			ContentValues values = new ContentValues();
			values.put(Device.COL_HAS_VTO, hasVTO);
			update(values, devId);
		}
	}

	/**
	 * Adds a device of the DDNS account: named devname, at url and port, with the login user of the
	 * entry, one channel and 20 alarm outputs, all in one transaction.
	 */
	public void insertCloudDevice(DDNSDevice ddnsDevice, int devType, String chnPrefix, String alarmPrefix) {
		synchronized (DBHelper.instance()) {
			SQLiteDatabase db = DBHelper.instance().getDatabase();
			Device device = new Device();
			device.setDeviceName(ddnsDevice.devname);
			device.setIp(ddnsDevice.url);
			device.setPort(String.valueOf(ddnsDevice.port));
			device.setUserName(ddnsDevice.loginUserName);
			device.setPassWord(ddnsDevice.loginUserPassword);
			device.setChannelCount(1);
			device.setUid(UUID.randomUUID().toString());
			device.setPreviewType(1);
			device.setPlaybackType(1);
			device.setDeviceType(devType);
			db.beginTransaction();
			try {
				addDevice(device);
				int deviceId = DBHelper.instance().getSequence(Device.TAB_NAME);
				ChannelManager.instance().insertChannelsByDid(deviceId, 1, chnPrefix);
				AlarmChannelManager.instance().insertAlarmChannelByDev(deviceId, 20, alarmPrefix);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private ContentValues toValues(Device device) {
		ContentValues values = new ContentValues();
		values.put(Device.COL_IP, device.getIp());
		values.put(Device.COL_PORT, device.getPort());
		values.put(Device.COL_USERNAME, device.getUserName());
		values.put(Device.COL_PASSWORD, device.getPassWord());
		values.put(Device.COL_DEV_NAME, device.getDeviceName());
		values.put(Device.COL_CHN_COUNT, device.getChannelCount());
		values.put(Device.COL_PREVIEW_TYPE, device.getPreviewType());
		values.put(Device.COL_PLAYBACK_TYPE, device.getPlaybackType());
		values.put(Device.COL_DEV_TYPE, device.getDeviceType());
		values.put(Device.COL_IS_PREVIEW, device.isSupportPreview() ? 1 : 0);
		values.put(Device.COL_HAS_VTO, device.isHasVTO() ? 1 : 0);
		return values;
	}

	private void update(ContentValues values, int devId) {
		DBHelper.instance().getDatabase().update(Device.TAB_NAME, values, Device.COL_ID + " = ?",
				new String[] { String.valueOf(devId) });
	}

	private int count(String where, String... args) {
		Cursor cursor = DBHelper.instance().getDatabase().rawQuery(
				"SELECT count(*) FROM " + Device.TAB_NAME + " WHERE " + where, args);
		try {
			return cursor.moveToNext() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private Device first(List<Device> devices) {
		return devices.isEmpty() ? null : devices.get(0);
	}

	private List<Device> query(String sql, String... args) {
		List<Device> devices = new ArrayList<Device>();
		Cursor cursor = null;
		try {
			cursor = DBHelper.instance().getDatabase().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Device device = new Device();
				device.setId(cursor.getInt(0));
				device.setIp(cursor.getString(1));
				device.setPort(cursor.getString(2));
				device.setUserName(cursor.getString(3));
				device.setPassWord(cursor.getString(4));
				device.setDeviceName(cursor.getString(5));
				device.setChannelCount(cursor.getInt(6));
				device.setUid(cursor.getString(7));
				device.setPreviewType(cursor.getInt(8));
				device.setPlaybackType(cursor.getInt(9));
				device.setDeviceType(cursor.getInt(10));
				device.setSupportPreview(cursor.getInt(11) == 1);
				device.setHasVTO(cursor.getInt(12) == 1);
				devices.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return devices;
	}
}
