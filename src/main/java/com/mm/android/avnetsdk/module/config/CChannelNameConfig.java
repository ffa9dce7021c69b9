/*
 * Reads ChannelTitle for every channel (channel -1) into one name per channel, and writes a
 * String[] back as {"Name"} tables shaped for channel -1.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;

import org.json.JSONObject;

/**
 * Channel names: F6 "ChannelTitle" for all channels, [{"Name":s}...] → out.value = String[] with
 * one name per channel.
 */
class CChannelNameConfig implements IConfig {

	@Override
	public boolean getConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		Object table = CNewConfig.getTable(dev, "configManager.getConfig", "ChannelTitle", -1, false);
		if (table == null) {
			return false;
		}
		try {
			JSONObject[] tables = CF6TableConfig.tables(table);
			// The array length follows the device's channel count, not the reply. With 4 channels
			// and 2 tables, the names are the two replied names, then "" and "". Tables beyond the
			// count are ignored.
			String[] names = new String[dev.getDevInfo().channelcount];
			for (int i = 0; i < names.length; i++) {
				names[i] = i < tables.length ? tables[i].optString("Name", "") : "";
			}
			outParam.value = names;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Parse failures are reported with the code -2.
			CManager.instance().setLastError(-2);
			return false;
		}
	}

	@Override
	public boolean setConfig(CDevice dev, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// instanceof is also false for null, so a null value fails with AV_Illegal_Param.
		if (!(inParam.value instanceof String[])) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		String[] names = (String[]) inParam.value;
		JSONObject[] tables = new JSONObject[names.length];
		try {
			for (int i = 0; i < names.length; i++) {
				tables[i] = new JSONObject().put("Name", names[i]);
			}
		} catch (Exception e) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		return CNewConfig.setTable(dev, "ChannelTitle", -1, CF6TableConfig.shape(tables, -1), false);
	}
}
