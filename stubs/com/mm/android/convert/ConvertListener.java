// Stand-in for the native .dav-to-MP4 converter's callback.
package com.mm.android.convert;

public abstract class ConvertListener {
	/** Bytes of the .dav file read so far, out of its size. */
	public abstract void notifyPosition(int nFileSize, int nFileProgress);

	/** 1 = the MP4 could not be written (abort the batch), 2 = this file could not be converted. */
	public abstract void notifyError(int nErrorCode);
}
