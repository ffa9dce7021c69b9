package com.mm.android.avnetsdk.param;

/**
 * Capabilities read from the login reply by device type. The alarm counts are replaced after
 * login by the system-info query, so the reply carries none here.
 */
public class DvrCap {
	public static int alarminputCount(int nType, byte[] loginReply) {
		return 0;
	}

	public static int alarmoutputCount(int nType, byte[] loginReply) {
		return 0;
	}

	public static int transability(int nType) {
		return 0;
	}

	public static int talkability(int nType) {
		return 1;
	}
}
