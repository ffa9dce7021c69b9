/*
 * Builds the logout packet that carries the login session id in header bytes 8..11.
 */
package com.mm.android.avnetsdk.protocolstack;

public class LogoutRequest implements IPDU {
	private byte[] m_sessionId = new byte[4];

	/**
	 * Null keeps the current id. The array is stored rather than copied, so later changes to it
	 * show up in Serialize.
	 */
	public void setSessionId(byte[] sessionId) {
		if (sessionId != null) {
			m_sessionId = sessionId;
		}
	}

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ProtocolDefine.HEADER_LEN];
		data[0] = (byte) ProtocolDefine.CMD_LOGOUT;
		// At most four bytes are copied, and a shorter id leaves the rest of the header bytes
		// zero.
		System.arraycopy(m_sessionId, 0, data, 8, Math.min(4, m_sessionId.length));
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
