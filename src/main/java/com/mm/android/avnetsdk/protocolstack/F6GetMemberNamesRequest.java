/*
 * Builds an outgoing packet that asks for the member names of one named configuration entry: a
 * JSON call to configManager.getMemberNames placed after a 32-byte binary header. The fields are
 * set through the constructor or directly, then Serialize reads them. Deserialize is not
 * implemented and always returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class F6GetMemberNamesRequest implements IPDU {
	public int m_nSequenceID;
	public byte[] m_session;

	public String mMethodName;

	public F6GetMemberNamesRequest() {

	}

	public F6GetMemberNamesRequest(String mrthod,
			String methodName,
			int nSequenceID,
			byte[] session) {
		this.mMethodName = methodName;
		this.m_nSequenceID = nSequenceID;
		this.m_session = session;
	}

	@Override
	public byte[] Serialize() {
		String strContent = null;
		byte[] extbyte = null;
		byte[] byData = null;
		try {
			JSONObject params = new JSONObject();
			params.put("name", mMethodName);
			// session id is read from the session bytes as little-endian int
			ByteBuffer buffer = ByteBuffer.wrap(m_session);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// m_session must hold at least four bytes, and the JSON session field is those bytes
			// read as a number, so the bytes 01 00 00 00 give 1.
			int session = buffer.getInt(0);

			JSONObject content = new JSONObject();
			content.put("method", "configManager.getMemberNames");
			content.put("params", params);
			content.put("id", m_nSequenceID);
			content.put("session", session);

			strContent = content.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure gives null instead of a packet.
			return null;
		}

		try {
			extbyte = strContent.getBytes("utf-8");
			int extlen = extbyte.length;

			// The header is 32 bytes and the UTF-8 JSON follows it. The JSON's byte length, not
			// its character count, goes into the DWORDs at offsets 4 and 16, and the raw session
			// bytes go at offset 24.
			byData = new byte[32 + extlen];
			byData[0] = (byte) 0xf6;

			ExtByte.DWORD(byData, 4, extlen);
			ExtByte.DWORD(byData, 8, m_nSequenceID);
			ExtByte.DWORD(byData, 16, extlen);
			System.arraycopy(m_session, 0, byData, 24, 4);

			System.arraycopy(extbyte, 0, byData, 32, extlen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// If UTF-8 encoding fails, byData is still null, so null is returned.
		return byData;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
