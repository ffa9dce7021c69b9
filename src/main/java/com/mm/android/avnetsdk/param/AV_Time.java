package com.mm.android.avnetsdk.param;

import java.util.Date;
import java.util.Locale;

public class AV_Time
{
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;
	public int nMillisecond;
    
	public AV_Time(int nYear, int nMonth, int nDay, int nHour, int nMinute,
			int nSecond, int nMillisecond) {
		super();
		this.nYear = nYear;
		this.nMonth = nMonth;
		this.nDay = nDay;
		this.nHour = nHour;
		this.nMinute = nMinute;
		this.nSecond = nSecond;
		this.nMillisecond = nMillisecond;
	}
	
	/**
	 * Date.getYear counts years from 1900 and getMonth starts at 0, so both are moved to the
	 * calendar year and a month of 1-12, as the other constructor takes them.
	 * nMillisecond is always 0 here.
	 */
	public AV_Time(Date date) {
		super();
		this.nYear = date.getYear() + 1900;
		this.nMonth = date.getMonth() + 1;
		this.nDay = date.getDate();
		this.nHour = date.getHours();
		this.nMinute = date.getMinutes();
		this.nSecond = date.getSeconds();
		this.nMillisecond = 0;
	}
	
	public AV_Time() {
		super();
	}
	
    @Override
    public String toString()
    {
    	// Gives 14 digits in the order year, month, day, hour, minute, second, with milliseconds
    	// dropped. A year under 1000 is zero-padded to four digits.
    	return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", nYear, nMonth,
                nDay, nHour, nMinute, nSecond);
    }
}
