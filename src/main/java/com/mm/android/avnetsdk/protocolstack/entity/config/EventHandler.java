package com.mm.android.avnetsdk.protocolstack.entity.config;

/**
 * What a device does when an alarm event fires. Filled and written by JSONHelper in the plain and
 * the F5 layout.
 */
public class EventHandler {
	public int alarmOut;
	public int[] alarmOutChannels;
	public boolean alarmOutEnable;
	public int alarmOutLatch;
	public boolean beepEnable;
	public int dejitter;
	public int exAlarmOut;
	public int[] exAlarmOutChannels;
	public boolean exAlarmOutEnable;
	/** null when the device does not report a flash light. */
	public Boolean flashEnable;
	public int flashLatch;
	public boolean logEnable;
	public boolean mMSEnable;
	public boolean mailEnable;
	public int matrix;
	public int[] matrixChannels;
	public boolean matrixEnable;
	public boolean messageEnable;
	public PtzLink[] ptzLink;
	public boolean ptzLinkEnable;
	public int record;
	public int[] recordChannels;
	public boolean recordEnable;
	public int recordLatch;
	public int snapshot;
	public int[] snapshotChannels;
	public boolean snapshotEnable;
	public int snapshotPeriod;
	public int snapshotTimes;
	/** 7 days x 6 sections, all allocated: JSONHelper and the screens read every slot. */
	public TimeSection[][] stuTimeSect = new TimeSection[7][6];
	public boolean tipEnable;
	public int tour;
	public int[] tourChannels;
	public boolean tourEnable;
	public boolean voiceEnable;
	public int messagetoNet;
	public int delay;
	public int onVideoMessageEn;

	public EventHandler() {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 6; j++) {
				stuTimeSect[i][j] = new TimeSection();
			}
		}
	}
}
