package com.mm.android.avnetsdk.param;

/** Input of hanging up a door station call. */
public class AV_IN_Disconnect {
	public String target;
	public String callID;
}
