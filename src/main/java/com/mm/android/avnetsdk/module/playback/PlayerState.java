package com.mm.android.avnetsdk.module.playback;

/** State of a real-time play, talk or playback session. */
public enum PlayerState {
	Stop,
	Playing,
	Pause
}
