package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "BlindDetect" config: one table per channel; the region of each option stays null. */
public class BlindDetect {
	public MotionDetectOption[] tables;
}
