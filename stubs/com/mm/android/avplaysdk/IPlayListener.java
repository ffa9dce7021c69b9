// Stand-in for the native player's callback interface.
package com.mm.android.avplaysdk;

public interface IPlayListener {
	int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight);

	int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime);

	int onLostFrame(IPlayHandle hPlayHandle);

	int onNotSupportStream(IPlayHandle hPlayHandle);

	int onPlayStatus(PlayEvent playEvent);
}
