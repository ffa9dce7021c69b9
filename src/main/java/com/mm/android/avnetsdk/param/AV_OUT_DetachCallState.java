package com.mm.android.avnetsdk.param;

/** Output of unsubscribing from call state notices (no fields). */
public class AV_OUT_DetachCallState {
}
