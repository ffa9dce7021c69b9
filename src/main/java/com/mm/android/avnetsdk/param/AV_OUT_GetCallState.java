package com.mm.android.avnetsdk.param;

/** Output of the call state query ("Idle", "Calling", ...). */
public class AV_OUT_GetCallState {
	public String callState;
}
