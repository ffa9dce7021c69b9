package com.mm.android.direct.lupuscamLite;

/**
 * One recording span of a day, from startTime to endTime.
 */
class SetTime {
	Time startTime;
	Time endTime;

	public SetTime(Time startTime, Time endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
