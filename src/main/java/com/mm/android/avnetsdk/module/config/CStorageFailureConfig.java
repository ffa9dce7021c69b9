/*
 * Reads and writes the "StorageFailure" table unchanged through CNewConfig. Subclasses reuse both
 * methods and change only the name.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;

/** "StorageFailure" event config, passed as the raw table (JSONObject or JSONArray). */
class CStorageFailureConfig {

	protected String name() {
		return "StorageFailure";
	}

	public boolean getConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		Object table = CNewConfig.getTable(dev, "configManager.getConfig", name(), inParam.nChannelID, false);
		if (table == null) {
			return false;
		}
		// The table from getTable is handed out as is, so the caller gets either a JSONObject or a
		// JSONArray, depending on the reply.
		outParam.retBuffer = table;
		return true;
	}

	public boolean setConfig(CDevice dev, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		return CNewConfig.setTable(dev, name(), inParam.nChannelID, inParam.setBuffer, false);
	}
}
