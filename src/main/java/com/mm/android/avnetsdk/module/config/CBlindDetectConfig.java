/*
 * Reads each channel's table into a MotionDetectOption. Writing reuses
 * CMotionDetectConfig.optionsToTables, so the keys sent back are exactly those that helper emits
 * for motion detection.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.protocolstack.entity.config.BlindDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.JSONHelper;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetectOption;

import org.json.JSONException;
import org.json.JSONObject;

/** "BlindDetect": {"Enable","Level","EventHandler"} per channel. */
class CBlindDetectConfig extends CF6TableConfig {

	@Override
	protected String name() {
		return "BlindDetect";
	}

	@Override
	protected Object fromTables(JSONObject[] tables) throws JSONException {
		JSONHelper helper = new JSONHelper();
		BlindDetect blind = new BlindDetect();
		blind.tables = new MotionDetectOption[tables.length];
		for (int i = 0; i < tables.length; i++) {
			MotionDetectOption option = new MotionDetectOption();
			option.enable = tables[i].optBoolean("Enable");
			// A missing Level reads as 0, and a missing Enable reads as false.
			option.level = tables[i].optInt("Level");
			option.eventHandler = new EventHandler();
			// As with the alarm tables, a missing EventHandler throws and fails the read.
			helper.deserializeEventHandler(tables[i].getJSONObject("EventHandler"), option.eventHandler);
			blind.tables[i] = option;
		}
		return blind;
	}

	@Override
	protected JSONObject[] toTables(Object entity) throws JSONException {
		return CMotionDetectConfig.optionsToTables(((BlindDetect) entity).tables);
	}
}
