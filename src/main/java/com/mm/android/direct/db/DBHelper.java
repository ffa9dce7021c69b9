/*
 * Keeps one shared handle to the app's SQLite file devicechannel.db, creates, upgrades and seeds
 * its tables, and offers device queries and updates on top of it. Callers get the singleton from
 * instance(), give it a Context through init or pass one to open(Context), and must open the
 * database before initDataBase or any query, because those methods do nothing and return an empty
 * or default result while the handle is null. initDataBase runs the CREATE statements, lets
 * DBVersionManager add later columns, and only then seeds the push id, the demo devices and the
 * default group. open, close, getDatabase and getSequence are synchronized on this one instance,
 * and DBVersionManager's upgrade steps lock the same object.
 */
package com.mm.android.direct.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mm.android.direct.lupuscamLite.DemoDevice;
import com.mm.android.direct.lupuscamLite.MyApplication;
import com.mm.android.direct.lupuscamLite.OEMConfig;
import com.mm.android.direct.lupuscamLite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DBHelper
{
    /** 数据库对象 **/
    private SQLiteDatabase mDataBase;

    /** 数据库名称 **/
    private static final String DBNAME = "devicechannel.db";

    /** 设备表 **/
    private static final String DEVICE_SQL = "CREATE TABLE IF NOT EXISTS " + Device.TAB_NAME
            + "(id INTEGER PRIMARY KEY autoincrement," + Device.COL_IP
            + " VARCHAR," + Device.COL_PORT + " INTEGER,"
            + Device.COL_USERNAME + " VARCHAR," + Device.COL_PASSWORD
            + " VARCHAR," + Device.COL_DEV_NAME + " VARCHAR,"
            + Device.COL_CHN_COUNT + " INTEGER," + Device.COL_UDID
            + " VARCHAR)";
    /** 通道表 **/
    private static final String CHANNEL_SQL = "CREATE TABLE IF NOT EXISTS "
            + "channels"
            + "(id INTEGER PRIMARY KEY autoincrement,did INTEGER,num INTEGER,name VARCHAR,isplay INTEGER DEFAULT 0,"
            + "playNum INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0)";
    /** 组表 **/
    private static final String GROUP_SQL = "CREATE TABLE IF NOT EXISTS "
            + "groups"
            + "(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,channelMap VARCHAR)";

    /**
     * Push records that point to a channel and a device by id; the version-100 upgrade adds a
     * pushtype column and sets it to 0 on every existing row.
     */
    private static final String PUSH_SQL = "CREATE TABLE IF NOT EXISTS "
            + "pushs"
            + "(id INTEGER PRIMARY KEY autoincrement,channelId INTEGER,deviceId INTEGER,type VARCHAR,uid VARCHAR,period bigint)";

    /**
     * Alarm output entries per device; the version-100 upgrade fills 20 of them, num 0 to 19 with
     * state 0, for each device stored at that moment.
     */
    private static final String ALARM_SQL = "CREATE TABLE IF NOT EXISTS alarmchannel"
            + "(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,did INTEGER,num INTEGER,state INTEGER)";

    /** 上下文对象 **/
    private Context context;

    /** 数据库帮助类对象 **/
    private static DBHelper dbHelper;

    /** 电子地图表 **/
    private static final String EMAP_SQL = "CREATE TABLE IF NOT EXISTS "
            + "emap"
            + "(id INTEGER PRIMARY KEY autoincrement,name VARCHAR,path VARCHAR,desc VARCHAR)";

    /**
     * Created together with the other tables in initDataBase; no method in this class reads or
     * writes it.
     */
    private static final String PRECHANNEL_SQL = "CREATE TABLE IF NOT EXISTS prechannels(id INTEGER PRIMARY KEY autoincrement,split INTEGER," +
            "memorymsg VARCHAR)";


    /**
     * 获取唯一实例对象
     *
     * @return
     */
    public synchronized static DBHelper instance()
    {
        // The method is synchronized on the class, so two threads cannot each build their own
        // instance and end up with two database handles.
        if (dbHelper == null)
        {
            dbHelper = new DBHelper();
        }
        return dbHelper;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public synchronized void init(Context context)
    {
        // Stores the Context that open() and getDatabase() use; open() dereferences it without a
        // null check, so init must come first when that method is used.
        this.context = context;
    }

    /**
     * 打开数据库
     *
     * @return
     */
    public synchronized boolean open()
    {
        boolean success = true;
        try
        {
            // Mode 0 is Context.MODE_PRIVATE; the file is created on the first call and reopened
            // on later ones.
            this.mDataBase = context.openOrCreateDatabase(DBNAME, 0, null);
        } catch (Exception ex)
        {
            // If the call throws, the assignment never happens, so mDataBase keeps whatever it
            // held before and only the return value reports the failure.
            success = false;
            ex.printStackTrace();
        }
        // A null handle also counts as failure, so a true result means mDataBase can be used.
        if (null == mDataBase)
        {
            success = false;
        }
        return success;
    }

    /**
     * 关闭数据库
     */
    public synchronized void close()
    {
        if (null != mDataBase)
        {
            mDataBase.close();
            // Clearing the field lets the other methods see the closed state and lets getDatabase
            // reopen the file on demand.
            mDataBase = null;
        }
    }

    /**
     * 数据库句柄
     *
     * @return
     */
    public synchronized SQLiteDatabase getDatabase()
    {
        if (null == mDataBase)
        {
            // Uses the stored context; if init was never called, open(Context) falls back to the
            // application instance, so this path still works.
            open(context);
        }
        return mDataBase;
    }

    /**
     * Reads SQLite's autoincrement counter for the named table, which is the largest id handed out
     * so far. Returns -1 when the database is closed or the table has no row in sqlite_sequence
     * yet. InitDemoDevice runs the same query inline to find the id of the device it has just
     * inserted.
     */
    public synchronized int getSequence(String tabName)
    {
        int seq = -1;
        if (null != mDataBase)
        {
            String sql = "SELECT seq FROM  sqlite_sequence WHERE name = ?";
            Cursor cursor = mDataBase.rawQuery(sql, new String[]
            { tabName });
            while (cursor.moveToNext())
            {
                seq = cursor.getInt(0);
            }
            cursor.close();
        }
        return seq;
    }

    /**
     * Same as open(), but it takes the Context as a parameter and swaps in
     * MyApplication.getInstance() when that is null; it does not store the context in the field.
     */
    public synchronized boolean open(Context context)
    {
        if (null == context)
        {
            context = MyApplication.getInstance();
        }
        boolean success = true;
        try
        {
            this.mDataBase = context.openOrCreateDatabase(DBNAME, 0, null);
        } catch (Exception ex)
        {
            success = false;
            ex.printStackTrace();
        }
        if (null == mDataBase)
        {
            success = false;
        }
        return success;
    }

    /**
     * 初始化数据库表
     */
    public void initDataBase(Context context)
    {
        // Does nothing unless open has succeeded. Every CREATE uses IF NOT EXISTS, so running this
        // at each start leaves existing tables and their rows in place.
        if (null != mDataBase)
        {
            mDataBase.execSQL(DEVICE_SQL); // 创建设备表
            mDataBase.execSQL(CHANNEL_SQL); // 创建通道表
            mDataBase.execSQL(GROUP_SQL); // 创建组表
            mDataBase.execSQL(PUSH_SQL); // 创建推送表
            mDataBase.execSQL(ALARM_SQL); // 创建报警通道表
            mDataBase.execSQL(EMAP_SQL); // 创建电子地图表
            mDataBase.execSQL(PRECHANNEL_SQL); // 创建预览通道表
            // The upgrades run after the CREATEs because they ALTER these tables. They run before
            // the seeding because the demo insert writes devicetype, a column that only the
            // version-102 step adds.
            DBVersionManager.instance().upgradeDatabase(mDataBase,
                    context);
            InitDeviceUID(context);
            InitDemoDevice(context);
            initDemoGroup(context);
        }
    }

    /**
     * Creates a random UUID once and stores it under pushId in the demoDevice preferences; later
     * calls find the value and leave it unchanged.
     */
    private void InitDeviceUID(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(
                "demoDevice", Context.MODE_PRIVATE);
        String uuidString = preferences.getString("pushId", null);
        if (uuidString == null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pushId", UUID.randomUUID().toString());
            editor.commit();
        }
    }

    /**
     * 初始化演示设备
     */
    private void InitDemoDevice(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(
                "demoDevice", Context.MODE_PRIVATE);
        // The init flag limits seeding to one run. It is written only after every demo row has
        // been inserted, so an attempt that throws is tried again at the next start.
        boolean isInit = preferences.getBoolean("init", false);
        if (!isInit)
        {
            List<DemoDevice> demoDevices;
            SQLiteDatabase db = this.mDataBase;
            String prefixName;
            // One transaction covers all demo devices and their channels, so an exception at any
            // point rolls back every row written in this call.
            db.beginTransaction(); // 开始事务
            try
            {
                String sql = "INSERT INTO " + Device.TAB_NAME + "("
                        + Device.COL_IP + "," + Device.COL_PORT + ","
                        + Device.COL_USERNAME + "," + Device.COL_PASSWORD + ","
                        + Device.COL_DEV_NAME + "," + Device.COL_CHN_COUNT
                        + "," + Device.COL_UDID + "," + Device.COL_DEV_TYPE
                        + ") VALUES(?,?,?,?,?,?,?,?)";

                demoDevices = OEMConfig.instance().getDemoDevices();
                for (DemoDevice demo : demoDevices)
                {
                    int channelCount = Integer.valueOf(demo.channel)
                            .intValue();
                    int deviceId = -1;
                    // Each demo device gets a fresh random uid, independent of the pushId in
                    // preferences.
                    UUID uuidString = UUID.randomUUID();
                    String uid = uuidString.toString();
                    String name = demo.name;
                    String ip = demo.address;
                    int port = Integer.valueOf(demo.port)
                            .intValue();
                    String userName = demo.userName;
                    String passWord = demo.passWord;
                    int deviceType = Integer.valueOf(demo.deviceType)
                            .intValue();
                    mDataBase.execSQL(sql, new Object[]
                    { ip, port, userName, passWord, name, channelCount, uid,
                            deviceType });
                    // Because devices.id is autoincrement, the sequence value for devices is the
                    // id the insert above has just assigned. If no value is found, deviceId stays
                    // -1 and the device gets no channel rows.
                    String autoIncreaseSql = "SELECT seq FROM  sqlite_sequence WHERE name = ?";
                    Cursor cursor = this.mDataBase.rawQuery(autoIncreaseSql,
                            new String[]
                            { "devices" });
                    while (cursor.moveToNext())
                    {
                        deviceId = cursor.getInt(0);
                    }
                    cursor.close();
                    if (deviceId != -1)
                    {
                        String channelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
                        // Channel rows use a zero-based num but one-based, two-digit names: with
                        // channelCount 4 they get num 0 to 3 and names ending in 01 to 04.
                        for (int i = 0; i < channelCount; i++)
                        {
                            prefixName = context.getString(R.string.remote_chn_num);
                            String name2 = prefixName + " "
                                    + String.format(Locale.US, "%02d", i + 1);
                            mDataBase.execSQL(channelSql, new Object[]
                            { deviceId, i, name2 });
                        }
                    }
                }
                // This only marks the transaction; the rows are committed when endTransaction runs
                // in the finally block.
                db.setTransactionSuccessful(); // 标记事务成功运行
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("init", true);
                editor.commit();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                db.endTransaction(); // 结束事务
            }
        } else
        {
            // When seeding already happened, this still makes sure a pushId exists, with the same
            // check InitDeviceUID makes.
            String uuidString = preferences.getString("pushId", null);
            if (uuidString == null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pushId", UUID.randomUUID().toString());
                editor.commit();
            }
        }
    }

    /**
     * 初始化默认分组
     */
    private void initDemoGroup(Context context)
    {
        // Uses its own demoGroup preferences file. The flag is set only when OEMConfig supplies a
        // group and GroupManager reports it added, so a null group or a failed add is tried again
        // at the next start.
        SharedPreferences preferences = context.getSharedPreferences(
                "demoGroup", Context.MODE_PRIVATE);
        boolean isInit = preferences.getBoolean("init", false);
        if (!isInit)
        {
            Group defaultGroup = OEMConfig.instance().getDefaultGroup();
            if (defaultGroup != null)
            {
                boolean addSuccess = GroupManager.instance().addGroup(
                        defaultGroup);
                if (addSuccess)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("init", true);
                    editor.commit();
                }
            }
        }
    }

    /**
     * 获取所有的设备信息
     *
     * @return
     */
    public List<Device> getAllDevice()
    {
        // Returns an empty list, never null, when the database is closed or the query fails; if an
        // error occurs partway through, the devices already read stay in the list.
        List<Device> deviceList = new ArrayList<Device>();
        if (null != mDataBase)
        {
            String sql = "SELECT "
                    + Device.COL_IP // 0
                    + "," + Device.COL_PORT // 1
                    + "," + Device.COL_USERNAME // 2
                    + "," + Device.COL_PASSWORD // 3
                    + "," + Device.COL_DEV_NAME // 4
                    + "," + Device.COL_CHN_COUNT // 5
                    + "," + Device.COL_UDID // 6
                    + "," + Device.COL_ID // 7
                    + " FROM " + Device.TAB_NAME;
            Cursor cursor = null;
            try
            {
                cursor = mDataBase.rawQuery(sql, null);
                while (cursor.moveToNext())
                {
                    Device device = new Device();
                    // Indexes follow the order of the SELECT list above. Only these eight columns
                    // are copied, so type, preview and VTO fields keep their Java defaults, and
                    // channelList stays null because the no-argument constructor is used.
                    device.setId(cursor.getInt(7));
                    device.setIp(cursor.getString(0));
                    device.setPort(cursor.getString(1));
                    device.setUserName(cursor.getString(2));
                    device.setPassWord(cursor.getString(3));
                    device.setDeviceName(cursor.getString(4));
                    device.setChannelCount(cursor.getInt(5));
                    device.setUid(cursor.getString(6));
                    deviceList.add(device);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
        }
        return deviceList;
    }

    /**
     * 根据设备ID查询设备信息
     *
     * @param deviceId
     * @return
     */
    public Device getDeviceById(int deviceId)
    {
        // Returns null when the database is closed, when no row has this id, or when the query
        // throws.
        Device device = null;
        if (null != mDataBase)
        {
            String sql = "SELECT " + Device.COL_IP // 0
                    + "," + Device.COL_PORT // 1
                    + "," + Device.COL_USERNAME // 2
                    + "," + Device.COL_PASSWORD // 3
                    + "," + Device.COL_DEV_NAME // 4
                    + "," + Device.COL_CHN_COUNT // 5
                    + "," + Device.COL_UDID // 6
                    + " FROM " + Device.TAB_NAME + " WHERE " + Device.COL_ID
                    + " = ?";
            Cursor cursor = null;
            try
            {
                cursor = mDataBase.rawQuery(sql, new String[]
                        { String.valueOf(deviceId) });
                // id is the primary key, so this loop runs at most once.
                while (cursor.moveToNext())
                {
                    device = new Device();
                    // The id comes from the argument because it is not in the SELECT list.
                    device.setId(deviceId);
                    device.setIp(cursor.getString(0));
                    device.setPort(cursor.getString(1));
                    device.setUserName(cursor.getString(2));
                    device.setPassWord(cursor.getString(3));
                    device.setDeviceName(cursor.getString(4));
                    device.setChannelCount(cursor.getInt(5));
                    device.setUid(cursor.getString(6));
                }
            } catch (Exception ex)
            {
                device = null;
                ex.printStackTrace();
            } finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
        }
        return device;
    }

    /**
     * 更新设备信息
     *
     * @param device
     * @return
     */
    public boolean updateDevice(Device device)
    {
        // Overwrites address, port, credentials, name and channel count for the row with
        // device.getId(); uid, type and the preview flags are not touched. Returns false only when
        // the database is closed. An SQL error is thrown to the caller, and an id that matches no
        // row changes nothing but still returns true.
        boolean success = false;
        if (null != mDataBase)
        {
            String sql = "UPDATE " + Device.TAB_NAME + " SET " + Device.COL_IP
                    + " = ?," + Device.COL_PORT + " = ?,"
                    + Device.COL_USERNAME + " = ?," + Device.COL_PASSWORD
                    + " = ?," + Device.COL_DEV_NAME + " = ?,"
                    + Device.COL_CHN_COUNT + " = ? WHERE " + Device.COL_ID
                    + " = ?";
            mDataBase.execSQL(sql, new Object[]
                    { device.getIp(), device.getPort(), device.getUserName(),
                            device.getPassWord(), device.getDeviceName(),
                            device.getChannelCount(), device.getId() });
            success = true;
        }
        return success;
    }

	/**
	 * Makes a device's channels rows match localChannelNames: array index i becomes channel num i
	 * with that name, and the device's channelcount becomes the array length. Returns false only
	 * when the database is closed; a null array changes nothing and returns true.
	 */
	public boolean updateLoaclChannel(String[] localChannelNames, int deviceId) {
		boolean success = false;
		if (mDataBase == null) {
			return success;
		}
		if (localChannelNames != null) {
			int realChannelCount = localChannelNames.length;
			// Channels at or beyond the new count are removed first, so the remaining rows are
			// exactly the ones that can be renamed in place.
			mDataBase.delete("channels", "did=? and num >=?",
					new String[] { String.valueOf(deviceId),
							String.valueOf(realChannelCount) });
			String channelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
			String updateSql = "UPDATE channels SET name =?  WHERE did = ? and num = ?";
			String countChannelSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
			Cursor queryCursor = this.mDataBase.rawQuery(countChannelSql, null);
			int preChannelCount = 0;
			while (queryCursor.moveToNext()) {
				preChannelCount = queryCursor.getInt(0);
			}
			queryCursor.close();
			// Example: with 8 stored channels and 4 names, nums 4 to 7 are deleted, the count is
			// 4, and nums 0 to 3 are renamed. With 2 stored channels and 4 names, nums 0 and 1 are
			// renamed and 2 and 3 are inserted. Renaming by num assumes the remaining rows are
			// numbered 0 up to preChannelCount minus 1.
			for (int i = 0; i < realChannelCount; i++) {
				if (i < preChannelCount) {
					mDataBase.execSQL(updateSql, new Object[] {
							localChannelNames[i], deviceId, i });
				} else {
					mDataBase.execSQL(channelSql, new Object[] { deviceId, i,
							localChannelNames[i] });
				}
			}
			// Keeps devices.channelcount equal to the number of channel rows just written for this
			// device.
			String updateChnCount = "UPDATE " + Device.TAB_NAME + " SET "
					+ Device.COL_CHN_COUNT + " = " + realChannelCount
					+ " WHERE " + Device.COL_ID + "= " + deviceId;
			mDataBase.execSQL(updateChnCount);
		}
		success = true;
		return success;
	}
}
