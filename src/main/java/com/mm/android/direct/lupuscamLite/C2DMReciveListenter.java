package com.mm.android.direct.lupuscamLite;

/**
 * Set through C2DMReceiver.setReciveListener. The receiver passes only an empty string.
 */
public interface C2DMReciveListenter {
	public void getRegisiterId(String id);
}
