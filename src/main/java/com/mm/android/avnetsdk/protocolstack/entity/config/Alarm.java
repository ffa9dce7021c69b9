package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "Alarm" config: one table per alarm input, or the one asked for. */
public class Alarm {
	public AlarmOption[] tables;
}
