/*
 * Receives connection-status changes; deviceID is -1 when no login handle matched.
 */
package com.mm.android.manager;

import com.mm.android.avnetsdk.param.AV_HANDLE;

public interface DisconnectEventListener {
	void onDisConnect(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, int deviceID);
}
