package com.mm.android.avnetsdk.param;

/** Input of a push unregistration: the client's register id. */
public class AV_IN_PushAlarmStop {
	public String strRegisterID;
}
