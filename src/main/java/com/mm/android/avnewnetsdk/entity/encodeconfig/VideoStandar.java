/*
 * Mutable holder for a PAL or NTSC code, used as an extra result.
 */
package com.mm.android.avnewnetsdk.entity.encodeconfig;

public class VideoStandar {//视频制式
	public static final int PAL = 0;
	public static final int NTSC = 1;
	
	public int videoStandar;

	public VideoStandar(int videoStandar) {
		this.videoStandar = videoStandar;
	}
}
