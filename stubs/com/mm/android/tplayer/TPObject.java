// Stands in for the native transport library: start-up, connection ids, and closing every live connection at clean-up.
package com.mm.android.tplayer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TPObject {
	private static final AtomicInteger s_nextConnId = new AtomicInteger(0);
	private static final Set<TPObject> s_live = ConcurrentHashMap.newKeySet();

	protected final int m_nConnId = s_nextConnId.incrementAndGet();

	/** Returns 0: the Java transport needs no set-up. */
	public static int startup(int nThreadCount) {
		return 0;
	}

	/** Closes every connection still open; later writes on them fail quietly. */
	public static void cleanup() {
		for (TPObject o : s_live.toArray(new TPObject[0])) {
			o.close();
		}
	}

	protected void opened() {
		s_live.add(this);
	}

	protected void closed() {
		s_live.remove(this);
	}

	public int getConnId() {
		return m_nConnId;
	}

	public void close() {
		closed();
	}
}
