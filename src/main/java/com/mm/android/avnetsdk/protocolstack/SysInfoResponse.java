package com.mm.android.avnetsdk.protocolstack;

/** System information reply: [8] type, [12] status (0 = ok); the body depends on the type. */
public class SysInfoResponse implements IPDU {
	public int m_nStatus = -1;
	public int m_nType;
	public byte[] m_body = new byte[0];

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_nType = serialize[8] & 0xff;
		m_nStatus = serialize[12] & 0xff;
		m_body = new byte[serialize.length - ProtocolDefine.HEADER_LEN];
		System.arraycopy(serialize, ProtocolDefine.HEADER_LEN, m_body, 0, m_body.length);
		return m_nStatus == 0;
	}
}
