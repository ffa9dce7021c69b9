package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the named F6 configs. A get accepts a table object (one entry) or an array (all
 * entries); a set sends an array for channel -1 and the first entry as an object otherwise.
 * Subclasses convert one table entry to and from their entity.
 */
abstract class CF6TableConfig {

	/** Config name on the wire. */
	protected abstract String name();

	/** Builds the entity from the table entries. */
	protected abstract Object fromTables(JSONObject[] tables) throws JSONException;

	/** Returns the entries of an entity. */
	protected abstract JSONObject[] toTables(Object entity) throws JSONException;

	public boolean getConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		Object table = CNewConfig.getTable(dev, "configManager.getConfig", name(), inParam.nChannelID, false);
		if (table == null) {
			return false;
		}
		try {
			outParam.retBuffer = fromTables(tables(table));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			CManager.instance().setLastError(-2);
			return false;
		}
	}

	public boolean setConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		Object table;
		try {
			table = shape(toTables(inParam.setBuffer), inParam.nChannelID);
		} catch (Exception e) {
			e.printStackTrace();
			CManager.instance().setLastError(-2);
			return false;
		}
		return CNewConfig.setTable(dev, name(), inParam.nChannelID, table, false);
	}

	static JSONObject[] tables(Object table) throws JSONException {
		if (table instanceof JSONArray) {
			JSONArray array = (JSONArray) table;
			JSONObject[] ret = new JSONObject[array.length()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = array.getJSONObject(i);
			}
			return ret;
		}
		if (table instanceof JSONObject) {
			return new JSONObject[] { (JSONObject) table };
		}
		throw new JSONException("table is neither an object nor an array");
	}

	static Object shape(JSONObject[] tables, int nChannelID) {
		if (nChannelID != -1) {
			return tables[0];
		}
		JSONArray array = new JSONArray();
		for (JSONObject table : tables) {
			array.put(table);
		}
		return array;
	}

	/** Parses 7 rows of up to 6 "n HH:MM:SS-HH:MM:SS" strings; n is also split into the record bits. */
	static TimeSection[][] parseTimeSections(JSONArray days) throws JSONException {
		TimeSection[][] ret = new TimeSection[7][6];
		for (int i = 0; i < 7; i++) {
			JSONArray day = i < days.length() ? days.getJSONArray(i) : new JSONArray();
			for (int j = 0; j < 6; j++) {
				TimeSection time = new TimeSection();
				if (j < day.length()) {
					String[] temps = day.getString(j).split(" ");
					String[] times = temps[1].split("-");
					String[] begin = times[0].split(":");
					String[] end = times[1].split(":");
					time.nEnable = Integer.parseInt(temps[0]);
					time.nBeginHour = Integer.parseInt(begin[0]);
					time.nBeginMinute = Integer.parseInt(begin[1]);
					time.nBeginSecond = Integer.parseInt(begin[2]);
					if (Integer.parseInt(end[0]) > 23) {
						time.nEndHour = 23;
						time.nEndMinute = 59;
						time.nEndSecond = 59;
					} else {
						time.nEndHour = Integer.parseInt(end[0]);
						time.nEndMinute = Integer.parseInt(end[1]);
						time.nEndSecond = Integer.parseInt(end[2]);
					}
					time.normalEnable = (time.nEnable & 1) != 0;
					time.motionEnable = (time.nEnable & 2) != 0;
					time.alarmEnable = (time.nEnable & 4) != 0;
				}
				ret[i][j] = time;
			}
		}
		return ret;
	}

	/** Writes the 7 rows of a schedule with TimeSection.toString. */
	static JSONArray timeSectionsToJSON(TimeSection[][] sections) {
		JSONArray days = new JSONArray();
		for (TimeSection[] day : sections) {
			JSONArray row = new JSONArray();
			for (TimeSection time : day) {
				row.put(time.toString());
			}
			days.put(row);
		}
		return days;
	}
}
