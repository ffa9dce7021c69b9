/*
 * Builds a packet that writes the mobile event-message-sending configuration as CRLF-terminated
 * key:value text after a 32-byte header. The text holds the enable flag, the type, the title and
 * one Receivers line per mobile number. The transaction ID is drawn from SequenceHelper inside
 * Serialize, not stored on the object.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SMReceiverRequest implements IPDU {
	public String[] m_mobileNumbers = null;
	public int m_enable = 0;
	public int m_type = 1;

	public String m_title = null;

	@Override
	public byte[] Serialize() {
		byte[] byRet = null;
		byte[] byteExtends = null;
		// The ID is taken at serialize time, so each call draws its own ID, and the object keeps
		// no record of the ID it sent.
		int transactionID = SequenceHelper.getNextID();
		String extendStr = String
				.format(Locale.US,
						"TransactionID:%d\r\n"
								+ "Method:SetParameterValues\r\n"
								+ "ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n"
								+ "Enable:%d\r\n" + "Type:%d\r\n"
								+ "Title:%s\r\n", transactionID, m_enable,
						m_type, m_title);

		StringBuffer mobileNumbers = new StringBuffer();
		// A null array adds no Receivers lines. A null element is appended as the text "null", as
		// %s does for a null m_title.
		if (m_mobileNumbers != null) {
			for (String s : m_mobileNumbers) {
				mobileNumbers.append("Receivers:").append(s).append("\r\n");
			}
		}
		extendStr = new StringBuilder(extendStr).append(mobileNumbers.toString()).toString();
		Log.d("jhe",extendStr);
		try {
			byteExtends = extendStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// length in encoded bytes, not characters
		int nExtLen = byteExtends.length;
		byRet = new byte[32 + nExtLen];
		byRet[0] = (byte) (0xf4);
		ExtByte.DWORD(byRet, 4, nExtLen);
		System.arraycopy(byteExtends, 0, byRet, 32, nExtLen);

		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
