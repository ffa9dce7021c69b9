package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "DDNS" config: one option per DDNS entry of the device. */
public class DDNS {
	public DDNSOption[] tables;
}
