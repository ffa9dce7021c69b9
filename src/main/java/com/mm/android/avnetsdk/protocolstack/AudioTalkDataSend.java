/*
 * Frames a slice of a caller's audio buffer as one CMD_TALK_DATA packet.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

/** One chunk of microphone audio for the device. */
public class AudioTalkDataSend implements IPDU {
	public byte[] m_audioBuf;
	public int m_nBufLen;
	public int m_nBufOffset;
	public int m_nChannel;
	public int m_nEncodeType;

	@Override
	public byte[] Serialize() {
		// The body is exactly m_nBufLen bytes and that length also goes into header bytes 4..7.
		// m_audioBuf must hold m_nBufOffset + m_nBufLen bytes, or arraycopy throws.
		byte[] data = new byte[ProtocolDefine.HEADER_LEN + m_nBufLen];
		data[0] = (byte) ProtocolDefine.CMD_TALK_DATA;
		ExtByte.DWORD(data, 4, m_nBufLen);
		data[8] = (byte) m_nChannel;
		data[9] = (byte) m_nEncodeType;
		System.arraycopy(m_audioBuf, m_nBufOffset, data, ProtocolDefine.HEADER_LEN, m_nBufLen);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
