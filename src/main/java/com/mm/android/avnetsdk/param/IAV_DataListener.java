/*
 * Receives stream bytes as buffer, offset and length, with frame info and user parameter.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_DataListener {
	int onData(AV_HANDLE hHandle, byte[] pBuf, int nOffset, int nBufLen, AV_MediaInfo mediaInfo, Object objUserParam);
}
