package com.mm.android.direct.lupuscamLite;

/**
 * Set through C2DMReceiver.setReciveListener. The receiver passes the registration id when one
 * arrives, and an empty string after each stored message.
 */
public interface C2DMReciveListenter {
	public void getRegisiterId(String id);
}
