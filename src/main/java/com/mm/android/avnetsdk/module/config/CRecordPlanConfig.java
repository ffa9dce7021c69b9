/*
 * Converts the per-channel "Record" table to and from Record entities for the shared F6 get and
 * set in CF6TableConfig. fromTables builds one RecordOption per table entry. toTables first
 * rebuilds each section's mask from its three flags, then writes the entries back.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.protocolstack.entity.config.Record;
import com.mm.android.avnetsdk.protocolstack.entity.config.RecordOption;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Record": {"PreRecord","Redundancy","SnapShot","Stream","TimeSection"} per channel. A section's
 * number is a mask: bit0 normal, bit1 motion, bit2 alarm recording.
 */
class CRecordPlanConfig extends CF6TableConfig {

	@Override
	protected String name() {
		return "Record";
	}

	@Override
	protected Object fromTables(JSONObject[] tables) throws JSONException {
		Record record = new Record();
		record.tables = new RecordOption[tables.length];
		for (int i = 0; i < tables.length; i++) {
			RecordOption option = new RecordOption();
			// optInt and optBoolean give 0 or false for a missing key. getJSONArray throws on a
			// missing TimeSection, and the inherited getConfig turns that into error -2.
			option.preRecord = tables[i].optInt("PreRecord");
			option.redundancy = tables[i].optBoolean("Redundancy");
			option.snapShot = tables[i].optBoolean("SnapShot");
			option.stream = tables[i].optInt("Stream");
			option.stuTimeSect = parseTimeSections(tables[i].getJSONArray("TimeSection"));
			record.tables[i] = option;
		}
		return record;
	}

	@Override
	protected JSONObject[] toTables(Object entity) throws JSONException {
		RecordOption[] options = ((Record) entity).tables;
		JSONObject[] tables = new JSONObject[options.length];
		for (int i = 0; i < options.length; i++) {
			// The mask is rebuilt from the flags so that changes to normalEnable, motionEnable or
			// alarmEnable match nEnable before the sections are written. For example, normal plus
			// alarm gives 1|4 = 5. This changes the caller's TimeSection objects in place.
			for (TimeSection[] day : options[i].stuTimeSect) {
				for (TimeSection time : day) {
					time.nEnable = (time.normalEnable ? 1 : 0) | (time.motionEnable ? 2 : 0) | (time.alarmEnable ? 4 : 0);
				}
			}
			tables[i] = new JSONObject();
			tables[i].put("PreRecord", options[i].preRecord);
			tables[i].put("Redundancy", options[i].redundancy);
			tables[i].put("SnapShot", options[i].snapShot);
			tables[i].put("Stream", options[i].stream);
			tables[i].put("TimeSection", timeSectionsToJSON(options[i].stuTimeSect));
		}
		return tables;
	}
}
