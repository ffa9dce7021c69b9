/*
 * Builds a request packet that reads the mobile event-message-sending configuration. The packet is
 * a 32-byte header followed by a UTF-8 body of CRLF-terminated key:value lines. Byte 0 of the
 * header is set, and bytes 4 onward hold the body length. Deserialize does nothing and returns
 * false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SMReceiverGetRequest implements IPDU 
{
    public int m_sequence = 0;

    @Override
    public byte[] Serialize()
    {
    	// m_sequence is written as the TransactionID. This class never assigns it beyond its
    	// default of 0, so a caller sets it before Serialize.
    	String strExt = String.format(Locale.US,"TransactionID:%d\r\n"
        		+ "Method:GetParameterValues\r\n" +
                 "ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n", 
                 m_sequence);
        int nExtLen = 0;
        byte[] byteExtends = null;
        try {
        	byteExtends = strExt.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        nExtLen = byteExtends.length;

        byte[] byRet = new byte[32 + nExtLen];
        byRet[0] = -12;
        ExtByte.DWORD(byRet, 4, nExtLen);
        
        System.arraycopy(byteExtends, 0, byRet, 32, byteExtends.length);
        return byRet;
    }

    @Override
    public boolean Deserialize(byte[] serialize)
    {
        return false;
    }
}
