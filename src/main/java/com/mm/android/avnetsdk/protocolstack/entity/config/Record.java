package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "Record" config: one table per channel, or the one asked for. */
public class Record {
	public RecordOption[] tables;
}
