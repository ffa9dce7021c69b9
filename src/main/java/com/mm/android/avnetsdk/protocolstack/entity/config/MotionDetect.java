package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "MotionDetect" config: one table per channel, or the one asked for. */
public class MotionDetect {
	public MotionDetectOption[] tables;
}
