package com.mm.android.avnetsdk.param;

/** Output of a named config get: the config entity. */
public class AV_OUT_NewConfigEx {
	public Object retBuffer;
}
