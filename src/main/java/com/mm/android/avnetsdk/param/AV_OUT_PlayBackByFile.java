package com.mm.android.avnetsdk.param;

/** Output of local file playback (no fields). */
public class AV_OUT_PlayBackByFile {
}
