/*
 * Plain holder for the device facts taken from a login reply; it has no logic, and other code
 * fills and reads it.
 */
package com.mm.android.avnetsdk.protocolstack;

/**
 * What the login reply says about a device.
 */
public class Afk_dvrdevice_info {
	public enum afk_device_info_type {
		dit_recordprotocol_type
	}

	public String szDevType = "";
	public int protocol_version;
	/**
	 * Four-byte session id from login; LogoutRequest copies up to four bytes of such an array into
	 * header bytes 8..11.
	 */
	public byte[] sessionId = new byte[4];
	public int type;
	public int channelcount;
	public int version;
	public int enctype;
	public int alarminputcount;
	public int alarmoutputcount;
	public int IsQuickConfig;
	public int AnalogChnNum;
	public boolean ispreview;
	public boolean ispal;
	public boolean mBCloud;
	public boolean bAutoRegister;
	public int istrans;
	public int istalk;
	public String strBackRandom;
	public String strMac;
}
