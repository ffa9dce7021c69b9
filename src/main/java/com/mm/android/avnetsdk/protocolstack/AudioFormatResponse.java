/*
 * Parses the talk-format reply into AV_Audio_Format objects and counts the entries from the body
 * length.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.utilty.ExtByte;

/**
 * Body: one 8-byte entry per talk format, {LE16 encode type, LE16 bits per sample, LE32 rate}.
 */
public class AudioFormatResponse implements IPDU {
	private static final int ENTRY_LEN = 8;

	public int m_audioFormatCount = 0;
	public AV_Audio_Format[] m_audioFormat = new AV_Audio_Format[0];

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		// Only whole 8-byte entries count, so a trailing partial entry is dropped: a 32+20 byte
		// packet gives 2 formats, and an empty body gives none.
		int nCount = (serialize.length - ProtocolDefine.HEADER_LEN) / ENTRY_LEN;
		m_audioFormat = new AV_Audio_Format[nCount];
		for (int i = 0; i < nCount; i++) {
			int nOff = ProtocolDefine.HEADER_LEN + i * ENTRY_LEN;
			int nEncode = (serialize[nOff] & 0xff) | ((serialize[nOff + 1] & 0xff) << 8);
			int nBits = (serialize[nOff + 2] & 0xff) | ((serialize[nOff + 3] & 0xff) << 8);
			// The constructor gets the encode type, then the LE32 rate from entry offset 4, then
			// the bits per sample, which is not the wire order.
			m_audioFormat[i] = new AV_Audio_Format(nEncode, ExtByte.DINT(serialize, nOff + 4), nBits);
		}
		m_audioFormatCount = nCount;
		return true;
	}
}
