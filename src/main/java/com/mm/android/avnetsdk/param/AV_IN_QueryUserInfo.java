package com.mm.android.avnetsdk.param;

import com.mm.android.avnetsdk.protocolstack.AuthType;

/** Input of a user right query: the right and, for REPLAY, the channel. */
public class AV_IN_QueryUserInfo {
	public AuthType authTpe;
	public int nChanneID;
}
