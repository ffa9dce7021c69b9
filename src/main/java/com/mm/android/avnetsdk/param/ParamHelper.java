/*
 * Translates the numeric result code of a device's login reply into the SDK's AV_Login_ErrorCode
 * values, with the ProtocolDefine code table supplying the case labels.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

public class ParamHelper {
	/**
	 * Maps the login reply's result code ([9]) to the login error; unknown codes give
	 * AV_Login_Error.
	 */
	public static AV_Login_ErrorCode loginErrorConvert(int nResultCode) {
		// Codes that are not refusals also fall to the default, so LOGIN_OK (0),
		// LOGIN_PLATFORM_ACCESS (8) and LOGIN_MD5 (13) all give the generic AV_Login_Error; call
		// this only for a failed login. For example, 9 gives AV_Login_Error_ExceedMaxUserNum.
		switch (nResultCode) {
			case ProtocolDefine.LOGIN_ERR_PASSWORD:
				return AV_Login_ErrorCode.AV_Login_Error_Password;
			case ProtocolDefine.LOGIN_ERR_USERNAME:
				return AV_Login_ErrorCode.AV_Login_Error_UserName;
			case ProtocolDefine.LOGIN_ERR_TIMEOUT:
				return AV_Login_ErrorCode.AV_Login_Error_Timeout;
			case ProtocolDefine.LOGIN_ERR_RELOGIN:
				return AV_Login_ErrorCode.AV_Login_Error_ReLogin;
			case ProtocolDefine.LOGIN_ERR_LOCKED:
				return AV_Login_ErrorCode.AV_Login_Error_Locked;
			case ProtocolDefine.LOGIN_ERR_BLACKLIST:
				return AV_Login_ErrorCode.AV_Login_Error_Blacklist;
			case ProtocolDefine.LOGIN_ERR_BUSY:
				return AV_Login_ErrorCode.AV_Login_Error_DeviceBusy;
			case ProtocolDefine.LOGIN_ERR_MAXUSER:
				return AV_Login_ErrorCode.AV_Login_Error_ExceedMaxUserNum;
			case ProtocolDefine.LOGIN_ERR_VERSION:
				return AV_Login_ErrorCode.AV_Login_Error_Wrong_Version;
			case ProtocolDefine.LOGIN_ERR_NOSUPPORT:
				return AV_Login_ErrorCode.AV_Login_Error_Wrong_NoSupport;
			default:
				return AV_Login_ErrorCode.AV_Login_Error;
		}
	}
}
