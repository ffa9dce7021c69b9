package com.mm.android.avnetsdk.param;

/** Output of an F6 config call. */
public class AV_OUT_NewConfig {
	public Object value;
}
