/*
 * Parses a text reply into key/value pairs; getTransactionID reads the TransactionID pair so a
 * reply can be matched to its request.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A "Key:Value\r\n" text reply; every line goes into mMap (value split at the first ':').
 */
public class SessionResponse implements IPDU {
	public Map<String, String> mMap = new HashMap<String, String>();

	public int getTransactionID() {
		String value = mMap.get("TransactionID");
		try {
			// A missing or non-numeric TransactionID both give -1.
			return value == null ? -1 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		mMap.clear();
		// A header-only packet carries no text, so it fails with an empty map.
		if (serialize == null || serialize.length <= ProtocolDefine.HEADER_LEN) {
			return false;
		}
		String body = new String(serialize, ProtocolDefine.HEADER_LEN, serialize.length - ProtocolDefine.HEADER_LEN,
				Charset.forName("UTF-8"));
		for (String line : body.split("\r\n")) {
			int nPos = line.indexOf(':');
			// Lines without a colon are skipped. Keys and values are trimmed, so "state: 1" maps
			// state to 1, and a repeated key keeps its last value.
			if (line.length() == 0 || nPos < 0) {
				continue;
			}
			mMap.put(line.substring(0, nPos).trim(), line.substring(nPos + 1).trim());
		}
		return true;
	}
}
