/*
 * Stores named groups of channels in the groups table and turns each row into a Group whose
 * channel map holds display labels. Saving writes the map's keys as a comma-separated id list in
 * the channelMap column. Loading splits that list and looks up each id's channel and device names
 * to rebuild the map, so the two private helpers form a round trip. Every method runs while
 * holding the DBHelper instance's monitor, which serializes these calls with any other code that
 * locks that object.
 */
package com.mm.android.direct.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupManager {
    public static final int TYPE_ADD = 0x01;
    public static final int TYPE_UPDATE = 0x02;
	
	private static GroupManager groupManager;
	/**
	 * Builds the shared manager on the first call; the method is synchronized on the class, so two
	 * first callers cannot create two instances.
	 */
	public static synchronized GroupManager instance(){
		if (groupManager == null) {
			groupManager = new GroupManager();
		}
		return groupManager;
	}
	
	/**
	 * get all groups
	 * @return
	 */
	public List<Group> getAllGroups() {
		synchronized (DBHelper.instance()) {
			List<Group> groups = new ArrayList<Group>();
			String sql = "select * from groups";
			Cursor cursor = DBHelper.instance().getDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				String groupName = cursor.getString(cursor.getColumnIndex("name"));
				int groupId = cursor.getInt(cursor.getColumnIndex("id"));
				Group group = new Group();
				group.setGroupId(groupId);
				group.setGroupName(groupName);
				String str = cursor.getString(cursor.getColumnIndex("channelMap"));
				// Runs one query per listed channel while this lock is held; re-entering the same
				// monitor in the helper is allowed in Java.
				setGroupChannelMap(group, str);

								
				groups.add(group);
			}
			cursor.close();
			return groups;
		}
	}
	
	/**
	 * get group by group id
	 * @param groupid
	 * @return
	 */
	public Group getGroupById(int groupid) {
		synchronized (DBHelper.instance()) {
			Group group = null;
			Cursor cursor = null;
			try {
				cursor = DBHelper.instance().getDatabase().rawQuery("SELECT * FROM groups where id = ?", new String[]{String.valueOf(groupid)});
				// If several rows match, the last one read wins. No match, or any exception,
				// leaves the result null, and finally closes the cursor in every case.
				while (cursor.moveToNext()) {
					group = new Group();
					group.setGroupId(cursor.getInt(cursor.getColumnIndex("id")));
					group.setGroupName(cursor.getString(cursor.getColumnIndex("name")));
					String str = cursor.getString(cursor.getColumnIndex("channelMap"));
					setGroupChannelMap(group, str);									
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return group;			
		}

	}
	
	public boolean addGroup(Group group) {
		synchronized (DBHelper.instance()) {
				String sql = "INSERT INTO groups(%s,%s) VALUES(?,?)";
				sql = String.format(Locale.US, sql, "name","channelMap");
				// Only name and channelMap are written, so the id comes from the table. An error
				// from execSQL propagates to the caller, so true only means the statement ran.
				DBHelper.instance().getDatabase().execSQL(sql, new Object[] { group.getGroupName(), getStringFromMap(group) });
				return true;
		}
	}
	
	/**
	 * update group info
	 * @param group
	 * @return
	 */
	public boolean updateGroup(Group group) {
		synchronized (DBHelper.instance()) {
				String sql = "UPDATE groups SET %s=?, %s=? where %s=?";
				sql = String.format(Locale.US, sql, "name","channelMap", "id");
				// The row is chosen by the group's id; if no row has that id, nothing changes and
				// true is still returned.
				DBHelper.instance().getDatabase().execSQL(sql, new Object[] { group.getGroupName(), getStringFromMap(group), group.getGroupId() });
				return true;
		}
	}
	
	/**
	 * delete group by group id
	 * @param groupid
	 * @return
	 */
	public boolean delGroupById(int groupid) {
		synchronized (DBHelper.instance()) {
				String sql = "DELETE FROM %s where %s=?";
				sql = String.format(Locale.US, sql, "groups", "id");
				DBHelper.instance().getDatabase().execSQL(sql, new String[]{String.valueOf(groupid)});
				return true;
		}
	}

	
	/**
	 * Validata group name
	 * @param groupName
	 * @return
	 */
	public boolean volidateGroupName(String groupName) {
		synchronized (DBHelper.instance()) {
				boolean vaild = true;
				String sql = "SELECT id FROM groups WHERE name = ?";
				Cursor cursor = DBHelper.instance().getDatabase().rawQuery(sql, new String[]{groupName});
				// The name must match exactly, and true means no group uses it yet: adding a
				// second "Lobby" returns false.
				if (cursor.getCount() > 0) {
					vaild = false;
				}
				cursor.close();
				return vaild;
		}
	}
	
	
	/**
	 * set the values of ChannelMap
	 * @param group
	 * @param str
	 */
	private void setGroupChannelMap(Group group, String str) {
		synchronized (DBHelper.instance()) {
			String[] channelIds = null;
			int len = 0;
			// An empty string leaves len at 0, so a group saved with no channels loads with an
			// empty map.
			if(!"".equals(str)){
				channelIds = str.split(",");
				len = channelIds.length;
			}
			
			for(int i = 0;i < len; i++){
				int channelId = Integer.valueOf(channelIds[i]);
				String groupChannelSQL = "SELECT c.name,d.devicename FROM channels c,devices d WHERE d.id = c.did AND c.id = "+channelId;
				Cursor cursor2 = DBHelper.instance().getDatabase().rawQuery(groupChannelSQL, null);
				while(cursor2.moveToNext()){
					// The label is the device name, " - ", then the channel name, e.g. "Front -
					// Cam1". An id with no matching channel and device row adds nothing, so ids of
					// deleted channels drop out of the map.
					String perviewName = cursor2.getString(1)+" - "+cursor2.getString(0);
					group.getChannelMap().put(channelId, perviewName);									
				}
				cursor2.close();
			}
		}
	}
	/**
	 * get the str value of channelMap
	 * @param group
	 * @return
	 */
	private String getStringFromMap(Group group) {
		synchronized (DBHelper.instance()) {
			StringBuffer groupStr = new StringBuffer();
			Iterator<Map.Entry<Integer, String>> itr = group.getChannelMap().entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<Integer, String> entry = itr.next();
				int channdelId = entry.getKey();
				// A comma goes only between ids: keys 3 and 7 give "3,7", and an empty map gives
				// "", which loads back as no channels.
				if(groupStr.length() <= 0){
					groupStr.append(String.valueOf(channdelId));
				}else{
					groupStr.append(","+String.valueOf(channdelId));
				}
			}		
			return groupStr.toString();	
		}

	}

}
