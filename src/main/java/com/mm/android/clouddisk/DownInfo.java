/*
 * Holds a download's current length, seeded from its starting length.
 */
package com.mm.android.clouddisk;

public class DownInfo {
	long nCurrentLen = 0;

	DownInfo(long nBeginlen) {
		nCurrentLen = nBeginlen;
	}
	void NotifyDownInfo(int nlen){
		
	}
}
