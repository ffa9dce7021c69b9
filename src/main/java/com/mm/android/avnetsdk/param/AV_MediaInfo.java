package com.mm.android.avnetsdk.param;

/** Frame description passed with stream data (the live path passes null). */
public class AV_MediaInfo {
	public int nWidth;
	public int nHeight;
	public long lTimeStamp;
}
