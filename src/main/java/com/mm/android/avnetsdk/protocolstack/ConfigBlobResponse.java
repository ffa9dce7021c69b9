/*
 * Copies the status byte and the whole body out of a config reply.
 */
package com.mm.android.avnetsdk.protocolstack;

/** Binary config reply: [12] status (0 = ok), body = the config blob. */
public class ConfigBlobResponse implements IPDU {
	public int m_nStatus = -1;
	public byte[] m_blob = new byte[0];

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_nStatus = serialize[12] & 0xff;
		m_blob = new byte[serialize.length - ProtocolDefine.HEADER_LEN];
		System.arraycopy(serialize, ProtocolDefine.HEADER_LEN, m_blob, 0, m_blob.length);
		// The blob is kept even when the status is nonzero; only the return value signals failure.
		return m_nStatus == 0;
	}
}
