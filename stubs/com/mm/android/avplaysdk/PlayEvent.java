// Stand-in for the native player's status event.
package com.mm.android.avplaysdk;

public class PlayEvent {
	public boolean SDCardFull = false;
	public boolean NoRight = false;
	public boolean NotSupportAudioFormat = false;
	public int IFrameListSize = 0;
}
