package com.mm.android.avnetsdk.param;

/** Input of an F6 config call: method, config name, channel and the value to set. */
public class AV_IN_NewConfig {
	public String strMethod;
	public String strCfgName;
	public int nChannelID;
	public Object value;
	public Object setBuffer;
}
