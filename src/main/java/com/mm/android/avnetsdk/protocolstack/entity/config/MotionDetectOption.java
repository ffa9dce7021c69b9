package com.mm.android.avnetsdk.protocolstack.entity.config;

/** One channel of the "MotionDetect" config (also used for "BlindDetect", without a region). */
public class MotionDetectOption {
	public boolean enable;
	public int level;
	public long[] region;
	public EventHandler eventHandler;
}
