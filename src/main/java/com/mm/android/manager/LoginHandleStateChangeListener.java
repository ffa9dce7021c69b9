/*
 * Notified with the LoginHandle right after its device's SDK login succeeds.
 */
package com.mm.android.manager;

public interface LoginHandleStateChangeListener {
	void onDeviceRealLogin(LoginHandle loginHandle);
}
