/*
 * Apps call AV_Startup and can confirm readiness with AV_SDKInit. AV_Login then returns a device
 * handle that every device-level call takes as hLoginID. AV_RealPlay, AV_PlayBackByTime,
 * AV_PlayBackByFile and AV_StartTalk return stream handles for their own stop and control calls.
 * Each method fetches the manager singleton anew and forwards its arguments unchanged to one
 * module, so results and error codes come from those modules. Record, snapshot, scaling, rendering
 * and audio calls first test the handle's class: a CPlayBack handle serves the call itself, and
 * anything else goes to the real-play module, except that audio rejects other classes.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.playback.CPlayBack;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_AttachCallState;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_IN_DetachCallState;
import com.mm.android.avnetsdk.param.AV_IN_Disconnect;
import com.mm.android.avnetsdk.param.AV_IN_GetCallState;
import com.mm.android.avnetsdk.param.AV_IN_GetDeviceInfo;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_OpenDoor;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_AttachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_OUT_DetachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_Disconnect;
import com.mm.android.avnetsdk.param.AV_OUT_GetCallState;
import com.mm.android.avnetsdk.param.AV_OUT_GetDeviceInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_OpenDoor;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnewnetsdk.LogicControler;

/**
 * Static entry points of the SDK. Each call hands on to the CManager module that does the work;
 * a failed call leaves its reason for AV_GetLastError on the calling thread.
 */
public class AVNetSDK {
	/**
	 * Negative codes stored through setLastError and read back by AV_GetLastError. This class sets
	 * AV_Illegal_Param itself, and the module base also uses AV_Illegal_Param, AV_DEV_DISCONNECT
	 * and AV_NET_WAIT_TIMEOUT.
	 */
	public static final int AV_Illegal_Param = -101;
	public static final int AV_Invalid_Handle = -102;
	public static final int AV_DEV_DISCONNECT = -103;
	public static final int AV_DEV_HAVE_LOGOUT = -104;
	public static final int AV_NET_WAIT_TIMEOUT = -105;
	public static final int AV_NO_PERMISSION = -106;
	public static final int AV_CAN_NOT_SET_NOW = -107;
	public static final int AV_Unsupport_Error = -108;
	public static final int AV_OUT_OF_MEMORY = -109;
	public static final int AV_NO_Record = -110;
	public static final int AV_ALARM_OUT_NULL = -111;
	public static final int AV_ALARM_NOT_SUPPORT = -112;

	/**
	 * Looks the singleton up on every call, so the facade holds no module references of its own.
	 */
	private static CManager mgr() {
		return CManager.instance();
	}

	public static boolean AV_SDKInit() {
		// Reports the manager's init flag, the same flag AV_Login tests before it attempts a
		// login.
		return mgr().getInit();
	}

	public static boolean AV_Startup(String strPackageName) {
		return mgr().startup();
	}

	public static void AV_SetLogicControler(LogicControler logicControler) {
		mgr().setLogicControler(logicControler);
	}

	public static void AV_Cleanup() {
		mgr().cleanup();
	}

	/** Read-and-clear, per thread; 0 when nothing failed. */
	public static int AV_GetLastError() {
		return mgr().getLastError();
	}

	public static AV_HANDLE AV_Login(AV_IN_Login inParam, AV_OUT_Login outParam) {
		// Before the SDK is initialised, login fails through outParam instead of the last error:
		// emErrorCode becomes AV_Login_Error and no handle is returned, so outParam must not be
		// null here.
		if (!mgr().getInit()) {
			outParam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			return null;
		}
		// The returned handle is the hLoginID expected by the device-level calls below and by
		// AV_Logout.
		return mgr().getDeviceMdl().login(inParam, outParam);
	}

	public static void AV_Logout(AV_HANDLE hLoginID) {
		// Logout takes the handle from AV_Login, and its outcome is not reported to the caller.
		mgr().getDeviceMdl().logout(hLoginID);
	}

	public static AV_HANDLE AV_RealPlay(AV_HANDLE hLoginID, AV_IN_RealPlay inParam, AV_OUT_RealPlay outParam) {
		// The returned handle is what AV_StopRealPlay and the record, snapshot and audio calls
		// accept.
		return mgr().getReaplayMdl().startRealPlay(hLoginID, inParam, outParam);
	}

	public static boolean AV_StopRealPlay(AV_HANDLE hRealPlay) {
		return mgr().getReaplayMdl().stopRealPlay(hRealPlay);
	}

	public static boolean AV_StartRecord(AV_HANDLE hHandle, AV_IN_StartRecord inParam, AV_OUT_StartRecord outParam) {
		// A playback handle records its own stream; every other handle, null included, is passed
		// to the real-play module, which does its own checking.
		if (hHandle instanceof CPlayBack) {
			return ((CPlayBack) hHandle).startRecord(inParam, outParam);
		}
		return mgr().getReaplayMdl().startRecord(hHandle, inParam, outParam);
	}

	public static boolean AV_StopRecord(AV_HANDLE hHandle) {
		if (hHandle instanceof CPlayBack) {
			return ((CPlayBack) hHandle).stopRecord();
		}
		return mgr().getReaplayMdl().stopRecord(hHandle);
	}

	public static boolean AV_SnapPicture(AV_HANDLE hHandle, String strFileName, int nQuality) {
		// Same dispatch as AV_StartRecord: the file name and nQuality reach the playback handle or
		// the real-play module unchanged.
		if (hHandle instanceof CPlayBack) {
			return ((CPlayBack) hHandle).snapPicture(strFileName, nQuality);
		}
		return mgr().getReaplayMdl().snapPicture(hHandle, strFileName, nQuality);
	}

	public static void AV_EnableImageScale(AV_HANDLE hHandle, boolean bScale) {
		// Returns nothing, so a caller cannot tell whether the handle was accepted.
		if (hHandle instanceof CPlayBack) {
			((CPlayBack) hHandle).enableImageScale(bScale);
		} else {
			mgr().getReaplayMdl().enableImageScale(hHandle, bScale);
		}
	}

	public static void AV_EnableRender(AV_HANDLE hHandle, boolean bRender) {
		if (hHandle instanceof CPlayBack) {
			((CPlayBack) hHandle).enableRender(bRender);
		} else {
			mgr().getReaplayMdl().enableRender(hHandle, bRender);
		}
	}

	public static boolean AV_OpenAudio(AV_HANDLE hHandle) {
		// Only playback and real-play handles have audio. Any other value, including null because
		// instanceof is false for null, ends with AV_Illegal_Param and false.
		if (hHandle instanceof CPlayBack) {
			return ((CPlayBack) hHandle).openAudio();
		}
		if (hHandle instanceof CRealPlay) {
			return ((CRealPlay) hHandle).openAudio();
		}
		mgr().setLastError(AV_Illegal_Param);
		return false;
	}

	public static boolean AV_CloseAudio(AV_HANDLE hHandle) {
		if (hHandle instanceof CPlayBack) {
			return ((CPlayBack) hHandle).closeAudio();
		}
		if (hHandle instanceof CRealPlay) {
			return ((CRealPlay) hHandle).closeAudio();
		}
		mgr().setLastError(AV_Illegal_Param);
		return false;
	}

	public static boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat inParam, AV_OUT_TalkFormat outParam) {
		// Talk formats are fetched by the config module rather than by the talk module that
		// AV_StartTalk uses.
		return mgr().getConfigMdl().AV_QueryTalkFormat(hLoginID, inParam, outParam);
	}

	public static AV_HANDLE AV_StartTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam, AV_OUT_Talk outParam) {
		// The talk handle returned here is the one AV_StopTalk takes.
		return mgr().getTalkMdl().startTalk(hLoginID, inParam, outParam);
	}

	public static void AV_StopTalk(AV_HANDLE hTalk) {
		mgr().getTalkMdl().stopTalk(hTalk);
	}

	public static boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// Get and set take the same AV_IN_Config/AV_OUT_Config pair and go to the same config
		// module.
		return mgr().getConfigMdl().AV_GetDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return mgr().getConfigMdl().AV_SetDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		// The Ex variants use AV_IN_NewConfigEx/AV_OUT_NewConfigEx, the pair that CEncodeConfig
		// reads and fills for the Encode config.
		return mgr().getConfigMdl().AV_GetNewDeviceConfigEx(hLoginID, inParam, outParam);
	}

	public static boolean AV_SetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		return mgr().getConfigMdl().AV_SetNewDeviceConfigEx(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetConfigCaps(AV_HANDLE hLoginID, AV_IN_ConfigCaps inParam, AV_OUT_ConfigCaps outParam) {
		return mgr().getConfigMdl().AV_GetConfigCaps(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetAlarmCaps(AV_HANDLE hLoginID, AV_IN_AlarmCaps inParam, AV_OUT_AlarmCaps outParam) {
		return mgr().getConfigMdl().AV_GetAlarmCaps(hLoginID, inParam, outParam);
	}

	public static boolean AV_QuerrySystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		return mgr().getSysInfoMdl().getSystemInfo(hLoginID, inParam, outParam);
	}

	public static boolean AV_QuerryUserInfo(AV_HANDLE hLoginID, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		return mgr().getUserInfoMdl().queryUserInfo(hLoginID, inParam, outParam);
	}

	public static boolean AV_OperateAccount(AV_HANDLE hLoginID, AV_IN_OperateAccount inParam, AV_OUT_OperateAccount outParam) {
		return mgr().getUserInfoMdl().operateAccount(hLoginID, inParam, outParam);
	}

	public static boolean AV_IOControl(AV_HANDLE hLoginID, AV_IN_IOControl inParam) {
		// Output switching has no out param; the boolean is the only result, and the state is read
		// back through AV_QueryIOControlState.
		return mgr().getIOCtrMdl().ioControl(hLoginID, inParam);
	}

	public static boolean AV_QueryIOControlState(AV_HANDLE hLoginID, AV_IN_QueryIOControlState inParam,
			AV_OUT_QueryIOControlState outParam) {
		return mgr().getIOCtrMdl().queryIOControlState(hLoginID, inParam, outParam);
	}

	public static boolean AV_ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ inParam, AV_OUT_PTZ outParam) {
		return mgr().getCtrlMdl().controlPTZ(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetCallState(AV_HANDLE hLoginID, AV_IN_GetCallState inParam, AV_OUT_GetCallState outParam) {
		// Call-state, disconnect and door calls all go to the access-control module; methods of
		// the same names in CAccessControlFuncMdl send accessControl.* requests.
		return mgr().getAccessControlMdl().getCallState(hLoginID, inParam, outParam);
	}

	public static boolean AV_AttachCallState(AV_HANDLE hLoginID, AV_IN_AttachCallState inParam, AV_OUT_AttachCallState outParam) {
		return mgr().getAccessControlMdl().attachCallState(hLoginID, inParam, outParam);
	}

	public static boolean AV_DetacgCallState(AV_HANDLE hLoginID, AV_IN_DetachCallState inParam, AV_OUT_DetachCallState outParam) {
		return mgr().getAccessControlMdl().detachCallState(hLoginID, inParam, outParam);
	}

	public static boolean AV_VTODisconnect(AV_HANDLE hLoginID, AV_IN_Disconnect inParam, AV_OUT_Disconnect outParam) {
		return mgr().getAccessControlMdl().vtoDisconnect(hLoginID, inParam, outParam);
	}

	public static boolean AV_OpenDoor(AV_HANDLE hLoginID, AV_IN_OpenDoor inParam, AV_OUT_OpenDoor outParam) {
		return mgr().getAccessControlMdl().openDoor(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetRemoteDeviceInfo(AV_HANDLE hLoginID, AV_IN_GetDeviceInfo inParam, AV_OUT_GetDeviceInfo outParam) {
		return mgr().getRemoteDeviceFuncMdl().getRemoteDeviceInfo(hLoginID, inParam, outParam);
	}

	public static boolean AV_StartPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam) {
		// Push alarm start and stop both take the login handle rather than a handle of their own.
		return mgr().getPushMdl().startPushAlarm(hLoginID, inParam, outParam);
	}

	public static boolean AV_StopPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarmStop inParam) {
		return mgr().getPushMdl().stopPushAlarm(hLoginID, inParam);
	}

	public static AV_HANDLE AV_PlayBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime inParam, Object outParam) {
		// By-time playback needs the login handle, and the handle it returns drives the stop,
		// pause, seek, speed, frame and download calls below.
		return mgr().getPlaybakMdl().playBackByTime(hLoginID, inParam, outParam);
	}

	public static AV_HANDLE AV_PlayBackByFile(AV_IN_PlayBackByFile inParam, AV_OUT_PlayBackByFile outParam) {
		// By-file playback takes no login handle, only the in and out params.
		return mgr().getPlaybakMdl().playBackByFile(inParam, outParam);
	}

	public static void AV_StopPlayBack(AV_HANDLE hPlayBack) {
		mgr().getPlaybakMdl().stopPlayBack(hPlayBack);
	}

	public static void AV_PausePlayBack(AV_HANDLE hPlayBack, AV_IN_Pause inParam, Object outParam) {
		mgr().getPlaybakMdl().pausePlayBack(hPlayBack, inParam, outParam);
	}

	public static int AV_SeekPlayBack(AV_HANDLE hPlayBack, AV_IN_Seek inParam, Object outParam) {
		// Besides AV_getPlaySpeed, this is the only playback control that returns a value; its int
		// comes straight from the playback module.
		return mgr().getPlaybakMdl().seekPlayBack(hPlayBack, inParam, outParam);
	}

	public static void AV_SetPlaySpeed(AV_HANDLE hPlayBack, int nStep) {
		// nStep goes to the playback module unchanged; this layer applies no range to it.
		mgr().getPlaybakMdl().setPlaySpeed(hPlayBack, nStep);
	}

	public static int AV_getPlaySpeed(AV_HANDLE hPlayBack) {
		return mgr().getPlaybakMdl().getPlaySpeed(hPlayBack);
	}

	public static void AV_PlayOneFrame(AV_HANDLE hPlayBack) {
		mgr().getPlaybakMdl().playOneFrame(hPlayBack);
	}

	public static void AV_SetPlayOneFrameMode(AV_HANDLE hPlayBack, boolean bOneFrame) {
		mgr().getPlaybakMdl().setPlayOneFrameMode(hPlayBack, bOneFrame);
	}

	public static void AV_StartDownloadFile(AV_HANDLE hPlayBack, RecordFileInfo fileInfo) {
		// Download is started on an existing playback handle, using the chosen file's
		// RecordFileInfo.
		mgr().getPlaybakMdl().startDownloadFile(hPlayBack, fileInfo);
	}
}
