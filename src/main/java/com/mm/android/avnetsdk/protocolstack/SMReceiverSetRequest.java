/*
 * Builds the same set-configuration packet as the request with enable, type, title and Receivers
 * lines. It differs in writing the caller-supplied m_transactionID instead of drawing one, so the
 * caller knows the ID before sending. The layout is a 32-byte header with byte 0 set and the body
 * length at offset 4, then the UTF-8 body.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SMReceiverSetRequest implements IPDU
{
	public String[] m_mobileNumbers = null;
	public int m_enable = 0;
	public int m_type = 1;

	public String m_title = null;

	/**
	 * Defaults to 0 if never assigned and is written verbatim as the TransactionID.
	 */
	public int m_transactionID;

	@Override
	public byte[] Serialize()
	{
		byte[] byRet = null;
		byte[] byteExtends = null;
		String extendStr = String.format(
				Locale.US,
				"TransactionID:%d\r\n"
						+ "Method:SetParameterValues\r\n"
						+ "ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n"
						+ "Enable:%d\r\n" + "Type:%d\r\n" + "Title:%s\r\n",
				m_transactionID, m_enable, m_type, m_title);

		StringBuffer mobileNumbers = new StringBuffer();
        if (m_mobileNumbers != null) {
            for (String s : m_mobileNumbers) {
                mobileNumbers.append("Receivers:").append(s).append("\r\n");
            }
        }
        extendStr = new StringBuilder(extendStr).append(mobileNumbers).toString();
		Log.d("jhe", extendStr);
        try {
            byteExtends = extendStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		int nExtLen = byteExtends.length;
		byRet = new byte[32 + nExtLen];
		byRet[0] = (byte) (0xf4);
		// The length field counts only the body, not the header. For example, a 120-byte body
		// gives a 152-byte packet with 120 at offset 4.
		ExtByte.DWORD(byRet, 4, nExtLen);
		System.arraycopy(byteExtends, 0, byRet, 32, nExtLen);

		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
