// Stand-in for the native microphone capture's callback: receives encoded microphone frames.
package com.mm.android.audiorecord;

public interface IVoiceIntercomListener {
	void onVoiceData(byte[] voiceData, int nOffset, int nDataLength);
}
