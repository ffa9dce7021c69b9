package com.mm.android.avnetsdk.protocolstack;

/** Reply to a binary module request: the header (status at [12]) and the body. */
public class ModuleResponse implements IPDU {
	public int m_nStatus = -1;
	public byte[] m_header = new byte[ProtocolDefine.HEADER_LEN];
	public byte[] m_body = new byte[0];

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		System.arraycopy(serialize, 0, m_header, 0, ProtocolDefine.HEADER_LEN);
		m_nStatus = serialize[12] & 0xff;
		m_body = new byte[serialize.length - ProtocolDefine.HEADER_LEN];
		System.arraycopy(serialize, ProtocolDefine.HEADER_LEN, m_body, 0, m_body.length);
		return m_nStatus == 0;
	}
}
