package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.json.CM_ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.json.F6Request;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import org.json.JSONObject;

/**
 * Generic F6 config access (configManager.getConfig / setConfig with raw tables), and the F6
 * request/reply round trip that the other F6 users share.
 */
public class CNewConfig {

	/**
	 * Sends one F6 request and waits for the reply with the same id. On failure the last error is
	 * set: timeout, the translated return code, or -2 for result:false.
	 */
	static boolean pushF6(CDevice dev, IPDU req, F6CommonResponse rsp, int nSequenceID, boolean bFlashLight) {
		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		int nRet = bFlashLight ? dev.flashLightAsSequenceOperate(req, rsp, nSequenceID, nWaitTime)
				: dev.pushAsSequenceOperate(req, rsp, nSequenceID, nWaitTime);
		if (nRet < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (!rsp.bOK) {
			CManager.instance().setLastError(CManager.instance().translateErrorForF6(rsp.nRetCode));
			return false;
		}
		if (!rsp.bRetResult) {
			CManager.instance().setLastError(-2);
			return false;
		}
		return true;
	}

	/**
	 * Calls an F6 method and returns the reply's params (an empty object when it has none), or
	 * null with the last error set.
	 */
	public static JSONObject request(CDevice dev, String method, JSONObject params) {
		int nSeq = SequenceHelper.getNextID();
		F6CommonResponse rsp = new F6CommonResponse();
		if (!pushF6(dev, new F6Request(method, params, nSeq, dev.getDevInfo().sessionId), rsp, nSeq, false)) {
			return null;
		}
		return rsp.value != null ? (JSONObject) rsp.value : new JSONObject();
	}

	/** getConfig params: {"name"[, "channel"]}; channel -1 leaves "channel" out. */
	static JSONObject nameParams(String name, int nChannelID) {
		JSONObject params = new JSONObject();
		try {
			params.put("name", name);
			if (nChannelID != -1) {
				params.put("channel", nChannelID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	/** Reads a config table (a JSONObject or a JSONArray), or null with the last error set. */
	static Object getTable(CDevice dev, String method, String name, int nChannelID, boolean bFlashLight) {
		int nSeq = SequenceHelper.getNextID();
		F6CommonResponse rsp = new F6CommonResponse();
		F6Request req = new F6Request(method, nameParams(name, nChannelID), nSeq, dev.getDevInfo().sessionId);
		if (!pushF6(dev, req, rsp, nSeq, bFlashLight)) {
			return null;
		}
		Object table = rsp.value == null ? null : ((JSONObject) rsp.value).opt("table");
		if (table == null) {
			CManager.instance().setLastError(-2);
		}
		return table;
	}

	/** Writes a config table with configManager.setConfig. */
	static boolean setTable(CDevice dev, String name, int nChannelID, Object table, boolean bFlashLight) {
		int nSeq = SequenceHelper.getNextID();
		CM_ConfigSetRequest req = new CM_ConfigSetRequest(nChannelID, name, table, nSeq, dev.getDevInfo().sessionId);
		return pushF6(dev, req, new F6CommonResponse(), nSeq, bFlashLight);
	}

	public boolean getNewConfig(CDevice dev, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		String method = inParam.strMethod != null ? inParam.strMethod : "configManager.getConfig";
		Object table = getTable(dev, method, inParam.strCfgName, inParam.nChannelID, false);
		if (table == null) {
			return false;
		}
		outParam.value = table;
		return true;
	}

	public boolean setNewConfig(CDevice dev, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return setTable(dev, inParam.strCfgName, inParam.nChannelID, inParam.setBuffer, false);
	}
}
