package com.mm.android.avnetsdk.param;

/** Input of subscribing to call state notices. */
public class AV_IN_AttachCallState {
	public String target;
}
