package com.mm.android.avnetsdk.protocolstack.entity.config;

/** Alarm capabilities of a device: a PIR sensor and a flash light. */
public class AlarmCaps {
	public boolean AlarmPir;
	public boolean Flash;

	public AlarmCaps() {
	}

	public AlarmCaps(boolean alarmPir, boolean flash) {
		AlarmPir = alarmPir;
		Flash = flash;
	}
}
