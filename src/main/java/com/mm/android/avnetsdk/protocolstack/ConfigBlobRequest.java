/*
 * Builds the header-only request for one binary config blob; ConfigBlobResponse parses the reply,
 * whose body is the blob.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

/** Binary config read: [8..11] LE32 config type, [12..15] LE32 channel. */
public class ConfigBlobRequest implements IPDU {
	public int m_nCfgType;
	public int m_nChannel;

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_CONFIG_GET;
		ExtByte.DWORD(data, 8, m_nCfgType);
		// Per the command table, channel -1 asks for all channels.
		ExtByte.DWORD(data, 12, m_nChannel);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
