/*
 * Builds a sub-connection registration packet whose layout depends on m_nProtocolVersion. Version
 * 6 and above send a text AckSubChannel request after a 32-byte header, and lower versions send a
 * bare 32-byte binary header. Both paths read the first four bytes of m_sessionID, so it must hold
 * at least four bytes before Serialize.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class SubConnRegRequest implements IPDU {
	public int m_nProtocolVersion = 5;
	public byte[] m_sessionID = null;		//需要按小端序
	public int m_nConnectID = 0;
	public int m_nChannelCount = 0;			//number of channel

	@Override
	public byte[] Serialize() {
		if (this.m_nProtocolVersion >= 6) {
			return this.SerializeForVersion6();
		} else {
			return this.SerializeForVersion5();
		}
	}

	private byte[] SerializeForVersion6() {
		ByteBuffer byteBuffer = ByteBuffer.wrap(this.m_sessionID);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The session bytes are read little-endian. For example, bytes 01 00 00 00 give SessionID
		// 1 in the text.
		int sessionId = byteBuffer.getInt(0);

		String extString = String
				.format(Locale.US,
						"TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.ControlConnection.AckSubChannel\r\nSessionID:%d\r\nConnectionID:%d\r\n\r\n",
						sessionId, this.m_nConnectID);
		byte[] extData = extString.getBytes();

		int nExtLen = extData.length;
		byte[] data = new byte[nExtLen + 32];

		data[0] = (byte) 0xf4;
		System.arraycopy(extData, 0, data, 32, extData.length);

		ExtByte.DWORD(data, 4, nExtLen);

		return data;
	}

	/**
	 * In this layout the session bytes are copied raw to offsets 8 to 11. Byte 12 is 2 when the
	 * connect ID equals the channel count and 1 otherwise, and byte 13 is the connect ID plus one.
	 * For example, with 4 channels, connect ID 4 gives 2 and 5.
	 */
	private byte[] SerializeForVersion5() {
		byte[] data = new byte[32];
		data[0] = (byte) 0xf1;

		// set session id
		System.arraycopy(this.m_sessionID, 0, data, 8, 4);

		// set sub conn function
		data[12] = (byte) (this.m_nConnectID == this.m_nChannelCount ? 2 : 1);

		// set connect id
		data[13] = (byte) (this.m_nConnectID + 1);

		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
