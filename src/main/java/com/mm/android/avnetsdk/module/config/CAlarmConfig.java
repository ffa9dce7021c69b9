/*
 * Converts between the Alarm entity and one JSON table per alarm input, keeping index i of the
 * tables at index i of alarm.tables, for the CF6TableConfig base to send or receive.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.EventHandler;
import com.mm.android.avnetsdk.protocolstack.entity.config.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** "Alarm": local alarm inputs {"Enable","SensorType","SenseMethod","EventHandler"}. */
class CAlarmConfig extends CF6TableConfig {

	@Override
	protected String name() {
		return "Alarm";
	}

	@Override
	protected Object fromTables(JSONObject[] tables) throws JSONException {
		JSONHelper helper = new JSONHelper();
		Alarm alarm = new Alarm();
		alarm.tables = new AlarmOption[tables.length];
		for (int i = 0; i < tables.length; i++) {
			AlarmOption option = new AlarmOption();
			option.enable = tables[i].optBoolean("Enable");
			// optString falls back to "", so a missing sensor key yields an empty string rather
			// than null.
			option.sensorType = tables[i].optString("SensorType", "");
			option.senseMethod = tables[i].optString("SenseMethod", "");
			option.eventHandler = new EventHandler();
			// EventHandler is required: getJSONObject throws when it is missing, which fails the
			// whole conversion, unlike the opt* fields.
			helper.deserializeEventHandler(tables[i].getJSONObject("EventHandler"), option.eventHandler);
			alarm.tables[i] = option;
		}
		return alarm;
	}

	@Override
	protected JSONObject[] toTables(Object entity) throws JSONException {
		JSONHelper helper = new JSONHelper();
		AlarmOption[] options = ((Alarm) entity).tables;
		JSONObject[] tables = new JSONObject[options.length];
		for (int i = 0; i < options.length; i++) {
			// The handler object is filled by the shared JSONHelper before it is attached, so its
			// layout matches what deserializeEventHandler reads.
			JSONObject handler = new JSONObject();
			helper.serializeEventHandler(handler, options[i].eventHandler);
			tables[i] = new JSONObject();
			tables[i].put("Enable", options[i].enable);
			tables[i].put("SensorType", options[i].sensorType);
			tables[i].put("SenseMethod", options[i].senseMethod);
			tables[i].put("EventHandler", handler);
		}
		return tables;
	}
}
