/*
 * Reads and writes the per-channel motion detect config. Reads skip the shared table parsing in
 * CF6TableConfig: getConfig sends configManager.getConfig itself and takes the entity that
 * MotionDetectGetConfigResponse builds from the reply. Writes use the inherited setConfig, which
 * calls toTables here and then shapes the entries by channel before sending.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.MotionDetectGetConfigResponse;
import com.mm.android.avnetsdk.protocolstack.entity.config.JSONHelper;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetectOption;
import com.mm.android.avnetsdk.protocolstack.json.F6Request;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "MotionDetect": {"Enable","Level","Region","EventHandler"} per channel. The get is parsed by
 * MotionDetectGetConfigResponse, whose value stays null when the reply cannot be parsed.
 */
class CMotionDetectConfig extends CF6TableConfig {

	@Override
	protected String name() {
		return "MotionDetect";
	}

	@Override
	public boolean getConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		// The same sequence number goes into the request and into pushF6, which matches the reply
		// by it.
		int nSeq = SequenceHelper.getNextID();
		MotionDetectGetConfigResponse rsp = new MotionDetectGetConfigResponse();
		F6Request req = new F6Request("configManager.getConfig", CNewConfig.nameParams(name(), inParam.nChannelID),
				nSeq, dev.getDevInfo().sessionId);
		if (!CNewConfig.pushF6(dev, req, rsp, nSeq, false)) {
			return false;
		}
		// pushF6 checks only the transport and the result flags, so an accepted reply can still
		// leave value null; that case is reported as -2.
		if (rsp.value == null) {
			CManager.instance().setLastError(-2);
			return false;
		}
		outParam.retBuffer = rsp.value;
		return true;
	}

	@Override
	protected Object fromTables(JSONObject[] tables) {
		return null;
	}

	@Override
	protected JSONObject[] toTables(Object entity) throws JSONException {
		return optionsToTables(((MotionDetect) entity).tables);
	}

	/** Writes detect options; a null region (blind detect) is left out. */
	static JSONObject[] optionsToTables(MotionDetectOption[] options) throws JSONException {
		JSONHelper helper = new JSONHelper();
		JSONObject[] tables = new JSONObject[options.length];
		// Entries keep the order of the options, one per option.
		for (int i = 0; i < options.length; i++) {
			JSONObject handler = new JSONObject();
			// Each option gets its own handler object, filled by serializeEventHandler, so no two
			// entries share handler JSON.
			helper.serializeEventHandler(handler, options[i].eventHandler);
			tables[i] = new JSONObject();
			tables[i].put("Enable", options[i].enable);
			tables[i].put("Level", options[i].level);
			if (options[i].region != null) {
				JSONArray region = new JSONArray();
				// Each long becomes one JSON number, and the order of the rows is kept.
				for (long row : options[i].region) {
					region.put(row);
				}
				tables[i].put("Region", region);
			}
			tables[i].put("EventHandler", handler);
		}
		return tables;
	}
}
