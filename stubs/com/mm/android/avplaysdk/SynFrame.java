// Stand-in for the native player's demuxer: reads the stand-in device's frames (ProtocolDefine.FRAME_*).
package com.mm.android.avplaysdk;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One frame is a 24-byte header ("SYNF", width, height, time in ms, data size, key flag, channel,
 * stream type, fps) and its data. A stream or a .dav file is these frames back to back.
 */
public class SynFrame {
	public int m_nLength;
	public int m_nWidth;
	public int m_nHeight;
	public long m_lTimeMs;
	public boolean m_bKey;
	public int m_nFps;

	/** Index of the next frame magic in buf[nOff..nEnd), or -1. */
	public static int find(byte[] buf, int nOff, int nEnd) {
		for (int i = nOff; i + 4 <= nEnd; i++) {
			if (ExtByte.DINT(buf, i) == ProtocolDefine.FRAME_MAGIC) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The frame that starts at nOff, or null when buf[nOff..nEnd) does not yet hold all of it.
	 * m_nLength is -1 when the header is no frame or its data would exceed nMaxLen.
	 */
	public static SynFrame read(byte[] buf, int nOff, int nEnd, int nMaxLen) {
		if (nEnd - nOff < ProtocolDefine.FRAME_HEADER_LEN) {
			return null;
		}
		SynFrame f = header(buf, nOff, nMaxLen);
		return f.m_nLength >= 0 && nEnd - nOff < f.m_nLength ? null : f;
	}

	private static SynFrame header(byte[] buf, int nOff, int nMaxLen) {
		SynFrame f = new SynFrame();
		int nSize = ExtByte.DINT(buf, nOff + ProtocolDefine.FRAME_OFF_SIZE);
		if (ExtByte.DINT(buf, nOff) != ProtocolDefine.FRAME_MAGIC || nSize < 0 || nSize > nMaxLen - ProtocolDefine.FRAME_HEADER_LEN) {
			f.m_nLength = -1;
			return f;
		}
		f.m_nLength = ProtocolDefine.FRAME_HEADER_LEN + nSize;
		f.m_nWidth = (buf[nOff + ProtocolDefine.FRAME_OFF_WIDTH] & 0xff) | (buf[nOff + ProtocolDefine.FRAME_OFF_WIDTH + 1] & 0xff) << 8;
		f.m_nHeight = (buf[nOff + ProtocolDefine.FRAME_OFF_HEIGHT] & 0xff) | (buf[nOff + ProtocolDefine.FRAME_OFF_HEIGHT + 1] & 0xff) << 8;
		f.m_lTimeMs = (ExtByte.DINT(buf, nOff + ProtocolDefine.FRAME_OFF_TIME) & 0xffffffffL)
				| ((long) ExtByte.DINT(buf, nOff + ProtocolDefine.FRAME_OFF_TIME + 4)) << 32;
		f.m_bKey = buf[nOff + ProtocolDefine.FRAME_OFF_TYPE] == 1;
		f.m_nFps = buf[nOff + ProtocolDefine.FRAME_OFF_FPS] & 0xff;
		return f;
	}

	/**
	 * Reads the header of the next whole frame of a file and moves past the frame, skipping bytes
	 * that are no frame; null at the end of the file.
	 */
	public static SynFrame next(RandomAccessFile file) throws IOException {
		byte[] head = new byte[ProtocolDefine.FRAME_HEADER_LEN];
		while (true) {
			long lPos = file.getFilePointer();
			if (file.length() - lPos < head.length) {
				return null;
			}
			file.readFully(head);
			SynFrame f = header(head, 0, Integer.MAX_VALUE);
			if (f.m_nLength < 0) {
				file.seek(lPos + 1);
				continue;
			}
			if (file.length() - lPos < f.m_nLength) {
				return null;
			}
			file.seek(lPos + f.m_nLength);
			return f;
		}
	}
}
