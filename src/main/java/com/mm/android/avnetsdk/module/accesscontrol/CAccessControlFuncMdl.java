/*
 * Each public method turns its input into string key/value pairs and hands them to call. call
 * validates the handle and input with check, packs the pairs into a params object and sends it
 * through CNewConfig.request. A non-null reply counts as success, and only getCallState reads
 * anything from it.
 */
package com.mm.android.avnetsdk.module.accesscontrol;

import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.config.CNewConfig;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_AttachCallState;
import com.mm.android.avnetsdk.param.AV_IN_DetachCallState;
import com.mm.android.avnetsdk.param.AV_IN_Disconnect;
import com.mm.android.avnetsdk.param.AV_IN_GetCallState;
import com.mm.android.avnetsdk.param.AV_IN_OpenDoor;
import com.mm.android.avnetsdk.param.AV_OUT_AttachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_DetachCallState;
import com.mm.android.avnetsdk.param.AV_OUT_Disconnect;
import com.mm.android.avnetsdk.param.AV_OUT_GetCallState;
import com.mm.android.avnetsdk.param.AV_OUT_OpenDoor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Door station calls over F6 "accessControl.*". After attachCallState the device sends
 * callStateNotify packets, which the device's notify listener receives.
 */
public class CAccessControlFuncMdl extends CFuncMdl {

	public boolean openDoor(AV_HANDLE hLoginID, AV_IN_OpenDoor inParam, AV_OUT_OpenDoor outParam) {
		// Success only; the reply contents and outParam are not touched.
		return call(hLoginID, inParam, "accessControl.openDoor", "target", inParam == null ? null : inParam.target) != null;
	}

	public boolean getCallState(AV_HANDLE hLoginID, AV_IN_GetCallState inParam, AV_OUT_GetCallState outParam) {
		// inParam is checked only when outParam is non-null. A null outParam therefore passes null
		// to check, which fails with AV_Illegal_Param before outParam is written.
		JSONObject result = call(hLoginID, outParam == null ? null : inParam, "accessControl.getCallState", "target",
				inParam == null ? null : inParam.target, "callId", inParam == null ? null : inParam.callID);
		if (result == null) {
			return false;
		}
		// A reply without "state" leaves callState null rather than an empty string.
		outParam.callState = result.optString("state", null);
		return true;
	}

	public boolean attachCallState(AV_HANDLE hLoginID, AV_IN_AttachCallState inParam, AV_OUT_AttachCallState outParam) {
		return call(hLoginID, inParam, "accessControl.attachCallState", "target", inParam == null ? null : inParam.target) != null;
	}

	public boolean detachCallState(AV_HANDLE hLoginID, AV_IN_DetachCallState inParam, AV_OUT_DetachCallState outParam) {
		return call(hLoginID, inParam, "accessControl.detachCallState", "target", inParam == null ? null : inParam.target) != null;
	}

	public boolean vtoDisconnect(AV_HANDLE hLoginID, AV_IN_Disconnect inParam, AV_OUT_Disconnect outParam) {
		return call(hLoginID, inParam, "accessControl.disconnect", "target", inParam == null ? null : inParam.target,
				"callId", inParam == null ? null : inParam.callID) != null;
	}

	/** Sends method with the key/value pairs; the reply params, or null with the last error set. */
	private JSONObject call(AV_HANDLE hLoginID, Object inParam, String method, String... keyValues) {
		CDevice dev = check(hLoginID, inParam);
		if (dev == null) {
			return null;
		}
		JSONObject params = new JSONObject();
		try {
			// Walks the pairs two at a time; with an odd count the trailing key is dropped. In
			// org.json, a null value makes put remove the key, so a null target or callId is
			// simply left out.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				params.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// org.json throws here only for a null key, and every key passed by this class is a
			// literal.
			return null;
		}
		return CNewConfig.request(dev, method, params);
	}
}
