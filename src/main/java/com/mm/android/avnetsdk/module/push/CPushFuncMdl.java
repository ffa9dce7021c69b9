/*
 * Registers the client for pushed alarms by building one JSON params object from AV_IN_PushAlarm
 * and sending it as the F6 request "push.start" through CNewConfig.request. Stopping sends only
 * the register id as "push.stop". Each server address goes in as a nested {"addr", "port"} object
 * built by server. A JSONException during building is reported as AV_Illegal_Param. Any non-null
 * reply counts as success, and its content is not read.
 */
package com.mm.android.avnetsdk.module.push;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.config.CNewConfig;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this client with the device for pushed alarms (F6 "push.start") and removes the
 * registration ("push.stop"). Version 2 also carries the config name, app id and unanswered calls.
 */
public class CPushFuncMdl extends CFuncMdl {

	public boolean startPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam) {
		CDevice dev = check(hLoginID, inParam);
		if (dev == null) {
			return false;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("protocol", inParam.nProtocolVersion);
			// org.json's put removes the key when the value is null, so a null string field is
			// left out of the request.
			params.put("devId", inParam.strDevID);
			params.put("devName", inParam.strDevName);
			params.put("registerId", inParam.strRegisterId);
			JSONObject pushList = new JSONObject();
			// A null map still sends "pushList" as an empty object, so the key is always present.
			if (inParam.mapPushList != null) {
				for (Map.Entry<String, ArrayList<Integer>> entry : inParam.mapPushList.entrySet()) {
					// Each key maps to a JSON array of its integers. A null list is written as
					// JSONObject.NULL, because a plain null would remove the key.
					pushList.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : new JSONArray(entry.getValue()));
				}
			}
			params.put("pushList", pushList);
			params.put("period", inParam.nPeriodOfValidity);
			params.put("authServer", server(inParam.strAuthServerAddress, inParam.nAuthServerPort));
			params.put("pushServer", server(inParam.strPushServerAddress, inParam.nPushServerPort));
			params.put("pushServerMain", server(inParam.strPushServerAddressMain, inParam.nPushServerPortMain));
			params.put("developerEmail", inParam.strDeveloperEmail);
			params.put("developerPassword", inParam.strDeveloperPassword);
			// The extra fields go only with protocol 2 or higher; version 1 sends none of them.
			if (inParam.nProtocolVersion >= 2) {
				params.put("configName", inParam.strConfigName);
				params.put("appId", inParam.strAppID);
				params.put("noAnsweredNumbers", inParam.strNoAnsweredNumbers);
			}
		} catch (JSONException e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		return CNewConfig.request(dev, "push.start", params) != null;
	}

	public boolean stopPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarmStop inParam) {
		CDevice dev = check(hLoginID, inParam);
		if (dev == null) {
			return false;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("registerId", inParam.strRegisterID);
		} catch (JSONException e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		return CNewConfig.request(dev, "push.stop", params) != null;
	}

	/**
	 * put returns the same object, so the address and port chain onto the new object.
	 */
	private static JSONObject server(String strAddress, int nPort) throws JSONException {
		return new JSONObject().put("addr", strAddress).put("port", nPort);
	}
}
