package com.mm.android.direct.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mm.android.direct.lupuscamLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A database left by an older release (user_version below 100, 100 or 101) is brought to the
 * current tables by the start-up path of SplashActivity, keeping its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBVersionManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() {
		DBHelper.instance().close();
	}

	/** The tables as the older release left them, with one device, push row and group. */
	private void createOldDatabase(int version) {
		// Same file name DBHelper uses, so the helper opens this database instead of creating a
		// new one; mode 0 is private.
		SQLiteDatabase db = app.openOrCreateDatabase("devicechannel.db", 0, null);
		String devices = "CREATE TABLE devices(id INTEGER PRIMARY KEY autoincrement,ip VARCHAR,port INTEGER,"
				+ "username VARCHAR,password VARCHAR,devicename VARCHAR,channelcount INTEGER,uid VARCHAR";
		// Databases from 101 on already have these two columns, so the upgrade has to skip adding
		// them.
		db.execSQL(devices + (version >= 101 ? ",previewType INTEGER default 1,playbackType INTEGER default 1)" : ")"));
		db.execSQL("CREATE TABLE channels(id INTEGER PRIMARY KEY autoincrement,did INTEGER,num INTEGER,name VARCHAR,"
				+ "isplay INTEGER DEFAULT 0,playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE groups(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,channelMap VARCHAR)");
		db.execSQL("CREATE TABLE pushs(id INTEGER PRIMARY KEY autoincrement,channelId INTEGER,deviceId INTEGER,"
				+ "type VARCHAR,uid VARCHAR,period bigint" + (version >= 100 ? ",pushtype INTEGER)" : ")"));
		db.execSQL("CREATE TABLE alarmchannel(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,did INTEGER,"
				+ "num INTEGER,state INTEGER)");
		// With a fresh autoincrement table this device gets id 1; the channels below point at it
		// with did 1 and get ids 1 and 2.
		db.execSQL("INSERT INTO devices(ip,port,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?)",
				new Object[] { "127.0.0.1", 37777, "admin", "admin", "Old", 2, "uid-old" });
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(?,?,?)", new Object[] { 1, 0, "Channel 01" });
		db.execSQL("INSERT INTO channels(did,num,name) VALUES(?,?,?)", new Object[] { 1, 1, "Channel 02" });
		db.execSQL("INSERT INTO pushs(channelId,deviceId,type,uid,period) VALUES(?,?,?,?,?)",
				new Object[] { 1, 1, "VideoMotion", "uid-old", 0L });
		// After the upgrade the group must still resolve to channel ids 1 and 2, as assertCurrent
		// checks.
		db.execSQL("INSERT INTO groups(name,channelMap) VALUES(?,?)", new Object[] { "Fav", "1&0,2&1" });
		// setVersion writes user_version, the number the upgrade starts from.
		db.setVersion(version);
		// Closed so DBHelper opens the file itself.
		db.close();
	}

	/** SplashActivity's database thread. */
	private SQLiteDatabase startApp() {
		// Unlike DBHelperTest the database stays open, so the returned handle works for the
		// checks; the @After method closes it.
		DBHelper.instance().init(app);
		DBHelper.instance().open();
		DBHelper.instance().initDataBase(app);
		return DBHelper.instance().getDatabase();
	}

	private List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		// table_info returns one row per column with its name in the "name" column.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}

	private void assertCurrent(SQLiteDatabase db) {
		// 102 is the version the upgrade ends at from every starting point tested here.
		assertEquals(102, db.getVersion());
		assertTrue(columns(db, "devices").containsAll(java.util.Arrays.asList("previewType", "playbackType",
				"devicetype", "isSupportPreview", "hasVTO")));
		assertTrue(columns(db, "channels").containsAll(java.util.Arrays.asList("previewno", "isVTO")));
		assertTrue(columns(db, "pushs").contains("pushtype"));
		assertTrue(columns(db, "emap").contains("desc"));
		assertTrue(columns(db, "prechannels").contains("memorymsg"));

		Device old = DeviceManager.instance().getDeviceByID(1);
		assertEquals("Old", old.getDeviceName());
		assertEquals(Device.DEV_TYPE_IP, old.getDeviceType());
		// Rows from before 101 also end with previewType 1.
		assertEquals(1, old.getPreviewType());
		// An upgraded channel gets previewNo -1.
		assertEquals(-1, ChannelManager.instance().getChannelByDIDAndNum(1, 1).getPreviewNo());
		assertEquals(java.util.Arrays.asList(1, 2), GroupManager.instance().getGroupById(1).getChannelIds());
	}

	@Test
	public void upgradeFromBefore100AddsPushTypeAndAlarmOutputs() {
		createOldDatabase(0);
		SQLiteDatabase db = startApp();
		assertCurrent(db);
		// A push row from before 100 gets pushtype 0.
		assertEquals(0, PushManager.instance().getPushItemByID(1).getPushType());
		Cursor c = db.rawQuery("SELECT name FROM alarmchannel WHERE did = ? ORDER BY num", new String[] { "1" });
		// The upgrade adds 20 alarm output rows for the existing device, named with the localised
		// prefix and a number starting at 1.
		assertEquals(20, c.getCount());
		c.moveToFirst();
		assertEquals(app.getString(R.string.fun_alarm_out) + " 1", c.getString(0));
		c.close();
	}

	@Test
	public void upgradeFrom100() {
		createOldDatabase(100);
		// Same end state from 100, where pushtype is already present.
		assertCurrent(startApp());
	}

	@Test
	public void upgradeFrom101() {
		createOldDatabase(101);
		assertCurrent(startApp());
	}
}
