/*
 * Handles two operations for the logged-in user. The rights query maps an AuthType to a right name
 * and sends it with the channel as the F6 request "userManager.queryRight", then reads the boolean
 * "hasRight". The password change builds a binary UAModifyUserPWRequest from the login's username
 * and the three passwords. It then maps byte 8 of the reply header to AV_ModifyPW_ErrorCode by
 * position.
 */
package com.mm.android.avnetsdk.module.userinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.config.CNewConfig;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_ModifyPW;
import com.mm.android.avnetsdk.param.AV_IN_OperateAccount;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_ModifyPW_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_OperateAccount;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.E_AccountType;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ModuleResponse;
import com.mm.android.avnetsdk.protocolstack.UAModifyUserPWRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Rights of the logged-in user (F6 "userManager.queryRight") and changing its password. */
public class CUserInfoFuncMdl extends CFuncMdl {
	/** Type byte of the password change request. */
	private static final int MODIFY_PW_TYPE = 1;

	/** false means the query itself failed; the answer is in bHasPermission. */
	public boolean queryUserInfo(AV_HANDLE hLoginID, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		CDevice dev = check(hLoginID, inParam, outParam);
		if (dev == null) {
			return false;
		}
		String right;
		// A null authTpe, and any type not listed here, are asked about as "RecordConf".
		switch (inParam.authTpe == null ? AuthType.RECORDCONF : inParam.authTpe) {
			case REPLAY:
				right = "Replay";
				break;
			case ALARMCONF:
				right = "AlarmConf";
				break;
			case ENCODECONF:
				right = "EncodeConf";
				break;
			default:
				right = "RecordConf";
				break;
		}
		JSONObject params;
		try {
			// The channel is sent with every right, not only with Replay.
			params = new JSONObject().put("right", right).put("channel", inParam.nChanneID);
		} catch (JSONException e) {
			// A build failure returns false without setting a last error.
			return false;
		}
		JSONObject result = CNewConfig.request(dev, "userManager.queryRight", params);
		if (result == null) {
			return false;
		}
		// A missing "hasRight" key reads as false, so an incomplete reply looks like "no
		// permission", not like a failure.
		outParam.bHasPermission = result.optBoolean("hasRight");
		return true;
	}

	/** true whenever the device answered; the outcome is in errorCode. */
	public boolean operateAccount(AV_HANDLE hLoginID, AV_IN_OperateAccount inParam, AV_OUT_OperateAccount outParam) {
		CDevice dev = check(hLoginID, inParam, outParam);
		if (dev == null) {
			return false;
		}
		// Only MODIFY_PASSWORD with an AV_IN_ModifyPW value is accepted; instanceof also rejects a
		// null value.
		if (inParam.accountTpe != E_AccountType.MODIFY_PASSWORD || !(inParam.value instanceof AV_IN_ModifyPW)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		AV_IN_ModifyPW pw = (AV_IN_ModifyPW) inParam.value;
		UAModifyUserPWRequest req = new UAModifyUserPWRequest(MODIFY_PW_TYPE);
		// The account name comes from the login, so only the logged-in user's password can be
		// changed.
		req.accountName = dev.getUsername();
		req.oldPassword = pw.oldPassword;
		req.newPassword = pw.newPassword;
		req.checkPassword = pw.checkPassword;
		ModuleResponse rsp = request(dev, OpType.REQ_MODIFY_PW, req, new ModuleResponse());
		if (rsp == null) {
			return false;
		}
		// The mask reads the byte as unsigned, so 0xFF becomes 255 instead of -1 and cannot index
		// the array with a negative number.
		int nResult = rsp.m_header[8] & 0xff;
		AV_ModifyPW_ErrorCode[] codes = AV_ModifyPW_ErrorCode.values();
		// The byte selects the enum constant by position: 0 gives AV_ModifyPW_OK, 3 gives
		// AV_ModifyPW_Password_NotMatched, and 20 is past the 8 values, so it gives
		// AV_ModifyPW_Error.
		outParam.errorCode = nResult < codes.length ? codes[nResult] : AV_ModifyPW_ErrorCode.AV_ModifyPW_Error;
		return true;
	}
}
