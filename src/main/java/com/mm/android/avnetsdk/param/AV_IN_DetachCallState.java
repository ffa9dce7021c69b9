package com.mm.android.avnetsdk.param;

/** Input of unsubscribing from call state notices. */
public class AV_IN_DetachCallState {
	public String target;
}
