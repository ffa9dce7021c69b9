package com.mm.android.avnetsdk.param;

/** Input of an IO state query: 1 alarm in, 2 alarm out (old), 7 alarm out. */
public class AV_IN_QueryIOControlState {
	public int emType;
}
