/*
 * Brings the devicechannel database up to schema version 102 in three steps, each guarded by
 * SQLite's user_version. upgradeDatabase runs the steps in order and stops as soon as one leaves
 * the version below its target, so a failed step is tried again from that point at the next start
 * instead of being skipped. Each step checks the version itself, alters tables and rewrites data
 * inside one transaction, and sets the new version only after all its statements have run. Every
 * step locks the DBHelper singleton, the same monitor that DBHelper's synchronized methods hold.
 */
package com.mm.android.direct.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.mm.android.direct.lupuscamLite.R;

import java.util.Locale;

public class DBVersionManager
{
    /** 本类实例对象 **/
    private static DBVersionManager dbVersionManager;

    /**
     * 获取本类实例对象
     *
     * @return
     */
    public static synchronized DBVersionManager instance()
    {
        if (dbVersionManager == null)
        {
            dbVersionManager = new DBVersionManager();
        }
        return dbVersionManager;
    }

    /**
     * 升级数据库
     *
     * @param db
     */
    public void upgradeDatabase(SQLiteDatabase db, Context context)
    {
        // Example on a new install: the version starts at 0, so all three steps run against the
        // tables initDataBase has just created, and the version ends at 102.
        upgradeToVersion100(db, context);
        if (db.getVersion() < 100)
        {
            return;
        }
        upgradeToVersion101(db);
        if (db.getVersion() < 101)
        {
            return;
        }
        upgradeToVersion102(db);
    }

    /**
     * 升级到数据库版本100
     *
     * @param db
     */
    private void upgradeToVersion100(SQLiteDatabase db, Context context)
    {
        synchronized (DBHelper.instance())
        {
            int oldVersion = db.getVersion();
            String sql;
            if (oldVersion >= 100)
            {
                // That step returns at once when the version is already 101 or more.
                upgradeToVersion101(db);
                return;
            }
            // Everything up to setVersion(100) is one transaction; an exception rolls it back,
            // leaves the version below 100, and makes upgradeDatabase stop.
            db.beginTransaction(); // 开始事务
            try
            {
                // 修改推送表
                sql = "ALTER TABLE pushs ADD pushtype INTEGER";
                // Adds pushtype, then sets it to 0 for every existing push row, one id at a time,
                // through a compiled statement that is reused for each row.
                db.execSQL(sql);
                String updateSql = "UPDATE pushs SET pushtype = ? WHERE id = ?";
                SQLiteStatement statement = db
                        .compileStatement(updateSql);
                String querySql = "SELECT id FROM pushs";
                Cursor cursor = db.rawQuery(querySql, null);
                while (cursor.moveToNext())
                {
                    statement.bindLong(1, 0L);
                    statement.bindLong(2, cursor.getInt(0));
                    statement.execute();
                }
                cursor.close();
                String insertAlarmSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
                SQLiteStatement insertAlarmStatement = db
                        .compileStatement(insertAlarmSql);
                String queryDeviceSql = "SELECT " + Device.COL_ID + " FROM "
                        + Device.TAB_NAME;
                Cursor queryCursor = db.rawQuery(queryDeviceSql, null);
                while (queryCursor.moveToNext())
                {
                    int deviceId = queryCursor.getInt(0);
                    // Each device gets 20 alarm rows with num 0 to 19, names ending in 1 to 20
                    // without padding, and state 0; when no devices are stored, nothing is
                    // inserted.
                    int channel = 20;
                    for (int i = 0; i < channel; i++)
                    {
                        String prefixName = context.getString(R.string.fun_alarm_out);
                        String name = prefixName
                                + " "
                                + String.format(Locale.US, "%d", i + 1);
                        insertAlarmStatement.bindLong(1, deviceId);
                        insertAlarmStatement.bindLong(2, i);
                        insertAlarmStatement.bindString(3, name);
                        insertAlarmStatement.bindLong(4, 0);
                        insertAlarmStatement.execute();
                    }
                }
                queryCursor.close();
                db.setTransactionSuccessful(); // 标记事务成功运行
                // Reached only when every statement above has succeeded.
                db.setVersion(100);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * 升级到数据库版本101
     *
     * @param db
     */
    private void upgradeToVersion101(SQLiteDatabase db)
    {
        synchronized (DBHelper.instance())
        {
            int oldVersion = db.getVersion();
            String sql;
            String sql2;
            if (oldVersion >= 101)
            {
                return;
            }
            db.beginTransaction(); // 开始事务
            try
            {
                // Adds previewType and playbackType to devices; both default to 1 for existing and
                // new rows.
                sql = "ALTER TABLE " + Device.TAB_NAME + " ADD "
                        + Device.COL_PREVIEW_TYPE + " INTEGER default 1";
                sql2 = "ALTER TABLE " + Device.TAB_NAME + " ADD "
                        + Device.COL_PLAYBACK_TYPE + " INTEGER default 1";
                db.execSQL(sql);
                db.execSQL(sql2);
                db.setTransactionSuccessful(); // 标记事务成功运行
                db.setVersion(101);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * 升级到数据库版本102
     *
     * @param db
     */
    private void upgradeToVersion102(SQLiteDatabase db)
    {
        synchronized (DBHelper.instance())
        {
            int oldVersion = db.getVersion();
            if (oldVersion >= 102)
            {
                return;
            }
            db.beginTransaction(); // 开始事务
            try
            {
                // devicetype defaults to DEV_TYPE_IP, so devices stored before this step read as
                // IP mode; isSupportPreview and hasVTO default to 0.
                String sql = "ALTER TABLE " + Device.TAB_NAME + " ADD "
                        + Device.COL_DEV_TYPE + " INTEGER default "
                        + Device.DEV_TYPE_IP;
                String sql2 = "ALTER TABLE " + Device.TAB_NAME + " ADD "
                        + Device.COL_IS_PREVIEW + " INTEGER default 0";
                String sql3 = "ALTER TABLE " + Device.TAB_NAME + " ADD "
                        + Device.COL_HAS_VTO + " INTEGER default 0";
                db.execSQL(sql);
                db.execSQL(sql2);
                db.execSQL(sql3);
                // Channels gain previewno, which defaults to -1, and isVTO, which defaults to 0.
                String sql4 = "ALTER TABLE channels ADD previewno "
                        + "INTEGER default -1";
                String sql42 = "ALTER TABLE channels ADD isVTO "
                        + "INTEGER default 0";
                db.execSQL(sql4);
                db.execSQL(sql42);

                // 分组通道映射只保留每项"&"之前的部分
                String selectAllgroupSql = "select * from groups";
                Cursor gcursor = db.rawQuery(selectAllgroupSql, null);
                while (gcursor.moveToNext())
                {
                    StringBuffer newStr = new StringBuffer();
                    String channelStr = gcursor.getString(gcursor.getColumnIndex("channelMap"));
                    // Each comma-separated entry is cut at its first &: for example "3&1,5&2"
                    // becomes "3,5", and an entry without & stays as it is. A null channelMap
                    // throws, which rolls back this whole step and leaves the version at 101.
                    String[] splitCH = channelStr.split(",");
                    for(int i = 0,len = splitCH.length;i<len;i++)
                    {
                        String[] chSplitCh = splitCH[i].split("&");
                        if(i==0)
                        {
                            newStr.append(chSplitCh[0]);
                        }
                        else
                        {
                            newStr.append(","+chSplitCh[0]);
                        }
                    }
                    String updategsql = "UPDATE groups SET channelMap = ? WHERE id = ?";
                    SQLiteStatement statement = db.compileStatement(updategsql);
                    statement.bindString(1, newStr.toString());
                    // Column 0 is id, the first column declared in GROUP_SQL.
                    statement.bindLong(2, gcursor.getInt(0));
                    statement.execute();
                }
                gcursor.close();
                db.setTransactionSuccessful(); // 标记事务成功运行
                db.setVersion(102);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                db.endTransaction();
            }
        }
    }
}
