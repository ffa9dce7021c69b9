/*
 * Passes WLAN get, set and search calls straight to the device as F6 methods. The caller's JSON
 * text becomes the params, and the reply's params come back as JSON text. Each public method only
 * picks the method name and hands off to transmit.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Transmit;
import com.mm.android.avnetsdk.param.AV_OUT_Transmit;

import org.json.JSONException;
import org.json.JSONObject;

/** WLAN get/set/search passed through as F6 calls: in.params JSON text → out.result JSON text. */
class CWLANConfig {

	public boolean getConfig(CDevice dev, AV_IN_Transmit inParam, AV_OUT_Transmit outParam) {
		return transmit(dev, "WLAN.getConfig", inParam, outParam);
	}

	public boolean setConfig(CDevice dev, AV_IN_Transmit inParam, AV_OUT_Transmit outParam) {
		return transmit(dev, "WLAN.setConfig", inParam, outParam);
	}

	public boolean search(CDevice dev, AV_IN_Transmit inParam, AV_OUT_Transmit outParam) {
		return transmit(dev, "WLAN.search", inParam, outParam);
	}

	private boolean transmit(CDevice dev, String method, AV_IN_Transmit inParam, AV_OUT_Transmit outParam) {
		JSONObject params;
		try {
			// Null params send an empty object, while text that cannot be parsed fails before
			// anything is sent.
			params = inParam.params == null ? new JSONObject() : new JSONObject(inParam.params);
		} catch (JSONException e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// When request returns null, it has already set the last error. A reply with no params
		// gives the result "{}".
		JSONObject result = CNewConfig.request(dev, method, params);
		if (result == null) {
			return false;
		}
		// A null outParam still sends the call; only the result is dropped.
		if (outParam != null) {
			outParam.result = result.toString();
		}
		return true;
	}
}
