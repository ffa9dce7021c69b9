package com.mm.android.avnetsdk.param;

/** Input of a named config get/set (AV_Get/SetNewDeviceConfigEx). */
public class AV_IN_NewConfigEx {
	public String strCfgName;
	public int nChannelID;
	public Object setBuffer;
}
