/*
 * Builds the header-only CMD_FORCE_IFRAME request for one channel, with the channel number in
 * header byte 8.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ForceIframeRequest implements IPDU {
	private int m_nChannel;

	public ForceIframeRequest(int nChannel) {
		m_nChannel = nChannel;
	}

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_FORCE_IFRAME;
		data[8] = (byte) m_nChannel;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
