package com.mm.android.avnetsdk.param;

/** One PTZ command: channel, command type, three parameters, start or stop. */
public class AV_IN_PTZ {
	public int nChannelID;
	public int nType;
	public int nParam1;
	public int nParam2;
	public int nParam3;
	public boolean bStop;
}
