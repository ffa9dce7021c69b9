package com.mm.android.avnetsdk.param;

import java.util.HashMap;

/** Output of an IO state query: channel count and state per channel. */
public class AV_OUT_QueryIOControlState {
	public int maxAlarmChannelCout;
	public HashMap<Integer, Integer> modes = new HashMap<Integer, Integer>();
}
