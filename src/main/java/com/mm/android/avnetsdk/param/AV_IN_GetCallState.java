package com.mm.android.avnetsdk.param;

/** Input of the door station call state query. */
public class AV_IN_GetCallState {
	public String callID;
	public String target;
}
