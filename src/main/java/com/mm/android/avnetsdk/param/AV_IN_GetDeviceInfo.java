package com.mm.android.avnetsdk.param;

/** Input of the remote device query (no fields). */
public class AV_IN_GetDeviceInfo {
}
