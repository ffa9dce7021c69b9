package com.mm.android.avnetsdk.param;

/** Output of open door (no fields). */
public class AV_OUT_OpenDoor {
}
