/*
 * getF6Config fetches a named config and returns the raw table unless the name is FlashLight,
 * which is unpacked into a FlashLight from the first table. setF6Config does the reverse: a
 * FlashLight value is packed into one JSON object, and anything else is sent as given.
 * getMemberNames picks the request from strMethod and returns the reply's name array as a
 * String[].
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.F6GetMemberNamesRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.entity.config.FlashLight;
import com.mm.android.avnetsdk.protocolstack.json.ListMethodRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * F6 configs converted by name ("FlashLight" → FlashLight, other names raw tables), and the
 * method / member name lists. FlashLight calls go through the device's synchronized path.
 */
class CF6Config {

	public boolean getF6Config(CDevice dev, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		// The FlashLight flag both selects the conversion below and is passed to getTable and
		// setTable.
		boolean bFlash = "FlashLight".equals(inParam.strCfgName);
		Object table = CNewConfig.getTable(dev, inParam.strMethod, inParam.strCfgName, inParam.nChannelID, bFlash);
		if (table == null) {
			return false;
		}
		if (!bFlash) {
			// Non-FlashLight configs are returned as the reply table with no conversion.
			outParam.value = table;
			return true;
		}
		try {
			// Only the first table is used. An empty reply makes the index throw, and that is
			// reported as -2.
			JSONObject obj = CF6TableConfig.tables(table)[0];
			FlashLight flashLight = new FlashLight();
			flashLight.enable = obj.optBoolean("Enable");
			flashLight.brightness = obj.optInt("Brightness");
			JSONArray days = obj.optJSONArray("TimeSection");
			// Without TimeSection, stuTimeSect keeps the value the new FlashLight starts with.
			if (days != null) {
				flashLight.stuTimeSect = CF6TableConfig.parseTimeSections(days);
			}
			outParam.value = flashLight;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			CManager.instance().setLastError(-2);
			return false;
		}
	}

	/** Always sends setConfig, whatever strMethod says (the FlashLight caller passes getConfig). */
	public boolean setF6Config(CDevice dev, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		Object table = inParam.value;
		// Values that are not FlashLight, such as tables from getF6Config, go to setTable
		// untouched.
		boolean bFlash = table instanceof FlashLight;
		if (bFlash) {
			FlashLight flashLight = (FlashLight) table;
			JSONObject obj = new JSONObject();
			try {
				obj.put("Enable", flashLight.enable);
				obj.put("Brightness", flashLight.brightness);
				obj.put("TimeSection", CF6TableConfig.timeSectionsToJSON(flashLight.stuTimeSect));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			table = obj;
		}
		return CNewConfig.setTable(dev, inParam.strCfgName, inParam.nChannelID, table, bFlash);
	}

	/** "System.listMethod" → params.method, otherwise configManager.getMemberNames → params.names. */
	public boolean getMemberNames(CDevice dev, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		int nSeq = SequenceHelper.getNextID();
		// The exact string "System.listMethod" selects the method list; any other strMethod asks
		// for the member names of strCfgName.
		boolean bList = "System.listMethod".equals(inParam.strMethod);
		IPDU req = bList ? new ListMethodRequest(nSeq, dev.getDevInfo().sessionId)
				: new F6GetMemberNamesRequest(null, inParam.strCfgName, nSeq, dev.getDevInfo().sessionId);
		F6CommonResponse rsp = new F6CommonResponse();
		if (!CNewConfig.pushF6(dev, req, rsp, nSeq, false)) {
			return false;
		}
		// A reply with no value or no array gives an empty result rather than a failure. For
		// example, names ["a","b"] gives a String[] of length 2.
		JSONArray names = rsp.value == null ? null : ((JSONObject) rsp.value).optJSONArray(bList ? "method" : "names");
		String[] ret = new String[names == null ? 0 : names.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = names.optString(i);
		}
		outParam.value = ret;
		return true;
	}
}
