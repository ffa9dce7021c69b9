/*
 * Turns playback requests into CPlayBack sessions, and each session is itself the AV_HANDLE given
 * back to the caller. Playback by time first validates the login, the time window and the channel.
 * It then queries the device's records for that window and starts the session with them. Local
 * file playback needs only a path and runs with no device. Every control method turns the handle
 * back into a session through get, so a handle that is not a CPlayBack sets AV_Invalid_Handle and
 * the call does nothing.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.RecordFileInfo;

import java.util.List;

/** Playback of device records by time, of local files, and its controls. */
public class CPlayBackFuncMdl extends CFuncMdl {

	/** The handle, or null with the last error set (AV_NO_Record when the window has no record). */
	public AV_HANDLE playBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime inParam, Object outParam) {
		// The ternaries keep a null inParam from being dereferenced before check has looked at it,
		// so a null input reaches check as null fields instead of throwing here.
		CDevice dev = check(hLoginID, inParam, inParam == null ? null : inParam.stuStartTime,
				inParam == null ? null : inParam.stuEndTime);
		if (dev == null) {
			return null;
		}
		// The channel must lie in [0, channelcount); with 4 channels, IDs 0 to 3 pass and 4 or -1
		// fail with AV_Illegal_Param.
		if (inParam.nChannelID < 0 || inParam.nChannelID >= dev.getDevInfo().channelcount) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		List<RecordFileInfo> records = CPlayBack.queryRecords(dev, inParam);
		// A failed record query ends the call without setting a new last error here.
		if (records == null) {
			return null;
		}
		CPlayBack playBack = new CPlayBack(dev);
		// The session is handed out only if it started; otherwise it is dropped and null is
		// returned.
		return playBack.startByTime(inParam, records) ? playBack : null;
	}

	public AV_HANDLE playBackByFile(AV_IN_PlayBackByFile inParam, AV_OUT_PlayBackByFile outParam) {
		if (inParam == null || inParam.FilePath == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		// There is no device for a local file, so the session is built with a null device.
		CPlayBack playBack = new CPlayBack(null);
		return playBack.startByFile(inParam) ? playBack : null;
	}

	public void stopPlayBack(AV_HANDLE hPlayBack) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack != null) {
			playBack.stop();
		}
	}

	public void pausePlayBack(AV_HANDLE hPlayBack, AV_IN_Pause inParam, Object outParam) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack != null && inParam != null) {
			playBack.pause(inParam.bPause);
		}
	}

	/** 0 = done, 2 = outside the records, -1 = failed. */
	public int seekPlayBack(AV_HANDLE hPlayBack, AV_IN_Seek inParam, Object outParam) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack == null || inParam == null || inParam.stuPlayPos == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return -1;
		}
		return playBack.seek(inParam.stuPlayPos);
	}

	public void setPlaySpeed(AV_HANDLE hPlayBack, int nStep) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack != null) {
			playBack.setPlaySpeed(nStep);
		}
	}

	public int getPlaySpeed(AV_HANDLE hPlayBack) {
		CPlayBack playBack = get(hPlayBack);
		// An unknown handle reports speed 1 instead of an error value, although get has still set
		// AV_Invalid_Handle.
		return playBack != null ? playBack.getPlaySpeed() : 1;
	}

	public void playOneFrame(AV_HANDLE hPlayBack) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack != null) {
			playBack.playOneFrame();
		}
	}

	public void setPlayOneFrameMode(AV_HANDLE hPlayBack, boolean bOneFrame) {
		CPlayBack playBack = get(hPlayBack);
		if (playBack != null) {
			playBack.setPlayOneFrameMode(bOneFrame);
		}
	}

	public void startDownloadFile(AV_HANDLE hPlayBack, RecordFileInfo fileInfo) {
		CPlayBack playBack = get(hPlayBack);
		// A download starts only on a picture-mode session; on any other session the request is
		// ignored and no error is set.
		if (playBack != null && fileInfo != null && playBack.isPictureMode()) {
			playBack.startDownloadFile(fileInfo);
		}
	}

	private CPlayBack get(AV_HANDLE hPlayBack) {
		// instanceof is also false for null, so a null handle takes this error path.
		if (!(hPlayBack instanceof CPlayBack)) {
			CManager.instance().setLastError(AVNetSDK.AV_Invalid_Handle);
			return null;
		}
		return (CPlayBack) hPlayBack;
	}
}
