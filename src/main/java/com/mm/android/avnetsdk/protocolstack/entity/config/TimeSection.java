package com.mm.android.avnetsdk.protocolstack.entity.config;

import java.util.Locale;

/**
 * One time section of a weekly schedule, written as "<n> HH:MM:SS-HH:MM:SS". For record plans n is
 * a bit mask (bit0 normal, bit1 motion, bit2 alarm), mirrored in the three booleans.
 */
public class TimeSection {
	public int nEnable;
	public int nBeginHour;
	public int nBeginMinute;
	public int nBeginSecond;
	public int nEndHour;
	public int nEndMinute;
	public int nEndSecond;
	public boolean normalEnable;
	public boolean motionEnable;
	public boolean alarmEnable;

	@Override
	public String toString() {
		return String.format(Locale.US, "%d %02d:%02d:%02d-%02d:%02d:%02d", nEnable, nBeginHour, nBeginMinute,
				nBeginSecond, nEndHour, nEndMinute, nEndSecond);
	}
}
