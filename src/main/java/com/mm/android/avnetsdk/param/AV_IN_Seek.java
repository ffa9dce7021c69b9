package com.mm.android.avnetsdk.param;

/** Input of a playback seek: the target time (nSeekType is set by callers, not used). */
public class AV_IN_Seek {
	public int nSeekType;
	public AV_Time stuPlayPos;
}
