package com.mm.android.avnetsdk.protocolstack.entity.config;

/** One channel of the "Record" config: options and the weekly 7x6 record plan. */
public class RecordOption {
	public int preRecord;
	public boolean redundancy;
	public boolean snapShot;
	public int stream;
	public TimeSection[][] stuTimeSect;
}
