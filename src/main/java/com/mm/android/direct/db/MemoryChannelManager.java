/*
 * Saves and restores one remembered split and channel list in the prechannels table. Reading
 * parses the stored comma-separated ids and keeps only ids for which ChannelManager still returns
 * a channel. Writing stores MemoryChannel's own joined text.
 */
package com.mm.android.direct.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class MemoryChannelManager {
	private static MemoryChannelManager memoryChannelManager;
	public static synchronized MemoryChannelManager instance(){
		if (memoryChannelManager == null) {
			memoryChannelManager = new MemoryChannelManager();
		}
		return memoryChannelManager;
	}
	
	
	public MemoryChannel getMemoryChannel(){
		synchronized (DBHelper.instance()) {
			MemoryChannel memoryChannel = null;
			List<Integer> channelIds = new ArrayList<Integer>();
			Cursor cursor = null;
			String sql = "SELECT * FROM prechannels";
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery(sql, null);
				while (cursor.moveToNext()) {
					memoryChannel = new MemoryChannel();
					// Reads columns by position, 1 as split and 2 as the id list, so this depends
					// on the table's column order. With several rows the last one wins, and an
					// empty table returns null.
					memoryChannel.setSplite(cursor.getInt(1));
					String channelMsg = cursor.getString(2);					
					// If parsing throws, e.g. on an empty or non-numeric list, the catch returns
					// this object with split set and the constructor's empty id list.
					channelIds = parseChannelMsg(channelMsg);
					memoryChannel.setChannelIds(channelIds);				
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return memoryChannel;			
		}

	}
	
	public boolean addMemoryChannel(MemoryChannel memoryChannel) {
		synchronized (DBHelper.instance()) {
		try {
			String sql = "INSERT INTO prechannels(split,memorymsg) VALUES(?,?)";
			DBHelper.instance().getDatabase().execSQL(sql, new Object[] { memoryChannel.getSplite(), memoryChannel.getMemoryMsg()});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;			
	}
	}
	public boolean upDateMemoryChannel(MemoryChannel memoryChannel) {
		synchronized (DBHelper.instance()) {
		try {
			// With no WHERE clause, every row is rewritten; on an empty table nothing changes, yet
			// true is returned.
			String sql = "UPDATE prechannels SET split=?, memorymsg=?";
			DBHelper.instance().getDatabase().execSQL(sql, new Object[] {memoryChannel.getSplite(), memoryChannel.getMemoryMsg()});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;			
	}
	}
	
	private List<Integer> parseChannelMsg(String channelMsg){
		synchronized (DBHelper.instance()) {
		List<Integer> channelIds = new ArrayList<Integer>();
		
		String[] idsMsg = channelMsg.split(",");
		for (int i = 0; i < idsMsg.length; i++) {
			// Calling trim lets " 4" parse, so "1, 4" yields 1 and 4.
			Integer channelId = Integer.parseInt(idsMsg[i].trim());
			
			// keep only channels that still exist
			if(ChannelManager.instance().getChannelByID(channelId) != null){
				channelIds.add(channelId);
			}
			
		}

		return channelIds;			
	}
	}

}
