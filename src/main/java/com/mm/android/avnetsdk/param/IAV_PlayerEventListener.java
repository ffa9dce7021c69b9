/*
 * Receives player and playback notifications, each tagged with the handle of the session it
 * concerns, except onRecordInfo, which carries a caller object, the searched time span and the
 * record files found.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.PlayEvent;

import java.util.List;

public interface IAV_PlayerEventListener {
	void onPlayEvent(AV_HANDLE hHandle, PlayEvent playEvent);

	void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight);

	void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate);

	void onFrameLost(AV_HANDLE hHandle);

	void onNotSupportedEncode(AV_HANDLE hHandle);

	int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam);

	void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo);

	void playBackFinish(AV_HANDLE hHandle);
}
