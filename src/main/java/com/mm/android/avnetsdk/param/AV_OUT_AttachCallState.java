package com.mm.android.avnetsdk.param;

/** Output of subscribing to call state notices (no fields). */
public class AV_OUT_AttachCallState {
}
