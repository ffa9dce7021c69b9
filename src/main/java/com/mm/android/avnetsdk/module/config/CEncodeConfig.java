/*
 * Encode reads are sent as configManager.getConfig with a fresh sequence number and the session
 * id, and the reply parser fills a List<Encode>. Writes serialise that list against the device's
 * channel count and send a CM_ConfigSetRequest. Caps queries ask for the "Main" stream and copy
 * each returned caps object into an EncodeCapabilities, up to the fixed number of format slots it
 * holds.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.json.CM_ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.json.CM_GetConfigEncodeResponse;
import com.mm.android.avnetsdk.protocolstack.json.EM_GetConfigCapsRequest;
import com.mm.android.avnetsdk.protocolstack.json.EncodeManagerParser;
import com.mm.android.avnetsdk.protocolstack.json.F6Request;
import com.mm.android.avnetsdk.utilty.SequenceHelper;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapOption;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** "Encode": a List<Encode>, one per channel (or the one asked for), and the encode caps. */
class CEncodeConfig {

	public boolean getConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		// The sequence number pairs this request with its reply in pushAsSequenceOperate.
		int nSeq = SequenceHelper.getNextID();
		CM_GetConfigEncodeResponse rsp = new CM_GetConfigEncodeResponse();
		F6Request req = new F6Request("configManager.getConfig", CNewConfig.nameParams("Encode", inParam.nChannelID),
				nSeq, dev.getDevInfo().sessionId);
		int nRet = dev.pushAsSequenceOperate(req, rsp, nSeq, CManager.instance().getNetWorkParam().nWaitTime);
		// Only a negative result counts as a timeout; a reply that arrives is then judged by its
		// own mRetCode.
		if (nRet < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (rsp.mRetCode != 0) {
			// Device codes are mapped through translateErrorForF6 so callers see SDK error codes.
			CManager.instance().setLastError(CManager.instance().translateErrorForF6(rsp.mRetCode));
			return false;
		}
		outParam.retBuffer = rsp.mEncodeList;
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean setConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		Object table;
		try {
			// setBuffer must be a List<Encode>, and the channel count bounds the serialised array.
			// Only a JSONException is turned into AV_Illegal_Param.
			table = EncodeManagerParser.encodeToJSONArray((List<Encode>) inParam.setBuffer, dev.getDevInfo().channelcount);
		} catch (JSONException e) {
			e.printStackTrace();
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		int nSeq = SequenceHelper.getNextID();
		CM_ConfigSetRequest req = new CM_ConfigSetRequest(inParam.nChannelID, "Encode", table, nSeq, dev.getDevInfo().sessionId);
		// The channel from inParam goes into the set request, and pushF6 decides success.
		return CNewConfig.pushF6(dev, req, new F6CommonResponse(), nSeq, false);
	}

	/** params.caps: one {"MainFormat","ExtraFormat","SnapFormat"} object or an array of them. */
	public boolean getConfigCaps(CDevice dev, AV_IN_ConfigCaps inParam, AV_OUT_ConfigCaps outParam) {
		int nSeq = SequenceHelper.getNextID();
		F6CommonResponse rsp = new F6CommonResponse();
		EM_GetConfigCapsRequest req = new EM_GetConfigCapsRequest(nSeq, dev.getDevInfo().sessionId, inParam.channelId,
				"Main", inParam.encodeArray, dev.getDevInfo().channelcount);
		if (!CNewConfig.pushF6(dev, req, rsp, nSeq, false)) {
			return false;
		}
		try {
			List<EncodeCapabilities> list = new ArrayList<EncodeCapabilities>();
			// caps may be one object or an array of them, as tables() accepts either. A missing
			// "caps" key throws from get and is reported as -2.
			for (JSONObject caps : CF6TableConfig.tables(((JSONObject) rsp.value).get("caps"))) {
				EncodeCapabilities capabilities = new EncodeCapabilities();
				parseFormats(caps.optJSONArray("MainFormat"), capabilities.mainFormat);
				parseFormats(caps.optJSONArray("ExtraFormat"), capabilities.extraFormat);
				parseFormats(caps.optJSONArray("SnapFormat"), capabilities.snapFormat);
				list.add(capabilities);
			}
			outParam.Capabilities = list;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			CManager.instance().setLastError(-2);
			return false;
		}
	}

	private static void parseFormats(JSONArray formats, EncodeCapOption[] slots) throws JSONException {
		// Fills at most as many slots as exist. For example, with 3 slots and 5 formats only the
		// first 3 are read; with 2 formats, slot 2 keeps whatever it held.
		for (int i = 0; formats != null && i < Math.min(slots.length, formats.length()); i++) {
			JSONObject cap = formats.getJSONObject(i);
			EncodeCapOption option = new EncodeCapOption();
			addStrings(cap.optJSONArray("VideoCompressionTypes"), option.VideoCompressionTypes);
			addStrings(cap.optJSONArray("VideoResolutionTypes"), option.VideoResolutionTypes);
			addStrings(cap.optJSONArray("H264Profile"), option.H264Profile);
			// Missing numeric limits read as 0.
			option.BitRateMin = cap.optInt("BitRateMin");
			option.BitRateMax = cap.optInt("BitRateMax");
			option.FPSMax = cap.optInt("FPSMax");
			slots[i] = option;
		}
	}

	private static void addStrings(JSONArray array, List<String> list) throws JSONException {
		// Appends to the list already in the option; a missing array adds nothing.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
	}
}
