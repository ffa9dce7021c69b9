package com.mm.android.avnetsdk.param;

/** Input of playback pause: true pauses, false resumes. */
public class AV_IN_Pause {
	public boolean bPause;
}
