package com.mm.android.direct.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * Singleton write access to the alarmchannel table (the alarm outputs of a device).
 */
public class AlarmChannelManager {

	private static AlarmChannelManager alarmChannelManager;

	public static synchronized AlarmChannelManager instance() {
		if (alarmChannelManager == null) {
			alarmChannelManager = new AlarmChannelManager();
		}
		return alarmChannelManager;
	}

	/**
	 * Adds count alarm outputs, nums 0..count-1, named "<prefix> 1" onwards, all with state 0,
	 * as the version 100 upgrade does for the devices present then.
	 */
	public void insertAlarmChannelByDev(int did, int count, String prefix) {
		synchronized (DBHelper.instance()) {
			SQLiteDatabase db = DBHelper.instance().getDatabase();
			String sql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
			db.beginTransaction();
			try {
				for (int i = 0; i < count; i++) {
					String name = prefix + " " + String.format(Locale.US, "%d", i + 1);
					db.execSQL(sql, new Object[] { did, i, name, 0 });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
