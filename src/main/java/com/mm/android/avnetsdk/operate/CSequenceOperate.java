package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;

/**
 * An operate whose reply is matched by transaction id (text replies) or sequence (JSON replies).
 */
public class CSequenceOperate extends COperate {
	private int m_nSequenceID = 0;

	public void setSequenceID(int nSequenceID) {
		m_nSequenceID = nSequenceID;
	}

	public int getSequenceID() {
		return m_nSequenceID;
	}

	public void setSRPDU(IPDU send, IPDU recv) {
		setSendPDU(send);
		setRecvPDU(recv);
	}
}
