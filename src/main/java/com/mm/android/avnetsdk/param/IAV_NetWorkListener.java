/*
 * Reports a session going online or offline, together with its login handle.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_NetWorkListener {
	int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam);
}
