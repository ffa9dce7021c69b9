package com.mm.android.direct.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton access to the channels table. Every method locks the DBHelper instance, like the
 * other managers. A zero channel is a row whose previewno is not -1; it has a negative num.
 */
public class ChannelManager {

	private static final String COLUMNS = "id,did,num,name,previewno,isVTO";

	private static ChannelManager channelManager;

	public static synchronized ChannelManager instance() {
		if (channelManager == null) {
			channelManager = new ChannelManager();
		}
		return channelManager;
	}

	/**
	 * The device's channels: the normal ones by num, so that list position i is channel num i,
	 * then its zero channels.
	 */
	public List<Channel> getChannelsByDid(int did) {
		synchronized (DBHelper.instance()) {
			return query("did = ? ORDER BY previewno <> -1, num", String.valueOf(did));
		}
	}

	/** null when no channel has this id. */
	public Channel getChannelByID(int id) {
		synchronized (DBHelper.instance()) {
			List<Channel> channels = query("id = ?", String.valueOf(id));
			return channels.isEmpty() ? null : channels.get(0);
		}
	}

	/** null when the device has no channel with this num. */
	public Channel getChannelByDIDAndNum(int did, int num) {
		synchronized (DBHelper.instance()) {
			List<Channel> channels = query("did = ? AND num = ?", String.valueOf(did), String.valueOf(num));
			return channels.isEmpty() ? null : channels.get(0);
		}
	}

	/**
	 * Adds count channels, nums 0..count-1, named "<namePrefix> 01" onwards, in one transaction.
	 */
	public void insertChannelsByDid(int did, int count, String namePrefix) {
		synchronized (DBHelper.instance()) {
			SQLiteDatabase db = DBHelper.instance().getDatabase();
			String sql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
			db.beginTransaction();
			try {
				for (int i = 0; i < count; i++) {
					String name = namePrefix + " " + String.format(Locale.US, "%02d", i + 1);
					db.execSQL(sql, new Object[] { did, i, name });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Makes the device's channels match names, where index i is channel num i: nums from
	 * names.length on are deleted, the others renamed, missing ones inserted. The device's channel
	 * count is left as it is. A null array changes nothing.
	 */
	public void updateChannelNames(int did, String[] names) {
		synchronized (DBHelper.instance()) {
			if (names == null) {
				return;
			}
			SQLiteDatabase db = DBHelper.instance().getDatabase();
			db.beginTransaction();
			try {
				db.delete("channels", "did = ? AND num >= ?",
						new String[] { String.valueOf(did), String.valueOf(names.length) });
				for (int i = 0; i < names.length; i++) {
					ContentValues values = new ContentValues();
					values.put("name", names[i]);
					int updated = db.update("channels", values, "did = ? AND num = ?",
							new String[] { String.valueOf(did), String.valueOf(i) });
					if (updated == 0) {
						values.put("did", did);
						values.put("num", i);
						db.insert("channels", null, values);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/** Marks channel num of the device as a door station channel (isVTO 1) or not (0). */
	public void updateChannelVTO(int isVTO, int did, int num) {
		synchronized (DBHelper.instance()) {
			ContentValues values = new ContentValues();
			values.put("isVTO", isVTO);
			DBHelper.instance().getDatabase().update("channels", values, "did = ? AND num = ?",
					new String[] { String.valueOf(did), String.valueOf(num) });
		}
	}

	/**
	 * Keeps the zero channel in step with dev.isSupportPreview(): a device that supports preview
	 * gets one (num -1, previewno 1, named after the device) unless it has one; otherwise its zero
	 * channels are removed.
	 */
	public void insertZeroChannel(Device dev) {
		synchronized (DBHelper.instance()) {
			SQLiteDatabase db = DBHelper.instance().getDatabase();
			String did = String.valueOf(dev.getId());
			if (dev.isSupportPreview()) {
				Cursor cursor = db.rawQuery("SELECT count(*) FROM channels WHERE did = ? AND previewno <> -1",
						new String[] { did });
				int count = 0;
				if (cursor.moveToNext()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				if (count == 0) {
					ContentValues values = new ContentValues();
					values.put("did", dev.getId());
					values.put("num", -1);
					values.put("name", dev.getDeviceName());
					values.put("previewno", 1);
					db.insert("channels", null, values);
				}
			} else {
				db.delete("channels", "did = ? AND previewno <> -1", new String[] { did });
			}
		}
	}

	private List<Channel> query(String where, String... args) {
		List<Channel> channels = new ArrayList<Channel>();
		Cursor cursor = null;
		try {
			cursor = DBHelper.instance().getDatabase().rawQuery(
					"SELECT " + COLUMNS + " FROM channels WHERE " + where, args);
			while (cursor.moveToNext()) {
				channels.add(new Channel(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getString(3), cursor.getInt(4), cursor.getInt(5) == 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return channels;
	}
}
