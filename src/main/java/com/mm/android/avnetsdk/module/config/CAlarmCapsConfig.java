/*
 * Sends alarm.getAlarmCaps with empty params. A reply without a "caps" object is read as an empty
 * one, so both flags become false instead of the call failing.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmCaps;

import org.json.JSONObject;

/** Alarm capabilities (PIR sensor, flash light). On failure alarmCaps stays null. */
class CAlarmCapsConfig {

	public boolean getAlarmCaps(CDevice dev, AV_IN_AlarmCaps inParam, AV_OUT_AlarmCaps outParam) {
		JSONObject params = CNewConfig.request(dev, "alarm.getAlarmCaps", new JSONObject());
		if (params == null) {
			return false;
		}
		JSONObject caps = params.optJSONObject("caps");
		if (caps == null) {
			caps = new JSONObject();
		}
		outParam.alarmCaps = new AlarmCaps(caps.optBoolean("AlarmPir"), caps.optBoolean("Flash"));
		return true;
	}
}
