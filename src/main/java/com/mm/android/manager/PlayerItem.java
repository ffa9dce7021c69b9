package com.mm.android.manager;

import com.mm.android.direct.db.Channel;

/**
 * One channel handed to a player window, with whether that window is recording it.
 */
public class PlayerItem {

	private Channel channel;
	private boolean isRecording;

	public PlayerItem(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}
}
