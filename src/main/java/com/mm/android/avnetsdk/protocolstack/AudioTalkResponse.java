/*
 * Reads the talk reply's result byte, where zero means success.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkResponse implements IPDU {
	public boolean m_success = false;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		m_success = serialize[8] == 0;
		return m_success;
	}
}
