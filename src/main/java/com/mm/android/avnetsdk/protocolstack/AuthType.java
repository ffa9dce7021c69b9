package com.mm.android.avnetsdk.protocolstack;

/** A user right asked about through the user-info query. */
public enum AuthType {
	REPLAY,
	ALARMCONF,
	ENCODECONF,
	RECORDCONF
}
