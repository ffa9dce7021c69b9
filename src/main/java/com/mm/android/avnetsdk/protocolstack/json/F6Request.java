/*
 * Serialize builds one outgoing frame: it wraps method, params, id and session in a JSON object,
 * encodes it as UTF-8 and copies it after a 32-byte header. The session bytes appear twice, read
 * as a little-endian int inside the JSON and copied raw into the header. Deserialize never parses
 * and always returns false.
 */
package com.mm.android.avnetsdk.protocolstack.json;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Any F6 JSON request {"method","params","id","session"}, laid out like CM_ConfigSetRequest:
 * byte 0 = 0xF6, body length at 4 and 16, sequence at 8, raw session at 24..27, JSON from 32.
 */
public class F6Request implements IPDU {
	public String mMethod;
	public JSONObject mParams;
	public int m_nSequenceID;
	public byte[] m_session;

	public F6Request(String method, JSONObject params, int nSequenceID, byte[] session) {
		mMethod = method;
		mParams = params;
		m_nSequenceID = nSequenceID;
		m_session = session;
	}

	@Override
	public byte[] Serialize() {
		try {
			// m_session must hold at least 4 bytes; a shorter or null array throws here or below,
			// and Serialize then returns null.
			ByteBuffer byteBuffer = ByteBuffer.wrap(m_session);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			JSONObject json = new JSONObject();
			json.put("method", mMethod);
			json.put("params", mParams == null ? JSONObject.NULL : mParams);
			json.put("id", m_nSequenceID);
			json.put("session", byteBuffer.getInt(0));
			byte[] bJSON = json.toString().getBytes("utf-8");
			// A 50-byte JSON body gives an 82-byte frame.
			byte[] bData = new byte[32 + bJSON.length];
			bData[0] = (byte) 0xF6;
			ExtByte.DWORD(bData, 4, bJSON.length);
			ExtByte.DWORD(bData, 8, m_nSequenceID);
			ExtByte.DWORD(bData, 16, bJSON.length);
			System.arraycopy(m_session, 0, bData, 24, 4);
			System.arraycopy(bJSON, 0, bData, 32, bJSON.length);
			return bData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean Deserialize(byte[] bData) {
		return false;
	}
}
