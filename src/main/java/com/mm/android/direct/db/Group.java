package com.mm.android.direct.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model of one row of the groups table. The channel map keeps the order in which channels were
 * put: channel id to "device - channel" display name.
 */
public class Group {

	private int groupId;
	private String groupName;
	private Map<Integer, String> channelMap = new LinkedHashMap<Integer, String>();

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Map<Integer, String> getChannelMap() {
		return channelMap;
	}

	/** The channel ids in map order. */
	public List<Integer> getChannelIds() {
		return new ArrayList<Integer>(channelMap.keySet());
	}
}
