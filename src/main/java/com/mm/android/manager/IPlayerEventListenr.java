/*
 * Callbacks that a player owner implements to hear of lost frames, frame-rate and resolution
 * changes, and playback position with download progress and speed. It also reports each play
 * result with its login error code and reconnect flag, status events, and streams whose encoding
 * is not supported.
 */
package com.mm.android.manager;

import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.direct.db.Channel;

/**
 * 播放器的事件回调
 */
public interface IPlayerEventListenr {
	void onFrameLost(int losedFrames);

	void onFrameRateChange(int oldFrameRate, int newFrameRate);

	void onPlayPosition(int player, int playBackDownProgress,
			int pos_velLowBits, int playBackDownSpeed);

	void onPlayResult(boolean success, int player, Channel channel,
			AV_Login_ErrorCode errorCode, boolean isReconnect);

	void onPlayStatus(PlayEvent eventType, int player);

	void onResolutionChange(int player, int windowWidth, int windowHeight);
	
	void onNotSupportedEncode(int player);

}
