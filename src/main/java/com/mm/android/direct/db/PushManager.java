/*
 * Reads push records from the pushs table and maps each one into a PushItem with its id, channel
 * id, type and push type. Records can be looked up by record id, by channel id together with type,
 * or by device id. Each lookup holds the DBHelper monitor, catches exceptions and closes its
 * cursor in finally, even when it returns early.
 */
package com.mm.android.direct.db;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

	private static PushManager pushManager ;
	
	public static synchronized PushManager instance() {
		if (pushManager == null) {
			pushManager = new PushManager();
		}
		return pushManager;
	}
	
	public boolean hasRecord() {
		synchronized (DBHelper.instance()) {
			Cursor cursor = null;
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery("SELECT count(*) FROM pushs", null);
				// count(*) gives exactly one row, so the first pass decides: a count of 5 returns
				// true and 0 returns false. The code after the loop runs only if no row came back,
				// and an exception gives false.
				while (cursor.moveToNext()) {
					int count = cursor.getInt(0);
					if (count > 0) {
						return true;
					} else {
						return false;
					}
				}
				Log.d("repush", "查询推送数据无记录");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;			
		}

	}
	
	public PushItem getPushItemByID(int id) {
		synchronized (DBHelper.instance()) {
			PushItem pushItem = null;
			Cursor cursor = null;
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery("SELECT * FROM pushs where id = ?", new String[]{String.valueOf(id)});
				// When several rows match, the item holds the last one; no match or an exception
				// returns null.
				while (cursor.moveToNext()) {
					pushItem = new PushItem();
					pushItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
					pushItem.setChannelId(cursor.getInt(cursor.getColumnIndex("channelId")));
					pushItem.setType(cursor.getString(cursor.getColumnIndex("type")));
					pushItem.setPushType(cursor.getInt(cursor.getColumnIndex("pushtype")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pushItem;			
		}
	}
	
	public PushItem getPushItemByChannelIDAndType(int channelID, String type) {
		synchronized (DBHelper.instance()) {
			PushItem pushItem = null;
			Cursor cursor = null;
			try {
				// Binds both the channel id and the type as arguments, so the type string is
				// compared as a value.
				cursor = DBHelper.instance().getDatabase().rawQuery("SELECT * FROM pushs where channelId = ? and type = ?", new String[]{String.valueOf(channelID), type});
				while (cursor.moveToNext()) {
					pushItem = new PushItem();
					pushItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
					pushItem.setChannelId(cursor.getInt(cursor.getColumnIndex("channelId")));
					pushItem.setType(cursor.getString(cursor.getColumnIndex("type")));
					pushItem.setPushType(cursor.getInt(cursor.getColumnIndex("pushtype")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pushItem;			
		}

	}
	
	/**
	 *根据设备id获取相关的推送对象 
	 *@param did 设备id
	 *@return 相关的推送对象
	 */
	public List<PushItem> getPushItemsByDid(int did) {
		synchronized (DBHelper.instance()) {
			List<PushItem> pushItems = new ArrayList<PushItem>();
			// Selects only the four columns read below, so getColumnIndex finds each one. deviceId
			// is used as the filter but is not copied into the item.
			String sql = "SELECT id, channelId,type,pushtype FROM pushs WHERE deviceId = ?";
			Cursor cursor = null;
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery(sql, new String[]{String.valueOf(did)});
				while (cursor.moveToNext()) {
					PushItem pushItem = new PushItem();
					pushItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
					pushItem.setChannelId(cursor.getInt(cursor.getColumnIndex("channelId")));
					pushItem.setType(cursor.getString(cursor.getColumnIndex("type")));
					pushItem.setPushType(cursor.getInt(cursor.getColumnIndex("pushtype")));
					// An exception partway through returns the items already added, so a failed
					// read looks like a shorter list.
					pushItems.add(pushItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pushItems;			
		}

	}
}
