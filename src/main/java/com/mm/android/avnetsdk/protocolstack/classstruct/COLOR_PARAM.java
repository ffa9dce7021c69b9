package com.mm.android.avnetsdk.protocolstack.classstruct;

/** Picture colour of one channel, each value 0..100. */
public class COLOR_PARAM {
	public byte Brightness;
	public byte Contrast;
	public byte Saturation;
	public byte Hue;
}
