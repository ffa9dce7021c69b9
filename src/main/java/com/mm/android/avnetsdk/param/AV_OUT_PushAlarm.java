package com.mm.android.avnetsdk.param;

/** Output of a push registration (no fields). */
public class AV_OUT_PushAlarm {
}
