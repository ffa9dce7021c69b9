package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.Event;

/**
 * One request to a device and, when a receive PDU is set, the slot its reply is parsed into.
 */
public class COperate {
	private final OpType m_type;
	private final Event m_waitEvent = new Event(false);
	private IPDU m_sendPDU = null;
	private IPDU m_recvPDU = null;
	private volatile long m_lCreateTime = System.currentTimeMillis();

	public COperate() {
		this(OpType.NONE);
	}

	public COperate(OpType type) {
		m_type = type;
	}

	public OpType getType() {
		return m_type;
	}

	public void setSendPDU(IPDU pdu) {
		m_sendPDU = pdu;
	}

	public IPDU getSendPDU() {
		return m_sendPDU;
	}

	public void setRecvPDU(IPDU pdu) {
		m_recvPDU = pdu;
	}

	public IPDU getRecvPDU() {
		return m_recvPDU;
	}

	public Event getWaitEvent() {
		return m_waitEvent;
	}

	/** Time the operate was last queued, for purging stale operates. */
	public long getCreateTime() {
		return m_lCreateTime;
	}

	public void touch() {
		m_lCreateTime = System.currentTimeMillis();
	}
}
