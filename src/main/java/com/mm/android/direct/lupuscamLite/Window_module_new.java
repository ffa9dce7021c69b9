/*
 * Holds per-window playback flags and a playback handle behind plain getters and setters, with no
 * logic of its own.
 */
package com.mm.android.direct.lupuscamLite;

import com.mm.android.avnetsdk.param.AV_HANDLE;

public class Window_module_new {	
	private boolean isPlaySuccess = false;
	
	private boolean isPlaying = false;
	
	private boolean isVTO = false;
	
	private AV_HANDLE playbackPlayer = null;

	/**
	 * Puts all four fields back to their initial values, so one instance can be reused for the
	 * next playback.
	 */
	public void init() {
		isPlaySuccess = false;
		isPlaying = false;
		isVTO = false;
		playbackPlayer = null;
	}
	
	public boolean isPlaySuccess() {
		return isPlaySuccess;
	}

	public void setPlaySuccess(boolean isPlaySuccess) {
		this.isPlaySuccess = isPlaySuccess;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public AV_HANDLE getPlaybackPlayer() {
		return playbackPlayer;
	}

	public void setPlaybackPlayer(AV_HANDLE playbackPlayer) {
		this.playbackPlayer = playbackPlayer;
	}

	public boolean isVTO() {
		return isVTO;
	}

	public void setVTO(boolean isVTO) {
		this.isVTO = isVTO;
	}
}
