package com.mm.android.avnetsdk.protocolstack.classstruct;

/** Colour config of one channel; only Color[0] is used. */
public class CONFIG_COLOR {
	public COLOR_PARAM[] Color = new COLOR_PARAM[] { new COLOR_PARAM() };
}
