package com.mm.android.avnetsdk.param;

/** Output of hanging up a door station call (no fields). */
public class AV_OUT_Disconnect {
}
