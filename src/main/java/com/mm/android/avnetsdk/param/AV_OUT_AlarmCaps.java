package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.entity.config.AlarmCaps;

/** Output of the alarm caps query; null when the query failed. */
public class AV_OUT_AlarmCaps {
	public AlarmCaps alarmCaps;
}
