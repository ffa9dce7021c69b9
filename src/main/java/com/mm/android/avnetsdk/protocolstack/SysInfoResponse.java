package com.mm.android.avnetsdk.protocolstack;

/** System information reply: [8] type, [12] status (0 = ok); the body depends on the type. */
public class SysInfoResponse extends ModuleResponse {
	public int m_nType;

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_nType = serialize[8] & 0xff;
		return super.Deserialize(serialize);
	}
}
