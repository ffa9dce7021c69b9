/*
 * Callback that receives a handle's call-state text and the caller's user parameter.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_NotifyProcess {
	int onNotify(AV_HANDLE hHandle, String strCallState, Object pUserParam);
}
