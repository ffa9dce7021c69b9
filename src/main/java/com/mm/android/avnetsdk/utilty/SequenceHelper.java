package com.mm.android.avnetsdk.utilty;

/**
 * Transaction ids for text and JSON requests: positive, starting at 1, wrapping; 0 is never
 * handed out because SubConnRegRequest uses it literally.
 */
public class SequenceHelper {
	private static int m_nNextID = 0;

	public static synchronized int getNextID() {
		m_nNextID++;
		if (m_nNextID <= 0) {
			m_nNextID = 1;
		}
		return m_nNextID;
	}
}
