package com.mm.android.avnetsdk.param;

import java.util.HashMap;

/** Input of IO switching: type and state per channel (type 7: 1 on, 2 off; type 2: 1 on, 0 off). */
public class AV_IN_IOControl {
	public int emType;
	public HashMap<Integer, Integer> states;
}
