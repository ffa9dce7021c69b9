package com.mm.android.avnetsdk.param;

/** Handle of a login, live view, playback or talk. */
public interface AV_HANDLE {
}
