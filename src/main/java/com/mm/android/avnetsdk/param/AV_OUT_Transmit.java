package com.mm.android.avnetsdk.param;

/** Output of a pass-through command: the reply params as JSON text. */
public class AV_OUT_Transmit {
	public String result;
}
