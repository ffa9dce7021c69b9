/*
 * Holds three SetTime values, one for each of normal, motion and alarm recording.
 */
package com.mm.android.direct.lupuscamLite;

class RecordTime {
	SetTime normalTime;
	SetTime motionTime;
	SetTime alarmTime;
	
	public RecordTime(SetTime normalTime, SetTime motionTime, SetTime alarmTime) {
		this.normalTime = normalTime;
		this.motionTime = motionTime;
		this.alarmTime = alarmTime;
	}
}
