/*
 * Builds the header-only keep-alive packet; the command table marks any RSP_HEARTBEAT answer as
 * ignored.
 */
package com.mm.android.avnetsdk.protocolstack;

public class HeartBeatRequest implements IPDU {
	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_HEARTBEAT;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
