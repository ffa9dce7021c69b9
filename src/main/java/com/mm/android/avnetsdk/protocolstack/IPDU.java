package com.mm.android.avnetsdk.protocolstack;

/**
 * One protocol packet. Deserialize gets exactly one packet: the 32-byte header at index 0 and the
 * body after it.
 */
public interface IPDU {
	byte[] Serialize();

	boolean Deserialize(byte[] serialize);
}
