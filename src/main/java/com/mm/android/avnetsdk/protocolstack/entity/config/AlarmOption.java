package com.mm.android.avnetsdk.protocolstack.entity.config;

/** One local alarm input ("Alarm" config table). */
public class AlarmOption {
	public boolean enable;
	/** "NO" or "NC". */
	public String sensorType = "";
	/** "PassiveInfrared", "" or another sensing method. */
	public String senseMethod = "";
	public EventHandler eventHandler;
}
