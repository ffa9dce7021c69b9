package com.mm.android.avnetsdk.protocolstack.entity.config;

/** "FlashLight" config: on/off, brightness 0..100 and a weekly schedule (only [day][0] is used). */
public class FlashLight {
	public boolean enable;
	public int brightness;
	public TimeSection[][] stuTimeSect = new TimeSection[7][6];

	public FlashLight() {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				stuTimeSect[i][j] = new TimeSection();
			}
		}
	}
}
