package com.mm.android.avnetsdk.param;

public class AV_IN_NetParam {
	public int nWaitTime = 5000;     // reply wait, ms
	public int nConntryNum = 1;      // connect attempts
	public int nConnTime = 5000;     // connect timeout, ms
	public int nConnSpanTime = 500;  // pause between attempts, ms
}
