/*
 * Builds an AddObject request for a passive control connection, with a body ending in a blank line
 * after a 32-byte header. The transaction ID is taken from SequenceHelper once, in the
 * constructor, so repeated Serialize calls reuse it.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.util.Locale;

public class SessionRequest implements IPDU{
	public int mSequence;
	public SessionRequest(){
		mSequence = SequenceHelper.getNextID();
	}
	@Override
	public byte[] Serialize(){
		String extString = String
				.format(Locale.US,
						"TransactionID:%d\r\nMethod:AddObject\r\nParameterName:Dahua.Device.Network.ControlConnection.Passive\r\nConnectProtocol:%d\r\n\r\n",
						this.mSequence, 0);

		// The char count matches the byte count because the formatted text holds only ASCII.
		int nExtLen = extString.length();
		byte[] data = new byte[nExtLen + 32];

		data[0] = (byte) 0xf4;
		System.arraycopy(extString.getBytes(), 0, data, 32,
				extString.length());

		ExtByte.DWORD(data, 4, nExtLen);

		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize){
		return false;
	}
}
