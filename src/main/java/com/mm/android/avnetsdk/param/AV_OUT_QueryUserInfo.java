package com.mm.android.avnetsdk.param;

/** Output of a user right query. */
public class AV_OUT_QueryUserInfo {
	public boolean bHasPermission;
}
