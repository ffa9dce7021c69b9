package com.mm.android.avnetsdk.param;

/** Input of open door: the door channel as a string. */
public class AV_IN_OpenDoor {
	public String target;
}
