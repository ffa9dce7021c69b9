package com.mm.android.avnetsdk.param;

/** Input of a pass-through command: method name and its JSON params. */
public class AV_IN_Transmit {
	public String methodName;
	public String params;
}
