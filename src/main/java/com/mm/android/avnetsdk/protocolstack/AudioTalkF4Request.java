package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Talk start/stop on a sub connection (protocol 6 and later), a text request in the style of the
 * other F4 requests; the reply is a SessionResponse with the same TransactionID.
 */
public class AudioTalkF4Request implements IPDU {
	private static String s_paramPrefix = null;

	public boolean m_bStart;
	public int m_nEncodeType;
	public int mChannel;
	public int mConnectID;
	public int mTransactionID;

	/** The parameter-name prefix the other text requests use, read from SessionRequest's text. */
	private static synchronized String paramPrefix() {
		if (s_paramPrefix == null) {
			byte[] data = new SessionRequest().Serialize();
			String text = new String(data, ProtocolDefine.HEADER_LEN, data.length - ProtocolDefine.HEADER_LEN,
					Charset.forName("UTF-8"));
			String key = "ParameterName:";
			int nStart = text.indexOf(key) + key.length();
			s_paramPrefix = text.substring(nStart, text.indexOf(".Device.", nStart));
		}
		return s_paramPrefix;
	}

	@Override
	public byte[] Serialize() {
		String ext = String.format(Locale.US,
				"TransactionID:%d\r\nMethod:GetParameterNames\r\nParameterName:%s.Device.Network.Talk.General\r\nchannel:%d\r\nstate:%d\r\nConnectionID:%d\r\nencode:%d\r\n\r\n",
				mTransactionID, paramPrefix(), mChannel, m_bStart ? 1 : 0, mConnectID, m_nEncodeType);
		byte[] extData = ext.getBytes(Charset.forName("UTF-8"));
		byte[] data = new byte[ProtocolDefine.HEADER_LEN + extData.length];
		data[0] = (byte) ProtocolDefine.CMD_TEXT;
		ExtByte.DWORD(data, 4, extData.length);
		System.arraycopy(extData, 0, data, ProtocolDefine.HEADER_LEN, extData.length);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
