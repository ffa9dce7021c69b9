/*
 * Callbacks a device session reports: a lost connection, a sub-connection's online change, and a
 * reconnect.
 */
package com.mm.android.avnewnetsdk;

public interface NetEventListener {
    void onDisConnect(long lLoginID, String pchDVRIP, int nDVRPort);

    void onSubDisConnect(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID);

    void onReConnect(long lLoginID, String pchDVRIP, int nDVRPort);
}
