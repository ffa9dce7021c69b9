package com.mm.android.direct.lupuscamLite;

/**
 * A time of day of a record plan section.
 */
class Time {
	int hour;
	int minute;
	int second;

	public Time(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
}
