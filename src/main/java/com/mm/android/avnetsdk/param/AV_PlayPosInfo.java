/*
 * Playback position: start and end of the span, and the current time.
 */
package com.mm.android.avnetsdk.param;

public class AV_PlayPosInfo {
	public AV_Time startTime;
	public AV_Time endTime;
	public AV_Time curTime;
}
