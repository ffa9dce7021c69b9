/*
 * Reasons a login fails, from a general error to connection, credential, lock, busy, user-count
 * and version problems.
 */
package com.mm.android.avnetsdk.param;

public enum AV_Login_ErrorCode {
	AV_Login_Error,
	AV_Login_Error_Connect,
	AV_Login_Error_Password,
	AV_Login_Error_UserName,
	AV_Login_Error_Timeout,
	AV_Login_Error_ReLogin,
	AV_Login_Error_Locked,
	AV_Login_Error_Blacklist,
	AV_Login_Error_DeviceBusy,
	AV_Login_Error_ExceedMaxUserNum,
	AV_Login_Error_Wrong_Version,
	AV_Login_Error_Wrong_NoSupport
}
