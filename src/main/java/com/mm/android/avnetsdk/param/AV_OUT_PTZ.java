package com.mm.android.avnetsdk.param;

/** Output of a PTZ command (no fields). */
public class AV_OUT_PTZ {
}
