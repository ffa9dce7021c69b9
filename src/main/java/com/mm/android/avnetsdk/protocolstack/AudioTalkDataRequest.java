/*
 * Builds the header-only CMD_TALK_DATA_CTRL packet that starts or stops talk data on a channel;
 * the channel and encode type are cut to one byte each.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkDataRequest implements IPDU {
	public boolean m_bStart;
	public int m_nChannelID;
	public int m_nEncodeType;

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_TALK_DATA_CTRL;
		data[8] = (byte) (m_bStart ? 1 : 0);
		data[9] = (byte) m_nChannelID;
		data[10] = (byte) m_nEncodeType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
