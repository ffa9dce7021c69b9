/*
 * Builds the header-only system info query, where the type byte selects the reply body
 * SysInfoResponse reads; for example, 8 asks for the version.
 */
package com.mm.android.avnetsdk.protocolstack;

/** System information query: [8] = type (1 attributes, 2 disks, 8 version). */
public class SysInfoRequest implements IPDU {
	public int m_nType;

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_SYSINFO;
		data[8] = (byte) m_nType;
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
