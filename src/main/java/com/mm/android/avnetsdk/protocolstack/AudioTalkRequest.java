/*
 * Builds the header-only CMD_AUDIO_TALK packet that opens or closes a talk session, with each
 * field in one header byte; AudioTalkResponse reads the RSP_AUDIO_TALK answer.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkRequest implements IPDU {
	public int m_nTransfer;
	public int m_nChannelNum;
	public int m_nEncodeType;
	public boolean m_bStart;

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_AUDIO_TALK;
		data[8] = (byte) (m_bStart ? 1 : 0);
		data[9] = (byte) m_nChannelNum;
		data[10] = (byte) m_nEncodeType;
		data[11] = (byte) m_nTransfer;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
