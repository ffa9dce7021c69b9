package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "Encode" config of one channel: up to 3 main, extra and snap formats; unused slots stay null. */
public class Encode {
	public EncodeOption[] mainFormat = new EncodeOption[3];
	public EncodeOption[] extraFormat = new EncodeOption[3];
	public EncodeOption[] snapFormat = new EncodeOption[3];
}
