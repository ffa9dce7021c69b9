package com.mm.android.direct.db;

/**
 * Model of one row of the pushs table: an alarm type pushed for a channel.
 */
public class PushItem {

	private int id;
	private int channelId;
	private String type;
	private int pushType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}
}
