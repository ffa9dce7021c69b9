/*
 * Callback when a login goes online or offline, with the device address.
 */
package com.mm.android.avnetsdk.param;

public interface ConnectStatusListener {
	int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int nDevPort, Object refUserParam);
}
